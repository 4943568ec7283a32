/*
 * Marker interface with no members.
 */
package app.eventbus;

public interface EventMarker {

}
