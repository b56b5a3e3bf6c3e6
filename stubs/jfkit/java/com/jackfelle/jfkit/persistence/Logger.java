// Stand-in for the outside library com.jackfelle.jfkit (file logger), written from the app's call sites.
package com.jackfelle.jfkit.persistence;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

/**
 * Writes log lines to files in {@link #getDefaultDirectory(Context)}, one file per rotation
 * period ("Log-yyyy-MM-dd.log" for daily rotation). Each line starts with its date and time;
 * messages below the severity filter are dropped. Nothing is written until a context is set.
 */
public class Logger {

    /** Where lines go. */
    public enum Output {
        FILE
    }

    /** How often a new file is started. */
    public enum Rotation {
        DAY
    }

    /** Message severities, lowest first. */
    public enum Severity {
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        CRITICAL
    }

    /** Decorations added to a line besides its date; NONE writes the message as given. */
    public enum Tags {
        NONE
    }

    private static final String DIRECTORY_NAME = "Logs";
    private static final String FILE_NAME_PREFIX = "Log-";
    private static final String FILE_NAME_SUFFIX = ".log";

    private Context _context;
    private final SimpleDateFormat _lineDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private EnumSet<Output> _outputFilter = EnumSet.of(Output.FILE);
    private Rotation _rotation = Rotation.DAY;
    private Severity _severityFilter = Severity.DEBUG;

    public Logger() {
    }

    /** The directory holding the log files of the context's app. */
    public static File getDefaultDirectory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY_NAME);
    }

    /** The file lines are written to now, or null when there is none yet. */
    public synchronized File currentFile() {
        File file = getFile(new Date());
        return (file != null && file.exists()) ? file : null;
    }

    public synchronized Context getContext() {
        return _context;
    }

    public synchronized void setContext(Context context) {
        Context applicationContext = (context == null) ? null : context.getApplicationContext();
        _context = (applicationContext != null) ? applicationContext : context;
    }

    public synchronized void setOutputFilter(EnumSet<Output> outputFilter) {
        _outputFilter = (outputFilter == null) ? EnumSet.noneOf(Output.class) : EnumSet.copyOf(outputFilter);
    }

    public synchronized void setRotation(Rotation rotation) {
        _rotation = rotation;
    }

    public synchronized void setSeverityFilter(Severity severityFilter) {
        _severityFilter = severityFilter;
    }

    public void logCritical(String tag, String message, Tags tags) {
        log(Severity.CRITICAL, tag, message, tags);
    }

    public void logDebug(String tag, String message, Tags tags) {
        log(Severity.DEBUG, tag, message, tags);
    }

    public void logError(String tag, String message, Tags tags) {
        log(Severity.ERROR, tag, message, tags);
    }

    public void logInfo(String tag, String message, Tags tags) {
        log(Severity.INFO, tag, message, tags);
    }

    public void logWarning(String tag, String message, Tags tags) {
        log(Severity.WARNING, tag, message, tags);
    }

    private File getFile(Date date) {
        if (_context == null) {
            return null;
        }
        String period;
        switch (_rotation) {
            case DAY:
            default:
                period = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
                break;
        }
        return new File(getDefaultDirectory(_context), FILE_NAME_PREFIX + period + FILE_NAME_SUFFIX);
    }

    private synchronized void log(Severity severity, String tag, String message, Tags tags) {
        if (severity.ordinal() < _severityFilter.ordinal() || !_outputFilter.contains(Output.FILE)) {
            return;
        }
        Date now = new Date();
        File file = getFile(now);
        if (file == null) {
            return;
        }
        File directory = file.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            return;
        }
        String line = _lineDateFormat.format(now) + " " + message + "\n";
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (IOException ignored) {
            // A line that cannot be written is dropped; logging never fails its caller.
        }
    }
}
