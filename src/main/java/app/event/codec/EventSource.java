package app.event.codec;

import app.annotation3.AnnotationParameters;

/**
 * Supplies annotation parameters decoded from incoming in-band messages.
 */
public interface EventSource {
  l.a.a.b.d<AnnotationParameters> getInBandMessages();
}
