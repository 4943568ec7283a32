package app.annotation2;

import app.settings.Setting;

import java.util.List;

import l.a.a.b.h;

/**
 * Supplies the saved annotation settings as a list, wrapped in h.
 */
public interface AnnotationProvider {
    h<List<Setting>> loadAnnotations();
}
