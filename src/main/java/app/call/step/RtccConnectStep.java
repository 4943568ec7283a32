package app.call.step;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import app.agent.api.ProviderCustomization;
import app.call.AppContext;
import app.call.DaggerCallComponent;
import app.call.SpokenLanguagesProvider;
import app.call.Universal;
import app.call2.User;
import app.call2.User.ExternalUser.ExternalUserBuilder;
import app.call2.User.InternalUser.InternalUserBuilder;
import app.call2.User.SixDigitsUser.SixDigitsUserBuilder;
import app.call2.User.UserBuilder;
import app.eventbus.Subscribe;
import app.live.model.Language;
import app.room.RoomView;
import app.session.state.SessionState;
import app.session.state.UsecaseBuilder;
import app.session.state.UsecaseBuilder.Role;
import app.util.AppInfo;
import app.util.Logger2;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.presence.RegistrationEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects and registers the Rtcc user built from the session configuration, then goes on to the
 * call step matching the session role and the call distribution of the use case.
 */
public class RtccConnectStep extends Step implements Step.Provider {

    public final UsecaseBuilder session;

    public RtccConnectStep(final UsecaseBuilder context) {
        this.session = context;
    }

    @Override
    public UsecaseBuilder getSession() {
        return session;
    }

    @Override
    public void start(final Scenario context) {
        Universal.register(this);
    }

    @Override
    public void onStop() {
        Universal.unregister(this);
    }

    @Override
    public void onReset() {
        Universal.instance.callOverlay.checkArCoreAvailability();
        bind();
    }

    @Override
    public void onServiceConnected(final ScenarioService service) {
        // First check if network is available
        if (!isNetworkAvailable()) {
            cancel();
            return;
        }
        // The builder is declared outside the try so the catch can log whatever request was built
        // before the failure; it stays null when createRequest itself throws.
        User.UserBuilder<?, ?> builder = null;
        try {
            // Create RTCC UserBuilder depending of the call role
            final UsecaseBuilder session = this.session;
            final Role role = session.state.role;
            builder = createRequest(session, Universal.instance.appContext);

            if (role == Role.ATTENDEE || role == Role.GUEST) {
                // flags come from the use case values
                builder.verified = parseFlag(session.usecase.lookupValue("attendee_rtcc_localudp_disabled"));
                builder.autoRegister = parseFlag(session.usecase.lookupValue("attendee_rtcc_usapturn_disabled"));
                builder.persistent = parseFlag(session.usecase.lookupValue("attendee_ssl_plugin"));
            } else {
                // flags come from the provider customizations
                boolean usapTurnDisabled = false;
                // The provider customization list is read twice, once per flag, and the first
                // entry with a matching name wins; a null list leaves the flag false.
                final List<ProviderCustomization> usapTurnCustomizations = Universal.instance.preferences.providerCustomizationsStore.get();
                final List<ProviderCustomization> usapTurnList = usapTurnCustomizations == null ? null : Collections.unmodifiableList(usapTurnCustomizations);
                if (usapTurnList != null) {
                    for (final ProviderCustomization customize : usapTurnList) {
                        if (customize.getName().equals("rtcc_usapturn_disabled")) {
                            usapTurnDisabled = parseFlag(customize.getValue());
                            break;
                        }
                    }
                }
                final boolean localUdpDisabled;
                boolean tempLocalUdpDisabled = false;
                final List<ProviderCustomization> localUdpCustomizations = Universal.instance.preferences.providerCustomizationsStore.get();
                final List<ProviderCustomization> localUdpList = localUdpCustomizations == null ? null : Collections.unmodifiableList(localUdpCustomizations);
                if (localUdpList != null) {
                    for (final ProviderCustomization custom : localUdpList) {
                        if (custom.getName().equals("rtcc_localudp_disabled")) {
                            tempLocalUdpDisabled = parseFlag(custom.getValue());
                            break;
                        }
                    }
                }
                localUdpDisabled = tempLocalUdpDisabled;
                builder.verified = localUdpDisabled;
                builder.autoRegister = usapTurnDisabled;
                // Hosts never get the persistent flag, whatever the customizations say.
                builder.persistent = false;
            }
            builder.silent = session.usecase.initialized;
            // The retries field takes the environment platform value as it is.
            builder.retries = session.getEnvironment().getEnvironmentPlatform();

            // use the language of the current room session, otherwise the room url
            final DaggerCallComponent.CallSubcomponentImpl spokenLanguagesComponent = (DaggerCallComponent.CallSubcomponentImpl) ((SpokenLanguagesProvider) AppContext.getCurrent()).spokenLanguages;
            // The room session language tag wins; the live url is used only when no session
            // language is set.
            final RoomView roomViewComponent = spokenLanguagesComponent.getComponent();
            final Language sessionLanguage = roomViewComponent.getSession();
            if (sessionLanguage != null) {
                builder.pinCode = sessionLanguage.tag;
            }
            else {
                builder.pinCode = roomViewComponent.getLiveUrl();
            }

            // start / connect
            Rtcc.instance().connect(builder);
        } catch (final Exception e) {
            // Any failure while building or connecting cancels the step, so it never waits for a
            // connection that was not requested.
            e.printStackTrace();
            Universal.LOG.error("Unable to connect this user: " + builder);
            cancel();
        }
    }

    public final boolean parseFlag(final String flag) {

        if (flag == null) {
            return false;
        }
        // Accepts "1" or any casing of "true", ignoring surrounding blanks; everything else,
        // including null and empty, is false.
        return "1".equals(flag.trim()) || Boolean.parseBoolean(flag.trim());
    }

    /**
     * Creates the user builder of the session: an attendee always gets a basic request, otherwise
     * the request depends on the {@link Usecase.CallDistribution} and on whether the role is the host.
     *
     * @param session the scenario builder session/state
     * @param context the context used to get a default display name
     * @return the populated user builder
     */
    public static UserBuilder<?, ?> createRequest(final UsecaseBuilder session, final Context context) {

        final Usecase usecase = session.usecase;
        final Usecase.CallDistribution distribution = usecase.attributes.callDistribution;
        // A use case without a call distribution cannot build a user, so this throws before the
        // role is looked at.
        Objects.requireNonNull(distribution, "Call Distribution is null");

        final Role role = session.state.role;
        // Attendees take the basic request before the distribution switch, so their distribution
        // only has to be non-null.
        if (role == Role.ATTENDEE) {
            // whatever is the call mode, in case of attendee use the basic mode
            return createBasicRequest(session, context);
        }
        switch (distribution) {
            case DIRECT:

                return role == Role.HOST ? createUidRequest(session, context) : createBasicRequest(session, context);
            case CODE:

                return role == Role.HOST ? createUidRequest(session, context) : create6DigitsRequest(session, context);
            case ACD:

                return createBasicRequest(session, context);
            default:
                break;
        }
        // Reached only for a distribution with no case above.
        throw new AssertionError("Invalid configuration mode to create a user: " + distribution);
    }

    public static ExternalUserBuilder createBasicRequest(final UsecaseBuilder session, final Context context) {

        String description = session.getAgentName();
        String name = session.getRoutingTarget();
        final ExternalUserBuilder builder = new ExternalUserBuilder(description, name);
        return populateRequest(builder, session, context);
    }

    public static InternalUserBuilder createUidRequest(final UsecaseBuilder session, final Context context) {

        String description = session.getAgentName();
        // The name is the guest's Rtcc token, or null when no guest-ready message has arrived yet.
        String name = session.state.guestReady != null ? session.state.guestReady.getRtccToken() : null;
        final InternalUserBuilder builder = new InternalUserBuilder(description, name);
        // The routing target goes in the extras under "uid", not as the user name.
        builder.extras.putString("uid", session.getRoutingTarget());
        return populateRequest(builder, session, context);
    }

    private static UserBuilder<?, ?> create6DigitsRequest(final UsecaseBuilder session, final Context context) {

        String description = session.getAgentName();
        // The pincode serves as the user name of the six-digit user.
        String name = session.state.pincode;
        final SixDigitsUserBuilder builder = new SixDigitsUserBuilder(description, name);
        return populateRequest(builder, session, context);
    }

    public static <U extends UserBuilder<?, ?>> U populateRequest(final U builder, final UsecaseBuilder session, final Context context) {

        final SessionState state = session.state;
        final Agent agent = state.getAgent();
        // The agent's value is preferred; the user id is used only when the state has no agent.
        final String description = agent != null ? agent.getHap() : state.userId;
        builder.description = description;
        String displayName;
        Agent lastAgent;
        // A host with a stored last agent takes that agent's name, and no case report is sent on
        // that path.
        if (session.state.role == Role.HOST && (lastAgent = Universal.instance.preferences.getAgent()) != null) {
            displayName = lastAgent.getName();
        } else {
            // The case report is built from the current builder, which is not necessarily the
            // session passed in.
            final UsecaseBuilder builderKey = UsecaseBuilder.current();
            final String queueId = UsecaseBuilder.current().state.queueId;
            final JSONObject caseReport = new JSONObject();
            final JSONObject caseReportForType = new JSONObject();
            try {

                // case report for display name
                if ("optional".equals(builderKey.state.queueId) && builderKey.state.campaign == null) {
                    caseReportForType.put("state", "display-name-skipped");
                } else {

                    // display name state
                    caseReportForType.put("state", "display-name-set");
                    caseReportForType.put("display_name", builderKey.state.campaign);
                }

                //push maxAttendees in case report
                final JSONObject invitationObj = new JSONObject();
                final Integer maxAttendees = builderKey.state.maxAttendees;
                if (maxAttendees != null) {
                    // Without maxAttendees the invitation object stays empty but is still attached
                    // for attendees and guests.
                    invitationObj.put("invitation", maxAttendees);
                }
                if (builderKey.state.role == UsecaseBuilder.Role.ATTENDEE) {
                    caseReportForType.put("attendee", invitationObj);
                }
                if (builderKey.state.role == UsecaseBuilder.Role.GUEST) {
                    caseReportForType.put("guest", invitationObj);
                }
                caseReport.put("case-report", caseReportForType);
            } catch (final JSONException e) {
                e.printStackTrace();
            }

            // send case report (display name)
            AppContext.sendCaseReport(UsecaseBuilder.current(), caseReport, builderKey.getGuestName());
            displayName = session.state.campaign;
            // Fallback order: campaign, then preferred display name, then an empty name for CODE
            // distribution or the default display name otherwise.
            if (displayName == null) {
                displayName = session.state.codeValue;
                if (TextUtils.isEmpty(displayName)) {
                    if (session.usecase.attributes.callDistribution == Usecase.CallDistribution.CODE) {
                        displayName = "";
                    } else {
                        displayName = AppContext.defaultDisplayName(context);
                    }
                }
            }
        }
        builder.displayName = displayName;

        /*
          The suffix is generated once and kept in the session state, so the same identifier is
          used again when the user connects again in the same scenario.
         */
        if (TextUtils.isEmpty(session.state.reason)) {

            // 16 random characters of the alphabet
            final SecureRandom random = new SecureRandom();
            final StringBuilder generated = new StringBuilder(16);
            for (int i = 0; i < 16; i++) {
                // Each character is drawn with SecureRandom from the whole alphabet, so the suffix
                // is always exactly 16 characters long.
                generated.append(AppInfo.ALPHABET[random.nextInt(AppInfo.ALPHABET.length)]);
            }
            session.state.reason = generated.toString();
        }
        final String suffix = session.state.reason;
        // Only external and six-digit users carry the suffix; internal users get none.
        if (builder instanceof ExternalUserBuilder) {
            ((ExternalUserBuilder) builder).suffix = suffix;
        } else if (builder instanceof SixDigitsUserBuilder) {
            ((SixDigitsUserBuilder) builder).suffix = suffix;
        }
        return builder;
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // Android Service
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void cancel() {

        // reset the decline request
        declined = false;

        final Rtcc rtcc = Rtcc.instance();
        // Status is switched on ordinal: ordinal 0 unbinds and fails the step, ordinals 1 to 4
        // disconnect and let the status events finish the cancel, higher ordinals do nothing.
        switch (rtcc.status().ordinal()) {
            case 0:

                // Request to display failure and unbind service
                unbind();
                failWith();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                rtcc.disconnect();
                break;
            default:
                break;
        }
    }

    /**
     * When set, the next CONNECTED status sends a decline message instead of starting the next
     * step.
     */
    public static boolean declined = false;

    //////////////////////////////////////////////////////////////////////////////////////////
    // Event Bus
    //////////////////////////////////////////////////////////////////////////////////////////
    @Subscribe
    public void onRegistrationEvent(final RegistrationEvent event) {
        if (event.status == User.RegistrationState.REGISTERED) {
            startStepIfReady();
        }
    }

    @Subscribe
    public void onRtccError(final Rtcc.Error error) {

        // report the error
        if (error != Rtcc.Error.DISCONNECTED) {
            showError(error);
        }

        switch (error) {
            case PKG_UNDEFINED:
            case DISCONNECTED:
            case GATEWAY_INACCESSIBLE:
                // disconnect rtcc, or cancel when it is already idle
                final Rtcc rtcc = Rtcc.instance();
                // When already idle, disconnecting would produce no further event, so the step is
                // cancelled directly.
                if (rtcc.status() != Rtcc.Status.IDLE) {
                    rtcc.disconnect();
                } else {
                    cancel();
                    return;
                }
                break;
            default:
                // Nothing to do
                break;
        }
    }

    @Subscribe
    public void onRtccStatus(final Rtcc.Status status) {
        switch (status) {
            case CONNECTED:
                startStepIfReady();
                break;
            default:
                // Nothing to do
                break;
        }
    }

    @Override
    public void onUnbound() {
        // Nothing to do
    }

    /**
     * Called from both the registration and the status events; synchronized so only one of them
     * can take the next step, and it waits until both CONNECTED and REGISTERED are seen.
     */
    public final synchronized void startStepIfReady() {

        // nothing to do while the step is not active
        if (state != State.ACTIVE) {
            return;
        }

        // get current rtcc engine instance and user
        final Rtcc rtcc = Rtcc.instance();
        final User user = rtcc.user();

        // Start step if connected and registered
        if (rtcc.status() == Rtcc.Status.CONNECTED && user != null && user.registrationState == User.RegistrationState.REGISTERED) {
            // The data channel sends once the user is registered, so a decline waits for it too.
            if (declined) {
                String recipient;

                // Recipient order: routing target, then the guest uid, then a fixed fallback
                // string.
                if (this.session.state.routingTarget != null) {
                    recipient = this.session.state.routingTarget;
                } else if (this.session.state.guestReady != null && this.session.state.guestReady.getGuestUid() != null) {
                    recipient = this.session.state.guestReady.getGuestUid();
                } else {
                    recipient = "recipent";
                }

                // The decline is sent before cancel, which then disconnects the connected
                // engine.
                Rtcc.instance().dataChannel().send("@M2M_DECLINE@".getBytes(), 0, recipient);
                cancel();
                return;
            }
            // The dead party timeout and the user are applied before the next step is built, so
            // that step sees them.
            rtcc.utils().setDeadPartyTimeout(session.state.getTimeout());
            AppContext.applyUser(session, user);
            final Step step = nextStep();
            // When no next step can be built for the role and distribution, the connection is
            // cancelled.
            if (step == null) {
                cancel();
            } else {
                succeed(step);
            }
        } else {
            Universal.LOG.debug("Wait for full CONNECTED/REGISTERED rtcc: %s user: %s", rtcc.status(), user != null ? user.registrationState : null);
        }
    }

    public final Step nextStep() {
        final Role role = this.session.state.role;
        final Usecase.CallDistribution mode = this.session.usecase.attributes.callDistribution;
        // A missing distribution gives no step, which makes startStepIfReady cancel.
        if (mode == null) {
            return null;
        }
        switch (role) {
            case HOST:
                switch (mode) {
                    case CODE:
                        return hostPincodeCall();
                    default:
                        // A host only supports CODE distribution; any other mode gives no step.
                        return null;
                }
            case GUEST:
                switch (mode) {
                    case CODE:
                        return guestPincodeCall();
                    case DIRECT:
                        return guestUcCall();
                    case ACD:
                        return guestOpenAccessCall();
                }
                break;
            case ATTENDEE:
                switch (mode) {
                    case CODE:
                    case DIRECT:
                    case ACD:
                        return attendeeUcCall();
                }
                break;
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // Usecase
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Call guest with the code information.
     *
     * @return the call step, or null if the code or guest information is missing.
     */
    private Step hostPincodeCall() {

        // get the latest code information
        final Code code = this.session.state.codeInfo;
        if (code == null) {
            return null;
        }

        // get the latest guest information to know his uid
        final GuestReady guest = this.session.state.guestReady;
        // Returns null when no guest has been reported or when recording requires an mpid that the
        // code lacks.
        if (guest == null || isMpidMissingMVS(code.mpi)) {
            return null;
        }
        final String guestUid = guest.getGuestUid();
        if (TextUtils.isEmpty(guestUid)) {
            return null;
        }
        return new HostPincodeCallStep(this.session, code, guestUid);
    }

    private boolean isMpidMissingMVS(String mpid) {
        // An mpid is required only when the use case configures recording.
        final boolean mpidRequired = this.session.usecase.attributes.recording != null;
        if (mpidRequired && TextUtils.isEmpty(mpid)) {
            final Logger2 log = Universal.LOG;
            if (log.errorEnabled) {
                Log.e(log.tag, "[mpid] must not be null to call on MVS");
            }
            return true;
        }
        return false;
    }

    /**
     * Use the external ACD when configured, otherwise request the ACD with the start time and duration.
     *
     * @return the ACD step
     */
    private Step guestOpenAccessCall() {
        final Usecase usecase = this.session.usecase;
        String openAcd = usecase.lookupValue("attendee_acd_external");

        // A non-empty external ACD value takes precedence over the ACD request built from start
        // time and duration.
        if (!TextUtils.isEmpty(openAcd)) {
            return new ExternalAcdStep(this.session, openAcd);
        } else {
            long startTime = this.session.state.startTime;
            long duration = this.session.state.duration;
            return new AcdRequestStep(this.session, startTime, duration);
        }
    }

    /**
     * Call agent through the session routing target, or the stored routing target when there is
     * none.
     *
     * @return the call step, or null if no target is known.
     */
    private Step guestUcCall() {
        String routingTarget = this.session.getRoutingTarget();
        if (TextUtils.isEmpty(routingTarget)) {
            routingTarget = this.session.state.routingTarget;
        }
        if (TextUtils.isEmpty(routingTarget)) {
            return null;
        }
        return new DirectCallStep(this.session, routingTarget);
    }

    /**
     * Call host with the pin code.
     *
     * @return the call step, or null if there is no pin code.
     */
    private Step guestPincodeCall() {
        String pincode = this.session.state.pincode;
        if (TextUtils.isEmpty(pincode)) {
            return null;
        }
        return new GuestPincodeCallStep(this.session, pincode);
    }

    private Step attendeeUcCall() {
        final UsecaseBuilder session = this.session;

        // bind endpoint to referrer endpoint
        final String referrer = session.state.referrer;
        // Without a referrer no meeting point step can be built, and the connection is cancelled.
        if (referrer != null) {
            return new AttendeeMeetingPointStep(session, referrer);
        }

        return null;
    }
}
