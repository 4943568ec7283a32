/*
 * Predicate singleton that returns its Boolean input unboxed. A null input throws
 * NullPointerException on the unboxing return.
 */
package app.call.step;

import io.reactivex.rxjava3.functions.Predicate;

/**
 * Lets a boolean through when it is true.
 */
public final class AgentBooleanFilter implements Predicate<Object> {
  public static final AgentBooleanFilter INSTANCE = new AgentBooleanFilter();

  @Override
  public final boolean test(Object $source) {
    final Boolean source = ($source == null) ? ((Boolean) null) : ((Boolean) $source);
    int flag = GuestReadyStep.DEFAULT_FLAG;
    return (source);
  }
}
