/*
 * Injection contract for the call screen: one method fills the activity, six fill the producer,
 * consumer and image views, one fills a CallStep, and one hands out the AnnotationView.
 * DaggerCallComponent.CallViewInjector implements it, so every caller within one injector receives
 * the same annotation objects.
 */
package app.call;

import app.annotation.AnnotationView;
import app.call.step.CallStep;

import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.ProgressivexImageView;

public interface CallComponent {
    void injectProducerWrapper(MyVideoProducerWrapper myVideoProducerWrapper);

    void injectImageView(ProgressivexImageView progressivexImageView);

    void injectCallActivity(CallActivity callActivity);

    void injectCameraView(MyVideoProducerCameraView myVideoProducerCameraView);

    /**
     * Returns the same instance that injectAnnotationsTarget sets on a CallStep, because both read
     * one memoized provider in CallViewInjector.
     */
    AnnotationView getAdvancedAnnotationsApi();

    void injectConsumerView(MyVideoConsumerView myVideoConsumerView);

    void injectPlayerView(MyVideoProducerPlayerView myVideoProducerPlayerView);

    void injectScreenshareView(MyScreenshareProducerWebView myScreenshareProducerWebView);

    void injectAnnotationsTarget(CallStep callStep);

    // Module instance handed to the provider factories.
    final class Builder {
    }
}
