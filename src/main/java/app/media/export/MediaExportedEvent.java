/*
 * Event posted on the Rtcc bus after a media pair is exported.
 */
package app.media.export;

import com.lanmezo.universal.media.Metadata;

public class MediaExportedEvent {

    public MediaExportedEvent(final MediaPair session, final Metadata metadata) {

    }

}
