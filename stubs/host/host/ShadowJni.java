/*
 * Stand-in for the real-time call engine, the native library behind net.midanex.sdk.Jni, which can't be had here:
 * a Robolectric shadow of Jni whose native methods do the engine's part in Java. Each action records its call
 * (Engine.calls()) and hands the engine's part to Engine, which answers on its own thread through the Rtcc given to
 * nConnect (see Engine's header: threading, the credentials it refuses, the remote party).
 */
package host;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import net.midanex.sdk.Frame;
import net.midanex.sdk.FrameCache;
import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Jni.class)
public class ShadowJni {
	@Implementation
	protected static void nSetLoggerLevel(int level) {
		Engine.record("nSetLoggerLevel", level);
	}

	@Implementation
	protected static void nSetDisplayName(String displayName) {
		Engine.record("nSetDisplayName", displayName);
		Engine.displayName(displayName);
	}

	@Implementation
	protected static void nSetOssData(String osname, String osVersion) {
		Engine.record("nSetOssData", osname, osVersion);
		Engine.setupDone();
	}

	@Implementation
	protected static void nSetNetworkInfo(String networkType, String connectionStatus) {
		Engine.record("nSetNetworkInfo", networkType, connectionStatus);
	}

	@Implementation
	protected static void nSetStartupDetails(String serverAddress, String projectId, String envId) {
		Engine.record("nSetStartupDetails", serverAddress, projectId, envId);
	}

	@Implementation
	protected static boolean nSetDeadPartyTimeout(int timeout) {
		Engine.record("nSetDeadPartyTimeout", timeout);
		return true;
	}

	@Implementation
	protected static void nAuthenticateInternal(String appId, String token, int type, int id, int attempts) {
		Engine.record("nAuthenticateInternal", appId, token, type, id, attempts);
		Engine.authenticate(appId, token, appId + "." + id, null);
	}

	@Implementation
	protected static void nAuthenticateSixDigits(String appId, String pin, String suffix, int type, int id, int attempts) {
		Engine.record("nAuthenticateSixDigits", appId, pin, suffix, type, id, attempts);
		Engine.authenticate(appId, pin, pin + "." + suffix, null);
	}

	@Implementation
	protected static void nAuthenticateExternal(String appId, String uid, String suffix, int type, int id, int attempts) {
		Engine.record("nAuthenticateExternal", appId, uid, suffix, type, id, attempts);
		Engine.authenticate(appId, uid, uid, null);
	}

	@Implementation
	protected static String nGetUid() {
		return Engine.uid();
	}

	@Implementation
	protected static String nGetRealtimePlatformName() {
		return "stand-in";
	}

	@Implementation
	protected static String nGetSid() {
		String uid = Engine.uid();
		return uid == null ? null : "sid-" + uid;
	}

	@Implementation
	protected static long nGetNetworkLatency() {
		return 20000L;
	}

	@Implementation
	protected static boolean nCreateCall(String target) {
		Engine.record("nCreateCall", target);
		Engine.createOutgoingCall(target, Engine.ROLE_PHONE);
		return true;
	}

	@Implementation
	protected static boolean nCreateCallAttendee(String mpid) {
		Engine.record("nCreateCallAttendee", mpid);
		Engine.createOutgoingCall(mpid, Engine.ROLE_ATTENDEE);
		return true;
	}

	@Implementation
	protected static boolean nCreateCallHost(String mpid) {
		Engine.record("nCreateCallHost", mpid);
		Engine.createOutgoingCall(mpid, Engine.ROLE_HOST);
		return true;
	}

	@Implementation
	protected static void nConnect(Rtcc engine, int globalPrivacyMode, int callDirectionType, int ver, boolean wantsCsta,
			boolean wantsAudio, boolean wantsVideo, boolean screenSharing, String displayname) {
		Engine.record("nConnect", engine, globalPrivacyMode, callDirectionType, ver, wantsCsta, wantsAudio, wantsVideo,
				screenSharing, displayname);
		Engine.connect(engine);
	}

	@Implementation
	protected static boolean nAcdRequest(long queueUid, long reason) {
		Engine.record("nAcdRequest", queueUid, reason);
		Engine.acdRequest();
		return true;
	}

	@Implementation
	protected static boolean nAcdCancel() {
		Engine.record("nAcdCancel");
		Engine.acdCancel();
		return true;
	}

	@Implementation
	protected static ByteBuffer nDumpStats() {
		return Engine.dumpStats();
	}

	@Implementation
	protected static void nBrutalDisconnect() {
		Engine.record("nBrutalDisconnect");
		Engine.brutalDisconnect();
	}

	@Implementation
	protected static void nDisconnect() {
		Engine.record("nDisconnect");
		Engine.disconnect();
	}

	@Implementation
	protected static void nDisconnectEnd() {
		Engine.record("nDisconnectEnd");
		Engine.disconnectEnd();
	}

	@Implementation
	protected static boolean nPresenceSet(int presence) {
		Engine.record("nPresenceSet", presence);
		return true;
	}

	@Implementation
	protected static void nStartAudio(int sampleRate, int bufferSize) {
		Engine.record("nStartAudio", sampleRate, bufferSize);
	}

	@Implementation
	protected static void nStopAudio() {
		Engine.record("nStopAudio");
	}

	@Implementation
	protected static boolean nStartTranslation() {
		Engine.record("nStartTranslation");
		Engine.translation(true);
		return true;
	}

	@Implementation
	protected static boolean nStopTranslation() {
		Engine.record("nStopTranslation");
		Engine.translation(false);
		return true;
	}

	@Implementation
	protected static void nMutePlaying(boolean flag) {
		Engine.record("nMutePlaying", flag);
	}

	@Implementation
	protected static void nMuteRecording(boolean flag) {
		Engine.record("nMuteRecording", flag);
	}

	@Implementation
	protected static boolean nSendVideoByteBuffer(ByteBuffer data, int width, int height, int flags, int id, int timestamp) {
		Engine.record("nSendVideoByteBuffer", data, width, height, flags, id, timestamp);
		return true;
	}

	@Implementation
	protected static boolean nSendVideoByteArray(byte[] data, int width, int height, int flags, int id, int timestamp) {
		Engine.record("nSendVideoByteArray", data, width, height, flags, id, timestamp);
		return true;
	}

	@Implementation
	protected static boolean nSendVideoBitmap(Bitmap bmp, int width, int height, int flags) {
		Engine.record("nSendVideoBitmap", bmp, width, height, flags);
		return true;
	}

	@Implementation
	protected static boolean nSendShareByteBuffer(ByteBuffer data, int width, int height, int flags, int id, int timestamp) {
		Engine.record("nSendShareByteBuffer", data, width, height, flags, id, timestamp);
		return true;
	}

	@Implementation
	protected static boolean nSendShareBitmap(Bitmap bmp, int width, int height, int flags) {
		Engine.record("nSendShareBitmap", bmp, width, height, flags);
		return true;
	}

	@Implementation
	protected static boolean nConvertBGR2RGB(Bitmap bmp) {
		if (!bmp.isMutable()) {
			return false;
		}
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
		}
		bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		return true;
	}

	@Implementation
	protected static Frame nCallGetVideoFrame(FrameCache tempFrames) {
		return Engine.videoFrame(tempFrames);
	}

	@Implementation
	protected static Frame nCallGetShareFrame(FrameCache tempFrames) {
		return Engine.shareFrame(tempFrames);
	}

	@Implementation
	protected static Frame nCallGetProgressivexFrame(FrameCache tempFrames) {
		return Engine.progressiveFrame(tempFrames);
	}

	@Implementation
	protected static boolean nDataChannelSendOutOfBand(byte[] data, int target, String participantId) {
		Engine.record("nDataChannelSendOutOfBand", data, target, participantId);
		Engine.sentOutOfBand(data, target, participantId);
		return true;
	}

	@Implementation
	protected static boolean nDataChannelAck(String participantId, int metadata1, int metadata2) {
		Engine.record("nDataChannelAck", participantId, metadata1, metadata2);
		return true;
	}

	@Implementation
	protected static boolean nDataChannelSendInBand(byte[] data) {
		Engine.record("nDataChannelSendInBand", data);
		Engine.sentInBand(data);
		return true;
	}

	@Implementation
	protected static void nSendCallControl(int action, int value) {
		Engine.record("nSendCallControl", action, value);
		Engine.callControl(action, value);
	}

	@Implementation
	protected static void nSendParticipantControl(int action, int participantId) {
		Engine.record("nSendParticipantControl", action, participantId);
		Engine.participantControl(action, participantId);
	}

	@Implementation
	protected static void nStartRecording(String destination, int recordingType) {
		Engine.record("nStartRecording", destination, recordingType);
		Engine.startRecording();
	}

	@Implementation
	protected static void nControlMeetingPoint(String mpid, int action, String parameter) {
		Engine.record("nControlMeetingPoint", mpid, action, parameter);
		Engine.controlMeetingPoint(mpid, action, parameter);
	}

	@Implementation
	protected static void nGetMeetingPoint(String mpid) {
		Engine.record("nGetMeetingPoint", mpid);
		Engine.meetingPointDetails(mpid);
	}

	@Implementation
	protected static boolean nDCShareSend(byte[] bytes, int imageWidth, int imageHeight, int imageTime, int id, int seqId) {
		Engine.record("nDCShareSend", bytes, imageWidth, imageHeight, imageTime, id, seqId);
		return true;
	}

	@Implementation
	protected static void nDCShareSendStop(int id) {
		Engine.record("nDCShareSendStop", id);
	}

	@Implementation
	protected static boolean nDCThumbnailSend(byte[] bytes, int imageWidth, int imageHeight, String tag) {
		Engine.record("nDCThumbnailSend", bytes, imageWidth, imageHeight, tag);
		return true;
	}

	@Implementation
	protected static void nGoToBackground() {
		Engine.record("nGoToBackground");
	}

	@Implementation
	protected static void nGoToForeground() {
		Engine.record("nGoToForeground");
		Engine.goToForeground();
	}
}
