/*
 * Single-method callback, so a lambda can implement it.
 */
package app.call2.callbacks;

/**
 * Receives the data events of a call: the text the engine reports with the low byte of the event
 * reason.
 */
public interface DataListener {
    void process(String text, int value);
}
