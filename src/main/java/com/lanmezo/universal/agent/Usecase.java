/*
 * Models a use case as a JSON resource that Moshi maps through the @Json names on its fields, and
 * answers per-role questions about it. Attributes holds the server settings, split into agent,
 * guest and optional multiparty attendee groups that share ParticipantAttributes. enabled,
 * canTakePictureWithVideo and attributes(...) map a media kind or a participant's role onto those
 * settings. getButtons turns the bars into an ordered CallButton array per role and memoizes it in
 * mCache, while toBar builds a bar from buttons.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.lanmezo.universal.internal.view.CallButton;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;

import usecase.ReferenceConfig.Customization;
import usecase.ReferenceConfig.Language;
import usecase.ReferenceConfig.Location2;
import usecase.ReferenceConfig.Product;
import app.remote.session.Template;
import e.a.e.network.EnumDefault;
import e.a.e.network.Identifiable;
import e.a.e.network.TypeAdapters;
import app.session.state.SessionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Usecase implements Identifiable {
    public static final String TYPE = "usecases";
    @Json(name = "id") public final String id;
    /**
     * Fixed to TYPE, so every instance is written with the same resource type next to its id.
     */
    @Json(name = "type") private final String type = TYPE;

    @Json(name = "attributes") public Attributes attributes;

    public boolean initialized;
    public Location2 extras;
    public List<Customization> pairs;
    public Template feature;
    public Language info;
    public Product options;

    public static class Attributes {
        @Json(name = "name") public String name;


        @Json(name = "mode-default") public DefaultMode defaultMode;

        @Json(name = "mobile") public boolean mobile;

        @Json(name = "hash-value") public String hashValue;

        @EnumDefault("")
        @Json(name = "active-speaker") public ActiveSpeaker activeSpeaker;

        @Json(name = "recording") public Recording recording;

        @Json(name = "pincode-deleted-auto") public boolean pincodeDeletedAuto;

        @Json(name = "send-pincode") public boolean sendPincode;

        @Json(name = "reference-required") public boolean referenceRequired;

        /**
         * Per-role button layouts; getButtons uses the first non-null bar whose role matches.
         */
        @Json(name = "bars") public Bar[] bars;



        @Json(name = "save-picture") public SavePicture savePicture;

        @Json(name = "send-sms") public boolean sendSms;
        @Json(name = "send-email") public boolean sendEmail;

        @Json(name = "show-url") public boolean showUrl;

        @EnumDefault("")
        @Json(name = "media-default") public DefaultMedia defaultMedia;

        @Json(name = "call-distribution") public CallDistribution callDistribution;

        @Json(name = "sms-country-default") public String smsCountryDefault;

        @Json(name = "appointment") public boolean appointment;

        @Json(name = "agent") public AgentAttributes agent;
        @Json(name = "guest") public GuestAttributes guest;

        @Json(name = "multiparty") public Multiparty multiparty;

        /**
         * Boxed, so an absent value stays null rather than becoming 0.
         */
        @Json(name = "ocr-safe-area") public Float ocrSafeArea;

        @Json(name = "ocr-collimator-ratio") public Float ocrCollimatorRatio;
    }

    /**
     * Only SMS, EMAIL and URL map to a flag, and any other Code.Media value gives false. media
     * must be non-null, because switching on null throws NullPointerException.
     */
    public boolean enabled(final Code.Media media) {
        switch (media) {
            case SMS:
                return attributes.sendSms;
            case EMAIL:
                return attributes.sendEmail;
            case URL:
                return attributes.showUrl;
        }
        return false;
    }

    /**
     * The host never gets video while taking a picture. Guests and attendees follow the
     * agent-level guestVideoWhileTakePicture flag, so attributes.agent must be present for them,
     * and any other role gets true.
     */
    public boolean canTakePictureWithVideo(SessionState participant) {
        switch (participant.role) {
            case HOST:
                return false;

            case GUEST:
            case ATTENDEE:
                return attributes.agent.guestVideoWhileTakePicture;
        }

        return true;
    }

    /**
     * Chooses the settings group by role. Attendees get null when there is no multiparty block,
     * including when multiparty was sent as a boolean, and other roles also get null.
     */
    public ParticipantAttributes attributes(final SessionState participant) {
        switch (participant.role) {
            case HOST:
                return attributes.agent;
            case GUEST:
                return attributes.guest;
            case ATTENDEE:
                return attributes.multiparty == null ? null : attributes.multiparty.attendee;
        }
        return null;
    }

    @SuppressWarnings("unused")
    public static class Recording {
        @Json(name = "autostart") public final boolean autoStart;
        @Json(name = "name") public final String name;
        @Json(name = "media") public final Media media;

        public Recording(String name, boolean autoStart, Media media) {
            this.name = name;
            this.autoStart = autoStart;
            this.media = media;
        }

        public enum Media {
            @Json(name = "audio_only")     AUDIO,
            @Json(name = "audio_video")    AUDIO_AND_VIDEO
        }
    }

    /**
     * Returns the id as an int, or -1 when it is null or not a whole number: "42" gives 42, "abc"
     * gives -1.
     */
    public int parseId() {
        try {
            return Integer.valueOf(id);
        } catch (Exception ignored) {}

        return -1;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getId() {
        return id;
    }

    public static class SavePicture {
        @Json(name = "media") public Media media;
        @EnumDefault("")
        @Json(name = "type") public Type type;
        @Json(name = "mode") public Mode mode;
        @Json(name = "name") public String name;

        public enum Media {
            @Json(name = "cloud") CLOUD,
            @Json(name = "local") LOCAL
        }

        public enum Type {
            @Json(name = "png") PNG,
            @Json(name = "jpg") JPG
        }

        public enum Mode {
            @Json(name = "auto") AUTO,
            @Json(name = "preview") PREVIEW
        }
    }

    public static class Bar {
        @Json(name = "role") public Role role;
        @Json(name = "buttons") public OrderedButton[] buttons;
        @Json(name = "always-visible") public Boolean alwaysvisible;

        public enum Role {
            @Json(name = "guest") GUEST,
            @Json(name = "mobile") MOBILE,
            @Json(name = "local") LOCAL,
            @Json(name = "remote") REMOTE,
            @Json(name = "attendee") ATTENDEE
        }

        public static class OrderedButton implements Comparable {
            @Json(name = "role") public final String role;

            @Json(name = "position") public final int position;

            public OrderedButton(String role, int position) {
                this.role = role;
                this.position = position;
            }

            @Override
            public int compareTo(Object o) {
                final int otherPosition = ((OrderedButton) o).position;
                return position < otherPosition ? -1 : (position == otherPosition ? 0 : 1);
            }
        }
    }

    /**
     * A zero-length array used as the type for toArray; an empty result returns this same shared
     * instance.
     */
    public static final CallButton[] EMPTY_BUTTONS = new CallButton[0];
    /**
     * Per-role memo of getButtons results, filled on the first request and never cleared here, so
     * later changes to attributes.bars are not seen. Cached arrays are returned directly, not
     * copied.
     */
    @TypeAdapters
    public Map<Bar.Role, CallButton[]> mCache = new HashMap<>();

    /**
     * Builds a bar for the given role; buttons keep the array order, positions start at 1.
     */
    public static Bar toBar(CallButton[] buttons, Bar.Role role) {
        final Bar bar = new Bar();
        bar.role = role;
        // With null buttons the bar keeps a null buttons array. Example: buttons [A, B] become
        // OrderedButtons with A's key at position 1 and B's key at position 2.
        if (buttons == null)
            return bar;

        bar.buttons = new Bar.OrderedButton[buttons.length];
        for (int i = 0; i < bar.buttons.length; i++)
            bar.buttons[i] = new Bar.OrderedButton(buttons[i].key, i + 1);
        return bar;
    }

    /**
     * Give a list of buttons according to a given user-role
     * @param role to filter bars with
     * @return button array for user role
     */
    public CallButton[] getButtons(Bar.Role role) {
        // Guards against a null mCache so the lookup below cannot throw.
        if(mCache == null)
            mCache = new HashMap<>();
        if(mCache.containsKey(role))
            return mCache.get(role);

        List<CallButton> buttons = new ArrayList<>();
        Bar bar = null;
        final Bar[] bars = attributes.bars;
        if(bars != null && bars.length != 0) {
            for(Bar b : bars) {
                // Null entries are skipped, and the loop stops at the first bar with this role.
                if(b != null && b.role == role) {
                    bar = b;
                    break;
                }
            }
        }

        if(bar != null) {
            // Arrays.asList is backed by bar.buttons, so sorting reorders that array itself; each
            // role string is then turned into a CallButton by CallButton.parse.
            final List<Bar.OrderedButton> orderedButtons = Arrays.asList(bar.buttons);
            Collections.sort(orderedButtons);
            buttons = new ArrayList<>(orderedButtons.size());
            for(Bar.OrderedButton button : orderedButtons)
                buttons.add(CallButton.parse(button.role));
        }

        // Inserts chat button at first if enabled.
        if(role == Bar.Role.LOCAL && attributes.agent.chatAsBoolean)
            buttons.add(0, CallButton.MESSAGES);

        // The result is cached whether empty or not, so the bar search runs once per role.
        // Example: a LOCAL bar with buttons at positions 2 and 1 and chat on gives MESSAGES, then
        // the position-1 button, then the position-2 button.
        final CallButton[] array = buttons.toArray(EMPTY_BUTTONS);
        mCache.put(role, array);
        return array;
    }

    /**
     * Returns the value of the first pair whose name matches; an empty or null name, a null pairs
     * list or no match gives null.
     */
    public final String lookupValue(final String name) {
        if (!TextUtils.isEmpty(name) && pairs != null)
            for (final Customization pair : pairs)
                if (name.equals(pair.name))
                    return pair.value;

        return null;
    }

    public Usecase(String id) {
        this.id = id;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Survey {
        @Json(name = "mode")  @EnumDefault("NONE") public Mode mode;
        @Json(name = "popup-label")   public String title;
        @Json(name = "button-label")  public String button;
        @Json(name = "url")   public String url;

        @Deprecated
        public static Survey fromInternal(com.lanmezo.universal.internal.model.Survey s) {
            final Survey n = new Survey();
            // immediate maps to AUTO and anything else to MANUAL, so NONE is never produced here;
            // raw becomes url.
            n.mode = s.immediate ? Mode.AUTO : Mode.MANUAL;
            n.button = s.button;
            n.title = s.title;
            n.url = s.raw;
            return n;
        }

        @SuppressWarnings("unused")
        public enum Mode {
            @Json(name = "manual") MANUAL,
            @Json(name = "auto") AUTO,
            @Json(name = "none") NONE
        }
    }

    public static class Multiparty {
        @Json(name = "attendee") public AttendeeAttributes attendee;
    }

    public static final class MultipleFormatsMultipartyAdapter {
        // "multiparty" may also be sent as a plain boolean, read as no multiparty settings
        @FromJson
        public Multiparty fromJson(JsonReader reader, JsonAdapter<Multiparty> delegate) throws IOException {
            // The boolean is consumed so the reader moves past the value, and true and false both
            // give null.
            if (reader.peek() == JsonReader.Token.BOOLEAN) {
                reader.nextBoolean();
                return null;
            }
            return delegate.fromJson(reader);
        }

        @ToJson
        public void toJson(JsonWriter writer, Multiparty multiparty, JsonAdapter<Multiparty> delegate) throws IOException {
            // Writing always goes through the delegate, so the boolean form is never written back.
            delegate.toJson(writer, multiparty);
        }
    }

    public abstract static class ParticipantAttributes {
        @EnumDefault("")
        @Json(name = "video-profile") public VideoProfile videoProfile;

        @EnumDefault("")
        @Json(name = "video-capture") public VideoCapture videoCapture;

        @Json(name = "camera") public boolean camera;
        @Json(name = "muted") public boolean muted;
        @Json(name = "pointer") public boolean pointer;

        @TypeAdapters
        public app.sdk.call.consent.Consent extras;
        @Json(name = "survey") public Survey survey;

        /**
         * Agents derive chat from their chat flag, guests return the parsed chat block, and
         * attendees have none.
         */
        public abstract ChatSettings getChat();
    }

    @SuppressWarnings("unused")
    public enum DefaultMedia {
        @Json(name = "code") CODE,
        @Json(name = "sms") SMS,
        @Json(name = "email") EMAIL,
        @Json(name = "url") URL
    }

    public enum CallDistribution {
        @Json(name = "direct") DIRECT,
        @Json(name = "code") CODE,
        @Json(name = "acd") ACD
    }

    public enum DefaultMode {
        @Json(name = "code") CODE,
        @Json(name = "appointment") APPOINTMENT
    }

    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public static class AgentAttributes extends ParticipantAttributes {
        @Json(name = "chat") public boolean chatAsBoolean;

        @TypeAdapters
        @Json(name = "_chat") private ChatSettings chat;

        @Json(name = "pickup-mode") public PickupMode pickupMode;

        @Json(name = "guest-take-picture-menu") public boolean guestTakePictureMenu;

        @Json(name = "guest-video-while-take-picture") public boolean guestVideoWhileTakePicture;

        @Override
        public ChatSettings getChat() {
            // The chat flag decides: with it off, null is returned even if a _chat block was read.
            if(!chatAsBoolean)
                return null;

            // With chat on but no block, a default with quickbar on and messageOverlayTimeout 10
            // is created once and stored, so later calls return the same instance.
            if(chat == null) {
                chat = new ChatSettings();
                chat.quickbar = true;
                chat.messageOverlayTimeout = 10;
            }
            return chat;
        }
    }

    public static class AttendeeAttributes extends ParticipantAttributes {
        @Override
        public ChatSettings getChat() {
            return null;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class ChatSettings {
        @Json(name = "message-overlay-timeout") public int messageOverlayTimeout;
        @Json(name = "quickbar") public boolean quickbar;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class GuestAttributes extends ParticipantAttributes {
        @Json(name = "chat") public ChatSettings chat;
        @TypeAdapters public boolean visible = true;

        public int index;
        public boolean enabled;

        @Override
        public ChatSettings getChat() {
            return chat;
        }
    }

    public enum VideoCapture {
        @Json(name = "front") FRONT,
        @Json(name = "rear") REAR;

        @Deprecated
        public static VideoCapture parse(final String capture) {
            // Any string other than "front" or "rear" gives null, and a null argument throws
            // NullPointerException from the switch.
            switch (capture) {
                case "front":
                    return FRONT;
                case "rear":
                    return REAR;
            }
            return null;
        }
    }

    public enum VideoProfile {
        @Json(name = "md") MD,
        @Json(name = "sd") SD;

        @Deprecated
        public static VideoProfile parse(final String profile) {
            // Only "md" and "sd" are recognised; any other string gives null, and null throws from
            // the switch.
            switch (profile) {
                case "md":
                    return MD;
                case "sd":
                    return SD;
            }
            return null;
        }
    }

    public enum ActiveSpeaker {
        @Json(name = "host") HOST,
        @Json(name = "guest") GUEST
    }

    public enum PickupMode {
        @Json(name = "auto") AUTO,
        @Json(name = "confirm") CONFIRM
    }

}
