/*
 * Maps each TranscriptState from a store to its display font size. GarleNoInteractor maps with the
 * shared INSTANCE to build its font-size stream.
 */
package app.garleno;

import app.live.model.TranscriptState;

import io.reactivex.rxjava3.functions.Function;

public final class FontSizeSelector<T, R> implements Function {

  public static final FontSizeSelector INSTANCE = new FontSizeSelector();

  public FontSizeSelector() {
  }

  @Override
  public Object apply(Object it) {
    return ((TranscriptState) it).displaySettings.fontSize;
  }
}
