package com.dorvano.utilities;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Dates;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * This class provides convertion between dates and strings.
 *
 * <p> The strings can be time representations (time in milliseconds), ISO 8601 formats (localized or not), custom formats... etc.
 */
public abstract class DateConverter {

    /**
     * Returns a Date object by parsing the given string using the given formatter.
     *
     * If there is any error during the parsing process, returns null instead of throwing an exception.

     * @param dateString the string to parse/convert to date.
     * @param dateFormat the formatter to use to parse the given dateString string.
     */
    public static Date dateFromString(String dateString, DateFormat dateFormat) {

        Date date;

        try {
            // A null string returns null without parsing or logging; only a ParseException is
            // caught, so any other runtime failure still propagates.
            date = (dateString != null)
                ? Dates.dateFromString(dateString, dateFormat)
                : null;
        } catch (ParseException exception) {
            Logger.logError(DateConverter.class, "Failed to parse date string.", exception);
            date = null;
        }

        return date;
    }

    /**
     * Creates a date object by resolving the given time in milliseconds into the corresponding absolute time,
     * which is expressed in number of milliseconds since January 1, 1970.
     *
     * <p> This method performs a null check for the given parameter. Never throws exceptions.
     */
    public static Date dateFromTimeMillis(Long date) {
        return (date != null) ? new Date(date) : null;
    }

    /**
     * Returns a string from the given date by formatting it based on the given format.
     *
     * This method doesn't throw any exceptions.
     *
     * @param date the date to format to string.
     * @param dateFormat the formatter to use to print the given date instance.
     */
    public static String stringFromDate(Date date, DateFormat dateFormat) {
        return (date != null) ? Dates.stringFromDate(date, dateFormat) : null;
    }

    /**
     * Returns the time in milliseconds represented by the given date. The time is expressed in number of milliseconds
     * since January 1, 1970.
     *
     * <p> This is the rule of: {@code date = new Date(timeMillis);} <br>
     * and the following: {@code timeMillis = date.getTime();}
     *
     * @param date the date to convert to time in milliseconds.
     */
    public static Long timeMillisFromDate(Date date) {
        return (date != null) ? date.getTime() : null;
    }

    /** Converts the given ISO 8601 date string to a date instance. */
    public static Date dateFromISO8601String(String dateString) {

        if (dateString == null) {
            return null;
        }

        // Parse the date using all possible formats. Return at first success.
        for (DateFormat iso8601DateFormat : ALL_ISO_8601_DATE_FORMATS_BY_PARSING_PRIORITY) {
            // The formats are tried in array order, and the first one that parses wins, so a
            // string matching more than one format is read by the earlier one.
            try {
                return Dates.dateFromString(dateString, iso8601DateFormat);
            } catch (ParseException exception) {
                // Try the next format.
            }
        }

        final String errorTemplate = "Failed to convert ISO 8601 string to date. [dateString = '%s']";
        final String errorMessage = String.format(Locale.US, errorTemplate, dateString);

        // A string that no format accepts is logged only at debug level and yields null rather
        // than an exception.
        Logger.logDebug(DateConverter.class, errorMessage);

        return null;
    }

    /**
     * Returns a localized ISO 8601 string representation of the date instance.
     *
     * Example: 2010-06-22T03:14:38+0000 for June 22, 2010.
     */
    public static String localizedISO8601StringFromDate(Date date) {
        return localizedISO8601StringFromDate(date, false);
    }

    public static String localizedISO8601StringFromDate(Date date, boolean includeFractionalSeconds) {

        if (date == null) {
            return null;
        }

        // These DateFormat instances are shared static fields; SimpleDateFormat holds mutable
        // state, so concurrent calls on them share that state.
        DateFormat dateFormat = includeFractionalSeconds
                ? LOCALIZED_ISO_8601_DATE_FORMAT_WITH_FRACTIONAL_SECONDS
                : LOCALIZED_ISO_8601_DATE_FORMAT;

        return Dates.stringFromDate(date, dateFormat);
    }

    /**
     * Returns an unlocalized (UTC) ISO 8601 string representation of the date instance.
     *
     * Exmple: 2010-06-22T03:14:38Z for June 22, 2010.
     */
    public static String unlocalizedISO8601StringFromDate(Date date) {
        return unlocalizedISO8601StringFromDate(date, false);
    }

    public static String unlocalizedISO8601StringFromDate(Date date, boolean includeFractionalSeconds) {

        if (date == null) {
            return null;
        }

        DateFormat dateFormat = includeFractionalSeconds
                ? UNLOCALIZED_ISO_8601_DATE_FORMAT_WITH_FRACTIONAL_SECONDS
                : UNLOCALIZED_ISO_8601_DATE_FORMAT;

        return Dates.stringFromDate(date, dateFormat);
    }

    /**
     * These fields must be declared before the priority array below, because static initializers
     * run in textual order and the array would otherwise hold nulls.
     */
    private static final DateFormat LOCALIZED_ISO_8601_DATE_FORMAT =
            DateFormatFactory.newLocalizedISO8601DateFormat();

    private static final DateFormat LOCALIZED_ISO_8601_DATE_FORMAT_WITH_FRACTIONAL_SECONDS =
            DateFormatFactory.newLocalizedISO8601DateFormatWithFractionalSeconds();

    private static final DateFormat UNLOCALIZED_ISO_8601_DATE_FORMAT =
            DateFormatFactory.newUnlocalizedISO8601DateFormat();

    private static final DateFormat UNLOCALIZED_ISO_8601_DATE_FORMAT_WITH_FRACTIONAL_SECONDS =
            DateFormatFactory.newUnlocalizedISO8601DateFormatWithFractionalSeconds();

    // Note: The first two formats are localized, the last two are unlocalized.
    private static final DateFormat[] ALL_ISO_8601_DATE_FORMATS_BY_PARSING_PRIORITY = new DateFormat[]{
        LOCALIZED_ISO_8601_DATE_FORMAT,
        LOCALIZED_ISO_8601_DATE_FORMAT_WITH_FRACTIONAL_SECONDS,
        UNLOCALIZED_ISO_8601_DATE_FORMAT,
        UNLOCALIZED_ISO_8601_DATE_FORMAT_WITH_FRACTIONAL_SECONDS
    };
}
