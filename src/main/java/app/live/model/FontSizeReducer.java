/*
 * Handles SetFontSizeAction by putting the action's font size into a copied
 * LiveTranslationDisplaySettings, in the slot the constructor uses for font size.
 */
package app.live.model;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class FontSizeReducer extends Lambda<TranscriptState> implements Function2<TranscriptState, TranscriptPresenter.SetFontSizeAction, TranscriptState> {
  public static final FontSizeReducer INSTANCE;

  @Override
  public TranscriptState invoke(final TranscriptState state, final TranscriptPresenter.SetFontSizeAction it) {
    // Mask 11 on the outer copy replaces only displaySettings, so history, live messages and
    // languages carry over.
    return TranscriptState.copy(state, null,null, LiveTranslationDisplaySettings.copy(state.displaySettings, false, it.fontSize, null,null,13), null,11);
  }

  public FontSizeReducer() {
    super(2);
  }

  static {
    INSTANCE = new FontSizeReducer();
  }
}
