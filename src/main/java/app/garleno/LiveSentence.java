/*
 * Immutable row model that UpdateReducer produces and GarleNoView's renderer reads. It holds the
 * message text, its color and the font size applied to it, with value-based equality.
 */
package app.garleno;

import e.b.a.util.StringUtils;
import app.live.model.Settings;

import kotlin.jvm.internal.Intrinsics;

public final class LiveSentence {

  public final String message;
  public final Settings.Enabled.Color color;
  public final Settings.Enabled.FontSize fontSize;

  public LiveSentence(String message, Settings.Enabled.Color color, Settings.Enabled.FontSize fontSize) {
    this.message = message;
    this.color = color;
    this.fontSize = fontSize;
  }

  @Override
  public int hashCode() {
    String str = message;
    int i = (str != null ? str.hashCode() : 0) * 31;
    Settings.Enabled.Color color = this.color;
    // Computes (31 * hash(message) + color.value) * 31 + hash(fontSize), counting nulls as 0. For
    // example, parts 2, 3 and 4 give (62 + 3) * 31 + 4 = 2019.
    int hashCode = (i + (color != null ? color.value : 0)) * 31;
    Settings.Enabled.FontSize fontSize = this.fontSize;
    int hashCode2 = hashCode + (fontSize != null ? fontSize.hashCode() : 0);
    return hashCode2;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof LiveSentence) {
      LiveSentence other = (LiveSentence) obj;
      // All three fields must match under areEqual, which counts two nulls as equal.
      return Intrinsics.areEqual(this.message, other.message) && Intrinsics.areEqual(this.color, other.color)
          && Intrinsics.areEqual(this.fontSize, other.fontSize);
    }

    return false;
  }

  @Override
  public String toString() {
    StringBuilder m = StringUtils.newBuilder("LiveSentence(message=");
    m.append(this.message);
    m.append(", color=");
    m.append(this.color);
    m.append(", fontSize=");
    m.append(this.fontSize);
    m.append(")");
    return m.toString();
  }
}
