/*
 * An immutable language value with a non-null tag and name, compared on both fields.
 */
package app.live.model;

import kotlin.jvm.internal.Intrinsics;

public final class Language {
    public final String tag;
    public final String name;

    public Language(String tag, String name) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(name, "name");
        this.tag = tag;
        this.name = name;
    }

    @Override
    public boolean equals(Object $receiver) {
        // A Language is equal to itself at once. Otherwise the other object must be a Language
        // whose tag and name both match.
        if (this != $receiver) {
            if ($receiver instanceof Language) {
                Language language = (Language) $receiver;
                if (Intrinsics.areEqual(this.tag, language.tag)) {
                    if (Intrinsics.areEqual(this.name, language.name)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String tag = this.tag;
        // The hash is the tag's hash times 31 plus the name's hash, so equal tag and name give
        // equal hashes. The null branches cannot be taken, because the constructor rejects null
        // for both fields.
        int result = (tag != null ? tag.hashCode() : 0) * 31;
        String name = this.name;
        return result + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Language(tag=" + this.tag + ", name=" + this.name + ")";
    }
}
