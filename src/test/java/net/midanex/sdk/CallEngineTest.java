/*
 * Drives the call engine's Java API through whole scenarios and checks two things: the engine
 * natives each step invokes, and the bus events the app sees. The scenarios cover connecting each
 * user kind, incoming and conference calls, meeting points, the data channel, ACD queueing,
 * presence, recording and network loss. Every test starts the host, takes the Rtcc singleton and
 * registers an Events recorder on its bus before any step, so each status from the first
 * CONNECTING onward is captured. Remote actions are pushed from the Engine side, and each check
 * waits on a condition before asserting. The helpers compose: connect comes before ringAndAccept
 * and hostConference, and joinConference places the meeting-point call through a step built by
 * builder().
 */
package net.midanex.sdk;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.lanmezo.universal.agent.Usecase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.call.step.AcdRequestStep;
import app.call2.ParticipantReceiver;
import app.call2.RecordingModule;
import app.call2.RequestTracker;
import app.call2.User;
import app.call2.VideoModule;
import app.eventbus.Subscribe;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import datachannel.events.DataChannelAckEvent;
import host.Engine;
import host.Host;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.internal.view.VideoProducerCameraView;
import presence.events.PresenceRequestEvent;
import presence.events.PresenceUpdateEvent;
import presence.events.RosterEvent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The call engine's Java side (Rtcc, Call, Participant, MeetingPoint) on the engine stand-in, one test a job. */
@RunWith(RobolectricTestRunner.class)
public class CallEngineTest {
	/**
	 * Taken anew in each test, after the host has started.
	 */
	private Rtcc rtcc;
	/**
	 * Recorder attached to rtcc's bus; tests read the events from it in arrival order.
	 */
	private Events events;

	@Before
	public void startApp() throws Exception {
		// Runs before Rtcc.instance() is read, and the recorder is attached before any test step,
		// so no early status is lost.
		Host.startApp();
		rtcc = Rtcc.instance();
		events = Events.on(rtcc.bus());
	}

	@After
	public void stopApp() {
		// The host is stopped before the check, so it is shut down even when the assertion fails.
		Host.stop();
		// No subscriber of the app failed on an event of the engine.
		assertEquals(Collections.emptyList(), events.of(exception.events.ExceptionEvent.class));
	}

	// Connect and register each kind of user, then disconnect.
	@Test
	public void connectsAndRegistersInternalExternalAndSixDigitUsers() {
		// Builders and the natives array below are paired by index: internal, external, six-digit,
		// each with its own authenticate native.
		List<User.UserBuilder<?, ?>> builders = new ArrayList<>();
		builders.add(new User.InternalUser.InternalUserBuilder("app1", "token-1"));
		builders.add(new User.ExternalUser.ExternalUserBuilder("app1", "guest.one"));
		builders.add(new User.SixDigitsUser.SixDigitsUserBuilder("app1", "123456"));
		String[] natives = {"nAuthenticateInternal", "nAuthenticateExternal", "nAuthenticateSixDigits"};
		for (int i = 0; i < builders.size(); i++) {
			// Cleared each round so that round's status and error lists begin at its own
			// CONNECTING.
			events.clear();
			User user = connect(builders.get(i));
			assertEquals(Collections.singletonList(User.RegistrationState.REGISTERED), registrations());
			// The first argument of every authenticate native is the app id.
			assertEquals("app1", Engine.last(natives[i]).arg(0));
			assertEquals(Engine.uid(), user.getUid());
			assertSame(rtcc, user.rtcc);
			// The connect helper sets the display name to "Agent" on every builder.
			assertEquals("Agent", Engine.last("nSetDisplayName").arg(0));

			rtcc.disconnect();
			// The disconnect counts as finished once IDLE is among the recorded statuses.
			Engine.await(() -> events.of(Rtcc.Status.class).contains(Rtcc.Status.IDLE));
			assertEquals(List.of(Rtcc.Status.CONNECTING, Rtcc.Status.CONNECTED, Rtcc.Status.DISCONNECTING, Rtcc.Status.IDLE),
					events.of(Rtcc.Status.class));
			// Even a requested disconnect is reported with the DISCONNECTED error.
			assertEquals(List.of(Rtcc.Error.DISCONNECTED), events.of(Rtcc.Error.class));
			assertNull(rtcc.user());
		}
		// Each kind connects once, so the first recorded call is the only one; its second argument
		// is the credential, here the guest name or the six-digit code.
		assertEquals("guest.one", Engine.calls("nAuthenticateExternal").get(0).arg(1));
		assertEquals("123456", Engine.calls("nAuthenticateSixDigits").get(0).arg(1));
	}

	// The platform refuses a credential; the app reports the engine's error and goes back to idle.
	@Test
	public void badCredentialReportsTheEnginesError() {
		// The refused credential equals the token given below, so this connect is the one
		// rejected.
		Engine.refuse("token-revoked");
		User.InternalUser.InternalUserBuilder builder = new User.InternalUser.InternalUserBuilder("app1", "token-revoked");
		// Connected by hand rather than through connect(), which would wait for a CONNECTED status
		// that never comes.
		builder.displayName = "Agent";
		rtcc.connect(builder);
		Engine.await(() -> events.of(Rtcc.Status.class).contains(Rtcc.Status.IDLE));

		assertEquals(List.of(Rtcc.Error.BAD_CREDENTIALS), events.of(Rtcc.Error.class));
		// The failure happens before the connection comes up, so CONNECTED never appears and no
		// registration is reported.
		assertFalse(events.of(Rtcc.Status.class).contains(Rtcc.Status.CONNECTED));
		assertTrue(registrations().isEmpty());
		assertNull(rtcc.user());
	}

	// An incoming call rings, is accepted, becomes active and ends by local hang-up, then by the remote side.
	@Test
	public void incomingCallRingsIsAcceptedAndEndsLocallyOrRemotely() {
		connectAgent();
		Call call = ringAndAccept("Guest");
		assertEquals(List.of(Call.CallStatus.CREATING, Call.CallStatus.RINGING, Call.CallStatus.ACTIVE), statuses());
		assertEquals(Call.CallType.CALL_INBOUND, call.type);
		assertEquals("Guest", call.participant.displayName);
		// The first call control sent is START, coming from call.start() in ringAndAccept.
		assertEquals(Call.CallAction.START.code, Engine.calls("nSendCallControl").get(0).arg(0));

		call.hangup();
		Engine.await(() -> call.status == Call.CallStatus.ENDED);
		assertEquals(Call.EndReason.LOCAL, call.endReason);
		assertEquals(Call.CallAction.STOP.code, Engine.last("nSendCallControl").arg(0));
		// The call slot is emptied when the call ends, which lets the second ringAndAccept pick up
		// a fresh call.
		assertNull(rtcc.call().call);

		Call second = ringAndAccept("Guest");
		// This time the engine ends the call, so the end reason is REMOTE.
		Engine.hangUp();
		Engine.await(() -> second.status == Call.CallStatus.ENDED);
		assertEquals(Call.EndReason.REMOTE, second.endReason);
		assertEquals(Call.CallStatus.ENDED, events.last(StatusEvent.class).status);
		// Ending a call, from either side, leaves the connection up.
		assertEquals(Rtcc.Status.CONNECTED, rtcc.status());
	}

	// Audio starts with the engine's rate and frame length, mutes and unmutes; video stops and starts; the
	// local camera's frames reach the video sink and remote frames reach a ParticipantReceiver.
	@Test
	public void audioAndVideoRunAndFramesFlowBothWays() {
		// Camera 0 is registered with the shadow as front-facing at 270 degrees; the CameraSource
		// set later repeats these values so the producer opens this camera.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = 270;
		ShadowCamera.addCameraInfo(0, info);
		connectAgent();
		Call call = ringAndAccept("Guest");
		// ACTIVE alone does not show that nStartAudio has already been called, so the test waits
		// for the native.
		Engine.await(() -> Engine.last("nStartAudio") != null);
		assertEquals(List.of(48000, 20), List.of(Engine.last("nStartAudio").args));

		call.audioModule.muteRecorder(true);
		Engine.await(() -> events.last(AudioEvent.class) != null);
		assertTrue(events.last(AudioEvent.class).recorderMuted);
		call.audioModule.muteRecorder(false);
		Engine.await(() -> !events.last(AudioEvent.class).recorderMuted);
		// Both mute calls reach the engine in call order, true then false.
		assertEquals(List.of(true, false), List.of(Engine.calls("nMuteRecording").get(0).arg(0), Engine.calls("nMuteRecording").get(1).arg(0)));

		// The camera producer starts when video is sent; its preview frames go to the sink.
		call.options.setCameraSource(new VideoModule.CameraSource(0, info.facing, info.orientation));
		VideoProducerCameraView camera = new VideoProducerCameraView(RuntimeEnvironment.getApplication());
		// The view gets a surface before it is attached as producer.
		camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		// Video is stopped before the producer is swapped, then started again, so start() runs
		// with the camera view as producer.
		call.videoModule.stop();
		Engine.await(() -> !events.last(VideoEvent.class).sending);
		call.videoModule.setProducer(camera);
		call.videoModule.start();
		// The camera field is read by reflection; the wait covers both the sending flag and the
		// device being opened.
		Engine.await(() -> events.last(VideoEvent.class).sending && ReflectionHelpers.getField(camera, "camera") != null);
		Camera device = ReflectionHelpers.getField(camera, "camera");
		Camera.Size size = device.getParameters().getPreviewSize();
		// One preview frame in YUV 4:2:0 layout is width times height times 3/2 bytes, e.g.
		// 640x480 gives 460800; it is delivered from a separate thread, not the test thread.
		Thread cameraThread = new Thread(() -> shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]));
		cameraThread.start();
		Engine.await(() -> Engine.last("nSendVideoByteArray") != null);
		// The engine receives the frame with the preview width as its second argument.
		assertEquals(size.width, Engine.last("nSendVideoByteArray").arg(1));

		// Remote video: the participant's receiver gets the frames the remote party sends.
		Receiver receiver = new Receiver();
		call.participant.setVideoConsumer(receiver);
		// Binding a consumer starts it at once.
		assertTrue(receiver.isStarted());
		Engine.videoFrame(7, 32, 24, Color.RED);
		Engine.await(() -> !receiver.colors.isEmpty());
		// The receiver samples pixel (0,0), so one solid red frame yields exactly one entry.
		assertEquals(Collections.singletonList(Color.RED), receiver.colors);
	}

	// A conference call gets its participants and floor; a participant is muted and locked.
	@Test
	public void conferenceParticipantsFloorMuteAndLock() throws Exception {
		connectAgent();
		Call call = hostConference("room-4", "guest.four", "Guest Four");
		Engine.await(() -> events.last(ParticipantsEvent.class) != null);
		assertTrue(call.isConference());
		// The side that hosts the conference is its admin.
		assertTrue(call.statsCollector.self.admin);

		// Two parties are pushed; the wait holds until a ParticipantsEvent lists both.
		Engine.participants(Engine.party(2, "guest.four", "Guest Four"), Engine.party(3, "expert", "Expert"));
		Engine.await(() -> events.last(ParticipantsEvent.class).participants.length == 2);
		// From floor(3, SELF_ID, 2) the FloorEvent lists participant 3, then participant 2, with
		// self left out, and participant 3 becomes floorParticipant.
		Engine.floor(3, Engine.SELF_ID, 2);
		Engine.await(() -> events.last(FloorEvent.class) != null);
		Participant expert = call.statsCollector.participants.get(3);
		assertArrayEquals(new Participant[] {expert, call.statsCollector.participants.get(2)}, events.last(FloorEvent.class).participants);
		assertSame(expert, call.statsCollector.floorParticipant);

		expert.mute(true);
		Engine.await(() -> expert.muted);
		expert.lock(true);
		Engine.await(() -> expert.locked);
		// The participant-control codes are recorded in call order, mute first and lock second.
		assertEquals(List.of(0x2a, 0x35), List.of(Engine.calls("nSendParticipantControl").get(0).arg(0), Engine.calls("nSendParticipantControl").get(1).arg(0)));
		// The latest participant event is about the expert.
		assertSame(expert, events.last(ParticipantEvent.class).participant);
	}

	// The app hosts a meeting point, a guest asks to join, the host accepts and joins the conference; the app
	// also joins a meeting point another host accepts it into.
	@Test
	public void meetingPointHostJoinRequestAcceptAndJoin() throws Exception {
		connectAgent();
		// The app takes the point as attendee and then hosts it itself.
		MeetingPoint point = rtcc.meetingPoint().asAttendee("room-5");
		point.host();
		Engine.await(() -> point.state == MeetingPoint.MeetingState.HOSTED);
		// The name is fully qualified because the call StatusEvent is imported under the same
		// simple name.
		assertEquals(MeetingPoint.MeetingState.HOSTED, events.last(net.midanex.sdk.event.meetingpoint.StatusEvent.class).status);

		// The guest's request reaches the app as a JOIN RequestEvent carrying the guest's uid.
		Engine.requestJoin("room-5", "guest.five", "Guest Five");
		Engine.await(() -> events.last(RequestEvent.class) != null);
		RequestEvent request = events.last(RequestEvent.class);
		assertEquals(RequestEvent.RequestType.JOIN, request.type);
		assertEquals("guest.five", request.uid);
		point.accept(request.uid);
		// Accepting adds a second RequestEvent of type ACCEPT, and that one carries the guest's
		// display name.
		Engine.await(() -> events.last(RequestEvent.class).type == RequestEvent.RequestType.ACCEPT);
		assertEquals("Guest Five", events.last(RequestEvent.class).displayName);

		// Joining in the HOST role makes a CONFERENCE_HOST call, created through nCreateCallHost
		// with the point id.
		Call call = joinConference(point, UsecaseBuilder.Role.HOST);
		assertEquals(Call.CallType.CONFERENCE_HOST, call.type);
		assertEquals("room-5", Engine.last("nCreateCallHost").arg(0));

		// As a guest: another host's meeting point.
		Engine.hostMeetingPoint("room-6", "host.six", "Host Six");
		// The engine hosts room-6 first, so the join below targets a known point.
		MeetingPoint other = rtcc.meetingPoint().asAttendee("room-6");
		other.join();
		// The other host's acceptance comes from the engine side.
		Engine.acceptJoin("room-6");
		// The wait checks the event's point, not only its type, because an ACCEPT for room-5 is
		// already recorded.
		Engine.await(() -> events.last(RequestEvent.class).point == other);
		assertEquals(RequestEvent.RequestType.ACCEPT, events.last(RequestEvent.class).type);
		// The join's control native gets the point id, a numeric action code and a null third
		// argument.
		assertEquals(Arrays.asList("room-6", 1, null), Arrays.asList(Engine.last("nControlMeetingPoint").args));
	}

	// In auto-accept mode the platform brings the host's conference call in by itself; its role code
	// makes it a conference host call, which starts at once.
	@Test
	public void autoAcceptedGuestBringsTheHostsConferenceCall() {
		connectAgent();
		MeetingPoint point = rtcc.meetingPoint().asAttendee("room-auto");
		point.host();
		// Auto-accept is set straight through the point's controller, using the point's own mpid.
		point.controller.control(point.mpid, MeetingPoint.Action.AUTOACCEPT);
		Engine.await(() -> point.acceptMode == MeetingPoint.AcceptMode.AUTO_ACCEPT);
		// The change of mode is reported as a LockEvent carrying AUTO_ACCEPT.
		assertEquals(MeetingPoint.AcceptMode.AUTO_ACCEPT, events.last(meetingpoint.events.LockEvent.class).lock);

		Engine.requestJoin("room-auto", "guest.auto", "Guest Auto");
		// There is no accept and no joinConference here; the call appears and becomes ACTIVE
		// without any app step.
		Engine.await(() -> rtcc.call().call != null && rtcc.call().call.status == Call.CallStatus.ACTIVE);
		Call call = rtcc.call().call;
		assertEquals(Call.CallType.CONFERENCE_HOST, call.type);
		assertTrue(call.statsCollector.self.admin);
		// In this mode no join request reaches the app's bus.
		assertTrue(events.of(RequestEvent.class).isEmpty());
	}

	// Joining a meeting point nobody hosts reports the engine's error for that point.
	@Test
	public void joiningAnUnknownMeetingPointReportsAnError() {
		connectAgent();
		// Nobody hosts "room-none", so the join fails.
		MeetingPoint point = rtcc.meetingPoint().asAttendee("room-none");
		point.join();
		Engine.await(() -> events.last(ErrorEvent.class) != null);
		// The error refers to the very MeetingPoint object that joined, with the JOIN action.
		assertSame(point, events.last(ErrorEvent.class).point);
		assertEquals(ErrorEvent.Action.JOIN, events.last(ErrorEvent.class).action);
	}

	// Data channel out-of-band both ways with the ack, and in-band in the call.
	@Test
	public void dataChannelSendsAndReceivesInAndOutOfBandWithAcks() {
		connectAgent();
		// The send returns true when accepted; 5 is the id that comes back in the ack.
		assertTrue(rtcc.dataChannel().send("hello guest", 5, "guest.six"));
		Engine.await(() -> events.last(DataChannelAckEvent.class) != null);
		// Engine.received() keeps the messages that reached the engine, with their text and target
		// uid.
		assertEquals("hello guest", Engine.received().get(0).text());
		assertEquals("guest.six", Engine.received().get(0).uid);
		assertEquals(5, events.last(DataChannelAckEvent.class).ackId);
		assertEquals("guest.six", events.last(DataChannelAckEvent.class).uid);

		// The reverse direction: the engine delivers id 9 from guest.six to the app.
		Engine.sendOutOfBand("guest.six", 9, "hello agent");
		Engine.await(() -> events.last(DataChannelOutOfBandEvent.class) != null);
		DataChannelOutOfBandEvent received = events.last(DataChannelOutOfBandEvent.class);
		// The payload arrives as bytes and is turned back into text for the comparison.
		assertEquals("hello agent", new String(received.payload));
		assertEquals(9, received.id);
		assertEquals("guest.six", received.uid);

		// In-band sending needs a call; without one it returns false.
		assertFalse(rtcc.dataChannel().sendInBand("no call yet"));
		ringAndAccept("Guest");
		assertTrue(rtcc.dataChannel().sendInBand("in the call"));
		Engine.sendInBand("from the guest");
		Engine.await(() -> events.last(DataChannelInBandEvent.class) != null);
		assertEquals("from the guest", new String(events.last(DataChannelInBandEvent.class).payload));
		// The last received message is the in-band one; it has no uid because it goes to the call,
		// not to a user.
		Engine.Message inBand = Engine.received().get(Engine.received().size() - 1);
		assertNull(inBand.uid);
		assertEquals("in the call", inBand.text());
	}

	// An ACD request is queued, moves up, and an agent takes it: ready, then the agent's call rings.
	@Test
	public void acdRequestQueuesAndTheReadyAgentCalls() {
		connectAgent();
		// 3 and 7 are handed on to nAcdRequest, which receives them as longs.
		AcdRequestStep step = new AcdRequestStep(builder(UsecaseBuilder.Role.GUEST), 3, 7);
		step.begin();
		Engine.await(() -> events.last(AcdQueueEvent.class) != null);
		assertEquals(List.of(3L, 7L), List.of(Engine.last("nAcdRequest").args));
		// The queue update sets the request index to 2 and the pending length to 3.
		Engine.acdQueue(2, 3);
		Engine.await(() -> events.last(AcdQueueEvent.class).request.index == 2);
		assertEquals(3, rtcc.acd().pending.length);

		Engine.acdReady("agent.seven", "Agent Seven");
		// Both must hold: the ready event has arrived and the agent's call is ringing.
		Engine.await(() -> events.last(AcdReadyEvent.class) != null && rtcc.call().call != null
				&& rtcc.call().call.status == Call.CallStatus.RINGING);
		assertEquals("agent.seven", events.last(AcdReadyEvent.class).request.uid);
		assertTrue(events.last(AcdReadyEvent.class).request.ready);
		// The ringing call is keyed by the agent's display name.
		assertEquals("Agent Seven", rtcc.call().call.key);
	}

	// A cancelled ACD request stops; the queue doesn't report it any more.
	@Test
	public void acdCancelStopsTheRequest() {
		connectAgent();
		AcdRequestStep step = new AcdRequestStep(builder(UsecaseBuilder.Role.GUEST), 3, 7);
		step.begin();
		Engine.await(() -> events.last(AcdQueueEvent.class) != null);
		// Kept before the cancel, because acd().pending is null afterwards.
		RequestTracker.Request pending = rtcc.acd().pending;
		step.cancel();
		// The cancel takes the connection back to IDLE.
		Engine.await(() -> rtcc.status() == Rtcc.Status.IDLE);
		assertNotNull(Engine.last("nAcdCancel"));
		assertTrue(pending.cancelled);
		assertNull(rtcc.acd().pending);
	}

	// Presence is set when a step begins; contacts' presence and the roster come in.
	@Test
	public void presenceAndRoster() {
		connectAgent();
		new AcdRequestStep(builder(UsecaseBuilder.Role.GUEST), 0, 0).begin();
		// A step beginning sends presence through nPresenceSet, with 1 as the first argument of
		// its first call.
		assertEquals(1, Engine.calls("nPresenceSet").get(0).arg(0));

		Engine.presence("expert", 2);
		// LinkedHashMap keeps insertion order for what the engine gets; the equals check later
		// does not depend on order.
		Map<String, Integer> roster = new LinkedHashMap<>();
		roster.put("expert", 1);
		roster.put("guest.eight", 0);
		Engine.presenceBatch(roster, true);
		Engine.roster(2, 2);
		// Only the roster, pushed last, is awaited; the presence checks that follow rely on the
		// earlier events having arrived before it.
		Engine.await(() -> events.last(RosterEvent.class) != null);
		assertEquals("expert", events.last(PresenceUpdateEvent.class).uid);
		assertEquals(2, events.last(PresenceUpdateEvent.class).value);
		assertEquals(roster, events.last(PresenceRequestEvent.class).values);
		assertTrue(events.last(PresenceRequestEvent.class).roster);
		assertEquals(2, events.last(RosterEvent.class).size);
	}

	// Recording starts on the engine and its status follows the platform's.
	@Test
	public void recordingStatusFollowsTheEngine() {
		connectAgent();
		Call call = ringAndAccept("Guest");
		RecordingModule recorder = call.statsCollector.recorder;
		recorder.start("file://rec-9", RecordingModule.RecordingMode.AUDIO_AND_VIDEO);
		Engine.await(() -> events.last(RecordingEvent.class) != null);
		// The recording mode reaches the engine as the numeric second argument, after the target
		// URI.
		assertEquals(List.of("file://rec-9", 7), List.of(Engine.last("nStartRecording").args));
		assertTrue(events.last(RecordingEvent.class).recording);
		assertEquals(RecordingModule.RecordingState.RECORDING, recorder.state);

		// The two engine codes move the recorder to PAUSED and then STOPPED; each adds a
		// RecordingEvent, making three with the start.
		Engine.recording(29089);
		Engine.await(() -> recorder.state == RecordingModule.RecordingState.PAUSED);
		assertFalse(events.last(RecordingEvent.class).recording);
		Engine.recording(29104);
		Engine.await(() -> recorder.state == RecordingModule.RecordingState.STOPPED);
		assertEquals(3, events.of(RecordingEvent.class).size());
	}

	// The network drops during a call and comes back: the connection is lost and restored, the call goes on.
	@Test
	public void networkLossDuringACallAndRecovery() {
		connectAgent();
		Call call = ringAndAccept("Guest");
		Engine.loseNetwork();
		Engine.await(() -> rtcc.status() == Rtcc.Status.NETWORK_LOST);
		// Losing the network changes the connection status but not the call's.
		assertEquals(Call.CallStatus.ACTIVE, call.status);
		// After the loss there is no pending ACD request.
		assertNull(rtcc.acd().pending);

		Engine.recoverNetwork();
		Engine.await(() -> rtcc.status() == Rtcc.Status.CONNECTED);
		// Neither DISCONNECTING nor IDLE appears: the connection comes back without a new connect.
		assertEquals(List.of(Rtcc.Status.CONNECTING, Rtcc.Status.CONNECTED, Rtcc.Status.NETWORK_LOST, Rtcc.Status.CONNECTED),
				events.of(Rtcc.Status.class));
		// The same Call object is kept across the loss.
		assertSame(call, rtcc.call().call);
		assertEquals(Call.CallStatus.ACTIVE, call.status);
	}

	// Without a network the connection fails with a network error, and nothing registers.
	@Test
	public void connectingWithoutNetworkReportsANetworkError() {
		// The network is down before connect is called.
		Engine.loseNetwork();
		User.InternalUser.InternalUserBuilder builder = new User.InternalUser.InternalUserBuilder("app1", "token-1");
		builder.displayName = "Agent";
		rtcc.connect(builder);
		Engine.await(() -> events.of(Rtcc.Status.class).contains(Rtcc.Status.IDLE));
		assertEquals(List.of(Rtcc.Error.NETWORK_ERROR), events.of(Rtcc.Error.class));
		// The attempt fails before authentication, so the native is never invoked.
		assertNull(Engine.last("nAuthenticateInternal"));
	}

	// Disconnecting during a call ends the engine's session and releases the call.
	@Test
	public void disconnectDuringACallReleasesIt() {
		connectAgent();
		Call call = ringAndAccept("Guest");
		rtcc.disconnect();
		Engine.await(() -> rtcc.status() == Rtcc.Status.IDLE);
		assertNull(rtcc.call().call);
		// Releasing the call also tears down its recorder.
		assertTrue(call.statsCollector.recorder.tornDown);
		assertNotNull(Engine.last("nDisconnectEnd"));
		assertEquals(List.of(Rtcc.Error.DISCONNECTED), events.of(Rtcc.Error.class));
	}

	// The data channel sends nothing before the user is registered, and refuses oversize payloads and
	// malformed uids.
	@Test
	public void dataChannelRefusesSendsItCannotDeliver() {
		// Before connecting, send returns false rather than throwing.
		assertFalse(rtcc.dataChannel().send("too early", 1, "guest.six"));
		connectAgent();
		// 1536 bytes is the largest payload accepted; 1537 throws.
		assertThrows(IllegalArgumentException.class, () -> rtcc.dataChannel().send(new byte[1537], 2, "guest.six"));
		// A uid with spaces is refused by throwing, not by returning false.
		assertThrows(IllegalArgumentException.class, () -> rtcc.dataChannel().send("hi", 3, "not a uid"));
		assertTrue(rtcc.dataChannel().send(new byte[1536], 4, "guest.six"));
		// After settling, only the 1536-byte send with id 4 has reached the engine; every refused
		// send, including the early one, is absent.
		Engine.settle();
		assertEquals(1, Engine.received().size());
		assertEquals(4, Engine.received().get(0).id);
	}

	// ------------------------------------------------------------------------------------------------------------

	private User connect(User.UserBuilder<?, ?> builder) {
		// Every user connects under the display name "Agent", which the first test checks.
		builder.displayName = "Agent";
		User user = rtcc.connect(builder);
		// Registration is awaited too, so callers can assert on REGISTERED at once.
		Engine.await(() -> rtcc.status() == Rtcc.Status.CONNECTED && !registrations().isEmpty());
		return user;
	}

	private void connectAgent() {
		connect(new User.InternalUser.InternalUserBuilder("app1", "token-1"));
	}

	private Call ringAndAccept(String name) {
		// The engine rings; the app sees the call RINGING, starts it, and gets it back once
		// ACTIVE.
		Engine.ring(name);
		Engine.await(() -> rtcc.call().call != null && rtcc.call().call.status == Call.CallStatus.RINGING);
		Call call = rtcc.call().call;
		// Starting the call sends the START call control.
		call.start();
		Engine.await(() -> call.status == Call.CallStatus.ACTIVE);
		return call;
	}

	private Call hostConference(String mpid, String guestUid, String guestName) {
		MeetingPoint point = rtcc.meetingPoint().asAttendee(mpid);
		point.host();
		// The guest's join request is awaited before accepting, so accept() has a request to act
		// on.
		Engine.requestJoin(mpid, guestUid, guestName);
		Engine.await(() -> events.last(RequestEvent.class) != null);
		point.accept(guestUid);
		Engine.await(() -> events.last(RequestEvent.class).type == RequestEvent.RequestType.ACCEPT);
		return joinConference(point, UsecaseBuilder.Role.HOST);
	}

	/** What the call step does on an accepted meeting-point request: it calls the meeting point in its role. */
	private Call joinConference(MeetingPoint point, UsecaseBuilder.Role role) {
		// The step's ACD arguments are zeros because only callMeetingPoint is used here.
		new AcdRequestStep(builder(role), 0, 0).callMeetingPoint(point);
		Engine.await(() -> rtcc.call().call != null && rtcc.call().call.status == Call.CallStatus.ACTIVE);
		return rtcc.call().call;
	}

	private UsecaseBuilder builder(UsecaseBuilder.Role role) {
		// The role in the session state decides how the step calls the meeting point.
		SessionState state = new SessionState();
		state.role = role;
		Usecase usecase = new Usecase("1");
		// The step gets non-null attributes and guest attributes, left at their defaults.
		usecase.attributes = new Usecase.Attributes();
		usecase.attributes.guest = new Usecase.GuestAttributes();
		return new UsecaseBuilder(state, usecase);
	}

	private List<User.RegistrationState> registrations() {
		List<User.RegistrationState> states = new ArrayList<>();
		// Maps each recorded registration event to its state, in arrival order.
		for (RegistrationEvent event : events.of(RegistrationEvent.class)) {
			states.add(event.status);
		}
		return states;
	}

	private List<Call.CallStatus> statuses() {
		List<Call.CallStatus> states = new ArrayList<>();
		// Maps each recorded call status event to its status, in arrival order.
		for (StatusEvent event : events.of(StatusEvent.class)) {
			states.add(event.status);
		}
		return states;
	}

	/** A remote-video view: keeps the colour of each frame it is given while started. */
	private static final class Receiver implements ParticipantReceiver {
		/**
		 * Synchronised, like started being volatile, because frames and start calls may come from
		 * threads other than the test's.
		 */
		final List<Integer> colors = Collections.synchronizedList(new ArrayList<>());
		Participant participant;
		volatile boolean started;

		/**
		 * Bind keeps the participant and unbind clears it, so participant() is null while unbound.
		 */
		@Override public void onBind(Call call, Participant participant) { this.participant = participant; }
		@Override public void onUnbind() { participant = null; }
		@Override public void onFrame(Frame frame) { colors.add(frame.bitmap.getPixel(0, 0)); }
		@Override public void onStart() { started = true; }
		@Override public void onStop() { started = false; }
		@Override public boolean isStarted() { return started; }
		@Override public Participant participant() { return participant; }
	}

	/** Records the bus events a test looks at (register it on Rtcc.instance().bus()). */
	public static final class Events {
		/**
		 * A synchronised list, because handlers may add events on other threads while the test
		 * reads them.
		 */
		private final List<Object> events = Collections.synchronizedList(new ArrayList<>());

		public static Events on(app.eventbus.EventBus bus) {
			Events events = new Events();
			// The returned recorder keeps only the event types that have a @Subscribe handler
			// below.
			bus.register(events);
			return events;
		}

		public List<Object> all() {
			// Iterating a synchronised list needs its lock, so a copy is made under it and callers
			// get a snapshot.
			synchronized (events) {
				return new ArrayList<>(events);
			}
		}

		@SuppressWarnings("unchecked")
		public <T> List<T> of(Class<T> type) {
			List<T> result = new ArrayList<>();
			for (Object event : all()) {
				if (type.isInstance(event)) {
					result.add((T) event);
				}
			}
			return result;
		}

		public <T> T last(Class<T> type) {
			List<T> list = of(type);
			// Returns null when no event of that type has arrived, which the await conditions test
			// for.
			return list.isEmpty() ? null : list.get(list.size() - 1);
		}

		public void clear() {
			// Already recorded events are dropped; the recorder stays registered.
			events.clear();
		}

		private void add(Object event) {
			events.add(event);
		}

		/**
		 * One handler per event type; events of types not listed here are never recorded.
		 */
		@Subscribe public void on(Rtcc.Status e) { add(e); }
		@Subscribe public void on(Rtcc.Error e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.presence.RegistrationEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.call.StatusEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.call.AudioEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.call.VideoEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.call.ParticipantEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.call.ParticipantsEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.call.FloorEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.call.RecordingEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.datachannel.DataChannelInBandEvent e) { add(e); }
		@Subscribe public void on(datachannel.events.DataChannelAckEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.acd.AcdQueueEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.acd.AcdReadyEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.meetingpoint.StatusEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.meetingpoint.RequestEvent e) { add(e); }
		@Subscribe public void on(net.midanex.sdk.event.meetingpoint.ErrorEvent e) { add(e); }
		@Subscribe public void on(meetingpoint.events.LockEvent e) { add(e); }
		@Subscribe public void on(presence.events.PresenceRequestEvent e) { add(e); }
		@Subscribe public void on(presence.events.PresenceUpdateEvent e) { add(e); }
		@Subscribe public void on(presence.events.RosterEvent e) { add(e); }
		/**
		 * Exception events are recorded so that stopApp can require there were none.
		 */
		@Subscribe public void on(exception.events.ExceptionEvent<?, ?> e) { add(e); }
	}
}
