/*
 * Holds one consent prompt: the title, message, terms link and the two button labels, plus a
 * status. The texts are fixed at construction, while status can change afterwards. toString prints
 * every field and the current status.
 */
package app.sdk.call.consent;

public final class Consent {

    public enum Status {
        PENDING, ACCEPTED, REFUSED
    }

    public final int id;

    public final String title;

    public final String message;

    public final String termsLabel;

    public final String termsUrl;

    public final String positiveButton;

    public final String negativeButton;

    /**
     * Every new instance starts as PENDING. This is the only field that can be reassigned after
     * construction.
     */
    public Status status = Status.PENDING;

    public Consent(int id, String title, String message, String termsLabel, String termsUrl, String positiveButton,
                   String negativeButton) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.termsLabel = termsLabel;
        this.termsUrl = termsUrl;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    @Override
    public String toString() {
        // Prints the terms label and link after the button labels, not in constructor order.
        return "Consent{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", positiveButton='" + positiveButton + '\'' +
                ", negativeButton='" + negativeButton + '\'' +
                ", termsLabel='" + termsLabel + '\'' +
                ", termsUrl='" + termsUrl + '\'' +
                ", status=" + status +
                '}';
    }
}
