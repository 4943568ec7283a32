/*
 * Builds the RoomView for a call from five injected providers. Every get reads all five values,
 * checks that none is null, then builds a new RoomComponent from them and returns its
 * translationFeature binding.
 */
package app.call;

import app.lookup.ServiceLocator;
import app.room.RoomComponent;
import app.room.TranslationComponent;
import app.room.RoomView;
import app.live.data.LiveTranslationEntity;

import java.util.Objects;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class UseCaseProvider implements Provider<RoomView> {
    public final CallSubcomponent.Builder factory;
    public final Provider<LiveTranslationEntity> useCaseSettingsProvider;
    public final Provider<RoomView.Role> userRoleProvider;
    public final Provider<RoomView.LocaleLanguage> localeProvider;
    public final Provider<RoomView.LiveTranslationLanguagesUrl> liveTranslationUrlProvider;
    public final Provider<ServiceLocator> networkConnectorProvider;

    public UseCaseProvider(CallSubcomponent.Builder factory, Provider<LiveTranslationEntity> useCaseSettingsProvider, Provider<RoomView.Role> userRoleProvider, Provider<RoomView.LocaleLanguage> localeProvider, Provider<RoomView.LiveTranslationLanguagesUrl> liveTranslationUrlProvider, Provider<ServiceLocator> networkConnectorProvider) {
        this.factory = factory;
        this.useCaseSettingsProvider = useCaseSettingsProvider;
        this.userRoleProvider = userRoleProvider;
        this.localeProvider = localeProvider;
        this.liveTranslationUrlProvider = liveTranslationUrlProvider;
        this.networkConnectorProvider = networkConnectorProvider;
    }

    @Override
    public RoomView get() {
        // All five providers are called before any check, so each one runs even when an earlier
        // one returns null.
        LiveTranslationEntity useCaseSettings = useCaseSettingsProvider.get();
        RoomView.Role userRole = userRoleProvider.get();
        RoomView.LocaleLanguage localeLanguage = localeProvider.get();
        RoomView.LiveTranslationLanguagesUrl liveTranslationUrl = liveTranslationUrlProvider.get();
        ServiceLocator networkConnector = networkConnectorProvider.get();
        // Each check throws on a null value, naming the missing type, before the room component is
        // built.
        Preconditions.checkBuilderRequirement(useCaseSettings, LiveTranslationEntity.class);
        Preconditions.checkBuilderRequirement(userRole, RoomView.Role.class);
        Preconditions.checkBuilderRequirement(localeLanguage, RoomView.LocaleLanguage.class);
        Preconditions.checkBuilderRequirement(liveTranslationUrl, RoomView.LiveTranslationLanguagesUrl.class);
        Preconditions.checkBuilderRequirement(networkConnector, ServiceLocator.class);
        // Builds the room component and hands out its room binding
        RoomView room = new RoomComponent(new TranslationComponent.ComponentModule(), useCaseSettings, userRole, localeLanguage, liveTranslationUrl, networkConnector).translationFeature.get();
        // Throws NullPointerException if the binding yields null, so callers never receive a null
        // room.
        Objects.requireNonNull(room, "Cannot return null from a non-@Nullable @Provides method");
        return room;
    }
}
