package app.call.sharing;

import android.content.Context;
import android.util.Log;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.CallActivity;

import app.core.call.ui.uhd.UhdFailureCallback;

public class UhdShareCallback implements UhdFailureCallback {

    public final CallActivity activity; // final
    public final String requestId; // final
    public final Usecase usecase; // final
    public final Usecase.SavePicture savePicture; // final
    public final Context context; // final

    public UhdShareCallback(CallActivity activity, String requestId, Usecase usecase, Usecase.SavePicture savePicture, Context context) {
        this.activity = activity;
        this.requestId = requestId;
        this.usecase = usecase;
        this.savePicture = savePicture;
        this.context = context;
    }

    /**
     * Logs only when logging is enabled, but the failure is always sent to the remote side with
     * error code "003".
     */
    public void reportUhdFailure() {
        if (CallActivity.LOG.enabled) Log.e(CallActivity.LOG.tag, "Unable to take uhd");
        DataChannelAction.UHD_FAILED.send("{\"error\":\"003\"}");

    }

}
