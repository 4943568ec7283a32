/*
 * Handles LanguagesFetched by storing the fetched language list in TranscriptState, replacing any
 * previous list.
 */
package app.live.model;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class LanguagesLoadedReducer extends Lambda<TranscriptState> implements Function2<TranscriptState, TranscriptPresenter.LanguagesFetched, TranscriptState> {
  public static final LanguagesLoadedReducer INSTANCE;

  @Override
  public TranscriptState invoke(final TranscriptState state, final TranscriptPresenter.LanguagesFetched it) {
    // Mask 7 = 1+2+4, so only languages comes from the argument.
    return TranscriptState.copy(state, null,null, null, it.languages,7);
  }

  public LanguagesLoadedReducer() {
    super(2);
  }

  static {
    INSTANCE = new LanguagesLoadedReducer();
  }
}
