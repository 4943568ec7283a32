/*
 * Empty marker type; SpokenLanguagesProvider casts its instance to DaggerCallComponent.
 */
package app.call;

public interface SdkComponent {
}
