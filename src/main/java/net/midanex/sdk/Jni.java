/*
 * Declares the native bridge: each static method is implemented in native code, which must be
 * loaded before the first call or the JVM throws UnsatisfiedLinkError. The Java side holds no
 * state of its own. MeetingPoint forwards its Action codes through nControlMeetingPoint and
 * nGetMeetingPoint. Participant sends ControlAction codes through nSendParticipantControl from a
 * call executor.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Jni {
    public static native void nSetDisplayName(String displayName);

    public static native void nSetOssData(String osname, String osVersion);

    public static native void nSetNetworkInfo(String networkType, String connectionStatus);

    public static native void nSetLoggerLevel(int level);

    public static native void nSetStartupDetails(String serverAddress, String projectId, String envId);

    public static native boolean nSetDeadPartyTimeout(int timeout);

    /**
     * The three authentication entry points differ only in their identity arguments (login,
     * six-digit number with server domain, or login with domain) and share the trailing realmtype,
     * groupsType and operation ints.
     */
    public static native void nAuthenticateInternal(String userlogin, String password, int realmtype, int groupsType, int operation);

    public static native void nAuthenticateSixDigits(String number6, String password, String serverDomain, int realmtype, int groupsType, int operation);

    public static native void nAuthenticateExternal(String login, String password, String domain, int realmtype, int groupsType, int operation);

    public static native String nGetUid();

    public static native String nGetRealtimePlatformName();

    public static native String nGetSid();

    public static native long nGetNetworkLatency();

    /**
     * Five call-creation variants take a display name and the mirroring one takes none; each
     * returns a boolean from native code.
     */
    public static native boolean nCreateCall(String displayname);

    public static native boolean nCreateCallAttendee(String displayname);

    public static native boolean nCreateCallHost(String displayname);

    public static native boolean nCreateCallExternal(String displayname);

    public static native boolean nCreateCallSixDigits(String displayname);

    public static native boolean nCreateCallMirroring();

    /**
     * The Rtcc engine instance itself is handed to native code, together with the privacy mode,
     * direction type, version and the media flags.
     */
    public static native void nConnect(Rtcc engine, int globalPrivacyMode,
                                       int callDirectionType, int ver, boolean wantsCsta, boolean wantsAudio, boolean wantsVideo,
                                       boolean screenSharing, String displayname);

    public static native boolean nAcdRequest(long queueUid, long reason);

    public static native boolean nAcdCancel();

    public static native ByteBuffer nDumpStats();

    public static native void nBrutalDisconnect();

    public static native void nDisconnect();

    public static native void nDisconnectEnd();

    public static native boolean nPresenceSet(int presence);

    public static native void nStartAudio(int flags, int bitratePerChannel);

    public static native void nStopAudio();

    public static native boolean nStartTranslation();

    public static native boolean nStopTranslation();

    public static native void nMutePlaying(boolean flag);

    public static native void nMuteRecording(boolean flag);

    /**
     * Video and share images can be sent as a ByteBuffer, a byte array or a Bitmap; only the
     * buffer and array forms carry an id and a timestamp.
     */
    public static native boolean nSendVideoByteBuffer(ByteBuffer data, int width, int height, int flags, int id, int timestamp);

    public static native boolean nSendVideoByteArray(byte[] data, int width, int height, int flags, int id, int timestamp);

    public static native boolean nSendVideoBitmap(Bitmap bmp, int width, int height, int flags);

    public static native boolean nSendShareByteBuffer(ByteBuffer data, int width, int height, int flags, int id, int timestamp);

    public static native boolean nSendShareBitmap(Bitmap bmp, int width, int height, int flags);

    public static native boolean nConvertBGR2RGB(Bitmap bmp);

    public static native Frame nCallGetVideoFrame(FrameCache tempFrames);

    public static native Frame nCallGetShareFrame(FrameCache tempFrames);

    public static native Frame nCallGetProgressivexFrame(FrameCache tempFrames);

    public static native boolean nDataChannelSendOutOfBand(byte[] data, int target, String participantId);

    public static native boolean nDataChannelAck(String participantId, int metadata1, int metadata2);

    public static native boolean nDataChannelSendInBand(byte[] data);

    public static native void nSendCallControl(int action, int value);

    /**
     * ControlSender.INSTANCE calls this from Call.CallExecutor.DEFAULT with a ControlAction code
     * and the participant's int id.
     */
    public static native void nSendParticipantControl(int action, int participantId);

    public static native Call.QualityIndicator nGetCallQualityIndicator();

    public static native void nStartRecording(String destination, int recordingType);

    /**
     * MeetingPoint.Controller.INSTANCE passes an Action code here, with the uid as parameter for
     * ACCEPT and INVITE and null for every other action.
     */
    public static native void nControlMeetingPoint(String mpid, int action, String parameter);

    public static native void nGetMeetingPoint(String mpid);

    public static native boolean nDCShareSend(byte[] bytes, int imageWidth, int imageHeight, int imageTime, int id, int seqId);

    public static native void nDCShareSendStop(int id);

    public static native boolean nDCThumbnailSend(byte[] bytes, int imageWidth, int imageHeight, String tag);

    public static native void nGoToBackground();

    public static native void nGoToForeground();
}
