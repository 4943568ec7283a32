package e.a.e.network;

/** Marker type for the second parameter of the ApiResponse constructor. */
public class EmptyPlaceholder {
}
