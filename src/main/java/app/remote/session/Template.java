/*
 * Immutable value of a proposition: its title, the label of the accept action, and whether a
 * signature must come with acceptance.
 */
package app.remote.session;

/**
 * The proposition of a usecase: the terms the guest is asked to accept, and sign when required.
 */
public final class Template {
  public final String title;
  public final String acceptLabel;
  public final boolean signatureRequired;

  public Template(String title, String acceptLabel, boolean signatureRequired) {
    this.title = title;
    this.acceptLabel = acceptLabel;
    this.signatureRequired = signatureRequired;
  }
}
