package app.call.step;

import app.session.state.UsecaseBuilder;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Moves the guest-ready step on to the consent step once the boolean result arrives.
 */
public final class StepResultCallback implements Consumer<Object> {
  public final GuestReadyStep step;

  public final UsecaseBuilder context;

  public StepResultCallback(GuestReadyStep step, UsecaseBuilder context) {
    this.step = step;
    this.context = context;
  }

  @Override
  public final void accept(Object $result) {
    final Boolean result = ($result == null) ? ((Boolean) null) : ((Boolean) $result);
    // The boolean value is not read; any result, including null or false, moves the step on to the
    // consent step.
    this.step.succeed(ConsentStep.createStep(this.context));
  }
}
