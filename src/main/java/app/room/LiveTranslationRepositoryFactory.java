/*
 * Provides a new LanguageRepositoryImpl on every get(), built from the LanguageService and the
 * languages URL value supplied by the two providers.
 */
package app.room;

import app.live.data.LanguageRepositoryImpl;
import app.live.data.LanguageService;

import java.util.Objects;

import javax.inject.Provider;

public final class LiveTranslationRepositoryFactory implements Provider {
    public final TranslationComponent.ComponentModule module;
    public final Provider<LanguageService> networkApiProvider;
    public final Provider<RoomView.LiveTranslationLanguagesUrl> urlProvider;

    public LiveTranslationRepositoryFactory(TranslationComponent.ComponentModule module,
                                            Provider<LanguageService> networkApiProvider,
                                            Provider<RoomView.LiveTranslationLanguagesUrl> urlProvider) {
        this.module = module;
        this.networkApiProvider = networkApiProvider;
        this.urlProvider = urlProvider;
    }

    @Override
    public final Object get() {
        TranslationComponent.ComponentModule module = this.module;
        LanguageService networkApi = networkApiProvider.get();
        RoomView.LiveTranslationLanguagesUrl liveTranslationUrl = urlProvider.get();
        // Both providers run before this check, so a null module still triggers their work before
        // NullPointerException is thrown.
        Objects.requireNonNull(module);
        return new LanguageRepositoryImpl(networkApi, liveTranslationUrl);
    }
}
