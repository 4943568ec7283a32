/*
 * Converts click events, which carry only Unit, into fixed actions. Five shared instances each
 * hold one index, and apply picks the action by that index, so a single class serves every button
 * on the settings panel.
 */
package app.live.presenter;

import app.reducer.Action;

import io.reactivex.rxjava3.functions.Function;

import kotlin.Unit;

// Maps a button click to the action selected by index.
public final class ClickActionMapper implements Function<Unit, Action> {
  public static final ClickActionMapper closeMapper;
  public static final ClickActionMapper showHistoryMapper;
  public static final ClickActionMapper smallSizeMapper;
  public static final ClickActionMapper mediumSizeMapper;
  public static final ClickActionMapper largeSizeMapper;

  @Override public final Action apply(Unit it) {
    switch (index) {
      case 0:
      return CloseAction.instance;
      case 1:
      return ShowHistory.instance;
      case 2:
      return SmallSizeSelected.instance;
      case 3:
      return MediumSizeSelected.instance;
      case 4:
      return LargeSizeSelected.instance;
      default:
      // An index outside 0 to 4 can only come from the public constructor; with such an index,
      // throw null raises a NullPointerException on each click.
      throw null;
    }
  }

  static {
    closeMapper = new ClickActionMapper(0);
    showHistoryMapper = new ClickActionMapper(1);
    smallSizeMapper = new ClickActionMapper(2);
    mediumSizeMapper = new ClickActionMapper(3);
    largeSizeMapper = new ClickActionMapper(4);
  }

  public ClickActionMapper(int index) {this.index = index;}

  public final int index;
}
