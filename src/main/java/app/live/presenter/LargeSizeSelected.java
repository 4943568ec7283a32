/*
 * Marker action with one shared instance, emitted when the large text size button is clicked.
 */
package app.live.presenter;

import app.reducer.Action;

public final class LargeSizeSelected
  implements Action
{
  public static final LargeSizeSelected instance;
  
  static
  {
    LargeSizeSelected localLargeSizeSelected = new LargeSizeSelected();
    instance = localLargeSizeSelected;
  }
}
