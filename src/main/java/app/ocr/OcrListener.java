/*
 * Marker interface with no methods; OcrCallback casts implementations to a concrete handler type.
 */
package app.ocr;

public interface OcrListener {
}
