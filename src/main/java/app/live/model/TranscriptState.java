/*
 * Immutable snapshot the transcript store reduces over: full history, the live sentences currently
 * shown, display settings and available languages. Reducers never mutate it; they call copy with a
 * bitmask naming which fields to carry over from the old state.
 */
package app.live.model;

import java.util.List;
import java.util.Objects;

public final class TranscriptState {
  /**
   * Field order matches the copy parameters and the bit values 1, 2, 4 and 8.
   */
  public final List<Sentence> history;
  public final List<Sentence> liveMessages;
  public final LiveTranslationDisplaySettings displaySettings;
  public final List<Language> languages;

  public TranscriptState(final List<Sentence> history, final List<Sentence> liveMessages,
      final LiveTranslationDisplaySettings displaySettings, final List<Language> languages) {
    this.history = history;
    this.liveMessages = liveMessages;
    this.displaySettings = displaySettings;
    this.languages = languages;
  }

  // Each set bit in mask replaces the matching argument with the value from state.
  public static TranscriptState copy(final TranscriptState state, List history, List liveMessages, LiveTranslationDisplaySettings displaySettings, List languages, int mask) {
    // Worked example: mask 11 = 1+2+8 keeps history, liveMessages and languages from state and
    // takes displaySettings from the argument. The other three arguments may therefore be null.
    if ((mask & 1) != 0) {
      history = state.history;
    }

    if ((mask & 2) != 0) {
      liveMessages = state.liveMessages;
    }

    if ((mask & 4) != 0) {
      displaySettings = state.displaySettings;
    }

    if ((mask & 8) != 0) {
      languages = state.languages;
    }

    // Clear bits keep the passed value even if it is null; mask 0 uses all four arguments, and
    // mask 15 copies state entirely.
    return new TranscriptState(history, liveMessages, displaySettings, languages);
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof TranscriptState) {
        TranscriptState that = (TranscriptState)other;
        // Lists compare element-wise, so two states with equal sentences in the same order are
        // equal even when built separately.
        if (Objects.equals(this.history, that.history) && Objects.equals(this.liveMessages, that.liveMessages) && Objects.equals(this.displaySettings, that.displaySettings) && Objects.equals(this.languages, that.languages)) {
          return true;
        }
      }

      return false;
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    List history = this.history;
    // 31-multiplier chain in field order; null fields add 0.
    int result = (history != null ? history.hashCode() : 0) * 31;
    List liveMessages = this.liveMessages;
    result = (result + (liveMessages != null ? liveMessages.hashCode() : 0)) * 31;
    LiveTranslationDisplaySettings displaySettings = this.displaySettings;
    result = (result + (displaySettings != null ? displaySettings.hashCode() : 0)) * 31;
    List languages = this.languages;
    return result + (languages != null ? languages.hashCode() : 0);
  }

  @Override
  public String toString() {
    return new StringBuilder("State(history=").append(this.history).append(", liveMessages=").append(this.liveMessages).append(", displaySettings=").append(this.displaySettings).append(", languages=").append(this.languages).append(")").toString();
  }
}
