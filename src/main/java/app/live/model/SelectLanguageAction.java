/*
 * An action that carries a chosen, non-null Language. Two such actions are equal when their
 * languages match on tag and name.
 */
package app.live.model;

import app.reducer.Action;

import kotlin.jvm.internal.Intrinsics;

public final class SelectLanguageAction
        implements Action {
    public final Language language;

    public SelectLanguageAction(Language language) {
        Intrinsics.checkNotNullParameter(language, "language");
        this.language = language;
    }

    @Override
    public boolean equals(Object $receiver) {
        if (this != $receiver) {
            if ($receiver instanceof SelectLanguageAction) {
                SelectLanguageAction selectLanguageAction = (SelectLanguageAction) $receiver;
                if (Intrinsics.areEqual(this.language, selectLanguageAction.language)) {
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
        // The hash delegates to the language, so equal languages give equal action hashes. The
        // null branch cannot be taken, because the constructor rejects null.
        return language != null ? language.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "SelectLanguage(language=" + this.language + ")";
    }
}
