/*
 * Shows a small draggable floating window over other apps during a call, rendering a remote
 * participant's video with buttons to return to the full call screen or to hang up. One lazily
 * created instance owns two windows: an invisible full-screen root window whose size bounds all
 * positioning and dragging, and the call window itself, which is added after the root. While
 * shown, the instance listens on the call SDK's event bus and rebinds video when audio, video or
 * participant events arrive. Hiding unregisters from the bus, saves the window's position as
 * screen fractions and restores that position on the next show.
 */
package com.lanmezo.universal.internal.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallOverlayConsumerView;
import com.lanmezo.universal.internal.view.ViewUtils;

import app.call.AppContext;
import app.call.Universal;
import app.call.sharing.CallOverlayController;
import app.call.sharing.ScreencastManager;
import app.call.sharing.ViewReattachTask;
import app.session.state.UsecaseBuilder;
import app.support.FeatureFlag;

import io.xoi.visionlive.R;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.eventbus.Subscribe;
import app.util.Logger2;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.internal.view.VideoConsumerView;
import app.util.AppInfo;

@Keep
public class CallOverlay implements View.OnClickListener {

    /**
     * Read without locking by hide and isShown; volatile lets the double-checked creation in
     * instance publish a fully built object. It holds only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CallOverlay singleton;
    /**
     * A second hang-up tap within this many milliseconds of the first ends the call.
     */
    private static final long HANGUP_TAP_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

    private final LayoutInflater inflater;
    private final Context context;
    private final WindowManager windowManager;

    /**
     * Invisible full-screen window whose width and height are the bounds every clamp in this class
     * uses, so it must exist before the call window is positioned.
     */
    private View rootView;
    private ViewGroup callView;
    private boolean isShown = false;
    /**
     * elapsedRealtime of the last unconfirmed hang-up tap; it starts at 0, so once the device has
     * been up longer than the timeout the first tap only asks for confirmation.
     */
    private long lastHangupTry;

    /**
     * Last window position as fractions of the root size, with 0.5, 0.5 at the centre; it is kept
     * across hide and show and cleared only by terminate.
     */
    private Coordinates coordinates;
    private CallOverlayConsumerView consumerView;

    /**
     * Runs once, through instance, so the activity lifecycle controller is registered once for the
     * singleton; registration is skipped when the application context is not an Application.
     */
    private CallOverlay(Context context) {
        this.context = context.getApplicationContext();
        this.inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.universal_Theme));
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (this.context instanceof Application) {
            CallOverlayController controller = new CallOverlayController();
            ((Application) this.context).registerActivityLifecycleCallbacks(controller);
        }
    }

    /**
     * Inflates the call window and adds it as non-focusable and not touch-modal, so touches
     * outside it reach the apps beneath. It then positions the window, pops it in from zero scale
     * and wires dragging; the window's pixel size comes from the two dimension resources.
     */
    @SuppressLint("InflateParams")
    private void addCallView() {
        callView = (ViewGroup) inflater.inflate(R.layout.universal_view_overlay_call, null);
        callView.findViewById(R.id.universal_overlay_fullscreen).setOnClickListener(this);
        callView.findViewById(R.id.universal_overlay_hangup).setOnClickListener(this);
        consumerView = callView.findViewById(R.id.universal_overlay_video_consumer);
        // The window takes the size the layout's root names (universal_call_overlay_width/height).
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                callView.getResources().getDimensionPixelSize(R.dimen.universal_call_overlay_width),
                callView.getResources().getDimensionPixelSize(R.dimen.universal_call_overlay_height),
                getViewType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );
        // When the secure-screen setting is on, FLAG_SECURE keeps the window's content out of
        // screenshots and screen recordings; a null setting counts as off.
        Boolean secureScreen = Universal.instance.settings.secureScreen().get();
        if (Boolean.TRUE.equals(secureScreen)) {
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        // The window starts invisible at zero scale, so the animation at the end of this method
        // grows it into place after it has been positioned.
        callView.setScaleX(0f);
        callView.setScaleY(0f);
        callView.setAlpha(0f);
        ViewUtils.addViewSilently(windowManager, callView, params);
        // Restores the saved fractions exactly; with none saved, (0, 0) plus the 8 dp margin puts
        // the window in the top-left corner. Either call may defer itself until the window has
        // been measured.
        if (coordinates != null) {
            moveCallViewTo(coordinates.x, coordinates.y, false, false);
        } else {
            moveCallViewTo(0, 0, false, true);
        }
        callView.animate().scaleX(1f).scaleY(1f).alpha(1f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        // Drags the window by adding the finger's raw screen movement to the position seen at
        // ACTION_DOWN, clamping both axes to the root bounds at every step. Touches are ignored
        // once the overlay has been hidden.
        callView.setOnTouchListener(new View.OnTouchListener() {

            // Window offset and raw touch point captured at ACTION_DOWN for the current gesture.
            public int dragStartX, dragStartY;
            public float touchStartRawX, touchStartRawY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rootView == null || callView == null || !isShown) {
                    return false;
                }
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
                // Window x and y are treated as offsets from the screen centre, so the allowed
                // range is half the free space each way; for a 1080 px root and a 300 px window, x
                // stays within -390..390.
                int maxX = (rootView.getWidth() - v.getWidth()) / 2;
                int minX = -maxX;
                int maxY = (rootView.getHeight() - v.getHeight()) / 2;
                int minY = -maxY;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The start is clamped too, so a window left outside the range, for
                        // example after the root shrank, snaps back in as soon as it is touched.
                        dragStartX = minMax(minX, layoutParams.x, maxX);
                        dragStartY = minMax(minY, layoutParams.y, maxY);
                        touchStartRawX = event.getRawX();
                        touchStartRawY = event.getRawY();
                        return true;
                    // UP and CANCEL also apply the position, so the window ends where the last
                    // event put it.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_MOVE:
                        int x = dragStartX + (int) (event.getRawX() - touchStartRawX);
                        int y = dragStartY + (int) (event.getRawY() - touchStartRawY);
                        layoutParams.x = minMax(minX, x, maxX);
                        layoutParams.y = minMax(minY, y, maxY);
                        windowManager.updateViewLayout(v, layoutParams);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Adds a full-screen window that neither draws nor takes touches or focus; it exists only so
     * that its laid-out size gives the overlay's bounds.
     */
    private void addRootView() {
        rootView = new NonDrawingRootView(context);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                getRootType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );
        ViewUtils.addViewSilently(windowManager, rootView, layoutParams);
    }

    /**
     * Shrinks and fades the view; a ViewPropertyAnimator starts on its own, and the listener
     * removes the window from the manager when the animation ends.
     */
    private void animateAndRemove(View view, WindowManager windowManager) {
        view.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new RemoveViewListener(view, windowManager));
    }

    /**
     * Unregisters from the bus first so that no event rebinds video during teardown. The call view
     * goes before the root because removeCallView needs the root's size to save the position.
     */
    private void doHide() {
        Rtcc.instance().bus().unregister(this);
        removeCallView();
        removeRootView();
        isShown = false;
    }

    /**
     * Returns and leaves the overlay hidden when the feature flag is off or overlay permission is
     * missing; a missing permission also posts a notification asking for it, and a later
     * successful show cancels that notification.
     */
    private void doShow(Coordinates coordinatesIn) {
        if (!FeatureFlag.CALL_OVERLAY.isEnabled(context)) {
            Universal.LOG.warn(FeatureFlag.CALL_OVERLAY.describe(context));
            return;
        }
        if (!AppContext.canDrawOverlays(context)) {
            Logger2 log = Universal.LOG;
            if (log.warnEnabled) {
                Log.w(log.tag, "Manifest.permission.SYSTEM_ALERT_WINDOW not granted");
            }
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
            return;
        }
        // A null argument keeps the previously saved position.
        if (coordinatesIn != null) {
            coordinates = coordinatesIn;
        }
        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);
        // The root window is added before the call window because positioning reads the root's
        // size; isShown is set before updateViews, which returns early while it is false.
        Rtcc.instance().bus().register(this);
        addRootView();
        addCallView();
        isShown = true;
        updateViews();
    }

    /**
     * On Oreo and later both windows use TYPE_APPLICATION_OVERLAY; older releases use the system
     * overlay type for the root and the phone type for the call window.
     */
    @SuppressLint("InlinedApi")
    private static int getRootType() {
        return AppInfo.isAtLeastOreo() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    @SuppressLint("InlinedApi")
    private static int getViewType() {
        return AppInfo.isAtLeastOreo() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Returns without creating the singleton when none exists and does nothing when the overlay is
     * already hidden, so repeated calls have no effect.
     */
    public static void hide(Context context) {
        if (singleton == null) {
            return;
        }
        CallOverlay ov = instance(context);
        if (!ov.isShown) {
            return;
        }
        ov.doHide();
    }

    /**
     * Double-checked lazy creation; the Context passed on later calls is ignored.
     */
    public static CallOverlay instance(Context context) {
        CallOverlay result = singleton;
        if (result == null) {
            synchronized (ScreencastManager.class) {
                result = singleton;
                if (result == null) {
                    singleton = result = new CallOverlay(context.getApplicationContext());
                }
            }
        }
        return result;
    }

    public static boolean isShown() {
        CallOverlay result = singleton;
        return result != null && result.isShown;
    }

    private static int minMax(int min, int value, int max) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * Places the call window so that its centre-relative offset matches (x, y) given as fractions
     * of the root size, clamped to keep it on screen and optionally inset by 8 dp. Does nothing
     * when either window is gone.
     */
    private void moveCallViewTo(float x, float y, boolean animate, boolean margin) {
        if (callView == null || rootView == null) {
            return;
        }
        // Before its first layout the window has no size and the clamp would be off, so the move
        // is retried from the view's message queue until the window has been measured.
        if (callView.getWidth() == 0 || callView.getHeight() == 0) {
            callView.post(new Runnable() {
                @Override
                public void run() {
                    moveCallViewTo(x, y, animate, margin);
                }
            });
            return;
        }
        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) callView.getLayoutParams();
        final int startX = layoutParams.x;
        final int startY = layoutParams.y;
        int maximumX = (rootView.getWidth() - callView.getWidth()) / 2;
        int minimumX = -maximumX;
        int maximumY = (rootView.getHeight() - callView.getHeight()) / 2;
        int minimumY = -maximumY;
        // 8 dp converted to pixels: at densityDpi 480 this is 480 * 8 / 160 = 24 px.
        float marginDp = margin ? inflater.getContext().getResources().getDisplayMetrics().densityDpi * 8.0f / DisplayMetrics.DENSITY_DEFAULT : 0;
        // Example: with a 1080 px wide root, a 300 px window and x = 0 with margin, (0 - 0.5) *
        // 1080 = -540 is clamped to -390 + 24 = -366.
        final int targetX = minMax((int) (minimumX + marginDp), (int) ((x - 0.5f) * rootView.getWidth()), (int) (maximumX - marginDp));
        final int targetY = minMax((int) (minimumY + marginDp), (int) ((y - 0.5f) * rootView.getHeight()), (int) (maximumY - marginDp));
        if (!animate) {
            layoutParams.x = targetX;
            layoutParams.y = targetY;
            windowManager.updateViewLayout(callView, layoutParams);
        } else {
            // Interpolates from the current offset to the target over ValueAnimator's default
            // duration, updating the window layout on each frame.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Stops the animation if the overlay is hidden mid-flight, so no update
                    // reaches a removed window.
                    if (callView == null || !isShown) {
                        animation.cancel();
                        return;
                    }
                    float fraction = animation.getAnimatedFraction();
                    layoutParams.x = (int) (startX * (1 - fraction) + targetX * fraction);
                    layoutParams.y = (int) (startY * (1 - fraction) + targetY * fraction);
                    windowManager.updateViewLayout(callView, layoutParams);
                }
            });
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Releases the participant's video sink, saves the window position as root fractions in
     * coordinates and animates the window away. Without a root the view is removed at once and the
     * previous position is kept.
     */
    private void removeCallView() {
        if (consumerView != null) {
            Participant participant = consumerView.participant();
            // Releases only if the participant is still bound to this view, so a consumer set
            // elsewhere in the meantime is left alone.
            if (participant != null && participant.getVideoConsumer() == consumerView) {
                participant.releaseVideoConsumer();
            }
            consumerView = null;
        }
        if (callView != null) {
            if (rootView != null) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) callView.getLayoutParams();
                // This reverses the mapping in moveCallViewTo: an offset of -366 on a 1080 px root
                // gives -366 / 1080 + 0.5 ≈ 0.16.
                float x = ((float) layoutParams.x) / rootView.getWidth() + 0.5f;
                float y = ((float) layoutParams.y) / rootView.getHeight() + 0.5f;
                coordinates = new Coordinates(x, y, false);
                animateAndRemove(callView, windowManager);
            } else {
                ViewUtils.removeViewSilently(windowManager, callView, false);
            }
            callView = null;
        }
    }

    private void removeRootView() {
        if (rootView != null) {
            ViewUtils.removeViewSilently(windowManager, rootView, false);
            rootView = null;
        }
    }

    public static void show(Context context) {
        show(context, null);
    }

    /**
     * When the overlay is already shown, a non-null position animates the window there and nothing
     * else happens. Otherwise the overlay is built and, if a screencast is running, a reattach
     * task is posted to its handler.
     */
    public static void show(Context context, Coordinates coordinates) {
        CallOverlay ov = instance(context);
        if (ov.isShown) {
            if (coordinates != null) {
                ov.moveCallViewTo(coordinates.x, coordinates.y, true, false);
            }
            return;
        }
        ov.doShow(coordinates);
        if (ScreencastManager.instance != null && ScreencastManager.instance.started) {
            ScreencastManager.instance.handler.post(new ViewReattachTask());
        }
    }

    /**
     * Hides the overlay and also forgets the saved position, so the next show starts from the
     * default corner.
     */
    public static void terminate(Context context) {
        CallOverlay ov = singleton;
        if (ov != null) {
            hide(context);
            ov.coordinates = null;
        }
    }

    /**
     * Hides the overlay when no call exists. Otherwise it binds the consumer view as the video
     * sink of the participant to show, but only while remote video is being received.
     */
    private void updateViews() {
        Call call = Rtcc.instance().call().call;
        if (call == null) {
            hide(context);
            return;
        }
        if (callView == null || consumerView == null || !isShown) {
            return;
        }
        boolean hasVideo = call.videoModule.isReceiving();
        Participant participant = null;
        // In a conference the first entry of the floor list is shown; when that list is empty, no
        // video is bound.
        if (call.isConference()) {
            Participant[] consumerParticipants = call.statsCollector.floor;
            if (consumerParticipants.length > 0) {
                participant = consumerParticipants[0];
            }
        } else {
            participant = call.participant;
        }
        if (hasVideo && participant != null) {
            participant.setVideoConsumer(consumerView);
        }
    }

    @Subscribe
    public void onAudioEvent(AudioEvent event) {
        updateViews();
    }

    /**
     * Other statuses are ignored; ENDED tears the overlay down through hide.
     */
    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        if (event.status == Call.CallStatus.ENDED) {
            hide(context);
        }
    }

    /**
     * Fullscreen opens the call activity when a call exists; hang-up needs two taps within
     * HANGUP_TAP_TIMEOUT.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.universal_overlay_fullscreen) {
                if (Rtcc.instance().call().call != null) {
                    CallActivity.start(context);
                }
        } else if (id == R.id.universal_overlay_hangup) {
                long now = SystemClock.elapsedRealtime();
                // Example: taps at 100 000 ms and 103 000 ms differ by 3 000, which is not more
                // than 5 000, so the second tap hangs up; a tap 6 000 ms later only shows the
                // toast again and restarts the window.
                if (now - lastHangupTry > HANGUP_TAP_TIMEOUT) {
                    // first tap, ask again for confirmation
                    Toast.makeText(context, R.string.universal_call_hangup_again, Toast.LENGTH_LONG).show();
                    lastHangupTry = now;
                } else {
                    UsecaseBuilder usecaseBuilder = UsecaseBuilder.current();
                    Call call = Rtcc.instance().call().call;
                    if (usecaseBuilder != null && call != null) {
                        AppContext.handleCallButton(usecaseBuilder, CallButton.HANGUP, false, call, usecaseBuilder.captureSettings);
                    }
                    // Runs even when no use case or call exists to receive the hang-up.
                    Universal.instance.scenarioManager.interrupt();
                }
        }
    }

    /**
     * Any LocationEvent recentres the window with an animation; the event carries no data.
     */
    @Subscribe
    public void onLocationEvent(LocationEvent event) {
        Objects.requireNonNull(event);
        moveCallViewTo(0.5f, 0.5f, true, false);
    }

    @Subscribe
    public void onParticipantEvent(ParticipantEvent event) {
        updateViews();
    }

    @Subscribe
    public void onParticipantsEvent(ParticipantsEvent event) {
        updateViews();
    }

    @Subscribe
    public void onVideoEvent(VideoEvent event) {
        updateViews();
    }

    /**
     * Empty marker type whose arrival alone triggers onLocationEvent.
     */
    public static class LocationEvent {

    }

    /**
     * Position as fractions of the root window size, 0 to 1 on each axis with 0.5 at the centre;
     * values outside that range are clamped when applied.
     */
    public class Coordinates {

        public final float x;
        public final float y;

        public Coordinates(float x, float y, boolean animate) {
            this.x = x;
            this.y = y;
        }
    }
}
