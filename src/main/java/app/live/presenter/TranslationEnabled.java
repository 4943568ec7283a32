/*
 * Marker action with one shared instance, produced when the user turns the translation switch on.
 */
package app.live.presenter;

import app.reducer.Action;

public final class TranslationEnabled
  implements Action
{
  public static final TranslationEnabled instance;
  
  static
  {
    TranslationEnabled localTranslationEnabled = new TranslationEnabled();
    instance = localTranslationEnabled;
  }
}
