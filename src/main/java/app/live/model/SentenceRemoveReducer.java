/*
 * Handles SentenceTimedOutAction by dropping the timed-out sentence from the live list while
 * history keeps it.
 */
package app.live.model;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import java.util.List;

public final class SentenceRemoveReducer extends Lambda<TranscriptState> implements Function2<TranscriptState, SentenceTimedOutAction, TranscriptState> {
  public static final SentenceRemoveReducer INSTANCE;

  @Override
  public TranscriptState invoke(final TranscriptState state, final SentenceTimedOutAction it) {
    // Works on a copy, so the old state's list is left untouched.
    final List<Sentence> liveMessages = CollectionsKt.toMutableList(state.liveMessages);
    // Removes only the first equal element, and sentences with the same text and color cannot be
    // told apart. A sentence that is already gone leaves the list unchanged.
    liveMessages.remove(it.sentence);

    return TranscriptState.copy(state, null, liveMessages, null, null, 13);
  }

  public SentenceRemoveReducer() {
    super(2);
  }

  static {
    INSTANCE = new SentenceRemoveReducer();
  }
}
