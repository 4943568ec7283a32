package app.diagnostics;

import java.io.File;
import java.io.FilenameFilter;

/**
 *
 * Filters log files based on their full name suffix.
 *
 */
public class SuffixFilter implements FilenameFilter {
    public final String suffix;


    public SuffixFilter(String suffix) {
        this.suffix = suffix;
    }


    /**
     * The match is case-sensitive and covers the full suffix, the leading dot included.
     */
    @Override
    public boolean accept(File dir, String name) {
        return name.endsWith(suffix);
    }
}
