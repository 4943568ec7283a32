package app.live.model;

import app.reducer.Action;

import f.w.c.j_2;

/**
 * Action selecting a translation language. A null language is rejected in the constructor.
 */
public final class SelectLanguageAction
        implements Action {
    public final Language language;

    public SelectLanguageAction(Language language) {
        j_2.e(language, "language");
        this.language = language;
    }

    @Override
    public boolean equals(Object $receiver) {
        if (this != $receiver) {
            if ($receiver instanceof SelectLanguageAction) {
                SelectLanguageAction selectLanguageAction = (SelectLanguageAction) $receiver;
                if (j_2.a(this.language, selectLanguageAction.language)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Language language = this.language;
        // Hash is the language's own hash, so it matches equality by tag and name.
        return language != null ? language.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "SelectLanguage(language=" + this.language + ")";
    }
}
