package com.dorvano.logs;

import android.content.Context;
import android.os.Build;

import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitors logcat and writes the logs of this process to a file.
 *
 * When the monitor is started, the logs are copied into the current file. The files can be accessed at any time
 * through `getFiles`.
 *
 * There are 4 files: current, current zipped, latest, and latest zipped.
 *
 * When logging begins, the current file will be written to.
 * Upon pausing logging, the current file is moved out and renamed to latest as a backup.
 * It is possible zipped versions of these files can exist (either the current or the latest). The zipped files take
 * precedence over the regular files.
 *
 * This class should be accessed through `getSharedInstance`.
 *
 * The base name of the log files is customizable, but none of the file extensions may be changed.
 */
public class LogcatMonitor
{
    /**
     * Each pass copies whatever logcat has buffered, then sleeps this long, so a cancel is noticed
     * within about one second plus one copy pass.
     */
    private static final int COPIER_SLEEP_TIME = 1000; // ms
    private static final String CURRENT_FILE_NAME_FORMAT = "%s.current.log";
    private static final String CURRENT_ZIPPED_FILE_NAME_FORMAT = "%s.current.gz";
    private static final String DEFAULT_FILE_BASE_NAME = "Logcat";
    /**
     * 50 * 1024 * 1024 bytes, or 50 MiB. The check runs once per copier pass, so the file can grow
     * past this by up to one pass of output before it is shrunk.
     */
    private static final int FILE_SIZE_LIMIT = 52428800; // bytes
    private static final String LATEST_FILE_NAME_FORMAT = "%s.latest.log";
    private static final String LATEST_ZIPPED_FILE_NAME_FORMAT = "%s.latest.gz";
    /**
     * Fixed when the class loads. Every start passes this same time to `logcat -T`, so logcat
     * replays lines from that moment on, not just lines from the current start.
     */
    private static final Date REFERENCE_DATE = new Date();
    private static final Lazy<LogcatMonitor> SHARED_INSTANCE = Lazy.newSynchronizedInstance(LogcatMonitor::new);
    /**
     * Only the exit status of the probe matters; output is discarded. A status of 0 means the `-v
     * color` format was accepted.
     */
    private static final Lazy<Boolean> _colorsSupported =
    Lazy.newSynchronizedInstance(() -> launchAndWaitForProcess(
    "logcat -d -b crash -v color >/dev/null 2>&1",
    e -> Logger.logError(LogcatMonitor.class, "Failed to check support for logcat colors.", e)
    ) == 0);
    /**
     * Any status except 127, the shell's "command not found" status, counts as present. A failure
     * to launch returns -1, which also counts as present.
     */
    private static final Lazy<Boolean> _gzipSupported =
    Lazy.newSynchronizedInstance(() -> launchAndWaitForProcess(
    "gzip --version >/dev/null 2>&1",
    e -> Logger.logError(LogcatMonitor.class, "Failed to check support for GZip.", e)
    ) != 127);
    /**
     * The probe passes `--pid` with this process's id; a status of 0 means the option is accepted.
     * When it is not, setUpProcess filters by grep instead.
     */
    private static final Lazy<Boolean> _pidFilterSupported =
    Lazy.newSynchronizedInstance(() -> launchAndWaitForProcess(
    String.format(
    Locale.US,
    "logcat -d -b crash --pid %d -v threadtime >/dev/null 2>&1",
    android.os.Process.myPid()
    ),
    e -> Logger.logError(LogcatMonitor.class, "Failed to check support for logcat PID filter.", e)
    ) == 0);
    /**
     * Read by the copier thread without holding the monitor lock, which is why this is atomic
     * rather than a plain field.
     */
    private final AtomicBoolean writerPaused = new AtomicBoolean(false);
    private boolean _started;
    private Thread copier;
    private AtomicBoolean copierCanceled;
    private Process process;
    private Files files;
    /**
     * Determines whether logcat supports color output.
     */
    private static boolean isColorsSupported()
    { return _colorsSupported.get(); }
    /**
     * Determines whether GZip exists.
     */
    private static boolean isGZipSupported()
    { return _gzipSupported.get(); }
    /**
     * Determines whether logcat's --pid option may be used.
     */
    private static boolean isPIDFilterSupported()
    { return _pidFilterSupported.get(); }
    /**
     * Retrieves the shared instance.
     */
    public static LogcatMonitor getSharedInstance()
    { return SHARED_INSTANCE.get(); }
    /**
     * If there are no files, this will return an empty list.
     */
    public synchronized List<File> getFiles()
    {
        // Read into a local so the result stays consistent with one `Files` instance even if the
        // monitor is later stopped and this field is cleared.
        Files files = this.files;
        if ( files == null )
        { return Collections.emptyList(); }

        // At most one latest entry and one current entry are returned. A zipped file is preferred
        // over its plain counterpart.
        List<File> files_ = new ArrayList<>();
        File latestZipped = files.getLatestZipped();
        if ( latestZipped.exists() )
        { files_.add(latestZipped); }
        else
        {
            File latest = files.getLatest();
            if ( latest.exists() )
            { files_.add(latest); }
        }

        File current = files.getCurrent();
        File currentZipped = files.getCurrentZipped();
        // The current file is gzipped again on every call, so the zipped copy matches the moment
        // of the call. If gzip fails, the plain current file is returned instead.
        if ( zipFile(current, currentZipped) )
        { if ( currentZipped.exists() ) { files_.add(currentZipped); } }
        else
        { if ( current.exists() ) { files_.add(current); } }

        return files_;
    }
    public synchronized boolean isStarted()
    { return _started; }
    private synchronized void setStarted(boolean started)
    { _started = started; }
    public boolean isStopped()
    { return !isStarted(); }
    /**
     * Determines whether writing to the log file is paused (the copier thread continues to read logcat).
     */
    public boolean isWriterPaused()
    { return writerPaused.get(); }
    /**
     * Pauses writing to the log file.
     */
    public synchronized void pauseWriter()
    {
        if ( writerPaused.get() )
        { return; }

        writerPaused.set(true);
        Logger.logInfo(LogcatMonitor.class, "Writer paused.");
    }
    /**
     * Resumes writing to the log file.
     */
    public synchronized void resumeWriter()
    {
        if ( !writerPaused.get() )
        { return; }

        writerPaused.set(false);
        Logger.logInfo(LogcatMonitor.class, "Writer resumed.");
    }
    /**
     * If the target already exists, or the rename fails, the old file is deleted. The existing
     * target is never overwritten.
     */
    private void renameOldFileIfNeeded(File oldFile, File file)
    {
        if ( !oldFile.exists() )
        { return; }
        if ( !file.exists() )
        {
            if ( oldFile.renameTo(file) )
            { return; }
        }
        if ( !oldFile.delete() )
        { Logger.logError(LogcatMonitor.class, "Failed to delete old file."); }
    }
    /**
     * A fresh cancel flag goes with each copier thread, so a thread from an earlier start never
     * sees a reset flag meant for a newer one.
     */
    private void setUpCopier(Process process, Files files)
    {
        AtomicBoolean copierCanceled = new AtomicBoolean(false);
        Thread copier = newCopier(process, copierCanceled, files);
        this.copier = copier;
        this.copierCanceled = copierCanceled;
        copier.start();
    }
    /**
     * Sets up a logcat process to the standard output.
     */
    private Process setUpProcess()
    {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder command = new StringBuilder();
        boolean pidFiltered = isPIDFilterSupported();

        // The quotes keep the timestamp's space inside one shell argument. The pattern has no
        // year, because `-T` takes times as "MM-dd HH:mm:ss.SSS".
        command.append("logcat -T '");
        command.append(dateFormatter.format(REFERENCE_DATE));
        command.append("'");

        if ( pidFiltered ) { command.append(" --pid "); command.append(android.os.Process.myPid()); }

        command.append(" -v threadtime");
        if ( isColorsSupported() ) { command.append(" -v color"); }

        // `*:D` keeps Debug level and above for every tag.
        command.append(" *:D");
        // Without `--pid`, lines are matched by the pid surrounded by spaces, as it appears in
        // threadtime output. Any other column that equals the pid also matches.
        if ( !pidFiltered ) { command.append(" | grep ' "); command.append(android.os.Process.myPid()); command.append(" '"); }

        // Stderr is merged into the copied stream, so logcat or grep errors end up in the log file
        // too.
        command.append(" 2>&1");

        String command_ = command.toString();

        // Null when the shell cannot be launched. start then rolls back the started flag.
        return ( this.process = launchProcess(command_, e -> Logger.logError(LogcatMonitor.class, "Failed to set up process.", e)));
    }
    private Files setUpFiles(Context context, String fileBaseName)
    {
        File fileParent = Logger.getDefaultDirectory(context);
        final Files files = new Files(fileParent, fileBaseName);
        // A file with the fixed pre-base-name name "Logcat.log" is moved to the current name, but
        // only if no current file exists yet.
        File oldCurrentFile = new File(fileParent, "Logcat.log");
        renameOldFileIfNeeded(oldCurrentFile, files.getCurrent());
        this.files = files;
        return files;
    }
    public void start(Context context)
    { start(context, DEFAULT_FILE_BASE_NAME, false); }
    /**
     * Starts the monitor, the writer and the copier if they have not already been started.
     */
    public synchronized void start(
    Context context,
    String fileBaseName,
    boolean writerPaused
    ) {
        if ( isStarted() )
        { return; }
        // The flag is set before the process is launched, so a second call returns early. It is
        // cleared again if the launch fails.
        setStarted(true);

        Process process_ = setUpProcess();

        Utilities.ifLet(process_, process -> {
            // The pause state is applied before the copier starts, so the copier's first read of
            // the flag already sees the requested value.
            this.writerPaused.set(writerPaused);
            String formatString = "Writer starting %s.";
            String logMessage = String.format(Locale.US, formatString, writerPaused ? "paused" : "resumed");
            Logger.logInfo(LogcatMonitor.class, logMessage);
            Files files = setUpFiles(context, fileBaseName);
            setUpCopier(process, files);
        },
        () -> setStarted(false)
        );
    }
    /**
     * Stops the monitor, the writer and the copier if they have not already been stopped.
     */
    public synchronized void stop()
    {
        if ( isStopped() )
        { return; }

        // Order matters. The copier is canceled and joined before the process is destroyed, so the
        // thread never reads from a dead stream. Files are cleared last.
        tearDownCopier();
        tearDownProcess();
        tearDownFiles();
        setStarted(false);
    }
    private void tearDownCopier()
    {
        Utilities.ifLet(copierCanceled, canceled -> { canceled.set(true); copierCanceled = null; });
        Utilities.ifLet(copier, copier -> {
            if ( copier.isAlive() )
            {
                // This waits with no timeout. The copier only checks its flag between passes, so
                // the wait can last up to one sleep plus one copy pass.
                try { copier.join(); }
                catch ( InterruptedException e )
                { Logger.logWarning(LogcatMonitor.class, "Copier interrupted while joining.", e); }
            }
            LogcatMonitor.this.copier = null;
        });
    }
    private void tearDownFiles()
    { files = null; }
    private void tearDownProcess()
    {
        Utilities.ifLet(process, process -> { process.destroy(); this.process = null; });
    }
    /**
     * Reads content line by line from the specified reader and writes it into the specified file writer.
     *
     * The reader must be closed after this method returns control.
     * There is no need for the writer to be closed since this method will flush it.
     *
     * If the writer is `null`, everything is read, but nothing is written.
     */
    private static void copyLines(BufferedReader r, BufferedWriter w, Blocks.FailureBlock f)
    {
        try
        {
            boolean lineWasRead;
            // Lines are read only while `ready()` reports buffered input, so this returns instead
            // of blocking when logcat is idle and the copier can check for cancellation.
            do
            {
                lineWasRead = r.ready();
                if ( !lineWasRead )
                { continue; }

                String line = r.readLine();
                // With a null writer, lines are still consumed and discarded. While paused, this
                // keeps logcat's output pipe drained.
                if ( line == null || w == null )
                { continue; }

                w.append(line); w.newLine();
            }
            while ( lineWasRead );

            if ( w == null )
            { return; }

            w.flush();
        }
        catch ( IOException e )
        { Blocks.executeFailureBlock(f, e); }
    }
    /**
     * Launches a process with the specified command and waits for the process to complete.
     *
     * If the process fails, the specified failure block will be invoked.
     *
     * On success, this returns the process's exit value.
     * On failure, -1 is returned.
     */
    private static int launchAndWaitForProcess(String command, Blocks.FailureBlock f)
    {
        Process process = launchProcess(command, f);

        if ( process == null )
        { return -1; }

        int status;

        try
        {
            // From API 26 (O) the wait is capped at one minute. If the process is still running,
            // `exitValue` throws IllegalThreadStateException, and this method does not catch it.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            { process.waitFor(1, TimeUnit.MINUTES); }
            else
            { process.waitFor(); }

            status = process.exitValue();
            String formatString = "Process exited. [tag = '%s'; exitValue = '%d']";
            String logMessage = String.format(Locale.US, formatString, Logger.tagForObject(process), status);
            Logger.logDebug(LogcatMonitor.class, logMessage);
        }
        catch ( InterruptedException e )
        {
            status = -1;
            Blocks.executeFailureBlock(f, e);
        }

        return status;
    }
    /**
     * Launches a shell command.
     *
     * If the process fails to launch, the specified failure block will be invoked.
     */
    private static Process launchProcess(String command, Blocks.FailureBlock f)
    {
        try
        {
            // Run through `sh -c` so the command can use quoting, pipes and redirections.
            Process process = new ProcessBuilder("sh", "-c", command).start();
            String tag = Logger.tagForObject(process);
            String formatString = "Process launched. [tag = '%s'; command = '%s']";
            String logMessage = String.format(Locale.US, formatString, tag, command);
            Logger.logDebug(LogcatMonitor.class, logMessage);
            return process;
        }
        catch ( IOException e )
        { Blocks.executeFailureBlock(f, e); }
        return null;
    }
    private static FileInputStream newFileInputStream(File file, Blocks.FailureBlock f)
    {
        FileInputStream i = null;
        try
        { i = new FileInputStream(file); }
        catch ( FileNotFoundException e )
        { Blocks.executeFailureBlock(f, e); }
        return i;
    }
    /**
     * Creates a buffered writer on the specified file.
     *
     * If there is an error opening the file for writing, the failure block is invoked and `null` is returned.
     */
    private static BufferedWriter newWriter(File file, boolean append, Blocks.FailureBlock f)
    {
        BufferedWriter writer;
        try
        { writer = new BufferedWriter(new FileWriter(file, append)); }
        catch ( IOException e )
        {
            writer = null;
            Blocks.executeFailureBlock(f, e);
        }
        return writer;
    }
    /**
     * Zips the specified file.
     */
    private static boolean zipFile(File file, File newFile)
    {
        Utilities.Getter<String> errorMessage;
        errorMessage = () -> String.format(
        Locale.US,
        "Failed to zip file. [inputFile = '%s'; outputFile = '%s']",
        file,
        newFile
        );
        // The paths are wrapped in single quotes, so a path that contains a single quote breaks
        // the command.
        int status = launchAndWaitForProcess(
        String.format(Locale.US, "gzip -c '%s' > '%s'", file, newFile),
        e -> Logger.logError(LogcatMonitor.class, errorMessage.get(), e)
        );
        boolean success = ( status == 0 );
        if ( !success )
        { Logger.logError(LogcatMonitor.class, errorMessage.get()); }
        return success;
    }
    /**
     * Shrinks the specified file by removing older lines.
     * This removes one-fifth of its lines (at least one).
     */
    private static void shrinkFile(File inputFile)
    {
        Blocks.FailureBlock block;

        block = e -> Logger.logError(
        LogcatMonitor.class,
        "Failed to shrink file: input stream not created.",
        e
        );
        FileInputStream inputStream = newFileInputStream(inputFile, block);

        if ( inputStream == null )
        { return; }

        Blocks.FailureBlock block2;

        // The whole file is held in memory, up to about FILE_SIZE_LIMIT of text.
        List<String> outputLines = new LinkedList<>();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        block2 = e -> Logger.logWarning(LogcatMonitor.class, "Failed to close file reader while shrinking it.", e);

        try
        {
            // `ready()` stops at the first moment no input is buffered. For a regular file that is
            // normally the end of the file.
            while ( reader.ready() )
            { String line = reader.readLine(); if ( line != null ) { outputLines.add(line); } }
        }
        catch ( IOException e )
        {
            Logger.logError(LogcatMonitor.class, "Failed to read file while shrinking it.", e);
            return;
        }
        finally
        { Utilities.close(reader, block2); }

        int outputSize = outputLines.size();
        if ( outputSize == 0 )
        { return; }

        // `f` is defined primarily for constructing the logging message.
        File f = inputFile;
        block = e -> Logger.logError(
        LogcatMonitor.class,
        String.format(Locale.US, "Failed to create file writer while shrinking it. [file = '%s']", f.getAbsolutePath()),
        e
        );
        // The file is truncated when the writer opens, so from this point on any failure loses the
        // lines read above.
        BufferedWriter writer = newWriter(inputFile, false, block);

        if ( writer == null )
        { return; }

        block2 = e -> Logger.logWarning(LogcatMonitor.class, "Failed to close file writer while shrinking it.", e);

        // Oldest lines are dropped first. For example, 12 lines gives 12 / 5 = 2 removed; 3 lines
        // gives 0, raised to 1.
        int removeCount = outputSize / 5;
        removeCount = Math.max(removeCount, 1);
        List<String> outputLines_ = outputLines.subList(0, removeCount);
        // Clearing the sublist view removes these lines from `outputLines` itself.
        outputLines_.clear();

        try
        {
            for ( String line: outputLines )
            { writer.write(line); writer.newLine(); }
            writer.flush();
        }
        catch ( IOException e )
        {
            Logger.logError(LogcatMonitor.class, "Failed to write file while shrinking it: deleting it.", e);
            // A partly written file is deleted, not left truncated.
            inputFile.delete();
        }
        finally
        { Utilities.close(writer, block2); }
    }
    /**
     * A wrapper around `Thread#sleep()`, which catches the interruption exception.
     */
    private static void sleep(long millis)
    {
        Throwable throwable_;
        try
        { Thread.sleep(millis); }
        catch ( InterruptedException e )
        {
            throwable_ = e;
            Logger.logWarning(
            LogcatMonitor.class,
            "Interrupted thread while waiting before resuming the logcat copier.",
            throwable_
            );
        }
    }
    private Thread newCopier(Process process, AtomicBoolean canceled, Files files)
    {
        AtomicBoolean writerPaused = this.writerPaused;
        return new Thread(() -> {
            Logger.logInfo(LogcatMonitor.class, "Copier started.");
            Blocks.FailureBlock f;

            File file = files.getCurrent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Taken before the first pass, so starting in a paused state does not count as a
            // change and does not rotate the file.
            boolean writerWasPaused = writerPaused.get();
            BufferedWriter writer = null;

            do
            {
                if ( canceled.get() )
                { break; }

                long fileLength = file.length();
                // The writer is closed first so no buffered data is written after the shrink
                // replaces the file's contents.
                if ( fileLength > FILE_SIZE_LIMIT )
                {
                    String formatString = "File size limit exceeded: shrinking it. [size = '%s/%s bytes']";
                    String logMessage = String.format(Locale.US, formatString, fileLength, String.valueOf(FILE_SIZE_LIMIT));
                    Logger.logWarning(LogcatMonitor.class, logMessage);
                    if ( writer != null )
                    {
                        f = e -> Logger.logWarning(
                        LogcatMonitor.class,
                        "Failed to close copier writer before shrink.",
                        e
                        );
                        Utilities.close(writer, f);
                        writer = null;
                    }
                    shrinkFile(file);
                }

                boolean writerIsPaused = writerPaused.get();
                // Only a change from resumed to paused rotates the file. Resuming keeps appending
                // to the new current file.
                boolean pauseValueChanged = !writerWasPaused && writerIsPaused;

                if ( pauseValueChanged )
                {
                    if ( writer != null )
                    {
                        f = e -> Logger.logWarning(
                        LogcatMonitor.class,
                        "Failed to close copier writer before changing logcat file.",
                        e
                        );
                        Utilities.close(writer, f);
                        writer = null;
                    }

                    File latestFile = files.getLatest();
                    // The rename's result is not checked. A later open in append mode recreates
                    // the current file either way.
                    file.renameTo(latestFile);
                    file = files.getCurrent();

                    if ( isGZipSupported() )
                    {
                        File latestFileZipped = files.getLatestZipped();
                        // The plain latest file is deleted only after a successful zip, so at
                        // least one copy stays.
                        if ( zipFile(latestFile, latestFileZipped) )
                        { latestFile.delete(); }
                    }
                }

                if ( writer == null )
                {
                    // `f_` is defined primarily for constructing the logging message.
                    File f_ = file;
                    f = e -> Logger.logError(
                    LogcatMonitor.class,
                    String.format(Locale.US, "Failed to create copier writer. [file = '%s']", f_.getAbsolutePath()),
                    e
                    );
                    // Append mode keeps lines from earlier runs and lines written before a close.
                    // If opening fails, the copier stops for good.
                    writer = newWriter(file, true, f);
                    if ( writer == null )
                    { break; }
                }

                f = e -> Logger.logError(
                LogcatMonitor.class,
                "Error occurred while copying logs line; retrying in the next loop.",
                e
                );
                // While paused, lines are still read so logcat does not stall, but nothing is
                // written.
                copyLines(reader, writerIsPaused ? null : writer, f);
                sleep(COPIER_SLEEP_TIME);
                writerWasPaused = writerIsPaused;
            }
            while ( true );

            if ( writer != null )
            {
                f = e -> Logger.logWarning(LogcatMonitor.class, "Failed to close copier writer.", e);
                Utilities.close(writer, f);
            }
            f = e -> Logger.logWarning(LogcatMonitor.class, "Failed to close copier reader.", e);
            Utilities.close(reader, f);

            Logger.logInfo(LogcatMonitor.class, "Copier stopped.");
        },
        String.format(Locale.US, "%s-Copier", "LogcatMonitor")
        );
    }

    /**
     * Paths are rebuilt on each call, so they always match `parent` and `baseName`, and every
     * caller sees the same names.
     */
    private static class Files
    {
        private final String baseName;
        private final File parent;
        public final File getCurrent()
        { return new File(parent, String.format(CURRENT_FILE_NAME_FORMAT, baseName)); }
        public final File getCurrentZipped()
        { return new File(parent, String.format(CURRENT_ZIPPED_FILE_NAME_FORMAT, baseName)); }
        public final File getLatest()
        { return new File(parent, String.format(LATEST_FILE_NAME_FORMAT, baseName)); }
        public final File getLatestZipped()
        { return new File(parent, String.format(LATEST_ZIPPED_FILE_NAME_FORMAT, baseName)); }

        public Files(File parent, String baseName)
        {
            this.baseName = baseName;
            this.parent = parent;
        }
    }
}
