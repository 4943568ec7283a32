/*
 * Controls the Android system UI bars for a call activity. The constructor always builds a
 * KitKatHelper. Its class chain registers on the window's decor view, turns the chosen level and
 * flags into system UI visibility bits for showBars and hideBars, and maps each visibility change
 * back to onSystemUiHidden or onSystemUiShown. Both hooks end in applyVisibility, which records
 * autoHide and shows or hides the activity's remote and local call bars according to role, usecase
 * bar settings and whether the activity is resumed. hideTask runs through a main-looper handler,
 * and cancelPendingHide removes it from that queue.
 */
package app.support;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.ui.CallActivity;

import app.session.state.UsecaseBuilder;

final public class SystemUiHelper {

    /**
     * Visibility levels; each higher level adds system UI flags to those of the lower levels.
     */
    private final static int
            LEVEL_DEFAULT            = 0,
            LEVEL_HIDE_STATUS_BAR    = 1,
            LEVEL_HIDE_ACTION_BAR    = 2,
            LEVEL_IMMERSIVE          = 3;

    /**
     * Selects the sticky immersive mode on the immersive level.
     */
    final static private int
            FLAG_IMMERSIVE_STICKY    = 1 << 1;

    /**
     * Receives the visibility changes; expected to be the call activity.
     */
    public static interface VisibilityCallback {
    }

    /**
     * Always a KitKatHelper; the other helper classes serve only as its superclasses here.
     */
    public final VisibilityController visibility;

    /**
     * Calls cancelPendingHide and then showBars on the controller; see HideRunnable.
     */
    public final Runnable hideTask = new HideRunnable();

    /**
     * Bound to the main looper, so anything it runs executes on the UI thread whichever thread
     * posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the object to control the system UI visibility.
     * @param activity The controlled activity.
     * @param level The system UI visibility behavior level.
     * @param flags The system UI visibility behavior flags.
     * @param callback Notified on the visibility changes.
     */
    @SuppressLint("ObsoleteSdkInt")
    public SystemUiHelper(
            final Activity activity,
            final int level,
            final int flags,
            final VisibilityCallback callback
    ) {
        // No API-level branch is made; the KitKat class is used on every device.
        this.visibility = new KitKatHelper(activity, level, flags, callback);

    }

    public void cancelPendingHide() {
        // Removes every queued run of hideTask; does nothing when none is queued.
        handler.removeCallbacks(hideTask);
    }

    /**
     * Bridges decor view visibility events to the hidden and shown hooks; the flag getters and
     * hooks are replaced in subclasses.
     */
    @TargetApi(11)
    public static class HoneycombHelper extends VisibilityController implements View.OnSystemUiVisibilityChangeListener {

        public final View decorView;

        public HoneycombHelper(Activity activity, int level, int flags, VisibilityCallback callback) {
            super(activity, level, flags, callback);
            this.decorView = activity.getWindow().getDecorView();
            // A view holds one such listener, so this replaces any set earlier on the same decor
            // view.
            decorView.setOnSystemUiVisibilityChangeListener(this);
        }

        @Override
        public void showBars() {
            decorView.setSystemUiVisibility(getShowFlags());
        }

        @Override
        public void hideBars() {
            decorView.setSystemUiVisibility(getHideFlags());
        }

        @Override
        public final void onSystemUiVisibilityChange(int visibility) {
            // Any set bit of the level's mask counts as hidden. At level 2, a value that includes
            // SYSTEM_UI_FLAG_HIDE_NAVIGATION calls onSystemUiHidden, and one without it calls
            // onSystemUiShown.
            if ((visibility & getVisibilityMask()) != 0) {
                onSystemUiHidden();
            } else {
                onSystemUiShown();
            }
        }

        /**
         * In KitKatHelper all three getters and both hooks of this class are overridden further
         * down the chain.
         */
        public int getShowFlags() {
            throw new NullPointerException();
        }

        public int getHideFlags() {
            throw new NullPointerException();
        }

        public int getVisibilityMask() {
            throw new NullPointerException();
        }

        /**
         * The system UI has been hidden
         */
        public void onSystemUiHidden() {
            throw new NullPointerException();
        }

        /**
         * The system UI has been shown
         */
        public void onSystemUiShown() {
            throw new NullPointerException();
        }
    }

    /**
     * Adds only the mask used to classify visibility changes.
     */
    @TargetApi(14)
    public static class IceCreamHelper extends HoneycombHelper {

        public IceCreamHelper(Activity activity, int level, int flags, VisibilityCallback callback) {
            super(activity, level, flags, callback);
        }

        @Override
        public int getVisibilityMask() {
            // Levels 2 and 3 watch the navigation flag; levels 0 and 1 watch the low-profile flag.
            return (level >= LEVEL_HIDE_ACTION_BAR ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Supplies the show and hide flag sets and the hooks that update the action bar and call bars.
     */
    @TargetApi(16)
    public static class JellyBeanHelper extends IceCreamHelper {

        public JellyBeanHelper(Activity activity, int level, int flags, VisibilityCallback callback) {
            super(activity, level, flags, callback);
        }

        @Override
        public int getShowFlags() {
            // Per level: 0 gives LOW_PROFILE; 1 adds FULLSCREEN, LAYOUT_FULLSCREEN and
            // LAYOUT_STABLE; 2 and 3 also add HIDE_NAVIGATION and LAYOUT_HIDE_NAVIGATION.
            int flags = (
                    level >= LEVEL_HIDE_ACTION_BAR ?
                    View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION :
                    View.SYSTEM_UI_FLAG_LOW_PROFILE);
            if ((level >= LEVEL_HIDE_STATUS_BAR)) {
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                if (level >= LEVEL_HIDE_ACTION_BAR) {
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                }
            }
            return flags;
        }

        @Override
        public int getHideFlags() {
            // Only layout flags are returned. Level 0 gives 0, level 1 gives LAYOUT_FULLSCREEN and
            // LAYOUT_STABLE, and levels 2 and 3 add LAYOUT_HIDE_NAVIGATION.
            return (level >= LEVEL_HIDE_STATUS_BAR) ?
                    (
                            level >= LEVEL_HIDE_ACTION_BAR ?
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION :
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    ) :
                    0
                    ;
        }

        @Override
        public void onSystemUiHidden() {
            // Only the default level touches the action bar, and only if the activity has one.
            if (level == LEVEL_DEFAULT) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
            // Passing false clears autoHide, so unpinned call bars are hidden while the activity
            // is resumed.
            applyVisibility(false);
        }

        @Override
        public void onSystemUiShown() {
            if (level == LEVEL_DEFAULT) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null) {
                    actionBar.show();
                }
            }
            // Passing true sets autoHide, so unpinned call bars and call buttons are shown.
            applyVisibility(true);
        }
    }

    /**
     * Adds an immersive flag to the inherited show flags on the immersive level.
     */
    @TargetApi(19)
    public static class KitKatHelper extends JellyBeanHelper {

        public KitKatHelper(Activity activity, int level, int flags, VisibilityCallback callback) {
            super(activity, level, flags, callback);
        }

        @Override
        public int getShowFlags() {
            int showFlags = super.getShowFlags();
            // With flags 2 at level 3 this adds IMMERSIVE_STICKY; flags 0 or 1 add plain
            // IMMERSIVE, since only bit 1 is tested. Other levels add nothing.
            if (level == LEVEL_IMMERSIVE) {
                showFlags |= ((flags & FLAG_IMMERSIVE_STICKY) != 0 ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
            return showFlags;
        }
    }

    /**
     * Holds the activity, level, flags and callback shared by the helpers, plus the autoHide state
     * and the call-bar logic.
     */
    public static abstract class VisibilityController {

        public final VisibilityCallback callback;
        public final Activity activity;
        public final int level;
        public final int flags;

        /**
         * Starts true and afterwards mirrors the last value passed to applyVisibility; it decides
         * whether unpinned bars are shown.
         */
        public boolean autoHide = true;

        public VisibilityController(final Activity activity, final int level, final int flags, final VisibilityCallback callback) {
            this.activity = activity;
            this.level = level;
            this.flags = flags;
            this.callback = callback;
        }

        public abstract void showBars();

        public void applyVisibility(boolean visible) {
            // Recorded before the null check, so it updates even when there is no callback.
            autoHide = visible;
            if (callback != null) {
                // The callback must be a CallActivity, or the cast throws.
                CallActivity activity = (CallActivity) this.callback;

                // Computed only for the host role. For any other role it stays false, so only an
                // enabled guest can pin the local bar.
                boolean localBarAlwaysVisible = false;
                if (activity.usecaseBuilder.state.role == UsecaseBuilder.Role.HOST) {
                    boolean remoteBarAlwaysVisible = false;
                    // Scans every bar; if a role has several bars, any one marked alwaysvisible
                    // pins it.
                    for (Usecase.Bar bar : activity.usecaseBuilder.usecase.attributes.bars) {
                        if (bar.role == Usecase.Bar.Role.LOCAL && bar.alwaysvisible) {
                            localBarAlwaysVisible = true;
                        }
                        if (bar.role == Usecase.Bar.Role.REMOTE && bar.alwaysvisible) {
                            remoteBarAlwaysVisible = true;
                        }
                    }
                    if (remoteBarAlwaysVisible) {
                        activity.remoteCallBar.show();
                    } else if (autoHide) {
                        activity.remoteCallBar.show();
                    } else if (activity.resumed) {
                        activity.remoteCallBar.hide();
                    }
                }
                // A pinned local bar or an enabled guest shows the local bar and the player bar
                // without calling showCallButtons.
                if (localBarAlwaysVisible || activity.usecaseBuilder.usecase.attributes.guest.enabled) {
                    activity.localCallBar.show();
                    activity.playerView.showBar();
                } else {
                    // For an unpinned bar, showing also calls showCallButtons; hiding again waits
                    // for the resumed state.
                    if (autoHide) {
                        activity.showCallButtons();
                        activity.localCallBar.show();
                        activity.playerView.showBar();
                    } else if (activity.resumed) {
                        activity.localCallBar.hide();
                        activity.playerView.hideBar();
                    }
                }
                // Runs on every call that has a callback, whichever bars changed.
                activity.refreshConsumers();
            }
        }

        public abstract void hideBars();
    }
    
    /**
     * An inner class, so it reaches the outer handler and visibility controller.
     */
    public class HideRunnable implements Runnable {
        
        @Override
        public void run() {
            // Removes any queued hideTask before showing the bars, so no further run stays
            // pending.
            cancelPendingHide();
            visibility.showBars();
        }
    }
}
