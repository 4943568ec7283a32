/*
 * Handles StopAction by rebuilding TranscriptState with a display-settings copy whose flag
 * argument is false. Mask 11 keeps history, live messages and languages, so only display settings
 * change.
 */
package app.live.model;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class DisableReducer extends Lambda<TranscriptState> implements Function2<TranscriptState, TranscriptPresenter.StopAction, TranscriptState> {
  public static final DisableReducer INSTANCE;

  @Override
  public TranscriptState invoke(final TranscriptState state, final TranscriptPresenter.StopAction it) {
    return TranscriptState.copy(state, null,null, LiveTranslationDisplaySettings.copy(state.displaySettings, false,null,null,null,14), null,11);
  }

  public DisableReducer() {
    // Passes arity two to the Kotlin Lambda base.
    super(2);
  }

  static {
    INSTANCE = new DisableReducer();
  }
}
