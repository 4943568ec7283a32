/*
 * Sends and receives chat messages for a call and keeps both directions in one list, in the order
 * they were added. An outgoing message goes to the peers as JSON over the messaging data channel
 * and is posted on the Rtcc bus. When a case id is known, it is also recorded in a case report. An
 * incoming message is parsed from JSON, stored and posted on the same bus. Messengers are cached
 * per Call in a weak map through the synchronized forCall, so repeated lookups for one call share
 * one history.
 */
package app.call.messages;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.call.AppContext;
import app.call.Universal;
import app.remote.session.ChatMessage;
import e.a.e.c0.report.CaseReportService;
import e.a.e.network.AuthHash;
import e.a.e.network.AuthToken;
import app.session.state.JsonMapper;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.report.CaseReport;

import e.b.a.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/**
 * Call messaging functions for a {@link Rtcc} session.
 */
public final class CallMessenger {

    /**
     * Keys are held weakly, so an entry disappears once its Call is garbage collected. The map is
     * not thread-safe by itself; forCall guards it by synchronizing on the class.
     */
    public final static WeakHashMap<Call, CallMessenger> instances = new WeakHashMap<>();

    public final Rtcc rtcc;

    /**
     * Holds outgoing and incoming messages in the order they were added. The initial capacity of
     * 20 only presizes the list, which grows as needed. It is not synchronized.
     */
    public final List<Message> messages = new ArrayList<>(20);
    public String lastText;

    public CallMessenger(Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    /**
     * Returns a {@code CallMessenger} instance for the specified call.
     */
    public synchronized static CallMessenger forCall(Rtcc rtcc, Call call) {
        // A null call gets a new, uncached messenger, so each such lookup starts with an empty
        // history.
        if (call == null) {
            return new CallMessenger(rtcc);
        }
        CallMessenger instance = instances.get(call);
        if (instance != null) {
            return instance;
        }
        instance = new CallMessenger(rtcc);
        instances.put(call, instance);
        return instance;
    }

    /**
     * Formats and sends a messaging {@link DataChannelAction} to the remote peers and publishes a {@link Message.Outgoing}
     * instance.
     *
     * @param text The text to send inside the message to remote peers.
     * @return The outgoing message reported to the {@link Rtcc#bus()}.
     */
    public Message.Outgoing sendMessage(@Nullable String text, UsecaseBuilder usecaseBuilder) {
        final SessionState state = usecaseBuilder.state;
        final String sender;
        // The sender label comes from the session role: HOST and any other role send an empty
        // label.
        if (state.role == UsecaseBuilder.Role.GUEST) {
            sender = "guest";
        } else if (state.role == UsecaseBuilder.Role.ATTENDEE) {
            sender = "attendee";
        } else {
            sender = "";
        }
        final Message.Outgoing message = (state.campaign != null) ?
                new Message.Outgoing(System.currentTimeMillis(), usecaseBuilder.state.campaign, text, sender, null) :
                new Message.Outgoing(System.currentTimeMillis(), usecaseBuilder.state.campaign, text, sender, null);
        messages.add(message);
        // The payload carries only content, uid and role, and it is sent only when serialization
        // yields a non-empty string.
        final String json = JsonMapper.toJson(ChatMessage.class, new ChatMessage(message.content, message.uid, message.role));
        if (!TextUtils.isEmpty(json)) {
            DataChannelAction.MESSAGING.send(json);
        }
        // Without an Rtcc the message is still stored and sent to peers, but nothing is posted on
        // the bus.
        if (rtcc != null) {
            rtcc.bus().post(message);
        }

        // An empty guest name means there is no case to update, so reporting is skipped entirely.
        final String caseId = usecaseBuilder.getGuestName();
        if (TextUtils.isEmpty(caseId)) {
            return message;
        }

        final Agent agent = state.getAgent();
        // The chat text goes into the report only if the agent enables chat transcripts, or, when
        // there is no agent, if the session is reconnectable. Otherwise the report records the
        // event with a null message.
        final String updateCaseReportChat = (agent != null ? agent.isChatTranscript() : state.reconnectable) ? message.content : null;
        final CaseReport report = new CaseReport(CaseReport.Data.State.CHAT_MESSAGE_SENT);
        report.data.message = updateCaseReportChat;

        // Hosts authenticate with the stored host agent's token and environment, and nothing is
        // reported if no agent is stored. Other roles use the session ticket and the builder's
        // environment.
        if (state.role == UsecaseBuilder.Role.HOST) {
            final Agent hostAgent = Universal.instance.preferences.getAgent();
            if (hostAgent != null) {
                final CaseReportService caseReportService = AppContext.getCaseReportService(hostAgent.getEnv());
                StringUtils.attachEmptyListener(caseReportService.updateUserCaseReport(new AuthHash(hostAgent.getToken()), caseId, report));
            }
        } else {
            final CaseReportService reportService = AppContext.getCaseReportService(usecaseBuilder.getEnvironment());
            StringUtils.attachEmptyListener(reportService.updateCaseReport(new AuthToken(state.ticket), caseId, report));
        }

        return message;
    }

    /**
     * Keeps a chat message received from the remote peers and publishes it as a {@link Message.Incoming}.
     */
    public void receiveMessage(String json) {
        // Input that parses to null is ignored and is neither stored nor posted.
        final Message.Incoming message = ChatMessage.parse(json);
        if (message != null) {
            messages.add(message);
            if (rtcc != null) {
                rtcc.bus().post(message);
            }
        }
    }
}
