/*
 * Immutable value pairing a transcript line's text with its display color. Equality uses both
 * fields, so a timed-out line can be found and removed from a list.
 */
package app.live.model;

import java.util.Objects;

public final class Sentence {
  public final String text;
  public final Settings.Enabled.Color color;

  public Sentence(final String text, final Settings.Enabled.Color color) {
    this.text = text;
    this.color = color;
  }

  @Override
  public int hashCode() {
    String text = this.text;
    // Color.hashCode is its value, so this matches hashing both fields. For example, text "a"
    // (hash 97) with color 5 gives 97*31+5 = 3012.
    int result = (text != null ? text.hashCode() : 0) * 31;
    Settings.Enabled.Color color = this.color;
    return result + (color != null ? color.value : 0);
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof Sentence) {
        Sentence that = (Sentence)other;
        if (Objects.equals(this.text, that.text) && Objects.equals(this.color, that.color)) {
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
    return new StringBuilder("Sentence(text=").append(this.text).append(", color=").append(this.color).append(")").toString();
  }
}
