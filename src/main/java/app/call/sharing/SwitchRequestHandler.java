package app.call.sharing;

import android.text.TextUtils;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.CallActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.capability.CapabilityManager;

public class SwitchRequestHandler implements PermissionRequestDialog.PermissionRequestListener {
    public final CallActivity activity; // final
    public final String payload; // final

    public SwitchRequestHandler(CallActivity activity, String payload) {
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * Denial sends a cancel only when the payload holds a non-empty "id"; bad JSON sends nothing.
     */
    @Override
    public void onDeny() {
        CapabilityManager.getInstance();
        String requestId;
        try {
            requestId = new JSONObject(payload).optString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            requestId = null;
        }
        if (!TextUtils.isEmpty(requestId)) {
            try {
                JSONObject object = new JSONObject();
                object.put("requestId", requestId);
                DataChannelAction.SWITCH_CANCEL.send(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccept() {
        CapabilityManager store = CapabilityManager.getInstance();
        String uid = activity.call.rtcc.user().getUid();
        String requestUid = null;
        String requestId = null;
        try {
            JSONObject object = new JSONObject(payload);
            requestId = object.optString("id");
            requestUid = object.optString("uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // only the user the request is addressed to accepts it
        if (!TextUtils.isEmpty(requestUid) && requestUid.equals(uid)) {
            try {
                // The accepted id is stored before the accept message is sent.
                store.requestId = requestId;
                JSONObject object = new JSONObject();
                object.put("requestId", requestId);
                DataChannelAction.SWITCH_ACCEPT.send(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
