/*
 * Turns the outcome of an OCR upload into a data-channel message: a successful HTTP response sends
 * OCR_SUCCESS, while a non-success status or a transport failure sends OCR_ERROR. On each path the
 * stored listener is cast to a nested handler type, and that handler's owner view supplies the
 * channel.
 */
package app.ocr;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class OcrCallback implements Callback<Void> {

    public final OcrListener listener;

    public OcrCallback(OcrListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (!response.isSuccessful()) {
            // A listener of any other OcrListener type fails this cast with ClassCastException. A
            // null listener passes the cast, and requireNonNull then rejects it before the channel
            // lookup.
            MyVideoProducerCameraView.SnapshotCallback.OcrHandler listener1 = ((MyVideoProducerCameraView.SnapshotCallback.OcrHandler) this.listener);
            Objects.requireNonNull(listener1);
            DataChannelAction.OCR_ERROR.send(listener1.owner.view.dc);
        } else {
            MyVideoProducerCameraView.SnapshotCallback.OcrHandler listener1 = ((MyVideoProducerCameraView.SnapshotCallback.OcrHandler) this.listener);
            Objects.requireNonNull(listener1);
            DataChannelAction.OCR_SUCCESS.send(listener1.owner.view.dc);
        }
    }

    /**
     * Retrofit calls this for network errors and for unexpected exceptions while building the
     * request or reading the response, and these report the same error as a non-success status.
     */
    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        MyVideoProducerCameraView.SnapshotCallback.OcrHandler listener1 = (MyVideoProducerCameraView.SnapshotCallback.OcrHandler) this.listener;
        Objects.requireNonNull(listener1);
        DataChannelAction.OCR_ERROR.send(listener1.owner.view.dc);
    }
}
