package app.call.sharing;

import com.lanmezo.universal.internal.view.ViewUtils;

public class AddOverlayTask implements Runnable {
    public final ScreencastManager owner; // final

    public AddOverlayTask(ScreencastManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Posted to the main handler; adds the overlay sized to the full display as computed by
        // createLayoutParams.
        ViewUtils.addViewSilently(owner.windowManager, owner.overlayView, ScreencastManager.createLayoutParams(owner));
    }
}
