/*
 * Handles SelectLanguageAction by writing the chosen language into the third slot of a copied
 * LiveTranslationDisplaySettings, the slot the initial state leaves null.
 */
package app.live.model;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class SentenceTimeOutReducer extends Lambda<TranscriptState> implements Function2<TranscriptState, SelectLanguageAction, TranscriptState> {
  public static final SentenceTimeOutReducer INSTANCE;

  @Override
  public TranscriptState invoke(final TranscriptState state, final SelectLanguageAction it) {
    // Outer mask 11 replaces only displaySettings.
    return TranscriptState.copy(state, null,null, LiveTranslationDisplaySettings.copy(state.displaySettings, false,null, it.language,null,11), null,11);
  }

  public SentenceTimeOutReducer() {
    super(2);
  }

  static {
    INSTANCE = new SentenceTimeOutReducer();
  }
}
