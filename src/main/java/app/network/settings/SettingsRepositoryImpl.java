/*
 * Supplies settings by fetching them from the configured URL through the service and mapping the
 * payload with SettingsMapper, so callers get a Single that emits the finished list.
 */
package app.network.settings;

import app.annotation2.AnnotationProvider;
import app.annotation.AnnotationView.SettingsUrl;
import app.settings.Setting;

import java.util.List;

import io.reactivex.rxjava3.core.Single;

public final class SettingsRepositoryImpl implements AnnotationProvider {
    public final SettingsService api;
    public final SettingsUrl settingsUrl;

    public SettingsRepositoryImpl(SettingsService api, SettingsUrl settingsUrl) {
        this.api = api;
        this.settingsUrl = settingsUrl;
    }

    @Override
    public Single<List<Setting>> loadAnnotations() {
        // Errors from the fetch or the mapping reach the subscriber unchanged.
        return api.fetchSettings(settingsUrl.url).map(SettingsMapper.instance);
    }
}
