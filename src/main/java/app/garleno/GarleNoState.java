/*
 * Immutable value that GarleNoView renders: the sentences to show plus the container height
 * setting, with value-based equality and a readable toString.
 */
package app.garleno;

import e.b.a.util.StringUtils;
import app.live.model.Settings;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class GarleNoState {

  public final List<LiveSentence> garleNo;
  public final Settings.Enabled.Height containerHeight;

  public GarleNoState(List<LiveSentence> garleNo, Settings.Enabled.Height containerHeight) {
    this.garleNo = garleNo;
    this.containerHeight = containerHeight;
  }

  @Override
  public int hashCode() {
    List<LiveSentence> list = garleNo;
    int i = (list != null ? list.hashCode() : 0) * 31;
    Settings.Enabled.Height height = this.containerHeight;
    // The height's value field is added directly. For example, a list hash of 5 and a height value
    // of 40 give 5 * 31 + 40 = 195.
    int hashCode = i + (height != null ? height.value : 0);
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof GarleNoState) {
      GarleNoState other = (GarleNoState) obj;
      // Two states are equal when both their sentence lists and their heights match under
      // areEqual, which treats two nulls as equal.
      return Intrinsics.areEqual(this.garleNo, other.garleNo)
          && Intrinsics.areEqual(this.containerHeight, other.containerHeight);
    }

    return false;
  }

  @Override
  public String toString() {
    StringBuilder m = StringUtils.newBuilder("State(garleNo=");
    m.append(this.garleNo);
    m.append(", containerHeight=");
    m.append(this.containerHeight);
    m.append(")");
    return m.toString();
  }
}
