/*
 * Exposes a stream of annotation parameters decoded from in-band messages; EventMessageMapper
 * implements it by returning its replayed decoded stream.
 */
package app.event.codec;

import app.annotation3.AnnotationParameters;
import io.reactivex.rxjava3.core.Observable;

public interface EventSource {
  Observable<AnnotationParameters> getInBandMessages();
}
