/*
 * Marker interface with no methods; QualityCallback casts its listener to a report-task listener.
 */
package app.quality;

public interface QualityListener {
}
