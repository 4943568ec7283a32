/*
 * Builds an immutable snapshot of one reference's call settings from a configuration JSON document
 * in which entities point to each other by numeric id. `parse` reads the reference object, then
 * resolves the usecase, provider, product, location, language and customizations it names, each in
 * its own try block. A JSON failure in one section leaves only that section's field null, and the
 * other sections still resolve. The nested `Usecase2` helpers do the id lookups (usecase, guest,
 * agent, bar, button). They also turn conference, save-picture, proposition and consent entries
 * into model objects, returning null or throwing `JSONException` on a missing link as each one
 * documents.
 */
package usecase;

import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.internal.view.CallButton;

import app.call.Universal;
import app.sdk.call.consent.Consent;
import app.remote.session.MediaOptions;
import app.remote.session.Template;
import app.call.usb.CallUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reference configuration parsed from JSON.
 *
 * Contains all reference specific configuration parameters.
 */
public final class ReferenceConfig {
    /**
     * Copied from the reference's "id" key, which is required: without it `parse` throws instead
     * of returning an instance.
     */
    public final String referenceId;
    /**
     * Null when any required usecase, guest or agent lookup or usecase key failed during `parse`.
     */
    public final Usecase2 usecase;
    /**
     * Null when the reference has no "provider" key, the config has no "providers" array, or no
     * entry matches the id.
     */
    public final Provider provider;
    public final Product product;
    public final Location2 location;
    public final Language language;
    /**
     * Null when the reference has no "customizations" array, and a possibly empty list when it has
     * one, so callers must tell these two cases apart.
     */
    public final List<Customization> customizations;

    /**
     * Stores every argument as given, with no null checks and no copying of the list.
     */
    public ReferenceConfig(String referenceId, Usecase2 usecase, Provider provider, Product product, Location2 location, Language language, List customizations) {
        this.referenceId = referenceId;
        this.usecase = usecase;
        this.provider = provider;
        this.product = product;
        this.location = location;
        this.language = language;
        this.customizations = customizations;
    }

    /**
     * Parse the reference configuration JSON.
     */
    public static ReferenceConfig parse(String preferencesRef, String jsonStr) throws Exception {
        // Each resolved value starts null and is filled by its own section below, so one failed
        // section does not prevent the later ones from running.
        Usecase2 resolvedUsecase = null;
        Provider resolvedProvider = null;
        Product resolvedProduct = null;
        Location2 resolvedLocation = null;
        Language resolvedLanguage = null;
        final List<Customization> resolvedCustomizations;

        // Malformed JSON, a missing "reference" object or a missing reference "id" throws out of
        // `parse` here, because these three calls sit outside every try block.
        JSONObject config = new JSONObject(jsonStr);
        JSONObject jsonReference = config.getJSONObject("reference");
        final String referenceId = jsonReference.getString("id");

        try {
            // Each lookup throws `JSONException` when its id is absent or has no match, which
            // jumps to the catch at the end of this block and leaves `resolvedUsecase` null.
            final JSONObject jsonUsecase = Usecase2.findUsecase(config, jsonReference);
            final JSONObject jsonGuest = Usecase2.findGuest(config, jsonUsecase);
            final JSONObject jsonAgent = Usecase2.findAgent(config, jsonUsecase);
            // `optInt` yields 0 when the key is missing, so a usecase without a conference matches
            // a conference entry whose id is 0 or absent.
            final int conference = jsonUsecase.optInt("conference");
            final JSONArray jsonConferences = config.optJSONArray("conferences");
            JSONObject jsonAttendee = null;
            // The attendee settings come from the first conference entry whose id equals the
            // usecase's conference; entries that are not objects are skipped rather than failing
            // the parse.
            if (null != jsonConferences) {
                for (int i=0; i<jsonConferences.length(); i++) {
                    final JSONObject lJsonConference = jsonConferences.optJSONObject(i);
                    if (null != lJsonConference) {
                        if (conference == lJsonConference.optInt("id")) {
                            jsonAttendee = lJsonConference;
                            break;
                        }
                    }
                }
            }

            // Unlike the optional keys below, "id" and "call_distribution" are required, and a
            // missing one abandons the whole usecase.
            final int id = jsonUsecase.getInt("id");
            final int mode = jsonUsecase.getInt("call_distribution");
            final String name = jsonUsecase.optString("name");
            final String sharedUrl = jsonGuest.optString("customer_cb_default_url");
            // True only when "mobile" is exactly 1; a missing key gives the default -1 and so
            // false, as does 0 or 2.
            final boolean isMobileAgent = (jsonUsecase.optInt("mobile", -1) == 1);
            final boolean isAgentToAgent = ("agent_to_agent".equals(jsonUsecase.optString("mobile_type")));
            // Integer settings read with a -1 default keep "absent" apart from a real 0, and -1 is
            // passed on unchanged into the model objects.
            final int guestVideoOutStartup = jsonGuest.optInt("customer_camera", -1);
            final String guestVideoProfile = jsonGuest.optString("customer_video_profile");
            final int guestMute = jsonGuest.optInt("customer_muted", -1);
            final int guestVideoPointer = jsonGuest.optInt("customer_pointer", -1);
            final String guestVideoOut = jsonGuest.optString("mobile_video_capture");
            final Survey guestSurvey = Usecase2.parseSurvey(jsonGuest);
            // Builds the guest's ordered button string from its "mobile-bar" and appends a hangup
            // button if the bar lacks one; see `buildButtons` for the format.
            final String guestButtons = Usecase2.buildButtons(config, jsonGuest, "mobile-bar", true);
            final int guestVideoOutWhilePicture = jsonAgent.optInt("console_guest_video_while_take_picture", -1);
            final int guestUhdMaxMpixels = jsonGuest.optInt("uhd_max_mpixels", -1);

            // A missing timeout reads as 0 because no default is given.
            final int chatMessageOverlayTimeout = jsonGuest.optInt("chat_message_overlay_timeout");
            final boolean chatQuickActions = jsonGuest.optInt("chat_quickbar") == 1;
            // The USB camera is allowed unless "camera_usb" is present and not 1, since the
            // default here is 1.
            final boolean allowUsbCamera = jsonGuest.optInt("camera_usb", 1) == 1;

            final int agentVideoOutStartup = jsonAgent.optInt("agent_camera", -1);
            final String agentVideoProfile = jsonAgent.optString("agent_video_profile");
            final int agentMute = jsonAgent.optInt("agent_muted", -1);
            final int agentVideoPointer = jsonAgent.optInt("agent_pointer", -1);
            final String agentVideoOut = jsonAgent.optString("agent_video_capture");
            final Survey agentSurvey = Usecase2.parseSurvey(jsonAgent);
            // Only the local bar is forced to contain a hangup; the remote bar is built with
            // `ensureHangup` false and keeps exactly the configured buttons.
            final String agentLocalButtons = Usecase2.buildButtons(config, jsonAgent, "local-bar", true);
            final String agentRemoteButtons = Usecase2.buildButtons(config, jsonAgent, "remote-bar", false);
            final int agentVideoOutWhilePicture = jsonAgent.optInt("console_guest_video_while_take_picture", -1);

            // Stays false unless the guest's "mobile-bar" is found and its "always_visible" is 1.
            boolean alwaysVisible = false;
            try {
                // A guest with no "mobile-bar" makes `findBar` throw; the inner catch turns that
                // into `alwaysVisible` false so the usecase parse continues.
                final JSONObject bar = Usecase2.findBar(config, jsonGuest, "mobile-bar");
                alwaysVisible = bar.optInt("always_visible", 0) == 1;
            } catch (JSONException ignored) {
            }

            // The arguments are positional and several share a type, so their order must follow
            // the `Agent2` constructor exactly or values are silently swapped.
            final Usecase2.Agent2 agent = new Usecase2.Agent2(
                agentVideoOut,
                agentVideoOutStartup,
                agentVideoProfile,
                agentVideoPointer,
                agentMute,
                agentVideoOutWhilePicture,
                agentSurvey,
                agentLocalButtons,
                agentRemoteButtons);
            final Usecase2.Guest guest = new Usecase2.Guest(
                guestVideoOut,
                guestVideoOutStartup,
                guestVideoProfile,
                guestVideoPointer,
                guestMute,
                guestVideoOutWhilePicture,
                guestSurvey,
                guestButtons,
                guestUhdMaxMpixels,
                chatMessageOverlayTimeout,
                chatQuickActions,
                allowUsbCamera,
                alwaysVisible);
            // Remains null when no conference entry matched the usecase's conference id.
            Usecase2.Attendee attendee = null;
            if (null != jsonAttendee) {
                final int attendeeVideoOutStartup = jsonAttendee.optInt("attendee_camera", -1);
                final String attendeeVideoProfile = jsonAttendee.optString("attendee_video_profile");
                final int attendeeMute = jsonAttendee.optInt("attendee_muted", -1);
                final String attendeeVideoOut = jsonAttendee.optString("attendee_mobile_video_capture");
                // The attendee bar comes from the conference object's own "bars" list, resolved
                // against the config's global bars and buttons.
                final String attendeeLocalButtons = Usecase2.buildButtons(config, jsonAttendee, "attendee-bar", true);

                attendee = new Usecase2.Attendee(
                    attendeeVideoOut,
                    attendeeVideoOutStartup,
                    attendeeVideoProfile,
                    attendeeMute,
                    attendeeLocalButtons);
            }
            // These helpers catch their own `JSONException` and return null, so a missing
            // recording, save-picture or proposition link never abandons the usecase.
            final Usecase2.Recording2 recording = Usecase2.parseRecording(jsonUsecase, config);
            final MediaOptions savePicture = Usecase2.parseSavePicture(jsonUsecase, config);
            final Template proposition = Usecase2.parseProposition(jsonUsecase, config);
            // `optDouble` returns NaN for a missing key, so an absent ratio or safe area is stored
            // as `Float.NaN`, not 0.
            final float ocrCollimatorRatio = (float) jsonUsecase.optDouble("ocr_collimator_ratio");
            final float ocrSafeArea = (float) jsonUsecase.optDouble("ocr_safe_area");

            final Consent guestConsent = Usecase2.parseGuestConsent(jsonUsecase, config);
            // A missing "advanced_annotations" reads as false.
            final boolean advancedAnnotations = jsonUsecase.optBoolean("advanced_annotations");

            // The last argument keeps the raw usecase object serialized as text, so callers can
            // read keys this parser does not extract.
            resolvedUsecase = new Usecase2(
                id,
                mode,
                name,
                sharedUrl,
                isMobileAgent,
                isAgentToAgent,
                agent,
                guest,
                attendee,
                recording,
                savePicture,
                proposition,
                ocrCollimatorRatio,
                ocrSafeArea,
                guestConsent,
                advancedAnnotations,
                jsonUsecase.toString());
        } catch (JSONException e) {
            // Logged rather than rethrown, so `parse` still returns a config with a null usecase
            // and goes on to the provider, product, location and language sections.
            Universal.LOG.error(e);
        }

        // provider
        try {
            // A missing "provider" key or "providers" array throws into the empty catch below,
            // leaving `resolvedProvider` null.
            final int providerId = jsonReference.getInt("provider");
            final JSONArray jsonProviders = config.getJSONArray("providers");

            for (int i=0; i<jsonProviders.length(); i++) {
                // `getJSONObject` throws on a non-object entry, which stops the search even if a
                // matching entry comes later.
                final JSONObject jsonProvider = jsonProviders.getJSONObject(i);
                if (providerId == jsonProvider.getInt("id")) {
                    String webappId = jsonProvider.getString("webapp_id");
                    String path = CallUtils.joinPaths(jsonProvider.optString("env"), jsonProvider.optString("hap_path"));
                    // Chat transcripts are reported only when "chat_transcript" is exactly 1.
                    boolean reportChatContent = jsonProvider.optInt("chat_transcript") == 1;
                    // A missing dead-party timeout reads as 0.
                    int deadPartyTimeout = jsonProvider.optInt("deadparty_timeout");
                    String annotationsUrl = jsonProvider.optString("annotations_url");
                    // The third argument is a fixed literal; the `Provider` constructor receives
                    // it but stores no field for it.
                    resolvedProvider = new Provider(providerId, webappId, "rtcc", path, reportChatContent, deadPartyTimeout, annotationsUrl);
                    break;
                }
            }
        } catch (JSONException ignored) {
        }

        // product
        try {
            // Same pattern as the provider: the first entry with a matching id wins, and any
            // missing key leaves the product null.
            final int product = jsonReference.getInt("product");
            final JSONArray jsonProducts = config.getJSONArray("products");

            for (int i=0; i<jsonProducts.length(); i++) {
                final JSONObject jsonProduct = jsonProducts.getJSONObject(i);
                if (product == jsonProduct.getInt("id")) {
                    // "product_number" is required on the matching entry; without it the product
                    // stays null.
                    resolvedProduct = new Product(product, jsonProduct.getInt("product_number"));
                    break;
                }
            }
        } catch (JSONException ignored) {
        }

        // location
        try {
            // Location lookup with the same first-match, null-on-failure behaviour, reading the
            // required "location_number".
            final int location = jsonReference.getInt("location");
            final JSONArray jsonLocations = config.getJSONArray("locations");

            for (int i=0; i<jsonLocations.length(); i++) {
                final JSONObject jsonLocation = jsonLocations.getJSONObject(i);
                if (location == jsonLocation.getInt("id")) {
                    resolvedLocation = new Location2(location, jsonLocation.getInt("location_number"));
                    break;
                }
            }
        } catch (JSONException ignored) {
        }

        // language
        try {
            // Language lookup with the same first-match, null-on-failure behaviour, reading the
            // required "language_number".
            final int language = jsonReference.getInt("language");
            final JSONArray jsonLanguages = config.getJSONArray("languages");

            for (int i=0; i<jsonLanguages.length(); i++) {
                final JSONObject jsonLanguage = jsonLanguages.getJSONObject(i);
                if (language == jsonLanguage.getInt("id")) {
                    resolvedLanguage = new Language(language, jsonLanguage.getInt("language_number"));
                    break;
                }
            }
        } catch (JSONException ignored) {
        }

        // customizations
        final JSONArray jsonCustomizations = jsonReference.optJSONArray("customizations");
        // Only a missing or non-array "customizations" gives null; an empty array gives an empty
        // list.
        if (null == jsonCustomizations) {
            resolvedCustomizations = null;
        } else {
            final int customizationsCount = jsonCustomizations.length();
            // The reference's ids are copied into an int array first, so the config scan below
            // only compares integers.
            final int[] customizationIds = new int[customizationsCount];
            final ArrayList<Customization> lResolvedCustomizations = new ArrayList<Customization>(customizationsCount);

            for (int i=0; i<customizationsCount; i++) {
                // `optInt` turns non-numeric entries into 0, so they can match a config
                // customization whose id is 0 or absent.
                customizationIds[i] = jsonCustomizations.optInt(i);
            }

            final JSONArray jsonConfigurationCustomizations = config.optJSONArray("customizations");
            // The outer loop walks the config's customizations, so the result follows config
            // order, not reference order. For example, reference ids [5, 2] against config ids 2,
            // 7, 5 give customizations 2 then 5.
            for (int i=0; null != jsonConfigurationCustomizations && i<jsonConfigurationCustomizations.length(); i++) {
                final JSONObject lJsonCustomization = jsonConfigurationCustomizations.optJSONObject(i);
                if (null != lJsonCustomization) {
                    // A config entry without an "id" counts as id 0.
                    final int id = lJsonCustomization.optInt("id");

                    // The inner search stops at the first equal id, so repeating an id in the
                    // reference does not add the customization twice, while two config entries
                    // sharing an id are both added.
                    for (int j=0; j<customizationsCount; j++) {
                        if (customizationIds[j] == id) {
                            // customization found
                            final String name = lJsonCustomization.optString("name");
                            if (null != name) {
                                // A missing "value" becomes an empty string rather than null.
                                final String value = lJsonCustomization.optString("value");
                                final Customization resolvedCustomization = new Customization(id, name, value);
                                Universal.LOG.debug(resolvedCustomization.toString());
                                lResolvedCustomizations.add(resolvedCustomization);
                            }
                            break;
                        }
                    }
                }
            }
            // Assigned only after both loops so that the final field is set exactly once on this
            // branch.
            resolvedCustomizations = lResolvedCustomizations;
        }

        // Sections that failed are passed as null; callers must check each field before use.
        return new ReferenceConfig(referenceId, resolvedUsecase, resolvedProvider, resolvedProduct, resolvedLocation, resolvedLanguage, resolvedCustomizations);
    }

    /**
     * Immutable provider settings matched by the reference's provider id.
     */
    public static final class Provider {
        public final int id;
        /**
         * Application ID.
         */
        public final String appId;
        /**
         * Built by `CallUtils.joinPaths` from the provider's "env" and "hap_path" strings.
         */
        public final String path;
        /**
         * True when the provider's "chat_transcript" is 1.
         */
        public final boolean reportChatContent;
        public final int deadPartyTimeout;
        /**
         * Empty string when the provider has no "annotations_url", because it is read with
         * `optString`.
         */
        public final String annotationsUrl;

        /**
         * The host argument is accepted but not stored; the other values are kept as given.
         */
        public Provider(int id, String appId, String host, String path, boolean reportChatContent, int deadPartyTimeout, String annotationsUrl) {
            this.id = id;
            this.appId = appId;
            this.path = path;
            this.reportChatContent = reportChatContent;
            this.deadPartyTimeout = deadPartyTimeout;
            this.annotationsUrl = annotationsUrl;
        }

        @Override
        public String toString() {
            // The host part of the output is the constant the parser passes in, printed directly
            // rather than read from a field. The annotations URL is not included.
            return new StringBuilder()
                    .append("Provider{")
                    .append("id=")
                    .append(id)
                    .append(", appid='")
                    .append(appId)
                    .append('\'')
                    .append(", host='")
                    .append("rtcc")
                    .append('\'')
                    .append(", path='")
                    .append(path)
                    .append('\'')
                    .append(", reportChatContent=")
                    .append(reportChatContent)
                    .append(", deadPartyTimeout=")
                    .append(deadPartyTimeout)
                    .append('}')
                    .toString();
        }
    }

    /**
     * Product matched by id; `nb` holds the entry's "product_number".
     */
    public static final class Product {
        public final int id;
        public final int nb;

        public Product(int id, int nb) {
            this.id = id;
            this.nb = nb;
        }

        @Override
        public String toString() {
            return "Product{id=" + id + ", nb=" + nb + '}';
        }
    }

    /**
     * Location matched by id; `nb` holds the entry's "location_number". Its `toString` labels it
     * "Location".
     */
    public static final class Location2 {
        public final int id;
        public final int nb;

        public Location2(int id, int nb) {
            this.id = id;
            this.nb = nb;
        }

        @Override
        public String toString() {
            return "Location{id=" + id + ", nb=" + nb + '}';
        }
    }

    /**
     * Language matched by id; `nb` holds the entry's "language_number".
     */
    public static final class Language {
        public final int id;
        public final int nb;

        public Language(int id, int nb) {
            this.id = id;
            this.nb = nb;
        }

        @Override
        public String toString() {
            return "Language{"
                    + "id=" + id
                    + ", nb=" + nb
                    + '}';
        }
    }

    /**
     * One config customization whose id the reference listed, with its name and value strings as
     * read.
     */
    public static final class Customization {
        public final int id;
        public final String name;
        public final String value;

        public Customization(int id, String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "Customization{"
                + "id=" + id
                + ", name='" + name + '\''
                + ", value='" + value + '\''
                + '}';
        }
    }

    /**
     * Immutable usecase settings assembled by `ReferenceConfig.parse`, plus static helpers that
     * resolve id links inside the config JSON.
     */
    public static final class Usecase2 {
        /**
         * Configuration ID.
         */
        public final int id;
        /**
         * Call distribution mode.
         */
        public final int mode;
        /**
         * Usecase name.
         */
        public final String name;
        /**
         * Default customer URL.
         */
        public final String sharedUrl;
        /**
         * Mobile user is an agent.
         */
        public final boolean mobileAgent;
        /**
         * Agent to agent mode enabled.
         */
        public final boolean agentToAgent;
        /**
         * Agent personal configuration.
         */
        public final Agent2 agent;
        /**
         * Guest personal configuration.
         */
        public final Guest guest;
        /**
         * Attendee personal configuration.
         */
        public final Attendee attendee;
        /**
         * Recording configuration.
         */
        public final Recording2 recording;
        /**
         * Null when the usecase has no "save_picture" id or it matches no "savePictures" entry.
         */
        public final MediaOptions savePicture;
        /**
         * Null when the usecase's "proposition" id is missing or matches no "usecasePropositions"
         * entry.
         */
        public final Template proposition;

        /**
         * `Float.NaN` when the key was absent from the usecase.
         */
        public final float ocrCollimatorRatio;
        public final float ocrSafeArea;
        /**
         * Guest consent popup configuration.
         */
        public final Consent guestConsent;
        /**
         * False unless the usecase sets "advanced_annotations" to true.
         */
        public final boolean advancedAnnotations;
        /**
         * JSON configuration.
         */
        public final String json;

        /**
         * Stores every argument as given; `attendee`, `recording`, `savePicture`, `proposition`
         * and `guestConsent` may be null.
         */
        public Usecase2(int id, int mode, String name, String sharedUrl, boolean mobileAgent, boolean agentToAgent, Agent2 agent, Guest guest, Attendee attendee, Recording2 recording, MediaOptions savePicture, Template proposition, float ocrCollimatorRatio, float ocrSafeArea, Consent guestConsent, boolean advancedAnnotations, String json) {
            this.id = id;
            this.mode = mode;
            this.name = name;
            this.sharedUrl = sharedUrl;
            this.mobileAgent = mobileAgent;
            this.agentToAgent = agentToAgent;
            this.agent = agent;
            this.guest = guest;
            this.attendee = attendee;
            this.recording = recording;
            this.savePicture = savePicture;
            this.proposition = proposition;
            this.ocrCollimatorRatio = ocrCollimatorRatio;
            this.ocrSafeArea = ocrSafeArea;
            this.guestConsent = guestConsent;
            this.advancedAnnotations = advancedAnnotations;
            this.json = json;
        }

        @Override
        public String toString() {
            // Prints identity, flags and the nested agent, guest, attendee and consent objects.
            // Recording, save-picture, proposition, OCR values and the raw JSON are left out.
            return new StringBuilder()
                .append("Usecase{")
                .append("id=")
                .append(id)
                .append(", mode=")
                .append(mode)
                .append(", name='")
                .append(name)
                .append('\'')
                .append(", sharedUrl='")
                .append(sharedUrl)
                .append('\'')
                .append(", isMobileAgent=")
                .append(mobileAgent)
                .append(", isAgentToAgent=")
                .append(agentToAgent)
                .append(", agent=")
                .append(agent)
                .append(", guest=")
                .append(guest)
                .append(", attendee=")
                .append(attendee)
                .append(", guestConsent=")
                .append(guestConsent)
                .append(", advancedAnnotations=")
                .append(advancedAnnotations)
                .append('}')
                .toString();
        }

        /**
         * Recording settings from the usecase's conference entry, created only when that entry has
         * "recording" equal to 1.
         */
        @Deprecated
        public static class Recording2 {
            /**
             * Recording autostart.
             */
            public final boolean autostart;
            /**
             * Audio only recording.
             */
            public final boolean audioOnly;

            /**
             * True `audioOnly` means the conference's "recording_media" was exactly "audio_only".
             */
            public Recording2(boolean autostart, boolean audioOnly) {
                this.autostart = autostart;
                this.audioOnly = audioOnly;
            }
        }

        /**
         * Agent media and UI settings. Integer fields hold -1 when the key was absent, and the
         * button strings use the `buildButtons` format.
         */
        public static class Agent2 {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            /**
             * Read from the agent's "agent_pointer" key with a -1 default.
             */
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            public final String buttonsLocal;
            /**
             * Built from the agent's "remote-bar" without forcing a hangup button, and empty when
             * that bar cannot be resolved.
             */
            public final String buttonsRemote;

            public Agent2(String videoOut, int videoOutStartup, String videoProfile, int videoPointerOut, int mute, int videoOutWhilePicture, Survey survey, String buttonsLocal, String buttonsRemote) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = buttonsLocal;
                this.buttonsRemote = buttonsRemote;
            }

            @Override
            public String toString() {
                return new StringBuilder()
                    .append("Agent{")
                    .append("videoOut='")
                        .append(videoOut)
                        .append('\'')
                    .append(", videoOutStartup=")
                        .append(videoOutStartup)
                    .append(", videoProfile='")
                        .append(videoProfile)
                        .append('\'')
                    .append(", videoPointerOut=")
                        .append(videoPointerOut)
                    .append(", mute=")
                        .append(mute)
                    .append(", videoOutWhilePicture=")
                        .append(videoOutWhilePicture)
                    .append(", survey=")
                        .append(survey)
                    .append(", buttonsLocal='")
                        .append(buttonsLocal)
                        .append('\'')
                    .append(", buttonsRemote='")
                        .append(buttonsRemote)
                        .append('\'')
                    .append('}')
                    .toString();
            }
        }

        /**
         * Guest media, chat and UI settings, read from the guest object apart from
         * `videoOutWhilePicture`. Integer fields hold -1 when their key was absent, except the
         * chat timeout, which holds 0.
         */
        public static class Guest {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            public final String buttonsLocal;
            /**
             * Read from "uhd_max_mpixels", -1 when absent.
             */
            public final int uhdMaxMpixels;
            /**
             * Read from "chat_message_overlay_timeout", 0 when absent.
             */
            public final int chatMessageOverlayTimeout;

            /** Chat quick bar enabled. */
            public final boolean chatQuickActions;
            /** USB camera support. */
            public final boolean allowUsbCamera;
            /** Guest bar always visible. */
            public final boolean alwaysVisible;

            public Guest(String videoOut, int videoOutStartup, String videoProfile, int videoPointerOut, int mute, int videoOutWhilePicture, Survey survey, String buttonsLocal, int uhdMaxMpixels, int chatMessageOverlayTimeout, boolean chatQuickActions, boolean allowUsbCamera, boolean alwaysVisible) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = buttonsLocal;
                this.uhdMaxMpixels = uhdMaxMpixels;
                this.chatMessageOverlayTimeout = chatMessageOverlayTimeout;
                this.chatQuickActions = chatQuickActions;
                this.allowUsbCamera = allowUsbCamera;
                this.alwaysVisible = alwaysVisible;
            }

            @Override
            public String toString() {
                return new StringBuilder()
                    .append("Guest{")
                    .append("videoOut='")
                        .append(videoOut)
                        .append('\'')
                    .append(", videoOutStartup=")
                        .append(videoOutStartup)
                    .append(", videoProfile='")
                        .append(videoProfile)
                        .append('\'')
                    .append(", videoPointerOut=")
                        .append(videoPointerOut)
                    .append(", mute=")
                        .append(mute)
                    .append(", videoOutWhilePicture=")
                        .append(videoOutWhilePicture)
                    .append(", survey=")
                        .append(survey)
                    .append(", buttonsLocal='")
                        .append(buttonsLocal)
                        .append('\'')
                    .append(", uhdMaxMpixels='")
                        .append(uhdMaxMpixels)
                        .append('\'')
                    .append(", chatMessageOverlayTimeout=")
                        .append(chatMessageOverlayTimeout)
                    .append(", chatQuickActions=")
                    .append(chatQuickActions)
                    .append(", allowUsbCamera=")
                    .append(allowUsbCamera)
                    .append('}')
                    .toString();
            }
        }

        /**
         * Settings for a conference attendee, built only when the usecase's conference id matched
         * a conference entry.
         */
        public static class Attendee {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int mute;
            public final String buttonsLocal;

            public Attendee(String videoOut, int videoOutStartup, String videoProfile, int mute, String buttonsLocal) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.mute = mute;
                this.buttonsLocal = buttonsLocal;
            }

            @Override
            public String toString() {
                return new StringBuilder()
                    .append("Attendee{")
                    .append("videoOut='")
                        .append(videoOut)
                        .append('\'')
                    .append(", videoOutStartup=")
                        .append(videoOutStartup)
                    .append(", videoProfile='")
                        .append(videoProfile)
                        .append('\'')
                    .append(", mute=")
                        .append(mute)
                    .append(", buttonsLocal='")
                        .append(buttonsLocal)
                        .append('\'')
                    .append('}')
                    .toString();
            }
        }

        /**
         * Button with its position in a bar, ordered by position.
         */
        public static final class ButtonPosition implements Comparable {
            /**
             * Call action mapped from the button's configured name by `parseButton`.
             */
            public final CallButton button;
            /**
             * Configured "position" of the button; lower values sort first within a bar.
             */
            public final int position;

            public ButtonPosition(CallButton button, int position) {
                this.button = button;
                this.position = position;
            }

            @Override
            public int compareTo(Object loDef) {
                // Assumes the other object is also a `ButtonPosition`; any other type throws
                // `ClassCastException`.
                final ButtonPosition loOther = (ButtonPosition) loDef;
                // The sign of the difference gives ascending position order. Because
                // `Collections.sort` is stable, buttons with equal positions keep the order the
                // bar listed them in.
                return position - loOther .position;
            }
        }

        /**
         * Find JSON object associated to usecase for reference, fails if no reference found.
         */
        public static JSONObject findUsecase(JSONObject config, JSONObject ref) throws JSONException {
            // A missing "usecase" key or "usecases" array throws `JSONException` here, before the
            // search starts.
            final int usecase = ref.getInt("usecase");
            final JSONArray jsonUsecases = config.getJSONArray("usecases");

            // The first entry whose "id" equals the reference's usecase id is returned, and later
            // duplicates are ignored.
            final int usecasesSize = (null != jsonUsecases) ? jsonUsecases.length() : 0;
            for (int j = 0; j < usecasesSize; ++j) {
                final JSONObject lJsonUsecase = jsonUsecases.getJSONObject(j);
                if (usecase == lJsonUsecase.getInt("id")) {
                    return lJsonUsecase;
                }
            }
            // Reached only when no entry matched, so `parse` logs this message and leaves the
            // usecase null.
            throw new JSONException("missing usecase with id " + usecase);
        }

        /**
         * Parse button.
         */
        public static ButtonPosition parseButton(JSONArray jsonButtons, int buttonid) throws JSONException {
            // Scans the global "buttons" array for the given id; a non-object entry or an entry
            // without "id" throws.
            for (int i=0; i<jsonButtons.length(); i++) {
                final JSONObject lJsonAgentButton = jsonButtons.getJSONObject(i);
                // Only the first entry with this id is considered, because the `break` below ends
                // the loop whether or not its name maps.
                if (buttonid == lJsonAgentButton.getInt("id")) {
                    CallButton button = null;
                    final String buttonName = lJsonAgentButton.getString("name");
                    // Several names map to the same action; for example "remote-sound" and
                    // "local-sound" both give `MICRO`. A name not listed leaves `button` null.
                    switch (buttonName != null ? buttonName : "") {
                        case "remote-save":
                            button = CallButton.SAVE_MEDIA;
                            break;
                        case "remote-gallery-picture":
                            button = CallButton.SHARE_PICTURE;
                            break;
                        case "mobile-geoloc":
                            button = CallButton.GEOLOCATION;
                            break;
                        case "remote-erase":
                        case "local-erase":
                            button = CallButton.ERASE;
                            break;
                        case "remote-light":
                        case "local-light":
                            button = CallButton.FLASH;
                            break;
                        case "remote-pause":
                        case "local-pause":
                            button = CallButton.VIDEO_PAUSE_RESUME;
                            break;
                        case "local-record":
                            button = CallButton.RECORDING_PAUSE_RESUME;
                            break;
                        case "remote-photo":
                            button = CallButton.SHARE_PHOTO;
                            break;
                        case "remote-sound":
                        case "local-sound":
                            button = CallButton.MICRO;
                            break;
                        case "remote-video":
                        case "local-video":
                            button = CallButton.VIDEO;
                            break;
                        case "remote-layout":
                        case "local-layout":
                        case "toggle-camera":
                            button = CallButton.VIDEO_SOURCE;
                            break;
                        case "remote-picker":
                        case "local-share":
                            button = CallButton.SHARE_MEDIA;
                            break;
                        case "remote-snapshot":
                            button = CallButton.SNAPSHOT;
                            break;
                        case "local-speaker":
                        case "toggle-speaker":
                            button = CallButton.AUDIO_SOURCE;
                            break;
                        case "local-hangup":
                            button = CallButton.HANGUP;
                            break;
                        case "remote-screencast":
                            button = CallButton.SCREENCAST;
                            break;
                        case "open-chat":
                            button = CallButton.MESSAGES;
                            break;
                    }
                    // The "position" key is required only for known buttons; if it is missing,
                    // `getInt` throws to the caller.
                    if (null != button) {
                        return new ButtonPosition(button, lJsonAgentButton.getInt("position"));
                    } else {
                        // Unknown names are logged and skipped rather than failing the bar.
                        Universal.LOG.warn("Unknown button: " + buttonName);
                    }
                    break;
                }
            }
            // Null means the id matched no button or named an unknown one; `buildButtons` drops
            // such entries.
            return null;
        }

        /**
         * Find JSON object associated to agent for usecase, fails if no reference found.
         */
        public static JSONObject findAgent(JSONObject config, JSONObject usecase) throws JSONException {
            // Same lookup as `findUsecase`, here following the usecase's "agent" id into the
            // config's "agents" array.
            final int agent = usecase.getInt("agent");
            final JSONArray jsonAgents = config.getJSONArray("agents");

            for (int j = 0; j < jsonAgents.length(); ++j) {
                final JSONObject lJsonAgent = jsonAgents.getJSONObject(j);
                if (agent == lJsonAgent.getInt("id")) {
                    return lJsonAgent;
                }
            }
            // Thrown when no agent matches, which makes `parse` abandon the usecase.
            throw new JSONException("missing agent with id " + agent);
        }

        /**
         * Find bar within usecase, fails if no reference found.
         */
        public static JSONObject findBar(JSONObject config, JSONObject object, String name) throws JSONException {
            // Both arrays are required: the global bar definitions and the owner's list of bar
            // ids.
            final JSONArray jsonBars = config.getJSONArray("bars");
            final JSONArray jsonBarIds = object.getJSONArray("bars");

            // Owner ids are checked in their own order, and each is resolved against the global
            // bars; an owner with two bars of the same name gets the first one in its list.
            for (int i = 0; i < jsonBarIds.length(); ++i) {
                final int barId = jsonBarIds.getInt(i);

                for (int j = 0; j < jsonBars.length(); ++j) {
                    final JSONObject lJsonBar = jsonBars.getJSONObject(j);
                    if (barId == lJsonBar.getInt("id")) {
                        // An id match with another name is not an error; the search goes on with
                        // the next global bar and then the next owner id.
                        if (name.equals(lJsonBar.getString("name"))) {
                            return lJsonBar;
                        }
                    }
                }
            }
            // Thrown when none of the owner's bars has the requested name; callers either catch it
            // or let `buildButtons` return an empty string.
            throw new JSONException("missing bar: " + name);
        }

        /**
         * Build formatted buttons list, exception safe.
         */
        public static String buildButtons(JSONObject jsonConfigurationDef, JSONObject jsonBarOwner, String barName, boolean ensureHangup) {
            // Any `JSONException` below happens before anything is appended, so a failed lookup
            // always returns an empty string, even when `ensureHangup` is true.
            final StringBuilder buttons = new StringBuilder();
            try {
                // The global button definitions are shared by every bar; the bar itself holds only
                // ids.
                JSONArray jsonAgentButtons = jsonConfigurationDef.getJSONArray("buttons");
                final ArrayList<ButtonPosition> buttonsList = new ArrayList<>();
                final JSONObject jsonBar = findBar(jsonConfigurationDef, jsonBarOwner, barName);
                final JSONArray jsonButtonIds = jsonBar.getJSONArray("buttons");
                // Tracks whether the bar already has a hangup, so the fallback below does not add
                // a second one.
                boolean containsHangup = false;
                for (int i=0; i<jsonButtonIds.length(); i++) {
                    final int id = jsonButtonIds.getInt(i);
                    // Ids that match no definition or an unknown name come back null and are
                    // skipped.
                    final ButtonPosition button = parseButton(jsonAgentButtons, id);
                    if (null != button) {
                        if (button.button == CallButton.HANGUP) {
                            containsHangup = true;
                        }
                        buttonsList.add(button);
                    }
                }
                // Sorting by configured position, not by the order of ids in the bar, decides the
                // output order.
                Collections.sort(buttonsList);
                for (ButtonPosition matchingButton: buttonsList) {
                    // Each button is written as its `CallButton` ordinal followed by
                    // `CallButton.SEPARATOR`. For example, ERASE at position 3 and MICRO at
                    // position 1 give MICRO's ordinal, separator, ERASE's ordinal, separator.
                    buttons.append(matchingButton.button.ordinal());
                    buttons.append(CallButton.SEPARATOR);
                }
                // The appended hangup has no trailing separator, unlike the entries before it;
                // with the two buttons above and `ensureHangup` set, HANGUP's ordinal ends the
                // string.
                if (ensureHangup && (!containsHangup)) {
                    buttons.append(CallButton.HANGUP.ordinal());
                }
            } catch (JSONException ignore) {
            }
            // Returns an empty string rather than null on failure, so callers can split the result
            // without a null check.
            return buttons.toString();
        }

        /**
         * Parse survey.
         */
        public static Survey parseSurvey(JSONObject jsonParent) {
            // `optString` gives an empty string for each missing key, so a parent without
            // "survey_mode" falls to the default branch.
            final String mode = jsonParent.optString("survey_mode");
            final String url = jsonParent.optString("survey_url");
            final String popupLabel = jsonParent.optString("survey_popup_label");
            final String buttonLabel = jsonParent.optString("survey_button_label");
            Survey resolvedSurvey = null;
            // "manual" keeps both labels and the URL, "auto" keeps only the URL, and any other
            // mode, including "none" or empty, gives no survey.
            switch (mode) {
                case "manual":
                    resolvedSurvey = new Survey(popupLabel, buttonLabel, url);
                    break;
                case "auto":
                    resolvedSurvey = new Survey(url);
                    break;
                case "none":
                default:
                    break;
            }

            // Null means no survey is shown for this participant.
            return resolvedSurvey;
        }

        /**
         * Parse save picture configuration.
         */
        public static MediaOptions parseSavePicture(JSONObject lJsonUsecase, JSONObject jsonConfigurationDef) {
            try {
                // A missing "save_picture" id or "savePictures" array is caught below and gives
                // null.
                final int savePictureId = lJsonUsecase.getInt("save_picture");
                final JSONArray savePictures = jsonConfigurationDef.getJSONArray("savePictures");
                for (int i=0; i<savePictures.length(); i++) {
                    final JSONObject lJsonSavePicture = savePictures.getJSONObject(i);
                    // Entries with another id are skipped; the first match is parsed and returned.
                    if (lJsonSavePicture.getInt("id") != savePictureId) {
                        continue;
                    }
                    // Both values start at NONE and change only when a recognised string is found.
                    MediaOptions.ImageFormat resolvedFormat = MediaOptions.ImageFormat.NONE;
                    MediaOptions.StorageLocation resolvedLocation = MediaOptions.StorageLocation.NONE;

                    final String saveMedia = lJsonSavePicture.optString("save_media");
                    // Only "local" and "cloud" set a storage location; any other value keeps NONE.
                    switch (saveMedia != null ? saveMedia : "") {
                        // LOCATION
                        case "local":
                            resolvedLocation = MediaOptions.StorageLocation.LOCAL;
                            break;
                        case "cloud":
                            resolvedLocation = MediaOptions.StorageLocation.CLOUD;
                            break;
                    }

                    final String pictureType = lJsonSavePicture.optString("picture_type");
                    // "jpg" and "jpeg" both give JPG, "png" gives PNG, and anything else keeps
                    // NONE.
                    switch (pictureType != null ? pictureType : "") {
                        // FORMAT
                        case "png":
                            resolvedFormat = MediaOptions.ImageFormat.PNG;
                            break;
                        case "jpg":
                        case "jpeg":
                            resolvedFormat = MediaOptions.ImageFormat.JPG;
                            break;
                    }

                    // the first two storage locations impose their own image format
                    switch (resolvedLocation.ordinal()) {
                        case 0:
                            resolvedFormat = MediaOptions.ImageFormat.JPG;
                            break;
                        case 1:
                            resolvedFormat = MediaOptions.ImageFormat.PNG;
                            break;
                    }
                    return new MediaOptions(resolvedLocation, resolvedFormat);
                }
            } catch (JSONException ignore) {
            }
            // Null when the id matched no entry or a required key was missing.
            return null;
        }

        /**
         * Parse usecase proposition configuration.
         */
        public static Template parseProposition(JSONObject lJsonUsecase, JSONObject jsonConfigurationDef) {
            JSONObject lJsonProposition = null;
            try {
                // The proposition is located by the usecase's "proposition" id in the config's
                // "usecasePropositions" array.
                final int propositionId = lJsonUsecase.getInt("proposition");
                final JSONArray propositions = jsonConfigurationDef.getJSONArray("usecasePropositions");
                for (int i=0; i<propositions.length(); i++) {
                    lJsonProposition = propositions.getJSONObject(i);
                    if (lJsonProposition.getInt("id") == propositionId) {
                        final String title = lJsonProposition.optString("title");
                        final String acceptLabel = lJsonProposition.optString("accept_label");
                        // A signature is required only when "signature" is exactly 1; title and
                        // accept label default to empty strings.
                        final boolean signature = lJsonProposition.optInt("signature") == 1;
                        return new Template(title, acceptLabel, signature);
                    }
                }
            } catch (JSONException ignore) {
            }
            // Null when the id is absent, the array is absent or no entry matches.
            return null;
        }

        /**
         * Parse recording configuration.
         */
        public static Recording2 parseRecording(JSONObject lJsonUsecase, JSONObject jsonConfigurationDef) {
            JSONObject lJsonRecording = null;
            try {
                // Unlike the attendee lookup in `parse`, this uses `getInt`, so a usecase without
                // a "conference" key gets no recording.
                final int conference = lJsonUsecase.getInt("conference");
                final JSONArray jsonConferences = jsonConfigurationDef.getJSONArray("conferences");
                // search matching conference
                for (int k = 0; k < jsonConferences.length(); ++k) {
                    // The variable keeps the matching entry after `break`; the reset below makes
                    // it null again when the loop ends without a match.
                    lJsonRecording = jsonConferences.getJSONObject(k);
                    if (lJsonRecording.getInt("id") == conference) {
                        break;
                    }
                    lJsonRecording = null;
                }
                if (null != lJsonRecording) {
                    // "recording" is required on the matched conference and must be 1; any other
                    // value returns null, and a missing key is caught as a failure.
                    final boolean enabled = lJsonRecording.getInt("recording") == 1;
                    if (enabled) {
                        final String activeSpeaker = lJsonRecording.optString("active_speaker");
                        // "recording_autostart" is also required when recording is enabled, so its
                        // absence makes the result null.
                        final boolean autostart = lJsonRecording.getInt("recording_autostart") == 1;
                        // Any "recording_media" other than exactly "audio_only" means the
                        // recording is not audio-only.
                        final boolean audioOnly = "audio_only".equals(lJsonRecording.optString("recording_media"));

                        // the active speaker is compared but not applied
                        "host".equals(activeSpeaker);
                        "guest".equals(activeSpeaker);
                        // The active-speaker value read above has no effect on the returned
                        // object.
                        return new Recording2(autostart, audioOnly);
                    }
                }
            } catch (JSONException ignore) {
            }
            // Null covers three cases: recording disabled, no matching conference, or a missing
            // required key.
            return null;
        }

        /**
         * Parse guest consent configuration.
         */
        public static Consent parseGuestConsent(JSONObject lJsonUsecase, JSONObject jsonConfigurationDef) {
            JSONObject lJsonGuestConsent = null;
            try {
                // The consent entry is located by the usecase's "guest_consent" id in the config's
                // "guestConsents" array.
                final int guestConsentId = lJsonUsecase.getInt("guest_consent");
                final JSONArray guestConsents = jsonConfigurationDef.getJSONArray("guestConsents");
                for (int k = 0; k < guestConsents.length(); ++k) {
                    lJsonGuestConsent = guestConsents.getJSONObject(k);
                    if (lJsonGuestConsent.getInt("id") == guestConsentId) {
                        // All six text keys are required with `getString`, so one missing key
                        // discards the whole consent and yields null.
                        final String title = lJsonGuestConsent.getString("title");
                        final String description = lJsonGuestConsent.getString("description");
                        final String eulaLabel = lJsonGuestConsent.getString("link_label");
                        final String eulaUrl = lJsonGuestConsent.getString("eula_link");
                        final String acceptLabel = lJsonGuestConsent.getString("accept_label");
                        final String refuseLabel = lJsonGuestConsent.getString("decline_label");
                        // The consent keeps its config id with the labels and the link values read
                        // above.
                        return new Consent(guestConsentId, title, description, eulaLabel, eulaUrl, acceptLabel, refuseLabel);
                    }
                }
            } catch (JSONException ignore) {
            }
            // Null also when the usecase has no "guest_consent" id or the config has no
            // "guestConsents" array.
            return null;
        }

        /**
         * Find JSON object associated to guest for usecase, fails if no reference found.
         */
        public static JSONObject findGuest(JSONObject config, JSONObject usecase) throws JSONException {
            // Same lookup as `findAgent`, following the usecase's "guest" id into the config's
            // "guests" array.
            final int guest = usecase.getInt("guest");
            final JSONArray jsonGuests = config.getJSONArray("guests");

            for (int j = 0; j < jsonGuests.length(); ++j) {
                final JSONObject lJsonGuest = jsonGuests.getJSONObject(j);
                if (guest == lJsonGuest.getInt("id")) {
                    return lJsonGuest;
                }
            }
            // Thrown when no guest matches, which makes `parse` abandon the usecase.
            throw new JSONException("missing guest with id " + guest);
        }
    }
}
