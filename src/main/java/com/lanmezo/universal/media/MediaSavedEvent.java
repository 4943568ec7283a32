/*
 * Immutable pairing of a saved media session with its Metadata, passed around as one event.
 */
package com.lanmezo.universal.media;

import app.media.export.MediaPair;

public class MediaSavedEvent {
  public final MediaPair session;

  public final Metadata metadata;

  public MediaSavedEvent(MediaPair session, Metadata metadata) {
    this.session = session;
    this.metadata = metadata;
  }
}
