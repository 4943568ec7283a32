package app.call.step;

/**
 * Lets a boolean through when it is true.
 */
public final class ScenarioBooleanFilter implements l.a.a.e.g {
  public static final ScenarioBooleanFilter INSTANCE = new ScenarioBooleanFilter();

  @Override
  public final boolean a(Object $source) {
    final Boolean source = ($source == null) ? ((Boolean) null) : ((Boolean) $source);
    int mode = FetchReferenceStep.DEFAULT_MODE;
    // A null input would throw when unboxed; only true passes the filter.
    return (source);
  }
}
