/*
 * Asynchronous supplier of the language list, delivered once as a Single.
 */
package app.live.model;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

public interface LanguageSource {
  Single<List<Language>> loadLanguages();
}
