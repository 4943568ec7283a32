/*
 * Single-method interface for objects whose contents can be cleared.
 */
package app.annotation3;

public interface Clearable {
    void clear();
}
