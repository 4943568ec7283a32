/*
 * Removes the screencast overlay view from its window manager and adds it back, keeping the view's
 * current window layout parameters when it has them and otherwise building new ones from the
 * manager.
 */
package app.call.sharing;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanmezo.universal.internal.view.ViewUtils;

public final class ViewReattachTask implements Runnable {
  @Override
  public void run() {
    ViewGroup.LayoutParams l = ScreencastManager.instance.overlayView.getLayoutParams();
    WindowManager.LayoutParams lp = l instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) l : ScreencastManager.createLayoutParams(ScreencastManager.instance);
    ViewUtils.removeViewSilently(ScreencastManager.instance.windowManager, ScreencastManager.instance.overlayView, true);
    ViewUtils.addViewSilently(ScreencastManager.instance.windowManager, ScreencastManager.instance.overlayView, lp);
  }
}
