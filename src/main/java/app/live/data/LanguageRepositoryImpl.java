/*
 * Loads the available translation languages from the service at the live translation languages URL
 * and maps the response to domain Language objects through LanguageListMapper. Both dependencies
 * are required at construction.
 */
package app.live.data;

import app.room.RoomView.LiveTranslationLanguagesUrl;
import app.live.model.Language;
import app.live.model.LanguageSource;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import io.reactivex.rxjava3.core.Single;

public final class LanguageRepositoryImpl implements LanguageSource {
    public final LanguageService api;
    public final LiveTranslationLanguagesUrl liveTranslationUrl;

    public LanguageRepositoryImpl(LanguageService api, LiveTranslationLanguagesUrl liveTranslationUrl) {
        // A null argument throws here, at construction, rather than later inside loadLanguages.
        Intrinsics.checkNotNullParameter(api, "api");
        Intrinsics.checkNotNullParameter(liveTranslationUrl, "liveTranslationUrl");
        this.api = api;
        this.liveTranslationUrl = liveTranslationUrl;
    }

    @Override
    public Single<List<Language>> loadLanguages() {
        // The mapper turns the service response into a List<Language>, and an empty data list
        // gives an empty list. A failed fetch passes through map unchanged as an error of the
        // returned Single.
        Single<List<Language>> map = this.api.fetchLanguages(liveTranslationUrl.url).map(LanguageListMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(map, "api.fetchLanguage(liveTr\u2026a -> data.mapToDomain() }");
        return map;
    }
}
