/*
 * Turns a LiveTranslationEntity, the current participant Role and the device locale language into
 * a Settings value. get() returns Settings.Disabled.INSTANCE unless the entity's live-translation
 * flag is exactly 1. Otherwise it maps each caption, language and history field onto a part of
 * Settings.Enabled, falling back to fixed defaults for null or unrecognised values. Role decides
 * which language and language-mode fields are read, so one entity can yield different settings per
 * participant. Every get() calls all three providers and rebuilds the result.
 */
package app.room;

import android.graphics.Color;

import app.live.data.LiveTranslationEntity;
import app.live.model.Language;
import app.live.model.Settings;
import app.live.model.SupportedLanguages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Provider;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

public final class DomainSettingsFactory implements Provider {

    public final TranslationComponent.ComponentModule module;
    public final Provider<LiveTranslationEntity> useCaseSettingsProvider;
    public final Provider<RoomView.Role> roleProvider;
    public final Provider<RoomView.LocaleLanguage> localeLanguageProvider;

    public DomainSettingsFactory(TranslationComponent.ComponentModule module,
                                 Provider<LiveTranslationEntity> useCaseSettingsProvider,
                                 Provider<RoomView.Role> roleProvider,
                                 Provider<RoomView.LocaleLanguage> localeLanguageProvider) {
        this.module = module;
        this.useCaseSettingsProvider = useCaseSettingsProvider;
        this.roleProvider = roleProvider;
        this.localeLanguageProvider = localeLanguageProvider;
    }

    @Override
    public Object get() {
        TranslationComponent.ComponentModule module = this.module;
        LiveTranslationEntity useCaseSettings = useCaseSettingsProvider.get();
        RoomView.Role role = roleProvider.get();
        RoomView.LocaleLanguage localeLanguage = localeLanguageProvider.get();
        // The module is only null-checked, and only after the three providers have been called, so
        // a null module still runs their work before NullPointerException is thrown.
        Objects.requireNonNull(module);
        // These defaults are set before the flag check so the enabled branch only overrides them;
        // the display mode is never changed from Permanent.
        Settings.Enabled.LanguageMode languageMode = Settings.Enabled.LanguageMode.Auto;
        Settings.Enabled.FontSize fontSize = Settings.Enabled.FontSize.Medium;
        Settings.Enabled.DisplayMode displayMode = Settings.Enabled.DisplayMode.Permanent;
        Integer enabled = useCaseSettings.getLiveTranslation();
        Settings settings;
        // Only exactly 1 enables: null, 0 or 2 all give Disabled, and then no caption field is
        // read at all.
        if (enabled == null || enabled.intValue() != 1) {
            settings = Settings.Disabled.INSTANCE;
        } else {
            // Only the permanent display mode exists.
            String displayModeValue = useCaseSettings.getCaptionDisplayMode();
            // The null checks before each string switch are needed because a Java switch on a null
            // String throws NullPointerException; null simply keeps the default.
            if (displayModeValue != null) {
                switch (displayModeValue) {
                    case "permanent":
                    default:
                        break;
                }
            }
            String fontSizeValue = useCaseSettings.getCaptionFontSize();
            if (fontSizeValue != null) {
                // Matching is exact and case-sensitive, so "Large" or " small" falls to default
                // and keeps Medium.
                switch (fontSizeValue) {
                    case "small":
                        fontSize = Settings.Enabled.FontSize.Small;
                        break;
                    case "large":
                        fontSize = Settings.Enabled.FontSize.Large;
                        break;
                    case "medium":
                    default:
                        break;
                }
            }
            Integer opacityValue = useCaseSettings.getCaptionHeight();
            // Missing caption height defaults to 50, and a missing timeout defaults to 5000; neither is
            // range-checked.
            Settings.Enabled.Height opacity = new Settings.Enabled.Height(opacityValue != null ? opacityValue.intValue() : 50);
            Long timeoutValue = useCaseSettings.getCaptionSentenceTimeout();
            Settings.Enabled.SentenceTimeOut timeout = new Settings.Enabled.SentenceTimeOut(timeoutValue != null ? timeoutValue.longValue() : 5000L);
            Iterable colors = useCaseSettings.getCaptionColors();
            // A null list is replaced by the companion's color choices, but a non-null empty list
            // is kept and gives no color options.
            if (colors == null) {
                LiveTranslationEntity.Companion defaults = LiveTranslationEntity.Companion;
                colors = defaults.getCaptionColorChoices();
            }
            // collectionSizeOrDefault returns the size when colors is a Collection and 10
            // otherwise; it only sets the initial capacity.
            ArrayList<Settings.Enabled.Color> colorOptions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(colors, 10));
            for (String color : (Iterable<String>) colors) {
                // Order is kept, and Color.parseColor throws IllegalArgumentException for any
                // string it cannot parse, which aborts the whole get() call.
                colorOptions.add(new Settings.Enabled.Color(Color.parseColor(color)));
            }
            String languageValue;
            // Ordinals 0 and 1 read the host fields and 2 reads the guest fields; any other
            // ordinal throws NoWhenBranchMatchedException. Reordering Role changes which fields are used.
            switch (role.ordinal()) {
                case 0:
                case 1:
                    languageValue = useCaseSettings.getAttendeeLanguage();
                    break;
                case 2:
                    languageValue = useCaseSettings.getGuestLanguage();
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // Null falls back to "en-US" and the literal "default" is swapped for the injected
            // locale language; any other string is used unchanged, without checking it against the
            // supported languages.
            if (languageValue == null) {
                List<Language> supportedLanguages = SupportedLanguages.LANGUAGES;
                languageValue = "en-US";
            } else if (languageValue.equals("default")) {
                languageValue = localeLanguage.value;
            }
            Settings.Enabled.LanguageISO6391 language = new Settings.Enabled.LanguageISO6391(languageValue);
            String languageModeValue;
            // Uses the same ordinal split as the language lookup above, so both values always come
            // from the same role's fields.
            switch (role.ordinal()) {
                case 0:
                case 1:
                    languageModeValue = useCaseSettings.getAttendeeLanguageMode();
                    break;
                case 2:
                    languageModeValue = useCaseSettings.getGuestLanguageMode();
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            if (languageModeValue != null) {
                // Only "confirmation" selects Confirmation; "auto", null and any other string keep
                // Auto.
                switch (languageModeValue) {
                    case "confirmation":
                        languageMode = Settings.Enabled.LanguageMode.Confirmation;
                        break;
                    case "auto":
                    default:
                        break;
                }
            }
            Integer availabilityValue = useCaseSettings.getTranscriptHistory();
            // Transcript history follows the same rule as the live-translation flag: only exactly
            // 1 enables it.
            Settings.Enabled.TranscriptHistory availability = availabilityValue == null || availabilityValue.intValue() != 1
                    ? Settings.Enabled.TranscriptHistory.Disabled
                    : Settings.Enabled.TranscriptHistory.Enabled;
            settings = new Settings.Enabled(displayMode, fontSize, opacity, timeout, colorOptions, language, languageMode, availability);
        }
        return settings;
    }
}
