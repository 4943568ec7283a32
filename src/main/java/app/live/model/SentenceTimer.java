/*
 * Effect that waits for a sentence's configured timeout in milliseconds on the computation
 * scheduler. It then emits a SentenceTimedOutAction carrying that same sentence, which
 * TranscriptPresenter routes to removal from the live list.
 */
package app.live.model;

import app.reducer.Action;
import app.reducer.EffectSource;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public final class SentenceTimer implements EffectSource {
  public final Sentence sentence;
  public final Settings.Enabled.SentenceTimeOut sentenceTimeOut;

  public SentenceTimer(final Sentence sentence, final Settings.Enabled.SentenceTimeOut sentenceTimeOut) {
    this.sentence = sentence;
    this.sentenceTimeOut = sentenceTimeOut;
  }

  @Override
  public Single<Action> effect() {
    // The timer starts on subscription, not here; a value of 0 fires without delay.
    Single<Long> source = Single.timer(this.sentenceTimeOut.value, TimeUnit.MILLISECONDS, Schedulers.computation());
    Function<Long, Action> mapper = new Function<Long, Action>() {
      @Override
      public Action apply(final Long it) {
        return new SentenceTimedOutAction(sentence);
      }
    };
    return source.map(mapper);
  }
}
