/*
 * Two-call start/stop contract; TranscriptPresenter turns each call into an action.
 */
package app.live.model;

public interface Lifecycle {
  void start();

  void stop();
}
