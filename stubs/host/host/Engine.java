/*
 * Stand-in for the real-time call engine (the native library behind net.midanex.sdk.Jni) and for the platform and the
 * remote party beyond it, which can't be had here. ShadowJni hands every native method to this class; it keeps the
 * engine's state (connection, user, the call, meeting points, ACD queue, conference, data channel, frames) and answers
 * through the Rtcc object given to nConnect, with the callbacks (jni_*) in the order the engine sends them.
 *
 * Threading: callbacks run on the engine's own thread ("engine-stand-in"), one at a time, never from inside the native
 * call that caused them; a native method only records the call and queues the engine's part. nDisconnectEnd never
 * waits. Callbacks are posted to the app's bus, which delivers on the main looper: tests call settle() or await(..)
 * (bounded polling that drains the engine, the call and data-channel executors and idles the main looper).
 *
 * Credentials: a stand-in can't know real accounts. It accepts every well-formed credential (Rtcc.connect checks the
 * forms) except the ones marked bad with refuse(credential): an app id, an internal token, an external uid or a
 * six-digit pin. For these the engine reports its bad-credentials error (jni_eventCB(4608)). The start command marks
 * one with -Dremote=refuse:<credential>.
 *
 * The remote party: ring(name), hangUp(), sendOutOfBand(..), sendInBand(..), acdQueue(..), acdReady(..),
 * requestJoin(..), hostMeetingPoint(..), acceptJoin(..), participants(..), floor(..), presence(..), presenceBatch(..),
 * roster(..), recording(..), speak(..), loseNetwork(), recoverNetwork(), videoFrame(..), remoteShare(..),
 * shareFrame(..), sharePicture(..), stopPicture(). It answers the app's calls and acknowledges its out-of-band
 * messages by itself.
 * remote(spec) runs a comma-separated list of these for the start command (-Dremote=..., see remote()).
 */
package host;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import app.call2.DataChannel;
import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.FrameCache;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;

import static org.robolectric.Shadows.shadowOf;

public final class Engine {
	// Engine event and parameter codes (the same numbers Rtcc, Call and CallListener read).
	static final int EVT_STATUS = 4352, DISCONNECTED = 4368, CONNECTED = 4384, AUTHENTICATED = 4448, SPEEDTEST_OK = 4519,
			SIP_OK = 4544, EVT_BAD_CREDENTIALS = 4608;
	static final int CALL_CREATE = 24832, CALL_STATUS = 28928, RINGING = 28960, ACTIVE_WEBRTC = 28977,
			ENDED = 28992, LOCAL_ENDED = 28993, RECORD_STARTED = 29088, RECORD_PAUSED = 29089, RECORD_STOPPED = 29104,
			CALL_SIP = 29440, CALL_TEXT = 29187;
	static final int ROLE_PHONE = 65535, ROLE_HOST = 65534, ROLE_ATTENDEE = 65533;
	static final int VIDEO_PROFILE = 37392, VIDEO_ENABLE = 37424, VIDEO_DISABLE = 37440, SHARE_START = 37635,
			SHARE_STOP = 37636, MEDIA_LOCAL = 37377, MEDIA_REMOTE = 37378, MEDIA_BOTH = 37379;
	static final int MP_STATUS = 12288, MP_CONTROL = 12304;
	/** Self's participant id in a conference, as the engine numbers it. */
	public static final int SELF_ID = 1;

	/** One native method call: its name and arguments. */
	public static final class NativeCall {
		public final String name;
		public final Object[] args;

		NativeCall(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		public Object arg(int i) {
			return args[i];
		}

		@Override
		public String toString() {
			return name + Arrays.toString(args);
		}
	}

	/** A message the app sent to the remote party over the data channel (uid null: in-band). */
	public static final class Message {
		public final int id;
		public final String uid;
		public final byte[] payload;

		Message(int id, String uid, byte[] payload) {
			this.id = id;
			this.uid = uid;
			this.payload = payload;
		}

		public String text() {
			return new String(payload);
		}
	}

	/** A conference participant as the engine knows it. */
	public static final class Party {
		public final int id;
		public final String uid;
		public final String name;
		public boolean deafened, muted, admin, video, talking, locked;

		Party(int id, String uid, String name) {
			this.id = id;
			this.uid = uid;
			this.name = name;
		}

		Participant toParticipant() {
			return Participant.createTemporary(id, uid, name, deafened, muted, admin, video, talking, locked);
		}
	}

	private static final class Hosted {
		boolean hostedByApp, autoAccept;
		String guestUid, guestName;
	}

	private static final class Picture {
		final int key, width, height, color;

		Picture(int key, int width, int height, int color) {
			this.key = key;
			this.width = width;
			this.height = height;
			this.color = color;
		}
	}

	private static final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "engine-stand-in");
		t.setDaemon(true);
		return t;
	});
	private static final AtomicLong activity = new AtomicLong();
	private static volatile long generation;

	private static final List<NativeCall> calls = Collections.synchronizedList(new ArrayList<>());
	private static final List<Message> received = Collections.synchronizedList(new ArrayList<>());
	private static final Set<String> refused = Collections.synchronizedSet(new HashSet<>());
	private static final ConcurrentLinkedQueue<Picture> videoFrames = new ConcurrentLinkedQueue<>();
	private static final ConcurrentLinkedQueue<Picture> shareFrames = new ConcurrentLinkedQueue<>();
	private static final ConcurrentLinkedQueue<Picture> progressiveFrames = new ConcurrentLinkedQueue<>();

	// Engine state: touched on the engine thread only (the native methods queue their part there).
	private static volatile Rtcc rtcc;
	private static boolean connecting, connected, registered, networkUp = true;
	private static volatile String uid, displayName;
	private static volatile int callId = -1;
	private static int nextCallId = 1, callRole;
	private static boolean callLocal, callActive, callVideo, translating;
	private static String remoteUid = "remote", remoteName = "Remote party";
	private static final List<Runnable> onRegistered = new ArrayList<>();
	/** Remote-party actions of the start command that wait for the app's user to be in the ACD queue. */
	private static final List<Runnable> onQueued = new ArrayList<>();
	private static final Map<String, Hosted> meetingPoints = new HashMap<>();
	private static final Map<Integer, Party> conference = new LinkedHashMap<>();
	private static boolean acdWaiting;

	private Engine() {
	}

	/** Back to a fresh engine (Host.startApp: a new process). Queued work of the last run is dropped. */
	public static synchronized void reset() {
		// The threads of the last process's call die with it (they would go on polling this engine for frames).
		Rtcc last = rtcc;
		Call call = last == null ? null : last.call().call;
		if (call != null) {
			call.resources.largeFetcher.teardown();
			call.resources.smallFetcher.teardown();
			call.audioModule.handler.getLooper().quit();
		}
		generation++;
		calls.clear();
		received.clear();
		refused.clear();
		videoFrames.clear();
		shareFrames.clear();
		progressiveFrames.clear();
		thread.execute(() -> {
			rtcc = null;
			connecting = connected = registered = false;
			networkUp = true;
			uid = displayName = null;
			nextCallId = 1;
			endCall();
			remoteUid = "remote";
			remoteName = "Remote party";
			onRegistered.clear();
			onQueued.clear();
			meetingPoints.clear();
			acdWaiting = false;
		});
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Test side: what the app asked of the engine, and waiting

	/** Every native method called since the last reset, in order. */
	public static List<NativeCall> calls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}

	/** The calls of one native method, in order. */
	public static List<NativeCall> calls(String name) {
		List<NativeCall> result = new ArrayList<>();
		for (NativeCall call : calls()) {
			if (call.name.equals(name)) {
				result.add(call);
			}
		}
		return result;
	}

	/** The last call of one native method, or null. */
	public static NativeCall last(String name) {
		List<NativeCall> list = calls(name);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** Data-channel messages the app sent to the remote party (out-of-band with the uid, in-band with uid null). */
	public static List<Message> received() {
		synchronized (received) {
			return new ArrayList<>(received);
		}
	}

	/** The engine's id of the current call, or -1. */
	public static int callId() {
		return callId;
	}

	/** The uid the engine gave the connected user. */
	public static String uid() {
		return uid;
	}

	/**
	 * Lets everything the last steps started run to its end: the engine's queue, the call and data-channel
	 * executors, and the main looper (where the bus delivers), until a whole pass changes nothing. A pass in which the
	 * main looper had work is not the last: that work may have handed more to the executors drained before it.
	 */
	public static void settle() {
		for (int pass = 0; pass < 200; pass++) {
			long before = activity.get();
			drain(thread);
			drain(Call.CallExecutor.DEFAULT.executor);
			drain(((DataChannel.ExecutorHolder.Impl) DataChannel.ExecutorHolder.INSTANCE).executor);
			drainAudio();
			boolean mainIdle = shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			if (mainIdle && activity.get() == before) {
				return;
			}
		}
	}

	/**
	 * Settles until the condition holds (work on other threads, e.g. the app's HTTP calls or the teardown thread, may
	 * take a moment); at most 30 s.
	 */
	public static void await(BooleanSupplier condition) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (true) {
			settle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				throw new AssertionError("Waited 30 s for a condition that never held");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The call's audio thread (AudioModule's handler), while it runs. */
	private static void drainAudio() {
		Rtcc engine = rtcc;
		Call call = engine == null ? null : engine.call().call;
		Thread audio = call == null ? null : call.audioModule.handler.getLooper().getThread();
		if (audio != null && audio.isAlive()) {
			try {
				shadowOf(call.audioModule.handler.getLooper()).idle();
			} catch (IllegalStateException e) {
				// a looper that the call's teardown quit meanwhile can't be idled, and its thread ends
				try {
					audio.join(10_000);
				} catch (InterruptedException interrupted) {
					throw new AssertionError(interrupted);
				}
				if (audio.isAlive()) {
					throw e;
				}
			}
		}
	}

	private static void drain(ExecutorService executor) {
		try {
			executor.submit(() -> {
			}).get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError("An executor did not come back within 10 s", e);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// The remote party and the platform (test side and start command)

	/** Marks a credential (app id, token, uid or pin) as refused by the platform. */
	public static void refuse(String credential) {
		refused.add(credential);
	}

	/** The remote party calls the app's user; the call rings once the user is registered. */
	public static void ring(String name) {
		queue(() -> whenRegistered(() -> {
			createCall(ROLE_PHONE, "remote", name);
			callback(() -> rtcc.jni_callCB(CALL_STATUS, callId, RINGING, null));
			callback(() -> rtcc.jni_callCB(CALL_SIP, callId, 0, "sip-" + callId + "@stand-in"));
		}));
	}

	/** The remote party ends the call. */
	public static void hangUp() {
		queue(() -> {
			if (callId != -1) {
				int id = callId;
				endCall();
				callback(() -> rtcc.jni_callCB(CALL_STATUS, id, ENDED, null));
			}
		});
	}

	/**
	 * The remote party (speaker id) says a sentence: while the call's live translation is on, the engine delivers it
	 * translated as in-call text (29187; the speaker id in the low byte).
	 */
	public static void speak(int speakerId, String text) {
		queue(() -> {
			if (callActive && translating) {
				int id = callId;
				callback(() -> rtcc.jni_callCB(CALL_TEXT, id, speakerId, text));
			}
		});
	}

	/** The remote party (uid) sends an out-of-band data-channel message with this id. */
	public static void sendOutOfBand(String from, int id, String text) {
		byte[] payload = text.getBytes();
		queue(() -> callback(() -> rtcc.jni_dataChannelCB(id, from, payload)));
	}

	/** The remote party sends an in-band data-channel message in the current call. */
	public static void sendInBand(String text) {
		byte[] payload = text.getBytes();
		queue(() -> {
			if (callActive) {
				callback(() -> rtcc.jni_dataChannelInBandCB(payload));
			}
		});
	}

	/** The ACD queue moves: the app's request is at index of length. */
	public static void acdQueue(int index, int length) {
		queue(() -> {
			if (acdWaiting) {
				callback(() -> rtcc.jni_acdQueueCB(index, length));
			}
		});
	}

	/** An agent (uid, name) takes the app's ACD request: ready, then the agent's call rings. */
	public static void acdReady(String agentUid, String agentName) {
		queue(() -> {
			if (acdWaiting) {
				acdWaiting = false;
				callback(() -> rtcc.jni_acdReadyCB(agentUid));
				createCall(ROLE_PHONE, agentUid, agentName);
				callback(() -> rtcc.jni_callCB(CALL_STATUS, callId, RINGING, null));
			}
		});
	}

	/**
	 * A remote guest (uid, name) asks to join the meeting point the app hosts. In auto-accept mode the platform
	 * lets the guest in by itself: the host's conference call comes in (role HOST) without a request.
	 */
	public static void requestJoin(String mpid, String guestUid, String guestName) {
		queue(() -> {
			Hosted point = meetingPoints.get(mpid);
			if (point != null && point.hostedByApp) {
				point.guestUid = guestUid;
				point.guestName = guestName;
				if (point.autoAccept) {
					createCall(ROLE_HOST, guestUid, guestName);
					return;
				}
				callback(() -> rtcc.jni_meetingpointCB(MP_CONTROL, 6, new MeetingPoint.DataControl(mpid, guestUid, guestName)));
			}
		});
	}

	/** A remote host (uid, name) opens a meeting point the app may join. */
	public static void hostMeetingPoint(String mpid, String hostUid, String hostName) {
		queue(() -> {
			Hosted point = new Hosted();
			point.guestUid = hostUid;
			point.guestName = hostName;
			meetingPoints.put(mpid, point);
		});
	}

	/** The remote host of a meeting point accepts the app's join request. */
	public static void acceptJoin(String mpid) {
		queue(() -> {
			Hosted point = meetingPoints.get(mpid);
			if (point != null && !point.hostedByApp) {
				callback(() -> rtcc.jni_meetingpointCB(MP_CONTROL, 2, new MeetingPoint.DataControl(mpid, point.guestUid, point.guestName)));
			}
		});
	}

	/** The remote participants of the conference call change (self is always in it). */
	public static void participants(Party... parties) {
		queue(() -> {
			Party self = conference.get(SELF_ID);
			conference.clear();
			conference.put(SELF_ID, self != null ? self : new Party(SELF_ID, uid, displayName));
			for (Party party : parties) {
				conference.put(party.id, party);
			}
			sendParticipants();
		});
	}

	/** A conference participant for participants(..). */
	public static Party party(int id, String uid, String name) {
		return new Party(id, uid, name);
	}

	/** The floor (who speaks, in order), ids of all participants including self. */
	public static void floor(int... ids) {
		queue(() -> callback(() -> rtcc.jni_floorCB(ids)));
	}

	/** Presence of a contact changes (single update). */
	public static void presence(String contactUid, int state) {
		queue(() -> callback(() -> rtcc.jni_presenceCB(0, state, 0, contactUid, false)));
	}

	/** The presence of a roster (or of requested contacts), as one batch. */
	public static void presenceBatch(Map<String, Integer> states, boolean roster) {
		queue(() -> {
			int i = 0;
			for (Map.Entry<String, Integer> entry : states.entrySet()) {
				final int index = i++;
				callback(() -> rtcc.jni_presenceCB(index, entry.getValue(), states.size(), entry.getKey(), roster));
			}
		});
	}

	/** The roster changes by delta, to size. */
	public static void roster(int delta, int size) {
		queue(() -> callback(() -> rtcc.jni_rosterCB(delta, size)));
	}

	/** The platform's recording of the call starts (29088), pauses (29089) or stops (29104). */
	public static void recording(int status) {
		queue(() -> {
			if (callId != -1) {
				int id = callId;
				callback(() -> rtcc.jni_callCB(CALL_STATUS, id, status, null));
			}
		});
	}

	/** The device loses the network: the engine reports its connection down. */
	public static void loseNetwork() {
		queue(() -> {
			networkUp = false;
			if (connected) {
				callback(() -> rtcc.jni_eventCB(EVT_STATUS, DISCONNECTED, null));
			}
		});
	}

	/** The network is back: the engine registers again. */
	public static void recoverNetwork() {
		queue(() -> {
			networkUp = true;
			if (connected) {
				callback(() -> rtcc.jni_eventCB(EVT_STATUS, SIP_OK, null));
			}
		});
	}

	/** The remote party sends a video frame of one colour (key: participant id; 1:1 calls take any). */
	public static void videoFrame(int key, int width, int height, int color) {
		videoFrames.add(new Picture(key, width, height, color));
		activity.incrementAndGet();
	}

	/** The remote party starts (or stops) sharing its screen in the current call. */
	public static void remoteShare(boolean started) {
		queue(() -> {
			if (callActive) {
				callback(() -> rtcc.jni_shareCB(started ? SHARE_START : SHARE_STOP, MEDIA_REMOTE));
			}
		});
	}

	/** The remote party sends a screenshare frame of one colour. */
	public static void shareFrame(int width, int height, int color) {
		shareFrames.add(new Picture(0, width, height, color));
		activity.incrementAndGet();
	}

	/**
	 * The remote party shares a picture of one colour in the current call: it arrives progressively (a first frame),
	 * then whole (its JPEG).
	 */
	public static void sharePicture(int width, int height, int color) {
		queue(() -> {
			if (callActive) {
				progressiveFrames.add(new Picture(0, width, height, color));
				callback(() -> rtcc.jni_progressivexCB(1));
				Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				picture.eraseColor(color);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
				callback(() -> rtcc.jni_jpegAvailable(jpeg.toByteArray()));
			}
		});
	}

	/** The remote party stops sharing its picture. */
	public static void stopPicture() {
		queue(() -> {
			if (callActive) {
				callback(() -> rtcc.jni_progressivexStop());
			}
		});
	}

	/**
	 * Runs the start command's remote-party option once the app's user is registered (a refusal at once), a
	 * comma-separated list: ring[:name], hangup,
	 * oob:uid:text (out-of-band message), inband:text, acd:index:length, acdready:uid, join:mpid:uid (a guest asks
	 * to join the app's meeting point), recording:start|pause|stop, speak:id:text (a translated sentence), netloss,
	 * netback, refuse:credential.
	 */
	public static void remote(String spec) {
		if (spec == null || spec.trim().isEmpty()) {
			return;
		}
		for (String item : spec.split(",")) {
			String[] p = item.trim().split(":", 3);
			if (p[0].equals("refuse")) {
				refuse(p[1]);
			} else {
				boolean queueAction = p[0].equals("acd") || p[0].equals("acdready");
				queue(() -> whenRegistered(() -> {
					if (queueAction && !acdWaiting) {
						onQueued.add(() -> remoteAction(item, p)); // the queue moves once the user has joined it
					} else {
						remoteAction(item, p);
					}
				}));
			}
		}
	}

	private static void remoteAction(String item, String[] p) {
		switch (p[0]) {
		case "ring": ring(p.length > 1 ? p[1] : "Remote party"); break;
		case "hangup": hangUp(); break;
		case "oob": sendOutOfBand(p[1], 1, p[2]); break;
		case "inband": sendInBand(p[1]); break;
		case "acd": acdQueue(Integer.parseInt(p[1]), Integer.parseInt(p[2])); break;
		case "acdready": acdReady(p[1], p[1]); break;
		case "join": requestJoin(p[1], p[2], p[2]); break;
		case "recording": recording(p[1].equals("start") ? RECORD_STARTED : p[1].equals("pause") ? RECORD_PAUSED : RECORD_STOPPED); break;
		case "speak": speak(Integer.parseInt(p[1]), p[2]); break;
		case "netloss": loseNetwork(); break;
		case "netback": recoverNetwork(); break;
		default: throw new IllegalArgumentException("Unknown remote-party action: " + item);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// The engine's part of the native methods (ShadowJni)

	static void record(String name, Object... args) {
		calls.add(new NativeCall(name, args));
		activity.incrementAndGet();
	}

	/**
	 * nDumpStats: the engine's media statistics, as text: the current call and how many times the app used each
	 * native method since the process started (frames sent, data-channel messages, controls...).
	 */
	static ByteBuffer dumpStats() {
		Map<String, Integer> counts = new TreeMap<>();
		for (NativeCall call : calls()) {
			counts.merge(call.name, 1, Integer::sum);
		}
		StringBuilder text = new StringBuilder("call ").append(callId).append(callActive ? " active" : "").append('\n');
		counts.forEach((name, count) -> text.append(name).append(' ').append(count).append('\n'));
		return ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** nConnect: the engine keeps the Rtcc and connects once its set-up is complete (setupDone). */
	static void connect(Rtcc engine) {
		queue(() -> {
			rtcc = engine;
			connecting = true;
		});
	}

	/** nSetOssData, the last set-up call of Rtcc.connect: the connection starts. */
	static void setupDone() {
		queue(() -> {
			if (!connecting) {
				return;
			}
			connecting = false;
			if (!networkUp) {
				// No network: the engine's connection goes down before it ever came up.
				callback(() -> rtcc.jni_eventCB(EVT_STATUS, DISCONNECTED, null));
				return;
			}
			connected = true;
			callback(() -> rtcc.jni_eventCB(EVT_STATUS, CONNECTED, null));
			callback(() -> rtcc.jni_eventCB(EVT_STATUS, SPEEDTEST_OK, null));
		});
	}

	static void authenticate(String appId, String credential, String userUid, String name) {
		boolean bad = refused.contains(appId) || refused.contains(credential);
		queue(() -> {
			if (bad) {
				callback(() -> rtcc.jni_eventCB(EVT_BAD_CREDENTIALS, 0, null));
				return;
			}
			uid = userUid;
			displayName = name;
			callback(() -> rtcc.jni_eventCB(EVT_STATUS, AUTHENTICATED, null));
			callback(() -> rtcc.jni_eventCB(EVT_STATUS, SIP_OK, null));
			callback(() -> rtcc.jni_userRegistrationCB(1, 0));
			queue(() -> {
				registered = true;
				List<Runnable> waiting = new ArrayList<>(onRegistered);
				onRegistered.clear();
				waiting.forEach(Runnable::run);
			});
		});
	}

	static void displayName(String name) {
		queue(() -> displayName = name);
	}

	static void disconnect() {
		queue(() -> {
			if (connected) {
				// Leaving the session ends its call first (a hang-up sent after it finds no call).
				int id = callId;
				if (id != -1) {
					endCall();
					callback(() -> rtcc.jni_callCB(CALL_STATUS, id, LOCAL_ENDED, null));
				}
				callback(() -> rtcc.jni_eventCB(EVT_STATUS, DISCONNECTED, null));
			}
		});
	}

	/** Called with the Rtcc lock held: frees the session at once and waits for nothing. */
	static void disconnectEnd() {
		queue(() -> {
			connected = registered = false;
			uid = null;
			callActive = false;
			endCall();
			acdWaiting = false;
			meetingPoints.values().removeIf(point -> point.hostedByApp);
		});
	}

	static void brutalDisconnect() {
		queue(() -> {
			if (connected) {
				callback(() -> rtcc.jni_eventCB(EVT_STATUS, DISCONNECTED, null));
			}
		});
	}

	static void goToForeground() {
		queue(() -> {
			if (connected && networkUp) {
				callback(() -> rtcc.jni_eventCB(EVT_STATUS, SIP_OK, null));
			}
		});
	}

	static void createOutgoingCall(String target, int role) {
		queue(() -> {
			if (!registered) {
				return;
			}
			Hosted point = role == ROLE_PHONE ? null : meetingPoints.get(target);
			String who = point != null && point.guestUid != null ? point.guestUid : target;
			String name = point != null && point.guestName != null ? point.guestName : target;
			// A meeting point's conference is there already; a person answers by themselves.
			createCall(role, who, name);
		});
	}

	static void callControl(int action, int id) {
		queue(() -> {
			if (id != callId || callId == -1) {
				return;
			}
			switch (action) {
			case 0x4100: // START
			case 0x41F0: // STARTNOVIDEO
				callVideo = action == 0x4100;
				callLocal = true;
				activateIfReady();
				break;
			case 0x4200: // STOP
				endCall();
				callback(() -> rtcc.jni_callCB(CALL_STATUS, id, LOCAL_ENDED, null));
				break;
			case 0x4300: // STARTVIDEO
				callback(() -> rtcc.jni_videoCB(VIDEO_ENABLE, MEDIA_LOCAL));
				break;
			case 0x4400: // STOPVIDEO
				callback(() -> rtcc.jni_videoCB(VIDEO_DISABLE, MEDIA_LOCAL));
				break;
			case 0x4700: // PROFILESD
				callback(() -> rtcc.jni_videoCB(VIDEO_PROFILE, 0));
				break;
			case 0x4800: // PROFILEMD
				callback(() -> rtcc.jni_videoCB(VIDEO_PROFILE, 1));
				break;
			case 0x4900: // PROFILEHD
				callback(() -> rtcc.jni_videoCB(VIDEO_PROFILE, 3));
				break;
			case 0x4c00: // STARTSHARE
				callback(() -> rtcc.jni_shareCB(SHARE_START, MEDIA_LOCAL));
				break;
			case 0x4D00: // STOPSHARE
				callback(() -> rtcc.jni_shareCB(SHARE_STOP, MEDIA_LOCAL));
				break;
			case 0x4E3B: // STOPRECORD
				callback(() -> rtcc.jni_callCB(CALL_STATUS, id, RECORD_STOPPED, null));
				break;
			case 0x4E3C: // PAUSERECORD
				callback(() -> rtcc.jni_callCB(CALL_STATUS, id, RECORD_PAUSED, null));
				break;
			case 0x4E3D: // RESUMERECORD
				callback(() -> rtcc.jni_callCB(CALL_STATUS, id, RECORD_STARTED, null));
				break;
			default: // JOIN, SWITCH, LOCK/UNLOCKPROFILE, HOLD, RESUME, BOOKMARK: nothing comes back
				break;
			}
		});
	}

	static void translation(boolean on) {
		queue(() -> translating = on && callActive);
	}

	static void startRecording() {
		queue(() -> {
			if (callActive) {
				int id = callId;
				callback(() -> rtcc.jni_callCB(CALL_STATUS, id, RECORD_STARTED, null));
			}
		});
	}

	static void participantControl(int action, int pid) {
		queue(() -> {
			List<Party> targets = new ArrayList<>();
			if (action == 0x26 || action == 0x27 || action == 0x33 || action == 0x34) { // the ...ALL actions
				for (Party party : conference.values()) {
					if (party.id != SELF_ID) {
						targets.add(party);
					}
				}
			} else if (conference.containsKey(pid)) {
				targets.add(conference.get(pid));
			}
			for (Party party : targets) {
				switch (action) {
				case 0x26: case 0x2a: party.muted = true; break; // MUTEALL, MUTE
				case 0x27: case 0x2b: party.muted = false; break; // UNMUTEALL, UNMUTE
				case 0x33: case 0x2c: party.deafened = true; break; // DEAFENALL, DEAFEN
				case 0x34: case 0x2d: party.deafened = false; break; // UNDEAFENALL, UNDEAFEN
				case 0x28: case 0x35: party.locked = true; break; // LOCK, LOCK_SPEAKER
				case 0x29: case 0x36: party.locked = false; break; // UNLOCK, UNLOCK_SPEAKER
				case 0x2e: conference.remove(party.id); break; // KICK
				default: break; // HANDUP, HANDDOWN: nothing the engine reports
				}
				if (action == 0x2e) {
					sendParticipants();
				} else {
					sendParticipant(party);
				}
			}
		});
	}

	static void sentOutOfBand(byte[] payload, int id, String to) {
		received.add(new Message(id, to, payload));
		queue(() -> {
			if (registered) {
				callback(() -> rtcc.jni_dataChannelAckCB(id, id, to));
			}
		});
	}

	static void sentInBand(byte[] payload) {
		received.add(new Message(0, null, payload));
	}

	static void acdRequest() {
		queue(() -> {
			acdWaiting = registered;
			if (acdWaiting) {
				callback(() -> rtcc.jni_acdQueueCB(0, 1));
				List<Runnable> waiting = new ArrayList<>(onQueued);
				onQueued.clear();
				waiting.forEach(Runnable::run);
			}
		});
	}

	static void acdCancel() {
		queue(() -> acdWaiting = false);
	}

	static void controlMeetingPoint(String mpid, int action, String param) {
		queue(() -> {
			Hosted point = meetingPoints.get(mpid);
			switch (action) {
			case 0x0: // HOST
				point = new Hosted();
				point.hostedByApp = true;
				meetingPoints.put(mpid, point);
				mpControl(1, mpid, uid, displayName);
				break;
			case 0x1: // JOIN
			case 0x11: // JOIN_WITH_HASH
				if (point == null || point.hostedByApp) {
					callback(() -> rtcc.jni_meetingpointErrorCB(MP_CONTROL, 6, mpid, "No meeting point " + mpid + " to join"));
				}
				break;
			case 0x2: // ACCEPT (param: the guest's uid)
				if (point != null && point.hostedByApp) {
					mpControl(2, mpid, param, param.equals(point.guestUid) ? point.guestName : null);
				} else {
					callback(() -> rtcc.jni_meetingpointErrorCB(MP_CONTROL, 2, mpid, "Meeting point " + mpid + " is not hosted"));
				}
				break;
			case 0x3: // DENY
			case 0x4: // CANCEL
				break;
			case 0x5: // STOP
				meetingPoints.remove(mpid);
				mpControl(5, mpid, uid, displayName);
				break;
			case 0x7: // LOCK
			case 0x8: // AUTOACCEPT
			case 0x9: // DEFAULT
				if (point != null) {
					point.autoAccept = action == 0x8;
				}
				mpControl(action + 1, mpid, uid, displayName);
				break;
			default: // INVITE, LIST: the invitee is told; nothing comes back
				break;
			}
		});
	}

	/** The engine's meeting points are ad hoc (type 2), with no title, place or times. */
	static void meetingPointDetails(String mpid) {
		queue(() -> {
			if (meetingPoints.containsKey(mpid)) {
				callback(() -> rtcc.jni_meetingpointCB(MP_STATUS, 5, new MeetingPoint.DataDetails(mpid, 2, "", "", 0, 0)));
			} else {
				callback(() -> rtcc.jni_meetingpointErrorCB(MP_STATUS, 5, mpid, "No meeting point " + mpid));
			}
		});
	}

	static Frame videoFrame(FrameCache cache) {
		Call call = currentCall();
		return call == null || call.resources.largeFrames != cache ? null : fill(cache, videoFrames.poll());
	}

	static Frame shareFrame(FrameCache cache) {
		Call call = currentCall();
		return call == null || call.resources.smallFrames != cache ? null : fill(cache, shareFrames.poll());
	}

	/** The app's call the engine's call belongs to (frames go to its caches only). */
	private static Call currentCall() {
		Rtcc engine = rtcc;
		return engine == null || callId == -1 ? null : engine.call().call;
	}

	static Frame progressiveFrame(FrameCache cache) {
		return fill(cache, progressiveFrames.poll());
	}

	private static Frame fill(FrameCache cache, Picture picture) {
		if (picture == null) {
			return null;
		}
		Frame frame = cache.acquire(picture.key, picture.width, picture.height);
		frame.bitmap.eraseColor(picture.color);
		activity.incrementAndGet();
		return frame;
	}

	// ---------------------------------------------------------------------------------------------------------------

	private static void createCall(int role, String who, String name) {
		remoteUid = who;
		remoteName = name;
		callId = nextCallId++;
		callRole = role;
		callLocal = false;
		callActive = false;
		int id = callId;
		callback(() -> rtcc.jni_callCB(CALL_CREATE, id, role, name));
	}

	private static void activateIfReady() {
		if (callId == -1 || callActive || !callLocal) {
			return;
		}
		callActive = true;
		int id = callId;
		boolean video = callVideo;
		callback(() -> rtcc.jni_callCB(CALL_STATUS, id, ACTIVE_WEBRTC, null));
		callback(() -> rtcc.jni_audioFrequencyCB(48000));
		callback(() -> rtcc.jni_audioFrameLengthCB(20));
		callback(() -> rtcc.jni_audioCB(true));
		callback(() -> rtcc.jni_videoCB(VIDEO_PROFILE, 1));
		callback(() -> rtcc.jni_videoCB(VIDEO_ENABLE, video ? MEDIA_BOTH : MEDIA_REMOTE));
		if (callRole != ROLE_PHONE) {
			conference.clear();
			Party self = new Party(SELF_ID, uid, displayName);
			self.admin = callRole == ROLE_HOST;
			conference.put(SELF_ID, self);
			conference.put(2, new Party(2, remoteUid, remoteName));
			sendParticipants();
		}
	}

	/** Ends the engine's call; media of an active call stops first (its callbacks come before the end). */
	private static void endCall() {
		if (callActive && rtcc != null) {
			callback(() -> rtcc.jni_audioCB(false));
		}
		callId = -1;
		callLocal = callActive = translating = false;
		conference.clear();
	}

	private static void sendParticipants() {
		Participant[] list = new Participant[conference.size()];
		int i = 0;
		for (Party party : conference.values()) {
			list[i++] = party.toParticipant();
		}
		callback(() -> rtcc.jni_participantsCB(SELF_ID, list));
	}

	private static void sendParticipant(Party p) {
		boolean deafened = p.deafened, muted = p.muted, admin = p.admin, video = p.video, talking = p.talking, locked = p.locked;
		callback(() -> rtcc.jni_participantCB(p.id, deafened, muted, admin, video, talking, locked));
	}

	private static void mpControl(int param, String mpid, String who, String name) {
		callback(() -> rtcc.jni_meetingpointCB(MP_CONTROL, param, new MeetingPoint.DataControl(mpid, who, name)));
	}

	private static void whenRegistered(Runnable action) {
		if (registered) {
			action.run();
		} else {
			onRegistered.add(action);
		}
	}

	/** Queues engine work on the engine thread (dropped if the engine was reset meanwhile). */
	private static void queue(Runnable work) {
		final long gen = generation;
		activity.incrementAndGet();
		thread.execute(() -> {
			if (gen == generation) {
				activity.incrementAndGet();
				work.run();
			}
		});
	}

	/** A callback into the app, after what is queued before it. */
	private static void callback(Runnable callback) {
		queue(() -> {
			if (rtcc != null) {
				callback.run();
			}
		});
	}
}
