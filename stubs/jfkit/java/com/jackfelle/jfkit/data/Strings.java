// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

import java.util.Collection;
import java.util.Locale;

/** Null-safe string helpers. */
public final class Strings {

    private Strings() {
    }

    /** True for null or "". */
    public static boolean isEmptyString(String string) {
        return (string == null) || string.isEmpty();
    }

    public static boolean isNullOrEmptyString(String string) {
        return (string == null) || string.isEmpty();
    }

    /** True when every character of the string is one of the given characters. */
    public static boolean isStringMadeOfCharacters(String string, String characters) {
        if ((string == null) || (characters == null)) {
            return false;
        }
        for (int i = 0; i < string.length(); i++) {
            if (characters.indexOf(string.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    public static String lowercaseString(String string) {
        return (string == null) ? null : string.toLowerCase(Locale.ROOT);
    }

    /** "dir/photo.jpg" gives "dir/photo"; a name without extension is returned as is. */
    public static String newStringByDeletingPathExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int separator = path.lastIndexOf('/');
        return (dot > separator + 1) ? path.substring(0, dot) : path;
    }

    /** The elements' strings joined with the separator. */
    public static String newStringByJoiningElements(String separator, Collection<?> elements) {
        StringBuilder builder = new StringBuilder();
        if (elements != null) {
            boolean first = true;
            for (Object element : elements) {
                if (!first && separator != null) {
                    builder.append(separator);
                }
                builder.append(element);
                first = false;
            }
        }
        return builder.toString();
    }

    /** The non-empty name parts joined with spaces ("First Middle Last"), or null if all are empty. */
    public static String newStringFromPersonName(String firstName, String middleName, String lastName) {
        StringBuilder builder = new StringBuilder();
        for (String part : new String[] {firstName, middleName, lastName}) {
            if (isNullOrEmptyString(part)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
        return (builder.length() == 0) ? null : builder.toString();
    }
}
