/*
 * Holds one compiled regular expression for each kind of value passed to the call engine and
 * checks whole strings against it.
 */
package app.util;

import java.util.regex.Pattern;

/**
 * Formats of the identifiers and texts handed to the call engine. toString gives the pattern,
 * for error messages.
 */
public enum FieldFormat {

    APP_ID("[A-Za-z0-9._-]{1,128}"),

    /**
     * The empty string is accepted, as is any text up to 128 characters that contains no control
     * character.
     */
    DISPLAY_NAME("[^\\p{Cntrl}]{0,128}"),

    TOKEN("\\S{1,4096}"),

    UID("[A-Za-z0-9._@+-]{1,128}"),

    SUFFIX("[A-Za-z0-9]{1,32}"),

    PIN("[0-9]{6}"),

    MPID("[A-Za-z0-9_-]{1,64}");

    private final Pattern pattern;

    FieldFormat(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * A null value is never valid.
     */
    public boolean isValid(String value) {
        // matches needs the whole value to match, so a seven-digit value fails PIN even though it
        // contains six digits.
        return value != null && pattern.matcher(value).matches();
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }
}
