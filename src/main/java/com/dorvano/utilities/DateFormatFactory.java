package com.dorvano.utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class provides creating pre-configured {@link DateFormat} instances.
 *
 * <p> For custom pattern formats, the {@link #newLocalizedDateFormatWithPattern(String, Locale)}
 * method can be used and then the format string should be:
 * <ol>
 *     <li> a sequence of pattern letters as defined by {@link SimpleDateFormat}, and</li>
 *     <li> optionally followed by a timezone modifier "Z" for localized versions or "'Z'" for unlocalized ones.
 * </ol>
 */
public abstract class DateFormatFactory {

    /**
     * Creates a date format with respect to the default device {@link Locale} and {@link TimeZone}.
     *
     * <p> The returned format is based on the specified date style. It can be any of {@link java.text.DateFormat#SHORT},
     * {@link java.text.DateFormat#MEDIUM}, {@link java.text.DateFormat#LONG}, or {@link java.text.DateFormat#FULL}.
     */
    public static DateFormat newLocalizedDateFormatWithDateStyle(int dateStyle) {

        return newLocalizedDateFormatWithDateStyle(dateStyle, Locale.getDefault());
    }

    /**
     * Creates a date format with respect to the given {@link Locale} and the default device {@link TimeZone}.
     *
     * <p> The returned format is based on the specified date style. It can be any of {@link java.text.DateFormat#SHORT},
     * {@link java.text.DateFormat#MEDIUM}, {@link java.text.DateFormat#LONG}, or {@link java.text.DateFormat#FULL}.
     */
    public static DateFormat newLocalizedDateFormatWithDateStyle(int dateStyle, Locale locale) {

        DateFormat dateFormat = DateFormat.getDateInstance(dateStyle, locale);

        // Use default device time zone for localized date formats.
        dateFormat.setTimeZone(TimeZone.getDefault());

        return dateFormat;
    }

    /**
     * Creates a date/time format with respect to the default device {@link Locale} and {@link TimeZone}.
     *
     * <p> The returned format is based on the specified date and time styles. They can be any of {@link java.text.DateFormat#SHORT},
     * {@link java.text.DateFormat#MEDIUM}, {@link java.text.DateFormat#LONG}, or {@link java.text.DateFormat#FULL}.
     */
    public static DateFormat newLocalizedDateFormatWithDateTimeStyle(int dateStyle, int timeStyle) {

        return newLocalizedDateFormatWithDateTimeStyle(dateStyle, timeStyle, Locale.getDefault());
    }

    /**
     * Creates a date/time format with respect to the given {@link Locale} and the default device {@link TimeZone}.
     *
     * <p> The returned format is based on the specified date and time styles. They can be any of {@link java.text.DateFormat#SHORT},
     * {@link java.text.DateFormat#MEDIUM}, {@link java.text.DateFormat#LONG}, or {@link java.text.DateFormat#FULL}.
     */
    public static DateFormat newLocalizedDateFormatWithDateTimeStyle(int dateStyle, int timeStyle, Locale locale) {

        DateFormat dateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);

        // Use default device time zone for localized date formats.
        dateFormat.setTimeZone(TimeZone.getDefault());

        return dateFormat;
    }

    /**
     * Creates a date/time format with respect to the default device {@link Locale} and {@link TimeZone}
     * using the given {@code formatPattern}.
     *
     * @param formatPattern check the class documentation for details about format string.
     */
    public static DateFormat newLocalizedDateFormatWithPattern(String formatPattern) {

        return newLocalizedDateFormatWithPattern(formatPattern, Locale.getDefault());
    }

    /**
     * Creates a date/time format with respect to the given {@link Locale} and the default device {@link TimeZone}
     * using the given {@code formatPattern}.
     *
     * @param formatPattern check the class documentation for details about format string.
     */
    public static DateFormat newLocalizedDateFormatWithPattern(String formatPattern, Locale locale) {

        DateFormat dateFormat = new SimpleDateFormat(formatPattern, locale);

        // Use default device time zone for localized date formats.
        dateFormat.setTimeZone(TimeZone.getDefault());

        return dateFormat;
    }

    /**
     * Creates a time format with respect to the default device {@link Locale} and {@link TimeZone}.
     *
     * <p> The returned format is based on the specified time style. It can be any of {@link java.text.DateFormat#SHORT},
     * {@link java.text.DateFormat#MEDIUM}, {@link java.text.DateFormat#LONG}, or {@link java.text.DateFormat#FULL}.
     */
    public static DateFormat newLocalizedDateFormatWithTimeStyle(int timeStyle) {

        return newLocalizedDateFormatWithTimeStyle(timeStyle, Locale.getDefault());
    }

    /**
     * Creates a time format with respect to the given {@link Locale} and the default device {@link TimeZone}.
     *
     * <p> The returned format is based on the specified time style. It can be any of {@link java.text.DateFormat#SHORT},
     * {@link java.text.DateFormat#MEDIUM}, {@link java.text.DateFormat#LONG}, or {@link java.text.DateFormat#FULL}.
     */
    public static DateFormat newLocalizedDateFormatWithTimeStyle(int timeStyle, Locale locale) {

        DateFormat dateFormat = DateFormat.getTimeInstance(timeStyle, locale);

        // Use default device time zone for localized date formats.
        dateFormat.setTimeZone(TimeZone.getDefault());

        return dateFormat;
    }

    /**
     * Creates a date/time format with respect to the {@link Locale#US} and the UTC timezone
     * using the given {@code formatPattern}.
     *
     * @param formatPattern check the class documentation for details about format string.
     */
    public static DateFormat newUnlocalizedDateFormatWithPattern(String formatPattern) {

        // Locale.US keeps the digits and symbols fixed regardless of the device locale, so the
        // output stays machine-readable.
        DateFormat dateFormat = new SimpleDateFormat(formatPattern, Locale.US);

        // Use UTC time zone for unlocalized date formats.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat;
    }

    /** The format for the ISO 8601 localized date format: `yyyy-MM-dd'T'HH:mm:ssZ` */
    public static DateFormat newLocalizedISO8601DateFormat() {

        // Unquoted Z prints an RFC 822 offset such as +0200 in the device zone, not a
        // colon-separated offset.
        return newLocalizedDateFormatWithPattern("yyyy'-'MM'-'dd'T'HH':'mm':'ssZ");
    }

    /** The format for the ISO 8601 localized date format `yyyy-MM-dd'T'HH:mm:ss.SSSZ` */
    public static DateFormat newLocalizedISO8601DateFormatWithFractionalSeconds() {

        return newLocalizedDateFormatWithPattern("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ");
    }

    /** The format for the ISO 8601 unlocalized (UTC) date format: `yyyy-MM-dd'T'HH:mm:ss'Z'` */
    public static DateFormat newUnlocalizedISO8601DateFormat() {

        // Here 'Z' is quoted text, not an offset pattern, so parsing accepts only a literal Z and
        // relies on the UTC zone set on the format.
        return newUnlocalizedDateFormatWithPattern("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'");
    }

    /** The format for the ISO 8601 unlocalized (UTC) date format: `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` */
    public static DateFormat newUnlocalizedISO8601DateFormatWithFractionalSeconds() {

        return newUnlocalizedDateFormatWithPattern("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'");
    }
}
