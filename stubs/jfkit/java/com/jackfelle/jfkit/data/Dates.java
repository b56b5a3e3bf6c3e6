// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

/** Date and string conversions with a caller-supplied format. */
public final class Dates {

    private Dates() {
    }

    /** DateFormat instances are not thread-safe, so each use holds the format's lock. */
    public static Date dateFromString(String string, DateFormat format) throws ParseException {
        synchronized (format) {
            return format.parse(string);
        }
    }

    public static String stringFromDate(Date date, DateFormat format) {
        synchronized (format) {
            return format.format(date);
        }
    }
}
