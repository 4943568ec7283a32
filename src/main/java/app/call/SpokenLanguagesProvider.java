/*
 * Lazily builds one call subcomponent from the SDK component and keeps it; Universal.init stores
 * an instance of this class as the StartState. The first call to spokenLanguages checks its
 * arguments and builds the subcomponent, and later calls return the cached one, ignoring their
 * arguments.
 */
package app.call;

import app.room.RoomView;
import app.live.data.LiveTranslationEntity;
import dagger.internal.Preconditions;

public final class SpokenLanguagesProvider implements StartState {
    public final SdkComponent sdkComponent;

    public SpokenLanguagesProvider(SdkComponent sdkComponent) {
        this.sdkComponent = sdkComponent;
    }

    public CallComponent component;
    public CallSubcomponent spokenLanguages;

    public CallSubcomponent spokenLanguages(LiveTranslationEntity useCaseSettings, RoomView.Role role, RoomView.LocaleLanguage localeLanguage, String baseUrlEnvironment) {
        CallSubcomponent current = spokenLanguages;
        if (null == current) {
            // The SDK component must be a DaggerCallComponent; any other SdkComponent fails here
            // with ClassCastException.
            DaggerCallComponent daggerComponent = ((DaggerCallComponent) sdkComponent).component;
            RoomView.LiveTranslationLanguagesUrl languagesUrl = new RoomView.LiveTranslationLanguagesUrl(baseUrlEnvironment + "v3/spokenLanguages");
            // Each check throws on a null value before anything is cached, so a failed call leaves
            // the field null and the next call tries again.
            Preconditions.checkBuilderRequirement(useCaseSettings, LiveTranslationEntity.class);
            Preconditions.checkBuilderRequirement(role, RoomView.Role.class);
            Preconditions.checkBuilderRequirement(localeLanguage, RoomView.LocaleLanguage.class);
            Preconditions.checkBuilderRequirement(languagesUrl, RoomView.LiveTranslationLanguagesUrl.class);
            current = new DaggerCallComponent.CallSubcomponentImpl(daggerComponent, new CallSubcomponent.Builder(), useCaseSettings, role, localeLanguage, languagesUrl, null);

            spokenLanguages = current;

        }
        return current;
    }
}
