/*
 * Turns a `ReferenceConfig` into a `Usecase`, or wraps a ready `Usecase`, and derives the
 * session-side settings from it. The first constructor copies config fields into `Usecase`
 * attributes and writes timing, identity and call-id values into the shared `SessionState`. Both
 * constructors then build `captureSettings` and `options`, which read `state.role` and
 * `usecase.attributes`. `current()` finds the builder held by the active scenario step. The
 * getters resolve names, environment, code and routing target, preferring agent or server data
 * over plain session fields.
 */
package app.session.state;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import app.call.Universal;
import app.remote.session.RemoteState;
import usecase.ReferenceConfig;

import app.call2.VideoModule;

public class UsecaseBuilder {

    public enum Role {
        HOST,  // agent app
        GUEST, // guest app
        /**
         * ATTENDEE gets default capture settings and autoStart true, and the agent from
         * preferences is not used for it.
         */
        ATTENDEE
    }

    public final Usecase usecase;
    public final RemoteState captureSettings;
    public final CallOptions options;

    public final SessionState state;

    /**
     * Raw usecase JSON from the config. It is only set by the config constructor and stays null
     * when a ready `Usecase` is passed in.
     */
    public String usecaseJson;

    /**
     * Writes into the passed `state` as a side effect. `referenceConfig.usecase`, its `guest` and
     * its `agent` must be non-null, because they are dereferenced without checks.
     */
    public UsecaseBuilder(SessionState state, ReferenceConfig referenceConfig) {
        usecaseJson = referenceConfig.usecase.json;
        this.state = state;
        var attrs = new Usecase.Attributes();
        usecase = new Usecase(String.valueOf(referenceConfig.usecase.id));
        usecase.attributes = attrs;
        attrs.hashValue = referenceConfig.referenceId;


        var product = referenceConfig.product;
        var location = referenceConfig.location;
        var language = referenceConfig.language;

        // sums of flag values derived from the configured product, location and language
        state.startTime = 1L +
                (language == null ? 0L : 1L << (language.nb + 5)) +
                (product == null ? 0L : 1L << (product.nb + 13)) +
                (location == null ? 0L : 30L);


        // Same sum as `startTime`, except that the location term is `location.nb << 1` instead of
        // a fixed 30. For example, with only a language whose nb is 0 and a location whose nb is
        // 3, duration = 1 + 32 + 6 = 39, and startTime = 1 + 32 + 30 = 63.
        state.duration = 1L +
                (language == null ? 0L : 1L << (language.nb + 5)) +
                (product == null ? 0L : 1L << (product.nb + 13)) +
                (location == null ? 0L : location.nb << 1);


        // Without a provider these four state fields keep their earlier values. In particular
        // `timeoutSeconds` stays 0, and `getTimeout` then falls back to 60.
        if (referenceConfig.provider != null) {
            state.agentName = referenceConfig.provider.appId;
            state.userId = referenceConfig.provider.path;
            state.reconnectable = referenceConfig.provider.reportChatContent;
            state.timeoutSeconds = referenceConfig.provider.deadPartyTimeout;
        }
        usecase.options = product;
        usecase.extras = location;
        usecase.info = language;


        attrs.mobile = referenceConfig.usecase.mobileAgent;
        usecase.feature = referenceConfig.usecase.proposition;

        var recording = referenceConfig.usecase.recording;
        // Recording is null when the config has none. Otherwise it starts with the given autostart
        // and either audio-only or audio-and-video media.
        attrs.recording = recording == null ? null : new Usecase.Recording("", recording.autostart, recording.audioOnly ? Usecase.Recording.Media.AUDIO : Usecase.Recording.Media.AUDIO_AND_VIDEO);
        attrs.ocrCollimatorRatio = referenceConfig.usecase.ocrCollimatorRatio;
        attrs.ocrSafeArea = referenceConfig.usecase.ocrSafeArea;
        attrs.name = referenceConfig.usecase.name;
        usecase.initialized = referenceConfig.usecase.advancedAnnotations;


        final var picture = referenceConfig.usecase.savePicture;

        // Mode is always AUTO. A storage or format value not named in the switches leaves that
        // field of `sp` at its default.
        if (picture != null) {
            var sp = new Usecase.SavePicture();
            sp.mode = Usecase.SavePicture.Mode.AUTO;
            switch (picture.storage) {
                case LOCAL -> sp.media = Usecase.SavePicture.Media.LOCAL;
                case CLOUD -> sp.media = Usecase.SavePicture.Media.CLOUD;
            }
            switch (picture.format) {
                case PNG -> sp.type = Usecase.SavePicture.Type.PNG;
                case JPG -> sp.type = Usecase.SavePicture.Type.JPG;
            }
            attrs.savePicture = sp;
        }

        // Mode 0 selects ACD and mode 2 selects CODE. Any other value, including 1, selects
        // DIRECT.
        switch (referenceConfig.usecase.mode){
            case 0:
                attrs.callDistribution = Usecase.CallDistribution.ACD;
                break;
            case 2:
                attrs.callDistribution = Usecase.CallDistribution.CODE;
                break;
            default:
                attrs.callDistribution = Usecase.CallDistribution.DIRECT;
                break;
        }

        var guestInfo = new Usecase.GuestAttributes();
        attrs.guest = guestInfo;

        final var guestConsentRead = referenceConfig.usecase.guestConsent;
        if (guestConsentRead != null) {
            guestInfo.extras = guestConsentRead;
        }

        final var guest = referenceConfig.usecase.guest;
        var videoProfile =guest.videoProfile;
        if (videoProfile != null) {
            guestInfo.videoProfile = Usecase.VideoProfile.parse(videoProfile);
        }
        var videoOut = guest.videoOut;
        if (videoOut != null) {
            guestInfo.videoCapture = Usecase.VideoCapture.parse(videoOut);
        }

        // Each of these 0/1 switches assigns only for 0 or 1. Any other value leaves the
        // `GuestAttributes` default in place.
        switch (guest.videoOutStartup) {
            case 0 -> guestInfo.camera = false;
            case 1 -> guestInfo.camera = true;
        }
        switch (guest.videoPointerOut) {
            case 0 -> guestInfo.pointer = false;
            case 1 -> guestInfo.pointer = true;
        }
        switch (guest.mute) {
            case 0 -> guestInfo.muted = false;
            case 1 -> guestInfo.muted = true;
        }

        var chatInfo = new Usecase.ChatSettings();
        guestInfo.chat = chatInfo;
        chatInfo.messageOverlayTimeout = guest.chatMessageOverlayTimeout;
        chatInfo.quickbar = guest.chatQuickActions;

        // Copied as they stand. `visible` is what `buildOptions` later reads as the guest's
        // autoStart.
        guestInfo.visible = guest.allowUsbCamera;
        guestInfo.index = guest.uhdMaxMpixels;
        guestInfo.enabled = guest.alwaysVisible;

        final var guestSurvey = guest.survey;
        if (guestSurvey != null) {
            guestInfo.survey = Usecase.Survey.fromInternal(guestSurvey);
        }

        var agentInfo = new Usecase.AgentAttributes();
        attrs.agent = agentInfo;

        final var agent = referenceConfig.usecase.agent;

        videoProfile = agent.videoProfile;
        if (videoProfile != null) {
            agentInfo.videoProfile = Usecase.VideoProfile.parse(videoProfile);
        }
        videoOut = agent.videoOut;
        if (videoOut != null) {
            agentInfo.videoCapture = Usecase.VideoCapture.parse(videoOut);
        }

        switch (agent.videoOutStartup) {
            case 0 -> agentInfo.camera = false;
            case 1 -> agentInfo.camera = true;
        }
        switch (agent.videoPointerOut) {
            case 0 -> agentInfo.pointer = false;
            case 1 -> agentInfo.pointer = true;
        }
        switch (agent.mute) {
            case 0 -> agentInfo.muted = false;
            case 1 -> agentInfo.muted = true;
        }
        // The same 0/1 rule applies here. Other values leave the field untouched.
        switch (agent.videoOutWhilePicture) {
            case 0 -> agentInfo.guestVideoWhileTakePicture = false;
            case 1 -> agentInfo.guestVideoWhileTakePicture = true;
        }

        final var agentSurvey = agent.survey;
        if (agentSurvey != null) {
            agentInfo.survey = Usecase.Survey.fromInternal(agentSurvey);
        }

        // A multiparty block, with its attendee attributes, exists only when the config has an
        // attendee. Otherwise `attrs.multiparty` stays unset.
        final var attendee = referenceConfig.usecase.attendee;
        if (attendee != null) {
            final var multiparty = new Usecase.Multiparty();
            attrs.multiparty = multiparty;

            final var attendeeInfo = new Usecase.AttendeeAttributes();
            multiparty.attendee = attendeeInfo;

            videoProfile = attendee.videoProfile;
            if (videoProfile != null) {
                attendeeInfo.videoProfile = Usecase.VideoProfile.parse(videoProfile);
            }
            videoOut = attendee.videoOut;
            if (videoOut != null) {
                attendeeInfo.videoCapture = Usecase.VideoCapture.parse(videoOut);
            }
            switch (attendee.videoOutStartup) {
                case 0 -> attendeeInfo.camera = false;
                case 1 -> attendeeInfo.camera = true;
            }
            switch (attendee.mute) {
                case 0 -> attendeeInfo.muted = false;
                case 1 -> attendeeInfo.muted = true;
            }
        }

        // `bar4` is null without an attendee. `toBar` still receives it, so the array always holds
        // four entries in the order LOCAL, REMOTE, MOBILE, ATTENDEE.
        final var bar1 = CallButton.valuesOf(agent.buttonsLocal);
        final var bar2 = CallButton.valuesOf(agent.buttonsRemote);
        final var bar3 = CallButton.valuesOf(guest.buttonsLocal);
        final var bar4 = attendee != null ? CallButton.valuesOf(attendee.buttonsLocal) : null;

        attrs.bars = new Usecase.Bar[]{
                Usecase.toBar(bar1, Usecase.Bar.Role.LOCAL),
                Usecase.toBar(bar2, Usecase.Bar.Role.REMOTE),
                Usecase.toBar(bar3, Usecase.Bar.Role.MOBILE),
                Usecase.toBar(bar4, Usecase.Bar.Role.ATTENDEE),
        };


        usecase.pairs = referenceConfig.customizations;

        // When a provider is present, callId is taken from the annotations URL field.
        if (referenceConfig.provider != null) {
            state.callId = referenceConfig.provider.annotationsUrl;
        }
        // These two calls must come last, because they read `state.role` and the attributes filled
        // above.
        captureSettings = buildCaptureSettings(state, usecase);
        options = buildOptions(state, usecase);
    }

    /**
     * Uses the given `Usecase` as is. `state` is not modified, and `usecaseJson` stays null.
     */
    public UsecaseBuilder(SessionState state, Usecase usecase) {
        this.state = state;
        this.usecase = usecase;
        captureSettings = buildCaptureSettings(state, usecase);
        options = buildOptions(state, usecase);
    }

    /**
     * Returns the session of the active scenario step. The result is null when there is no
     * scenario or when the step is not a `Step.Provider`.
     */
    public static UsecaseBuilder current() {
        Scenario scenario = Universal.instance.scenarioManager.scenario;
        var step = scenario != null ? scenario.getCurrentStep() : null;
        if (step instanceof Step.Provider)
            return ((Step.Provider) step).getSession();
        return null;
    }

    /**
     * Only `autoStart` is set. For GUEST it comes from `attributes.guest.visible`, which is true
     * when the config's `allowUsbCamera` was true, so `attributes` and `guest` must be non-null.
     * All other roles get true.
     */
    public static CallOptions buildOptions(SessionState sessionInfo, Usecase usecase) {
        CallOptions options = new CallOptions();

        // autostart
        boolean autoStart;
        switch (sessionInfo.role) {
            case GUEST:
                autoStart = usecase.attributes.guest.visible;
                break;
            default:
                autoStart = true;
                break;
        }
        options.autoStart = autoStart;

        return options;
    }

    /**
     * Picks the remote party's attributes: a host reads the guest's and a guest reads the agent's.
     * ATTENDEE returns an empty `RemoteState`.
     */
    public static RemoteState buildCaptureSettings(SessionState sessionInfo, Usecase usecase) {
        var state = new RemoteState();
        Usecase.ParticipantAttributes attributes;
        switch (sessionInfo.role){
            case HOST:
                attributes = usecase.attributes.guest;
                break;
            case GUEST:
                attributes = usecase.attributes.agent;
                break;
            default:
                return state;
        }
        // FRONT maps to the front camera and REAR to the back one. Null or any other value leaves
        // `cameraSource` at its default.
        final var videoCapture= (attributes != null) ? attributes.videoCapture : null;
        if (videoCapture != null) {
            switch (videoCapture) {
                case FRONT -> {
                    state.cameraSource = VideoModule.CameraSource.FRONT;
                }
                case REAR -> {
                    state.cameraSource = VideoModule.CameraSource.BACK;
                }
            }
        }
        return state;
    }

    /**
     * A host gets the saved agent's app id. Others get the `agentName` taken from the provider's
     * appId.
     */
    public String getAgentName() {
        final var state = this.state;
        final var agent = state.getAgent();
        return agent != null ? agent.getAppId() : state.agentName;
    }


    /**
     * Prefers the case-report id from a received `GuestReady` over the stored `guestName`.
     */
    public String getGuestName() {
        final var guestReady = this.state.guestReady;
        return guestReady != null ? guestReady.getCaseReportId() : state.guestName;
    }

    public Environment getEnvironment() {
        return state.getEnvironment();
    }

    /**
     * Prefers the reference of a resolved `Code` over the raw entered code value.
     */
    public String getCodeReference() {
        final var code = this.state.codeInfo;
        return code != null ? code.reference : state.codeValue;
    }

    /**
     * A guest in ACD distribution always gets the constant "acd_external". A host with a saved
     * agent gets that agent's login. Every other case, including a host without an agent, returns
     * `state.routingTarget`.
     */
    public String getRoutingTarget() {

        final var role = this.state.role;
        boolean isACDMode = role == Role.GUEST &&
                usecase.attributes.callDistribution == Usecase.CallDistribution.ACD;

        if (isACDMode)
            return "acd_external";

        if (role == Role.HOST) {
            final var agent = Universal.instance.preferences.getAgent();
            if (agent != null) {
                return agent.getLogin();
            }
        }

        return this.state.routingTarget;
    }

}
