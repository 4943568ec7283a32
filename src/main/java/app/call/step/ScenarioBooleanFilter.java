/*
 * Predicate singleton that returns its Boolean input unboxed. A null input throws
 * NullPointerException when the value is unboxed for return.
 */
package app.call.step;

import io.reactivex.rxjava3.functions.Predicate;

/**
 * Lets a boolean through when it is true.
 */
public final class ScenarioBooleanFilter implements Predicate<Object> {
  public static final ScenarioBooleanFilter INSTANCE = new ScenarioBooleanFilter();

  @Override
  public final boolean test(Object $source) {
    final Boolean source = ($source == null) ? ((Boolean) null) : ((Boolean) $source);
    int mode = FetchReferenceStep.DEFAULT_MODE;
    return (source);
  }
}
