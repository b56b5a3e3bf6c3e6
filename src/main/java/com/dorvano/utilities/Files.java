package com.dorvano.utilities;

import android.content.Context;
import android.net.Uri;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * This class provides operations to read, modify and transform file content.
 */
public abstract class Files {

    /** Safely closes the given file input stream. */
    public static boolean closeStream(FileInputStream fileInputStream) {

        return Utilities.close(
            fileInputStream,
            exception -> Logger.logError(Files.class, "Failed to close file input stream.", exception));
    }

    /** Safely closes the given file output stream. */
    public static boolean closeStream(FileOutputStream fileOutputStream) {

        return Utilities.close(
            fileOutputStream,
            exception -> Logger.logError(Files.class, "Failed to close file output stream.", exception));
    }

    /** Deletes the given file. */
    public static boolean deleteFile(File file) {

        boolean deleted;

        // A file that is already absent counts as deleted, so repeated calls return true.
        if (!file.exists()) {

            deleted = true;

        } else if (!file.isDirectory()) {

            deleted = file.delete();

        } else {

            File[] externalFileFilesArray = file.listFiles();

            // listFiles returns null when the directory cannot be read; deleting the directory
            // itself is then attempted and usually fails if it has contents.
            if (externalFileFilesArray == null) {

                deleted = file.delete();

            } else {

                deleted = true;

                for (File childFile : externalFileFilesArray) {

                    // Recursion removes children before the parent, since File.delete fails on a
                    // non-empty directory. Children deleted before a failure stay deleted.
                    boolean childFileDeleted = deleteFile(childFile);

                    // If a child is not deleted then the parent directory can't be deleted either.
                    if (!childFileDeleted) {
                        deleted = false;

                        // Stop at the first failure.
                        break;
                    }
                }

                if (deleted) {
                    deleted = file.delete();
                }
            }
        }

        return deleted;
    }

    /**
     * Copies the content referenced by the given URI into the given destination file.
     *
     * @param fileInUri the origin file to be imported.
     * @param fileOutput the destination file.
     * @param failureBlock the handler to be executed when an error occurs.
     *
     * @return true if the destination file is saved without errors.
     */
    public static boolean importFile(
        Context context,
        Uri fileInUri,
        File fileOutput,
        Blocks.FailureBlock failureBlock) {

        // The wrapper logs with both paths and then forwards to the caller's block, so one handler
        // serves opening and writing.
        final Blocks.FailureBlock failureHandler = exception -> {
            Logger.logError(
                Files.class,
                String.format(
                    Locale.US,
                    "Failed to copy external file. [externalFileURI = '%s'; destinationFile = '%s']",
                    fileInUri,
                    fileOutput.getPath()),
                exception);

            if (failureBlock != null) {
                failureBlock.execute(exception);
            }
        };

        // A null stream means opening failed and the failure handler has already run.
        InputStream fileInputStream = newStream(
            () -> context.getContentResolver().openInputStream(fileInUri),
            failureHandler);

        if (fileInputStream == null) {
            return false;
        }

        boolean created = writeStream(fileInputStream, fileOutput, failureHandler);

        // Close the input stream whether the operation succeeds or fails and return the result.
        Utilities.close(fileInputStream, exception -> Logger.logWarning(Files.class, "Failed to close input stream.", exception));

        return created;
    }

    /** Returns an input stream from the given file to read from it. */
    public static FileInputStream newInputStream(File file, Blocks.FailureBlock failureBlock) {

        return newStream(
            () -> new FileInputStream(file),
            exception -> {
                Logger.logError(
                    Files.class,
                    String.format(Locale.US, "Failed to create file input stream. [filePath = '%s']", file.getPath()),
                    exception);

                if (failureBlock != null) {
                    failureBlock.execute(exception);
                }
            });
    }

    /** Returns an output stream from the given file to save data into it. */
    public static FileOutputStream newOutputStream(File file, Blocks.FailureBlock failureBlock) {

        return newStream(
            () -> new FileOutputStream(file),
            exception -> {
                Logger.logError(
                    Files.class,
                    String.format(Locale.US, "Failed to create file output stream. [filePath = '%s']", file.getPath()),
                    exception);

                if (failureBlock != null) {
                    failureBlock.execute(exception);
                }
            });
    }

    /**
     * A generic (common) method to create stream objects.
     *
     * @param streamCreator the block that creates the stream, see {@link StreamCreator}.
     * @param failureBlock the block to be run when an error occurs during the creation of the stream.
     *
     * @param <T> the exact class of the stream to be created such as {@link FileInputStream} or {@link FileOutputStream}.
     *
     * @return the created stream; otherwise, null.
     */
    protected static <T> T newStream(StreamCreator<T> streamCreator, Blocks.FailureBlock failureBlock) {

        T stream;

        try {
            // Only FileNotFoundException is caught; other exceptions from the creator propagate to
            // the caller.
            stream = streamCreator.create();
        } catch (FileNotFoundException exception) {

            stream = null;

            // The failure block must not be null here; the public callers always pass a non-null
            // wrapper.
            failureBlock.execute(exception);
        }

        return stream;
    }

    /**
     * A generic (common) interface used to create streams (by creating stream objects).
     */
    private interface StreamCreator<T> {

        /**
         * Creates a new object of type T.
         *
         * @throws FileNotFoundException if it fails find a file.
         */
        T create() throws FileNotFoundException;
    }

    /**
     * Creates a temporary file with a file name based on the given parameter. The part before the last dot is used
     * as the prefix and the part after it as the suffix; a random part is inserted between them.
     *
     * @param fileName the base name used to create the temporary file name.
     *
     * @return the temporary file if the creation succeeds; otherwise, null.
     *
     * @see #newTemporaryFile(String, String)
     */
    public static File newTemporaryFile(String fileName) {

        // Find the last occurring dot (the name contains dots due to the file extension).
        //
        // Examples:
        // 1. authentication.min.html
        // 2. authentication.html
        // 3. metricsdata
        // 4. .init.file
        final int lastDotIndex = fileName.lastIndexOf(".");

        File temporaryFile;

        // A name without a dot gets no suffix, so File.createTempFile appends ".tmp".
        if (lastDotIndex == -1) {

            temporaryFile = newTemporaryFile(fileName, null);

        } else {

            // Get the prefix name and the suffix (extension) of the file. In example 1, for instance,
            // the prefix will be `authentication.min` and the suffix `.html`.
            String tempFilePrefix = fileName.substring(0, lastDotIndex);
            // The suffix passed on includes the dot, so "report.html" produces a name ending in
            // ".html". For ".init.file" the prefix is ".init".
            String tempFileSuffix = fileName.substring(lastDotIndex);

            temporaryFile = newTemporaryFile(tempFilePrefix, tempFileSuffix);
        }

        return temporaryFile;
    }

    /**
     * Creates an empty temporary file using the given prefix and suffix as part of its name.
     *
     * @param prefix the prefix string to be used in generating the file's name; must be at least three characters long.
     * @param suffix the suffix string to be used (including dot `.`) in generating the file's name; can be null [then the default ".tmp" suffix is added].
     *
     * @return the temporary file which has been created; otherwise, null.
     */
    public static File newTemporaryFile(String prefix, String suffix) {

        File tempFile;

        try {
            // File.createTempFile throws IllegalArgumentException when the prefix is shorter than
            // three characters; like an IOException, it returns null.
            tempFile = File.createTempFile(prefix, suffix);
        } catch (IOException | IllegalArgumentException exception) {

            tempFile = null;

            Logger.logError(
                Files.class,
                String.format(Locale.US, "Failed to create temporary file. [prefix = '%s'; suffix = '%s']", prefix, suffix),
                exception);
        }

        return tempFile;
    }

    /** Reads the given file into a byte array. */
    public static byte[] readFile(File file, Blocks.FailureBlock failureBlock) {

        FileInputStream inputStream = newInputStream(file, failureBlock);

        if (inputStream == null) {
            return null;
        }

        byte[] fileBytes;

        try {

            // Reading file as stream of bytes.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int bytesRead;
            // read returns -1 at end of stream; a zero-length read continues the loop.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }

            fileBytes = byteArrayOutputStream.toByteArray();

        } catch (IOException exception) {
            fileBytes = null;

            Logger.logError(
                Files.class,
                String.format(Locale.US, "Failed to read file. [filePath = '%s']", file.getPath()),
                exception);

            if (failureBlock != null) {
                failureBlock.execute(exception);
            }

        } finally {
            // The stream is closed in finally so it is released on both success and failure.
            closeStream(inputStream);
        }

        return fileBytes;
    }

    /** Reads the given text file into a string. */
    public static String readTextFile(File file, Blocks.FailureBlock failureBlock) {

        FileInputStream inputStream = newInputStream(file, failureBlock);

        if (inputStream == null) {
            return null;
        }

        String fileString;

        // The reader uses the platform default charset. Line terminators are normalized: each line
        // gets "\n", so a file without a final newline gains one and "\r\n" becomes "\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        try {

            String currentLine;

            StringBuilder textBuilder = new StringBuilder();

            while ((currentLine = reader.readLine()) != null) {

                textBuilder.append(currentLine);
                textBuilder.append("\n");
            }

            fileString = textBuilder.toString();

        } catch (IOException exception) {

            Logger.logError(
                Files.class,
                String.format(Locale.US, "Failed to read text file. [filePath = '%s']", file.getPath()),
                exception);

            if (failureBlock != null) {
                failureBlock.execute(exception);
            }

            fileString = null;
        } finally {
            // Closing the underlying input stream is enough; the reader holds no other resource.
            closeStream(inputStream);
        }

        return fileString;
    }

    /** Reads data from the given input stream and saves the bytes to the given file. */
    public static boolean writeStream(InputStream inputStream, File file) {

        return writeStream(inputStream, file, newBuffer());
    }

    /** Reads data from the given input stream and saves the bytes to the given file. */
    public static boolean writeStream(InputStream inputStream, File file, byte[] buffer) {

        return writeStream(inputStream, file, buffer, null);
    }

    /** Reads data from the given input stream and saves the bytes to the given file. */
    public static boolean writeStream(InputStream inputStream, File file, Blocks.FailureBlock failureBlock) {

        return writeStream(inputStream, file, newBuffer(), failureBlock);
    }

    /** Reads data from the given input stream and saves the bytes to the given file. */
    public static boolean writeStream(InputStream inputStream, File file, byte[] buffer, Blocks.FailureBlock failureBlock) {

        // The output file is opened in overwrite mode, so existing content is truncated before any
        // data is read.
        FileOutputStream outputStream = newOutputStream(file, failureBlock);

        if (outputStream == null) {
            return false;
        }

        try {

            int bytesRead;

            // The loop stops on any result of 0 or less, so a zero-byte read ends copying early,
            // unlike readFile.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // On failure the partly written file is left in place; only the result reports the
            // failure.
            outputStream.flush();

            return true;

        } catch (IOException exception) {

            Logger.logError(
                Files.class,
                String.format(Locale.US, "Failed to write input stream to file. [filePath = '%s']", file.getPath()),
                exception);

            if (failureBlock != null) {
                failureBlock.execute(exception);
            }

            return false;
        } finally {
            // The output stream is always closed, but the input stream belongs to the caller and
            // is never closed here.
            closeStream(outputStream);
        }
    }

    /** Returns a new buffer byte array to be used when copying streams. */
    public static byte[] newBuffer() {
        return new byte[BUFFER_SIZE];
    }

    /**
     * 8 KiB buffer used for stream copies; readFile uses its own 1024-byte buffer.
     */
    private static final int BUFFER_SIZE = 8192;
}
