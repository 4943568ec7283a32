/*
 * Holds the live translation display settings: a show flag, a font size, a language and a
 * transcript history setting. copy builds a changed instance from an existing one. equals and
 * hashCode cover all four fields.
 */
package app.live.model;

import kotlin.jvm.internal.Intrinsics;

public final class LiveTranslationDisplaySettings {
    public final boolean show;
    public final Settings.Enabled.FontSize fontSize;
    public final Language language;
    public final Settings.Enabled.TranscriptHistory transcriptHistory;

    public LiveTranslationDisplaySettings(boolean show, Settings.Enabled.FontSize fontSize, Language language, Settings.Enabled.TranscriptHistory transcriptHistory) {
        // Font size and transcript history must be non-null. Language may be null, and
        // LanguageMapper wraps it in an Optional to handle that.
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(transcriptHistory, "transcriptHistory");
        this.show = show;
        this.fontSize = fontSize;
        this.language = language;
        this.transcriptHistory = transcriptHistory;
    }

    // Each set bit of the mask takes that field from the source settings; the
    // transcript history argument is not used and stays null unless bit 8 is set.
    public static LiveTranslationDisplaySettings copy(LiveTranslationDisplaySettings liveTranslationDisplaySettings, boolean show, Settings.Enabled.FontSize fontSize, Language language, Settings.Enabled.TranscriptHistory transcriptHistory, int mask) {
        // Bits 1, 2 and 4 stand for show, fontSize and language, and for those bits a clear bit
        // keeps the passed argument. For example, mask 5 takes show and language from the source
        // and uses the given fontSize.
        if ((mask & 1) != 0) {
            show = liveTranslationDisplaySettings.show;
        }
        if ((mask & 2) != 0) {
            fontSize = liveTranslationDisplaySettings.fontSize;
        }
        if ((mask & 4) != 0) {
            language = liveTranslationDisplaySettings.language;
        }
        if ((mask & 8) != 0) {
            transcriptHistory = liveTranslationDisplaySettings.transcriptHistory;
        } else {
            transcriptHistory = null;
        }
        // These checks run on the resolved values, after the mask has been applied.
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(transcriptHistory, "transcriptHistory");
        return new LiveTranslationDisplaySettings(show, fontSize, language, transcriptHistory);
    }

    @Override
    public boolean equals(Object object) {
        if (this != object) {
            // Any object that is not a LiveTranslationDisplaySettings is unequal. Otherwise the
            // fields are compared in turn, starting with the show flag.
            if (!(object instanceof LiveTranslationDisplaySettings)) return false;
            LiveTranslationDisplaySettings liveTranslationDisplaySettings = (LiveTranslationDisplaySettings)object;
            if (this.show != liveTranslationDisplaySettings.show) return false;
            if (!Intrinsics.areEqual(this.fontSize, liveTranslationDisplaySettings.fontSize)) return false;
            if (!Intrinsics.areEqual(this.language, liveTranslationDisplaySettings.language)) return false;
            if (!Intrinsics.areEqual(this.transcriptHistory, liveTranslationDisplaySettings.transcriptHistory)) return false;
            return true;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 before the next field is added. So show true starts the hash
        // at 31, and a null language adds 0.
        int result = (this.show ? 1 : 0) * 31;
        Settings.Enabled.FontSize fontSize = this.fontSize;
        result = (result + (fontSize != null ? fontSize.hashCode() : 0)) * 31;
        Language language = this.language;
        result = (result + (language != null ? language.hashCode() : 0)) * 31;
        Settings.Enabled.TranscriptHistory transcriptHistory = this.transcriptHistory;
        return result + (transcriptHistory != null ? transcriptHistory.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "LiveTranslationDisplaySettings(show=" + this.show + ", fontSize=" + this.fontSize + ", language=" + this.language + ", transcriptHistory=" + this.transcriptHistory + ")";
    }
}
