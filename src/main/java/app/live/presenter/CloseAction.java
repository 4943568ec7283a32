/*
 * Marker action with one shared instance, dispatched when the panel's close button is clicked.
 */
package app.live.presenter;

import app.reducer.Action;

public final class CloseAction
  implements Action
{
  public static final CloseAction instance;
  
  static
  {
    CloseAction localCloseAction = new CloseAction();
    instance = localCloseAction;
  }
}
