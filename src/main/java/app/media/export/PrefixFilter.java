/*
 * A FilenameFilter accepting only names that start with the stored prefix, compared
 * case-sensitively through String.startsWith.
 */
package app.media.export;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFilter implements FilenameFilter {
    public final String prefix;

    public PrefixFilter(final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
