package app.live.data;

import app.room.LiveTranslationLanguagesUrl;
import app.live.model.Language;
import app.live.model.LanguageSource;

import f.w.c.j_2;

import java.util.List;

import l.a.a.b.h;

/**
 * Language source that fetches the list from the API at the configured live translation URL.
 */
public final class LanguageRepositoryImpl implements LanguageSource {
    public final LanguageService api;
    public final LiveTranslationLanguagesUrl liveTranslationUrl;

    public LanguageRepositoryImpl(LanguageService api, LiveTranslationLanguagesUrl liveTranslationUrl) {
        j_2.e(api, "api");
        j_2.e(liveTranslationUrl, "liveTranslationUrl");
        this.api = api;
        this.liveTranslationUrl = liveTranslationUrl;
    }

    @Override
    public h<List<Language>> fetchLanguages() {
        // The response entity is converted to domain Language objects by LanguageListMapper.
        h<List<Language>> map = this.api.fetchLanguage(liveTranslationUrl.url).d(LanguageListMapper.INSTANCE);
        j_2.d(map, "api.fetchLanguage(liveTr\u2026a -> data.mapToDomain() }");
        return map;
    }
}
