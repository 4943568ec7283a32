/*
 * Popup window base that passes its width and height straight to PopupWindow.
 */
package app.call.sharing;

import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {

  public BasePopupWindow(int width, int height) {
    super(width, height);
  }
}
