package app.call2;

import app.util.Logger2;
import net.midanex.sdk.Jni;

public class EngineModule {

    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.ENGINE);

    /**
     * The callback argument is accepted and ignored.
     */
    public EngineModule(EngineCallback engineCallback) {
    }

    /**
     * Sets how long the engine waits for a silent remote party before it ends the call.
     */
    public boolean setDeadPartyTimeout(int timeout) {
        return Jni.nSetDeadPartyTimeout(timeout);
    }

    public interface EngineCallback {

        EngineCallback DEFAULT = new EngineCallback() {
        };
    }
}
