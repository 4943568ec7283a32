/*
 * Handles LanguagesFetchFailed by putting the fixed SupportedLanguages.LANGUAGES list into state.
 * A failed load still leaves a usable language list, and the throwable is never read.
 */
package app.live.model;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class LanguagesFailedReducer extends Lambda<TranscriptState> implements Function2<TranscriptState, TranscriptPresenter.LanguagesFetchFailed, TranscriptState> {
  public static final LanguagesFailedReducer INSTANCE;

  @Override
  public TranscriptState invoke(final TranscriptState state, final TranscriptPresenter.LanguagesFetchFailed it) {
    // Mask 7 keeps history, live messages and display settings.
    return TranscriptState.copy(state, null,null, null,SupportedLanguages.LANGUAGES,7);
  }

  public LanguagesFailedReducer() {
    super(2);
  }

  static {
    INSTANCE = new LanguagesFailedReducer();
  }
}
