package app.call.sharing;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;

import net.midanex.sdk.Call;

import app.session.state.UsecaseBuilder;
import app.call.usb.CallUtils;

/**
 * The two stacking orders of the main video and thumbnail views inside the call container.
 */
public enum ThumbnailLayout {

    CONSUMER_THUMBNAILS_PRODUCER,
    PRODUCER_THUMBNAILS_CONSUMER;

    public static void arrangeViews(
            UsecaseBuilder useCase,
            Call call,
            FrameLayout container,
            MyVideoConsumerView consumerVideoView,
            MyVideoConsumerThumbnailContainer consumerThumbnailContainer,
            MyVideoProducerWrapper producerWrapper,
            ViewGroup producerThumbnailContainer
    ) {
        ThumbnailLayout consumerFirst = CONSUMER_THUMBNAILS_PRODUCER;
        ThumbnailLayout producerFirst = PRODUCER_THUMBNAILS_CONSUMER;

        final int consumerIndex = container.indexOfChild(consumerVideoView);
        final int consumerThumbnailIndex = container.indexOfChild(consumerThumbnailContainer);
        final int producerSurfaceIndex = container.indexOfChild(producerWrapper);

        // nothing to do when the current order already matches the wanted one
        if ((consumerIndex < consumerThumbnailIndex && consumerThumbnailIndex < producerSurfaceIndex ? consumerFirst : producerFirst)
                == (CallUtils.isRemoteVideoVisible(useCase, call) ? producerFirst : consumerFirst)) {
            return;
        }

        // Every re-insert is placed relative to this index, producer thumbnails at index+1, then
        // consumer thumbnail and consumer view at index, so the consumer view ends up before its
        // thumbnail.
        final int newProducerSurfaceIndex = container.indexOfChild(producerWrapper);

        container.removeView(producerThumbnailContainer);
        container.addView(producerThumbnailContainer, newProducerSurfaceIndex + 1);

        container.removeView(consumerThumbnailContainer);
        container.addView(consumerThumbnailContainer, newProducerSurfaceIndex);

        container.removeView(consumerVideoView);
        container.addView(consumerVideoView, newProducerSurfaceIndex);
    }

}
