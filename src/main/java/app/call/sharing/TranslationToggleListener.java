package app.call.sharing;

import android.view.ViewGroup;

import com.lanmezo.universal.internal.ui.CallActivity;

import io.xoi.visionlive.R;

import net.midanex.sdk.Jni;

import app.call.AppContext;
import app.session.state.UsecaseBuilder;
import app.coordinator.Coordinator;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Starts or stops live translation when its flag changes.
 */
public final class TranslationToggleListener implements Consumer<Object> {
    public final CallActivity activity; // final

    public TranslationToggleListener(CallActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object notNullObject) {
        CallActivity activity = this.activity;
        boolean isTranslationEnabled = (Boolean) notNullObject;

        if (isTranslationEnabled) {
            // The overlay may be null; translation still starts and the state is still reported
            // without it.
            Coordinator translationCoordinator = activity.roomView.createOverlayView(
                    (ViewGroup) activity.findViewById(R.id.universal_live_sentences_container)
            );
            if (translationCoordinator != null) {
                activity.translationCoordinator = translationCoordinator;
                translationCoordinator.attachTo(activity.coordinatorOwner);
                translationCoordinator.onStart();
            }
            Jni.nStartTranslation();
            AppContext.sendCaseReport(
                    UsecaseBuilder.current(),
                    activity.buildLiveTranslationJson(true),
                    activity.liveState.value()
            );

        } else if (activity.translationCoordinator != null) {
            Jni.nStopTranslation();
            activity.translationCoordinator.detachSameType(
                    activity.coordinatorOwner
            );
            activity.translationCoordinator = null;
            AppContext.sendCaseReport(
                    UsecaseBuilder.current(),
                    activity.buildLiveTranslationJson(false),
                    activity.liveState.value()
            );
        }
    }
}
