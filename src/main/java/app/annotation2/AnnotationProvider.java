package app.annotation2;

import app.settings.Setting;

import java.util.List;

import io.reactivex.rxjava3.core.Single;

/**
 * Supplies the saved annotation settings as a list, wrapped in a Single.
 */
public interface AnnotationProvider {
    Single<List<Setting>> loadAnnotations();
}
