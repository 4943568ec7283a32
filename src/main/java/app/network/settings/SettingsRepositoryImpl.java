package app.network.settings;

import app.annotation2.AnnotationProvider;
import app.annotation.SettingsUrl;
import app.settings.Setting;

import java.util.List;

import l.a.a.b.h;

public final class SettingsRepositoryImpl implements AnnotationProvider {
    public final SettingsService api;
    public final SettingsUrl settingsUrl;

    public SettingsRepositoryImpl(SettingsService api, SettingsUrl settingsUrl) {
        this.api = api;
        this.settingsUrl = settingsUrl;
    }

    @Override
    public h<List<Setting>> loadAnnotations() {
        // Each call issues a new request to the configured settings URL and converts the response
        // into Setting entries through SettingsMapper.
        h settings = api.fetchSettings(settingsUrl.url).d(SettingsMapper.instance);
        return settings;
    }
}
