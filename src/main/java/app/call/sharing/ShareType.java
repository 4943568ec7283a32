package app.call.sharing;

/**
 * Kinds of content that can be shared; INVALID marks no valid choice.
 */
public enum ShareType {
    INVALID,
    IMAGE_GALLERY,
    IMAGE_CAMERA,
    IMAGE_SNAPSHOT,
    WEB,
    SCREEN
}
