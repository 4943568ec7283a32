/*
 * Marker action with one shared instance, emitted when the medium text size button is clicked.
 */
package app.live.presenter;

import app.reducer.Action;

public final class MediumSizeSelected
  implements Action
{
  public static final MediumSizeSelected instance;
  
  static
  {
    MediumSizeSelected localMediumSizeSelected = new MediumSizeSelected();
    instance = localMediumSizeSelected;
  }
}
