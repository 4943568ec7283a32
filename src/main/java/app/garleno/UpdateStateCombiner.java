/*
 * Turns each (sentences, font size) Pair from combineLatestArray into an UpdateState action. It
 * casts the first element to a List and the second to a FontSize, so elements of other types would
 * throw ClassCastException.
 */
package app.garleno;

import app.live.model.Settings;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

import kotlin.Pair;

public final class UpdateStateCombiner<T, R> implements Function {

  public static final UpdateStateCombiner INSTANCE = new UpdateStateCombiner();

  public UpdateStateCombiner() {
  }

  @Override
  public Object apply(Object value) {
    Pair it = (Pair) value;
    Object o = it.getFirst();
    List sentences = (List) o;
    Object o2 = it.getSecond();
    return new GarleNoInteractor.UpdateState(sentences, (Settings.Enabled.FontSize) o2);
  }
}
