package app.call.sharing;

import com.lanmezo.universal.internal.view.ViewUtils;

public class RemoveOverlayTask implements Runnable {
    public final ScreencastManager owner; // final

    public RemoveOverlayTask(ScreencastManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Removes the same overlay view that AddOverlayTask added.
        ViewUtils.removeViewSilently(owner.windowManager, owner.overlayView, false);
    }
}
