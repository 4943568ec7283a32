/*
 * Maps each TranscriptState to its liveMessages list. GarleNoInteractor maps with the shared
 * INSTANCE to build the sentence stream it pairs with font size.
 */
package app.garleno;

import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class LiveMessagesSelector<T, R> implements Function {

  public static final LiveMessagesSelector INSTANCE = new LiveMessagesSelector();

  public LiveMessagesSelector() {
  }

  @Override
  public Object apply(Object it) {
    return ((TranscriptState) it).liveMessages;
  }
}
