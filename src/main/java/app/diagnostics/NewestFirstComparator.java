package app.diagnostics;

import java.io.File;
import java.util.Comparator;

/**
 *
 * Sorts log files by name (prefixed by timestamp) in descending order.
 *
 */
public class NewestFirstComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Comparing strings works only while the timestamps have the same number of digits.
        return ((File) o2).getName().compareTo(((File) o1).getName());
    }
}
