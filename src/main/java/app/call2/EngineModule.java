package app.call2;

import app.util.Logger2;

public class EngineModule {

    public static final Logger2 LOG = Logger2.forCategory(Logger2.LogCategory.ENGINE);

    /**
     * The callback argument is accepted and ignored.
     */
    public EngineModule(EngineCallback engineCallback) {
    }

    public interface EngineCallback {

        EngineCallback DEFAULT = new EngineCallback() {
        };
    }
}
