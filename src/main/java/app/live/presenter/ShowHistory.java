/*
 * Marker action with one shared instance, sent when the open history button is clicked.
 */
package app.live.presenter;

import app.reducer.Action;

public final class ShowHistory
  implements Action
{
  public static final ShowHistory instance;
  
  static
  {
    ShowHistory localShowHistory = new ShowHistory();
    instance = localShowHistory;
  }
}
