/*
 * On tap, takes the drawn signature as a bitmap, encodes it to PNG in memory and POSTs it as a
 * multipart part to the proposition's signature endpoint. The call is kept in the fragment's
 * pendingDeny field until SignResponseCallback clears it through SignHandler. The bitmap is
 * recycled once its bytes are in the request body.
 */
package e.a.e.c0.proposition;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import e.a.e.network.AuthToken;
import app.session.state.UsecaseBuilder;
import app.util.Logger2;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * this will execute when sending signature to server and start callback
 * it will be executed as soon it is sent.
 *
 */
public class SignClickListener implements View.OnClickListener {

    public final PropositionDialogFragment fragment;

    public SignClickListener(PropositionDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Bitmap bitmap = fragment.signatureView.getBitmap();
        UsecaseBuilder session = fragment.session;
        String id = fragment.proposition.id;
        SignHandler handler = new SignHandler(fragment);
        Logger2 logger = PropositionClient.logger;
        if (logger.debugEnabled) {
            Log.d(logger.tag, "sign()");
        }
        // Start time for logging how long encoding takes; elapsedRealtime is monotonic, so
        // wall-clock changes do not distort the difference.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        RequestBody body = RequestBody.create(MediaType.get("image/png"), stream.toByteArray());
        logger.debug(new StringBuilder("toByteArray in ").append(SystemClock.elapsedRealtime() - elapsedRealtime)
                .append("ms").toString());
        PropositionService service = PropositionClient.createService(session.getEnvironment());
        String token = session.state.ticket;
        Call<Void> call = service.uploadSignature(new AuthToken(token), id,
                MultipartBody.Part.createFormData("signature", "signature.png", body));
        call.enqueue(new SignResponseCallback(handler));
        fragment.pendingDeny = call;
        // Recycled only after the encoded bytes have been copied into the request body, so the
        // upload no longer depends on the bitmap.
        bitmap.recycle();
        fragment.refreshState();
    }
}
