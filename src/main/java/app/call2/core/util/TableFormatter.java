/*
 * Builds the table in two passes: first the width of every column over the headers and all rows,
 * then the framed text line by line. The headers fix the number of columns.
 */
package app.call2.core.util;

/**
 * Formats rows of text as a plain-text table for log messages.
 */
public final class TableFormatter {

    private TableFormatter() {
    }

    /**
     * Lays the headers and rows out in columns as wide as their longest cell, framed with "+", "-"
     * and "|"; rows may be shorter than the headers, and a null cell prints as "null".
     */
    public static String format(String[] headers, String[][] rows) {
        final int[] widths = new int[headers.length];
        for (int i = 0; i < headers.length; i++) {
            widths[i] = String.valueOf(headers[i]).length();
        }
        for (String[] row : rows) {
            // Cells beyond the header count are left out of the widths and are never printed.
            for (int i = 0; i < row.length && i < widths.length; i++) {
                widths[i] = Math.max(widths[i], String.valueOf(row[i]).length());
            }
        }
        final StringBuilder builder = new StringBuilder();
        appendSeparator(builder, widths);
        appendRow(builder, widths, headers);
        appendSeparator(builder, widths);
        for (String[] row : rows) {
            appendRow(builder, widths, row);
        }
        appendSeparator(builder, widths);
        return builder.toString();
    }

    private static void appendSeparator(StringBuilder builder, int[] widths) {
        builder.append('+');
        for (int width : widths) {
            // width + 2 leaves room for the single space on each side of a cell.
            for (int i = 0; i < width + 2; i++) {
                builder.append('-');
            }
            builder.append('+');
        }
        builder.append('\n');
    }

    private static void appendRow(StringBuilder builder, int[] widths, String[] cells) {
        builder.append('|');
        for (int i = 0; i < widths.length; i++) {
            // Example: headers {"id","name"} with row {"7"} give widths 2 and 4; the row prints as
            // "| 7  |      |" between "+----+------+" separators.
            final String cell = i < cells.length ? String.valueOf(cells[i]) : "";
            builder.append(' ').append(cell);
            for (int j = cell.length(); j < widths[i]; j++) {
                builder.append(' ');
            }
            builder.append(" |");
        }
        builder.append('\n');
    }
}
