package app.diagnostics;

/**
 * Token type passed to the build-info constructors.
 */
public class Marker {
}
