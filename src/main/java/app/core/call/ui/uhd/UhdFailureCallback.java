/*
 * Single-method callback used to report that a high-resolution capture or its sending failed.
 */
package app.core.call.ui.uhd;

/**
 * Told when a high-resolution picture could not be taken or sent.
 */
public interface UhdFailureCallback {
    void reportUhdFailure();
}
