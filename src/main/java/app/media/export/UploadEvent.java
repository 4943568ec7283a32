/*
 * Upload state event for a MediaPair and its Metadata, with five possible states.
 */
package app.media.export;

import com.lanmezo.universal.media.Metadata;

public class UploadEvent {
    public enum UploadState {
        UPLOADING, CANCELLED, SUCCESS, FAILURE, RESCHEDULED
    }

    public UploadEvent(MediaPair mediaPair, Metadata metadata, UploadState state) {
    }
}
