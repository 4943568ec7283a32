/*
 * Keeps the set of capability codes advertised to the other side over a data channel. Changes are
 * staged in pendingAdd and pendingRemove, and flushCapabilities applies them. Before applying
 * them, it sends them as a CAPABILITIES_UPDATE, but only while a request is active. onRequest
 * turns notifications on and answers with the applied set, and onCancel turns them off. The toggle
 * and preset methods stage fixed groups of codes and flush at once.
 */
package app.capability;

import com.lanmezo.universal.internal.model.DataChannelAction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapabilityManager {
    public static String tag;

    public String requestId;

    public boolean notifyEnabled;

    public static CapabilityManager instance;

    /**
     * Lazily creates the shared instance. The second null check inside the lock stops two threads
     * that both saw null from creating two managers.
     */
    public static CapabilityManager getInstance() {
        if (instance == null) {
            synchronized (CapabilityManager.class) {
                if (instance == null) {
                    instance = new CapabilityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Copy-on-write sets let the unsynchronized preset methods add codes while a synchronized
     * flush is copying or iterating them.
     */
    public final Set<String> capabilities = new CopyOnWriteArraySet<>();
    public final Set<String> pendingAdd = new CopyOnWriteArraySet<>();
    public final Set<String> pendingRemove = new CopyOnWriteArraySet<>();

    public synchronized void flushCapabilities() {
        // The snapshots record which staged codes this flush handles, so only those are cleared at
        // the end. A code staged after the copy stays pending for the next flush.
        final Set<String> oldPendingAdd = new HashSet<>(this.pendingAdd);
        final Set<String> oldPendingRemove = new HashSet<>(this.pendingRemove);

        if (notifyEnabled) {
            final JSONObject json = new JSONObject();
            try {
                json.put("requestId", requestId);
                json.put("add", new JSONArray(this.pendingAdd));
                json.put("remove", new JSONArray(this.pendingRemove));
            } catch (JSONException e) {
                // ignore
            }

            // The update carries the requestId saved by the last onRequest, which may be null.
            DataChannelAction.CAPABILITIES_UPDATE.send(json.toString());

        }

        // we only want to update capability set after a notification is sent
        capabilities.addAll(this.pendingAdd);
        // Removal runs after addition, so a code staged both ways ends up absent. For example,
        // "fl" in both sets is added, then removed.
        capabilities.removeAll(this.pendingRemove);

        this.pendingAdd.removeAll(oldPendingAdd);
        this.pendingRemove.removeAll(oldPendingRemove);
    }

    /**
     * The other side asks for the capabilities ({"id": ...}): they are answered at once, and each
     * later change is sent with that request id until the request is cancelled.
     */
    public synchronized void onRequest(String json) {
        try {
            // A missing id or unparsable text leaves requestId null, yet notifications are still
            // turned on below.
            requestId = new JSONObject(json).optString("id", null);
        } catch (JSONException e) {
            requestId = null;
        }
        notifyEnabled = true;
        final JSONObject response = new JSONObject();
        try {
            response.put("requestId", requestId);
            // The response lists only applied capabilities; anything still staged in the pending
            // sets is not included.
            response.put("capabilities", new JSONArray(capabilities));
        } catch (JSONException e) {
            // ignore
        }
        DataChannelAction.CAPABILITIES_RESPONSE.send(response.toString());
    }

    /**
     * The other side no longer follows the capabilities: changes are kept without being sent.
     */
    public synchronized void onCancel() {
        // Pending changes are still applied to the set on later flushes, and requestId is kept for
        // a later request.
        notifyEnabled = false;
    }

    public void setCapabilityEnabled(boolean enabled){
        if (enabled){
            // A single code is staged and flushed at once, so each call sends its own update while
            // notifications are on.
            pendingAdd.addAll(Arrays.asList("aa"));
            flushCapabilities();
        }else {
            pendingRemove.addAll(Arrays.asList("aa"));
            flushCapabilities();
        }
    }

    public void applyPresetA() {
        // This removes eight codes and adds "ns". applyPresetG does exactly the reverse.
        pendingRemove.addAll(Arrays.asList("sn","zo","fl", "oc", "cb", "cc", "uh", "cp"));

        pendingAdd.addAll(Arrays.asList("ns"));
        flushCapabilities();
    }

    public void applyPresetB() {
        // Nothing is removed here, so codes from earlier presets stay. applyPresetC stages the
        // same ten codes in a different order.
        pendingAdd.addAll(Arrays.asList("sn","zo","fl","ga","oc", "cb", "cc", "uh","sc", "cp"));

        flushCapabilities();
    }

    public void applyPresetC() {
        pendingAdd.addAll(Arrays.asList("sn","zo","ga", "oc", "cb", "uh","sc", "cc", "cp","fl"));

        flushCapabilities();
    }

    public void applyPresetD() {
        // This is the same group as applyPresetB without "fl", which is removed instead.
        pendingAdd.addAll(Arrays.asList("sn","zo", "ga", "oc", "cb", "uh","sc", "cc", "cp"));

        pendingRemove.addAll(Arrays.asList("fl"));
        flushCapabilities();
    }

    public void applyPresetE() {
        // applyPresetF stages exactly these six codes for addition, undoing this preset.
        pendingRemove.addAll(Arrays.asList("sn","zo","fl", "oc", "uh", "cc"));

        flushCapabilities();
    }


    public void applyPresetF() {
        pendingAdd.addAll(Arrays.asList("sn","zo","fl", "oc", "uh", "cc"));


        flushCapabilities();
    }

    public void applyPresetG() {
        pendingAdd.addAll(Arrays.asList("sn","zo","fl", "oc", "cb", "cc", "uh", "cp"));

        pendingRemove.addAll(Arrays.asList("ns"));
        flushCapabilities();
    }

    public void applyPresetH() {
        // "cc" is listed twice but the set holds it once, so seven distinct codes are staged and
        // "cb" is left untouched.
        pendingRemove.addAll(Arrays.asList("sn","zo","fl", "oc", "cc", "uh", "cc", "cp"));

        flushCapabilities();
    }

}
