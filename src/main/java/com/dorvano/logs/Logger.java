/*
 * Routes the app's log messages to one shared persistence logger set to file output with daily
 * rotation, and mirrors each line to an optional adapter. Every overload, whether tagged by class,
 * object or plain string, ends in one of the five string-tagged methods. Each of those builds the
 * line with composeLine, writes it under the fixed tag, then hands the same line and throwable to
 * the adapter. The adapter lives in a static field read and written only under the class lock,
 * while the context is stored in and read from the shared logger itself.
 */
package com.dorvano.logs;

import android.content.Context;

import com.jackfelle.jfkit.utilities.ObjectIdentifier;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;

/**
 * A utility class used for logging app status and messages.
 */
public abstract class Logger extends Object
{
    /**
     * Built once in the static block below and shared by every call from any thread, including the
     * copier thread of LogcatMonitor.
     */
    private static final com.jackfelle.jfkit.persistence.Logger LOGGER;
    /**
     * Every line goes out under this one tag, so the caller's own tag survives only inside the
     * message text built by composeLine.
     */
    private static final String TAG;
    /**
     * Null means lines are not forwarded; touched only through the synchronized getter and setter.
     */
    private static CrashlyticsAdapter _crashlyticsAdapter;

    static
    {
        // Only the FILE output is enabled, so lines reach the shared logger's file and no other
        // output of the library.
        EnumSet<com.jackfelle.jfkit.persistence.Logger.Output> outputFilter =
        EnumSet.of(com.jackfelle.jfkit.persistence.Logger.Output.FILE);
        com.jackfelle.jfkit.persistence.Logger logger = new com.jackfelle.jfkit.persistence.Logger();
        logger.setOutputFilter(outputFilter);
        // Files rotate per day, and the severity filter sits at DEBUG, the lowest of the five
        // levels this class emits.
        logger.setRotation(com.jackfelle.jfkit.persistence.Logger.Rotation.DAY);
        logger.setSeverityFilter(com.jackfelle.jfkit.persistence.Logger.Severity.DEBUG);
        LOGGER = logger;
        TAG = "ACTY";
    }

    /**
     * LogcatMonitor places its current and latest logcat files in this same directory.
     */
    public static File getDefaultDirectory(Context context)
    {
        return com.jackfelle.jfkit.persistence.Logger.getDefaultDirectory(context);
    }
    public static Context getContext()
    {
        return LOGGER.getContext();
    }
    public static void setContext(Context context)
    {
        LOGGER.setContext(context);
    }
    /**
     * Synchronized on the class so an adapter set on one thread is seen by callCrashlyticsAdapter
     * on another.
     */
    public synchronized static CrashlyticsAdapter getCrashlyticsAdapter()
    {
        return _crashlyticsAdapter;
    }
    public synchronized static void setCrashlyticsAdapter(CrashlyticsAdapter crashlyticsAdapter)
    {
        _crashlyticsAdapter = crashlyticsAdapter;
    }
    public static File getCurrentFile()
    {
        return LOGGER.currentFile();
    }
    /**
     * The throwable is null when reached from a two-argument overload; the adapter receives it
     * either way.
     */
    public static void logCritical(String tag, String message, Throwable throwable)
    {
        String message_ = composeLine("Critical", tag, message);
        Throwable throwable_ = throwable;

        LOGGER.logCritical(TAG, message_, com.jackfelle.jfkit.persistence.Logger.Tags.NONE);
        logThrowable(throwable_);
        callCrashlyticsAdapter(message_, throwable_);
    }
    public static void logDebug(String tag, String message, Throwable throwable)
    {
        // Severity labels are padded to eight characters, as wide as "Critical", so tags line up;
        // composeLine("Info    ", "LogcatMonitor", "Writer paused.") gives "Info     -
        // LogcatMonitor: Writer paused.".
        String message_ = composeLine("Debug   ", tag, message);
        Throwable throwable_ = throwable;

        LOGGER.logDebug(TAG, message_, com.jackfelle.jfkit.persistence.Logger.Tags.NONE);
        logThrowable(throwable_);
        callCrashlyticsAdapter(message_, throwable_);
    }
    public static void logError(String tag, String message, Throwable throwable)
    {
        String message_ = composeLine("Error   ", tag, message);
        Throwable throwable_ = throwable;

        LOGGER.logError(TAG, message_, com.jackfelle.jfkit.persistence.Logger.Tags.NONE);
        logThrowable(throwable_);
        callCrashlyticsAdapter(message_, throwable_);
    }
    public static void logInfo(String tag, String message, Throwable throwable)
    {
        String message_ = composeLine("Info    ", tag, message);
        Throwable throwable_ = throwable;

        LOGGER.logInfo(TAG, message_, com.jackfelle.jfkit.persistence.Logger.Tags.NONE);
        logThrowable(throwable_);
        callCrashlyticsAdapter(message_, throwable_);
    }
    public static void logWarning(String tag, String message, Throwable throwable)
    {
        String message_ = composeLine("Warning ", tag, message);
        Throwable throwable_ = throwable;

        LOGGER.logWarning(TAG, message_, com.jackfelle.jfkit.persistence.Logger.Tags.NONE);
        logThrowable(throwable_);
        callCrashlyticsAdapter(message_, throwable_);
    }
    /**
     * Class overloads tag with the simple class name, object overloads with tagForObject, and
     * two-argument forms pass a null throwable.
     */
    public static void logCritical(Class<?> type, String message)
    { logCritical(type, message, null); }
    public static void logCritical(Class<?> type, String message, Throwable throwable)
    { String tag = tagForClass(type); logCritical(tag, message, throwable); }
    public static void logCritical(Object object, String message)
    { logCritical(object, message, null); }
    public static void logCritical(Object object, String message, Throwable throwable)
    { String tag = tagForObject(object); logCritical(tag, message, throwable); }
    public static void logCritical(String tag, String message)
    { logCritical(tag, message, null); }
    public static void logDebug(Class<?> type, String message)
    { logDebug(type, message, null); }
    public static void logDebug(Class<?> type, String message, Throwable throwable)
    { String tag = tagForClass(type); logDebug(tag, message, throwable); }
    public static void logDebug(Object object, String message)
    { logDebug(object, message, null); }
    public static void logDebug(Object object, String message, Throwable throwable)
    { String tag = tagForObject(object); logDebug(tag, message, throwable); }
    public static void logDebug(String tag, String message)
    { logDebug(tag, message, null); }
    public static void logError(Class<?> type, String message)
    { logError(type, message, null); }
    public static void logError(Class<?> type, String message, Throwable throwable)
    { String tag = tagForClass(type); logError(tag, message, throwable); }
    public static void logError(Object object, String message)
    { logError(object, message, null); }
    public static void logError(Object object, String message, Throwable throwable)
    { String tag = tagForObject(object); logError(tag, message, throwable); }
    public static void logError(String tag, String message)
    { logError(tag, message, null); }
    public static void logInfo(Class<?> type, String message)
    { logInfo(type, message, null); }
    public static void logInfo(Class<?> type, String message, Throwable throwable)
    { String tag = tagForClass(type); logInfo(tag, message, throwable); }
    public static void logInfo(Object object, String message)
    { logInfo(object, message, null); }
    public static void logInfo(Object object, String message, Throwable throwable)
    { String tag = tagForObject(object); logInfo(tag, message, throwable); }
    public static void logInfo(String tag, String message)
    { logInfo(tag, message, null); }
    public static void logWarning(Class<?> type, String message)
    { logWarning(type, message, null); }
    public static void logWarning(Class<?> type, String message, Throwable throwable)
    { String tag = tagForClass(type); logWarning(tag, message, throwable); }
    public static void logWarning(Object object, String message)
    { logWarning(object, message, null); }
    public static void logWarning(Object object, String message, Throwable throwable)
    { String tag = tagForObject(object); logWarning(tag, message, throwable); }
    public static void logWarning(String tag, String message)
    { logWarning(tag, message, null); }
    private static void callCrashlyticsAdapter(String logMessage, Throwable throwable)
    {
        // Reading the getter once into a local keeps the null check and the call on the same
        // reference even if the setter runs in between.
        CrashlyticsAdapter crashlyticsAdapter = getCrashlyticsAdapter();
        if ( crashlyticsAdapter != null )
        { crashlyticsAdapter.log(logMessage, throwable); }
    }
    private static String composeLine(String severity, String tag, String message)
    { return String.format(Locale.US, "%s - %s: %s", severity, tag, message); }
    public static String tagForClass(Class<?> type)
    { return type.getSimpleName(); }
    /**
     * Appends the object's identifier to its simple class name, so separate instances of one
     * class, such as the launched processes that LogcatMonitor logs, can be told apart.
     */
    public static String tagForObject(Object object)
    { return String.format(Locale.US, "%s<%s>", tagForClass(object.getClass()), ObjectIdentifier.getID(object)); }
    private static void logThrowable(Throwable throwable)
    {
    }

    /**
     * Receives every composed line, at all five severities, together with its throwable, which may
     * be null.
     */
    public interface CrashlyticsAdapter
    { void log(String logMessage, Throwable throwable); }
}
