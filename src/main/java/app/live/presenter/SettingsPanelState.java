/*
 * Immutable value describing what the settings panel shows: text size, whether translation is on,
 * the chosen language and the history setting. equals, hashCode and toString cover all four
 * fields, so two states with equal fields compare equal and hash alike.
 */
package app.live.presenter;

import app.live.model.Language;
import app.live.model.Settings.Enabled.FontSize;
import app.live.model.Settings.Enabled.TranscriptHistory;

import java.util.Objects;

public final class SettingsPanelState {
    public final FontSize fontSize;
    public final boolean show;
    public final Language selectedLanguage;
    public final TranscriptHistory transcriptHistory;

    /**
     * equals, hashCode and toString all tolerate null for the three reference fields.
     */
    public SettingsPanelState(FontSize fontsize, boolean show, Language selectedLanguage, TranscriptHistory transcriptHistory) {
        this.fontSize = fontsize;
        this.show = show;
        this.selectedLanguage = selectedLanguage;
        this.transcriptHistory = transcriptHistory;
    }

    @Override()
    public boolean equals(final Object that) {
        if(this==that) {
            return true;
        }
        if(!(that instanceof SettingsPanelState)){
            return false;
        }
        SettingsPanelState other = (SettingsPanelState)that;
        if(!Objects.equals(this.fontSize, other.fontSize)) {
            return false;
        }
        if(this.show != other.show) {
            return false;
        }
        if(!Objects.equals(this.selectedLanguage, other.selectedLanguage)) {
            return false;
        }
        if(!Objects.equals(this.transcriptHistory, other.transcriptHistory)) {
            return false;
        }
        return true;
    }

    @Override()
    public int hashCode() {
        // Folds the fields in declaration order, multiplying by 31 between them, with null
        // counting as 0 and show as 1 or 0. For example, with all references null and show true,
        // the steps give 0, then (0+1)*31 = 31, then 31*31 = 961, and 961 + 0 = 961.
        int result = (this.fontSize != null ? this.fontSize.hashCode() : 0) * 31;
        result = (result + (this.show ? 1 : 0)) * 31;
        result = (result + (this.selectedLanguage != null ? this.selectedLanguage.hashCode() : 0)) * 31;
        return result + (this.transcriptHistory != null ? this.transcriptHistory.hashCode() : 0);
    }

    @Override()
    public String toString() {
        return new StringBuilder("State(fontSize=").append(this.fontSize).append(", show=").append(this.show).append(", selectedLanguage=").append(this.selectedLanguage).append(", transcriptHistory=").append(this.transcriptHistory).append(")").toString();
    }

}
