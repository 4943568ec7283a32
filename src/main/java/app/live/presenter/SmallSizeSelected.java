/*
 * Marker action with one shared instance, emitted when the small text size button is clicked.
 */
package app.live.presenter;

import app.reducer.Action;

public final class SmallSizeSelected
  implements Action
{
  public static final SmallSizeSelected instance;
  
  static
  {
    SmallSizeSelected localSmallSizeSelected = new SmallSizeSelected();
    instance = localSmallSizeSelected;
  }
}
