/*
 * Defines the roster listener type with a no-op EMPTY instance, and a module constructed from an
 * Rtcc and a listener.
 */
package app.call2;

import app.util.Logger2;
import net.midanex.sdk.Rtcc;

public class RosterModule {
    private static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.ROSTER);

    public interface RosterListener {

        RosterListener EMPTY = new RosterListener() {};

    }

    public RosterModule(Rtcc rtcc, RosterListener listener) {
    }


}
