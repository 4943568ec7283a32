package app.call.step;

/**
 * Lets a boolean through when it is true.
 */
public final class AgentBooleanFilter implements l.a.a.e.g {
  public static final AgentBooleanFilter INSTANCE = new AgentBooleanFilter();

  @Override
  public final boolean a(Object $source) {
    final Boolean source = ($source == null) ? ((Boolean) null) : ((Boolean) $source);
    int flag = GuestReadyStep.DEFAULT_FLAG;
    // A null input would throw when unboxed; only true passes the filter.
    return (source);
  }
}
