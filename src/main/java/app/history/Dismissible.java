/*
 * Single-method contract for something that can close the history screen.
 */
package app.history;

public interface Dismissible {
    public void close();
}
