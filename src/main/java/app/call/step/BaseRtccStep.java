/*
 * Base for RTCC call steps. begin() sets presence to 1 when connected and registered. Out-of-band
 * data-channel messages are dispatched by prefix: "@ACD@INFO" is acknowledged and answered with
 * client info JSON, and "@CALL_REQUEST@" joins the meeting point named by its "mpi" field. Call
 * status events with ordinal 1 accept the call. Meeting point requests invite and call or just
 * call, depending on their type. Meeting point errors are reported and cancel the step.
 */
package app.call.step;

import android.text.TextUtils;

import app.call.ErrorReporter;
import app.call.Universal;
import app.remote.session.ClientInfo;
import app.session.state.UsecaseBuilder;
import com.lanmezo.universal.internal.model.DataChannelAction;

import java.util.Locale;

import net.midanex.sdk.Jni;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

import org.json.JSONObject;

import app.call2.AckTask;
import app.call2.DataChannel;
import app.call2.PresenceManager;
import app.call2.User;
import app.eventbus.Subscribe;
import app.util.FieldFormat;
import app.util.Logger2;
import app.util.Preconditions;

public abstract class BaseRtccStep extends CallStep {
  public BaseRtccStep(UsecaseBuilder session) {
    super(session);
  }

  @Override
  public void begin() {
    final PresenceManager presence = rtcc.presence();
    final Logger2 log = PresenceManager.LOG;
    if (log.debugEnabled) {
      log.debug("set(%d)", 1);
    }
    if (Preconditions.checkRtccStatus(log, presence.rtcc, Rtcc.Status.CONNECTED)
        && Preconditions.checkUserStatus(log, presence.rtcc.user(), User.RegistrationState.REGISTERED)) {
      Jni.nPresenceSet(1);
    }
  }

  @Override
  public void onUnhandledOutOfBand(DataChannelOutOfBandEvent event) {
    final byte[] source = event.payload;

    if (source == null) {
      return;
    }

    // The bytes are decoded with the platform default charset.
    final String message = new String(source);
    if (message.startsWith("@ACD@INFO")) {
      final int id = event.id;
      final DataChannel dataChannel = event.channel;
      final String uid = event.uid;
      final Logger2 log = DataChannel.LOG;
      if (log.debugEnabled) {
        log.debug("ack(uid=%s, id=%d, flag=%d)", uid, id, id);
      }
      if (uid == null) {
        throw Preconditions.nullArgument("[uid] must not be null");
      }
      final FieldFormat format = FieldFormat.UID;
      if (!format.isValid(uid)) {
        throw Preconditions.illegalArgument(String.format("[uid] must be [%s] but is [%s]", format, uid));
      }
      // The id is used as an unsigned byte flag, so for example 300 or -1 throws.
      if (id > 255 || id < 0) {
        throw Preconditions.illegalArgument(String.format(Locale.ENGLISH,
            "[flag] must be in range [0 - 255] but is [%d]", Integer.valueOf(id)));
      }
      if (Preconditions.checkRtccStatus(log, dataChannel.rtcc, Rtcc.Status.CONNECTED)
          && Preconditions.checkUserStatus(log, dataChannel.rtcc.user(), User.RegistrationState.REGISTERED)) {
        final DataChannel.ExecutorHolder.Impl sender = (DataChannel.ExecutorHolder.Impl) dataChannel.executorHolder;
        // The ack is queued on the channel executor, with the event id sent as both id and flag.
        sender.executor.execute(new AckTask(sender, uid, id, id));
      }

      // The reply is skipped when the uid is empty.
      if (!TextUtils.isEmpty(event.uid)) {
        final String content = new StringBuilder("@ACD@INFO")
            .append(new ClientInfo(Universal.instance.appContext, session).toJson()).toString();
        // The reply is "@ACD@INFO" followed by the client info JSON, sent with flag 0 back to the
        // sender's uid.
        rtcc.dataChannel().send(content.getBytes(), 0, event.uid);
      }
    } else if (message.startsWith("@CALL_REQUEST@")) {
      try {
        // 14 is the length of "@CALL_REQUEST@", so only the JSON after the prefix is parsed.
        final JSONObject object = new JSONObject(message.substring(14));
        final String mpi = object.getString("mpi");
        rtcc.meetingPoint().asAttendee(mpi).join();
      } catch (Exception e) {
        // Any failure, including a missing "mpi" key, is reported and then cancels the step.
        ErrorReporter.report(e);
        cancel();
      }
    }
  }

  @Override
  @Subscribe
  public final void onCallStatusEvent(StatusEvent event) {
    super.onCallStatusEvent(event);

    switch (BaseRtccStepSwitchMaps.CALL_STATUS[event.status.ordinal()]) {
    case 1:
      acceptCall(event.call);
      break;
    default:
      break;
    }
  }

  @Subscribe
  public void onMeetingPointErrorEvent(ErrorEvent event) {
    ErrorReporter.report(event.message);
    cancel();
  }

  @Subscribe
  public void onMeetingPointRequestEvent(RequestEvent event) {
    // Ordinal 4 maps to case 2, which invites the uid and then falls through to call. Ordinal 0
    // maps to case 3, which only calls. Ordinal 3 maps to 1, which has no case here, so it is
    // ignored.
    switch (BaseRtccStepSwitchMaps.REQUEST_TYPE[event.type.ordinal()]) {
    case 2:
      if (event.uid != null) {
        event.point.invite(event.uid);
      }
      // falls through
    case 3:
      callMeetingPoint(event.point);
      break;
    default:
      break;
    }
  }

  @Override
  public final void onUnhandledAction(DataChannelAction action) {
    // Data channel actions are ignored by this step.
  }
}
