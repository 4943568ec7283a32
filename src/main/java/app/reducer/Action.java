package app.reducer;

/**
 * Marker for the actions that are published to a store and reduced into new states.
 */
public interface Action {
}
