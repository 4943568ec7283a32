/*
 * Marker action with one shared instance, produced when the user turns the translation switch off.
 */
package app.live.presenter;

import app.reducer.Action;

public final class TranslationDisabled
  implements Action
{
  public static final TranslationDisabled instance;
  
  static
  {
    TranslationDisabled localTranslationDisabled = new TranslationDisabled();
    instance = localTranslationDisabled;
  }
}
