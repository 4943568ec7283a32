package app.room;

import app.live.data.LanguageRepositoryImpl;
import app.live.data.LanguageService;

import java.util.Objects;

import m.a.a;

/**
 * Builds a new language repository from the API and the languages URL on each get(); neither
 * dependency is null-checked here.
 */
public final class LiveTranslationRepositoryFactory implements a {
    public final TranslationComponent.ComponentModule module;
    public final a<LanguageService> networkApiProvider;
    public final a<RoomView.LiveTranslationLanguagesUrl> urlProvider;

    public LiveTranslationRepositoryFactory(TranslationComponent.ComponentModule module,
                                            a<LanguageService> networkApiProvider,
                                            a<RoomView.LiveTranslationLanguagesUrl> urlProvider) {
        this.module = module;
        this.networkApiProvider = networkApiProvider;
        this.urlProvider = urlProvider;
    }

    @Override
    public final Object get() {
        TranslationComponent.ComponentModule module = this.module;
        LanguageService networkApi = networkApiProvider.get();
        RoomView.LiveTranslationLanguagesUrl liveTranslationUrl = urlProvider.get();
        Objects.requireNonNull(module);
        return new LanguageRepositoryImpl(networkApi, liveTranslationUrl);
    }
}
