/*
 * Handles StartAction by rebuilding TranscriptState with a display-settings copy whose flag
 * argument is true. Mask 11 keeps history, live messages and languages, so only display settings
 * change.
 */
package app.live.model;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class EnableReducer extends Lambda<TranscriptState> implements Function2<TranscriptState, TranscriptPresenter.StartAction, TranscriptState> {
  public static final EnableReducer INSTANCE;

  @Override
  public TranscriptState invoke(final TranscriptState state, final TranscriptPresenter.StartAction it) {
    return TranscriptState.copy(state, null,null, LiveTranslationDisplaySettings.copy(state.displaySettings, true,null,null,null,14), null,11);
  }

  public EnableReducer() {
    // Passes arity two to the Kotlin Lambda base.
    super(2);
  }

  static {
    INSTANCE = new EnableReducer();
  }
}
