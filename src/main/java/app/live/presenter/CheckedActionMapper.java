/*
 * Turns each checked state into an action: true yields the shared TranslationEnabled instance and
 * false the shared TranslationDisabled one.
 */
package app.live.presenter;

import app.reducer.Action;

import io.reactivex.rxjava3.functions.Function;

public final class CheckedActionMapper implements Function<Boolean, Action> {
  public static final CheckedActionMapper instance;

  @Override public Action apply(Boolean bool) {
    Boolean it = bool;
    return it.booleanValue() ? (Action) TranslationEnabled.instance :
        (Action) TranslationDisabled.instance;
  }

  static {
    instance = new CheckedActionMapper();
  }
}
