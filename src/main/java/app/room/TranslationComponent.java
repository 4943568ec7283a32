/*
 * Declares the builders TranslationFeature casts and fills for its overlay, settings-panel and
 * history sub-components; ComponentModule is an empty class the factories only null-check.
 */
package app.room;

import app.history.HistoryComponent;
import app.live.presenter.SettingsPanelComponent;
import app.garleno.GarleNoComponent;

public interface TranslationComponent {

    GarleNoComponent.ComponentBuilder getViewComponent();

    SettingsPanelComponent.Builder getInteractorComponent();

    HistoryComponent.Listener getNetworkComponent();

    final class ComponentModule {
    }
}
