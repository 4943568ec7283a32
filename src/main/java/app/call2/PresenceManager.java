/*
 * Gathers presence statuses by uid into batches that are posted together on rtcc.bus, or forwards
 * a single status straight away.
 */
package app.call2;

import java.util.HashMap;
import java.util.Map;

import presence.events.PresenceRequestEvent;
import presence.events.PresenceUpdateEvent;
import app.util.Logger2;
import net.midanex.sdk.Rtcc;

public class PresenceManager {
    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.PRESENCE);

    public final Map<String, Integer> presence;
    public final Map<String, Integer> presenceUpdates;

    public interface PresenceListener {

        PresenceListener EMPTY = new PresenceListener() {};

    }

    public final Rtcc rtcc;
    public final PresenceListener listener;

    public PresenceManager(Rtcc rtcc, PresenceListener listener) {
        this.rtcc = rtcc;
        this.listener = listener;

        this.presence = new HashMap<>();
        this.presenceUpdates = new HashMap<>();
    }


    /**
     * When param is positive it is the batch size and cmdtype is the index of this entry. With
     * param 3, entries at cmdtype 0, 1 and 2 are stored, and the third one posts the map and
     * clears it. updt keeps update batches in a separate map from full ones. When param is zero or
     * less, one PresenceUpdateEvent is posted and neither map is touched.
     */
    public synchronized void handlePresence(int cmdtype, int maxstatus, int param, String uid, boolean updt) {
        if(param > 0) {
            Map<String, Integer> map = updt ? presenceUpdates : presence;
            map.put(uid, maxstatus);

            // the last entry of the batch posts the collected map
            if(cmdtype == param - 1) {
                rtcc.bus.post(new PresenceRequestEvent(map, updt));
                map.clear();
            }
        } else {
            rtcc.bus.post(new PresenceUpdateEvent(uid, maxstatus));
        }
    }
}
