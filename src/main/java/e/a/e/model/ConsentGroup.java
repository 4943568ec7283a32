/*
 * Groups a list of Language items under one type with a mandatory flag. The key passed to the
 * constructor is accepted but not stored.
 */
package e.a.e.model;

import app.live.model.Language;
import app.live.model.Settings;

import java.util.List;

public final class ConsentGroup {
    public final Settings.Enabled.LanguageISO6391 type;
    public final List<Language> items;
    public final boolean mandatory;

    public ConsentGroup(
            String key,
            Settings.Enabled.LanguageISO6391 type,
            List<Language> items,
            boolean mandatory
    ) {
        this.type = type;
        this.items = items;
        this.mandatory = mandatory;
    }
}
