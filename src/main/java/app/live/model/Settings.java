/*
 * Models the feature's configuration as either the shared Disabled marker or an Enabled value
 * carrying every display and language option. Enabled and its small wrapper types (language code,
 * timeout, color, height) are immutable values with field-wise equals and hashCode. Two
 * configurations built separately therefore compare equal when all their options match.
 * TranscriptPresenter reads fontSize, transcriptHistory, colors and sentenceTimeOut from an
 * Enabled instance when it builds its initial state and its sentence handler.
 */
package app.live.model;

import java.util.List;
import java.util.Objects;

public abstract class Settings {
  public Settings() {
  }

  /**
   * Has no fields and keeps Object's identity equality, so only the same instance compares equal.
   */
  public static final class Disabled extends Settings {
    public static final Disabled INSTANCE;

    static {
      INSTANCE = new Disabled();
    }
  }

  public static final class Enabled extends Settings {
    public final DisplayMode displayMode;
    /**
     * Initial font size only; SetFontSizeAction later changes the size held in display settings,
     * not this field.
     */
    public final FontSize fontSize;
    public final Height height;
    /**
     * Milliseconds: SentenceTimer passes value to Single.timer with TimeUnit.MILLISECONDS.
     */
    public final SentenceTimeOut sentenceTimeOut;
    /**
     * TranscriptPresenter picks one per message by pid.value modulo size. An empty list makes it
     * fall back to yellow.
     */
    public final List<Color> colors;
    public final LanguageISO6391 language;
    public final LanguageMode languageMode;
    /**
     * Copied into the initial display settings by TranscriptPresenter.
     */
    public final TranscriptHistory transcriptHistory;

    /**
     * Stores each argument as given, with no null or range checks; colors keeps the caller's list
     * reference.
     */
    public Enabled(final DisplayMode displayMode, final FontSize fontSize, final Height height,
        final SentenceTimeOut sentenceTimeOut, final List<Color> colors,
        final LanguageISO6391 language, final LanguageMode languageMode,
        final TranscriptHistory transcriptHistory) {
      this.displayMode = displayMode;
      this.fontSize = fontSize;
      this.height = height;
      this.sentenceTimeOut = sentenceTimeOut;
      this.colors = colors;
      this.language = language;
      this.languageMode = languageMode;
      this.transcriptHistory = transcriptHistory;
    }

    @Override
    public int hashCode() {
      DisplayMode displayMode = this.displayMode;
      // Standard 31-multiplier chain over all eight fields in declaration order; null fields
      // contribute 0.
      int result = (displayMode != null ? displayMode.hashCode() : 0) * 31;
      FontSize fontSize = this.fontSize;
      result = (result + (fontSize != null ? fontSize.hashCode() : 0)) * 31;
      Height height = this.height;
      // Height.hashCode returns value, so using value directly gives the same result.
      result = (result + (height != null ? height.value : 0)) * 31;
      SentenceTimeOut sentenceTimeOut = this.sentenceTimeOut;
      result = (result + (sentenceTimeOut != null ? sentenceTimeOut.hashCode() : 0)) * 31;
      List colors = this.colors;
      result = (result + (colors != null ? colors.hashCode() : 0)) * 31;
      LanguageISO6391 language = this.language;
      result = (result + (language != null ? language.hashCode() : 0)) * 31;
      LanguageMode languageMode = this.languageMode;
      result = (result + (languageMode != null ? languageMode.hashCode() : 0)) * 31;
      TranscriptHistory transcriptHistory = this.transcriptHistory;
      return result + (transcriptHistory != null ? transcriptHistory.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
      if (this != other) {
        if (other instanceof Enabled) {
          Enabled that = (Enabled)other;
          // All eight fields must match. colors compares lists element-wise with Color.equals, so
          // order matters.
          if (Objects.equals(this.displayMode, that.displayMode) && Objects.equals(this.fontSize, that.fontSize) && Objects.equals(this.height, that.height) && Objects.equals(this.sentenceTimeOut, that.sentenceTimeOut) && Objects.equals(this.colors, that.colors) && Objects.equals(this.language, that.language) && Objects.equals(this.languageMode, that.languageMode) && Objects.equals(this.transcriptHistory, that.transcriptHistory)) {
            return true;
          }
        }

        return false;
      } else {
        return true;
      }
    }

    @Override
    public String toString() {
      return new StringBuilder("Enabled(displayMode=").append(this.displayMode).append(", fontSize=").append(this.fontSize).append(", height=").append(this.height).append(", sentenceTimeOut=").append(this.sentenceTimeOut).append(", colors=").append(this.colors).append(", language=").append(this.language).append(", languageMode=").append(this.languageMode).append(", transcriptHistory=").append(this.transcriptHistory).append(")").toString();
    }

    /**
     * Only one mode exists, so every Enabled holds Permanent or null.
     */
    public enum DisplayMode {
      Permanent;
    }

    /**
     * Wraps a language code string. Equality and hash follow the string, so two wrappers of the
     * same code are interchangeable as map keys.
     */
    public static final class LanguageISO6391 {
      public final String value;

      public LanguageISO6391(final String value) {
        this.value = value;
      }

      @Override
      public boolean equals(Object other) {
        if (this != other) {
          if (other instanceof LanguageISO6391) {
            LanguageISO6391 that = (LanguageISO6391)other;
            if (Objects.equals(this.value, that.value)) {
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
        String value = this.value;
        return value != null ? value.hashCode() : 0;
      }

      @Override
      public String toString() {
        return new StringBuilder("LanguageISO6391(value=").append(this.value).append(")").toString();
      }
    }

    public enum LanguageMode {
      Auto,
      Confirmation;
    }

    public enum TranscriptHistory {
      Enabled,
      Disabled;
    }

    /**
     * Timeout in milliseconds as a long. Equality is by value, and the hash uses Long.hashCode,
     * which folds the high and low 32 bits.
     */
    public static final class SentenceTimeOut {
      public final long value;

      public SentenceTimeOut(final long value) {
        this.value = value;
      }

      @Override
      public boolean equals(Object other) {
        if (this != other) {
          if (other instanceof SentenceTimeOut) {
            SentenceTimeOut that = (SentenceTimeOut)other;
            if (this.value == that.value) {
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
        return Long.hashCode(this.value);
      }

      @Override
      public String toString() {
        return new StringBuilder("SentenceTimeOut(value=").append(this.value).append(")").toString();
      }
    }

    /**
     * Wraps an int color value; TranscriptPresenter builds its fallback one from Color.parseColor.
     * hashCode is the raw int, matching what Sentence.hashCode adds directly.
     */
    public static final class Color {
      public final int value;

      public Color(final int value) {
        this.value = value;
      }

      @Override
      public boolean equals(Object other) {
        if (this != other) {
          if (other instanceof Color) {
            Color that = (Color)other;
            if (this.value == that.value) {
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
        return this.value;
      }

      @Override
      public String toString() {
        return new StringBuilder("Color(value=").append(this.value).append(")").toString();
      }
    }

    /**
     * Three fixed sizes; size holds 12, 18 or 24, in no unit stated here. Enum identity makes
     * equality exact.
     */
    public enum FontSize {
      Small(12),
      Medium(18),
      Large(24);

      public final int size;

      FontSize(final int size) {
        this.size = size;
      }
    }

    /**
     * Int wrapper with value equality. hashCode is the raw int, matching the direct use of value
     * in Enabled.hashCode.
     */
    public static final class Height {
      public final int value;

      public Height(final int value) {
        this.value = value;
      }

      @Override
      public boolean equals(Object other) {
        if (this != other) {
          if (other instanceof Height) {
            Height that = (Height)other;
            if (this.value == that.value) {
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
        return this.value;
      }

      @Override
      public String toString() {
        return new StringBuilder("Height(value=").append(this.value).append(")").toString();
      }
    }
  }
}
