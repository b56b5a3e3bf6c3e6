/*
 * Stores bitmaps as PNG files by name, with one private app directory for each domain string, and
 * loads, saves, deletes, copies and moves them. Public calls append the ".png" extension to the
 * name and pass down to private helpers, which resolve the file and do the I/O. Each helper holds
 * the lock object for its domain, taken from a shared map, while it touches the file. Copy and
 * move first take the locks of both domains in name order, and because monitors are reentrant the
 * helpers' own locking inside them does not block. Open, close, encode and delete failures are
 * logged rather than thrown, and loads then return null.
 */
package com.dorvano.persistence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Error;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ImagesStore {

    /**
     * Maps each domain string to its lock object. The map is created on first use and entries are
     * only ever added, so a domain keeps the same lock for the life of the process.
     */
    private static Map<String, Object> _locks;
    private static final String IMAGES_DIR = "Images";
    private static final String FILE_EXTENSION = ".png";

    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    /**
     * Bitmap.compress ignores the quality value for PNG, which is lossless, so this value does not
     * change the output.
     */
    private static final int COMPRESS_QUALITY = 100;

    /**
     * Synchronized on the class, as getLockForDomain is, so the map is only read or changed under
     * that one monitor.
     */
    private static synchronized Map<String, Object> getLocks() {
        if (_locks == null) {
            _locks = new HashMap<>();
        }

        return _locks;
    }

    /**
     * Returns the same object for equal domain strings and creates it on the first request. For
     * example, two calls with "avatars" get one shared lock, so their file work excludes each
     * other.
     */
    private static synchronized Object getLockForDomain(String domain) {
        Object lock;

        Map<String, Object> locks = getLocks();
        lock = locks.get(domain);
        if (lock == null) {
            lock = new Object();
            locks.put(domain, lock);
        }

        return lock;
    }

    public static void copyImage(
        Context context,
        String fromName,
        String fromDomain,
        String toName,
        String toDomain) throws Error {
        // Locks are taken in domain name order, so two threads copying in opposite directions
        // between the same two domains take them in the same order.
        // Monitors are reentrant, so equal domains only lock once in effect.
        boolean fromFirst = fromDomain.compareTo(toDomain) <= 0;
        Object fromLock = getLockForDomain(fromFirst ? fromDomain : toDomain);
        Object toLock = getLockForDomain(fromFirst ? toDomain : fromDomain);

        synchronized (fromLock) {
            synchronized (toLock) {
                Bitmap image = loadImage(context, fromName, fromDomain);
                if (image == null) {
                    return;
                }

                saveImage(context, image, toName, toDomain);
            }
        }

    }

    /**
     * Returns null when the file is missing, cannot be opened or cannot be decoded by
     * BitmapFactory. None of these cases throws.
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static Bitmap loadImage(
        Context context,
        String name,
        String domain) throws Error {
        return loadImageWithFileName(context, name + FILE_EXTENSION, domain);
    }

    /**
     * Takes the same ordered locks that copyImage takes. The copy, the existence check and the
     * source delete therefore run as one step that no other call on either domain can interleave
     * with.
     */
    public static void moveImage(Context context,
                                 String fromName,
                                 String fromDomain,
                                 String toName,
                                 String toDomain) throws Error {
        boolean fromFirst = fromDomain.compareTo(toDomain) <= 0;
        Object fromLock = getLockForDomain(fromFirst ? fromDomain : toDomain);
        Object toLock = getLockForDomain(fromFirst ? toDomain : fromDomain);

        synchronized (fromLock) {
            synchronized (toLock) {
                copyImage(context, fromName, fromDomain, toName, toDomain);
                // Saving a null image deletes the file. It is skipped when no destination file
                // exists, so a failed save keeps the source.
                if (!getFileWithName(context, toName + FILE_EXTENSION, toDomain).exists()) {
                    return;
                }
                saveImage(context, null, fromName, fromDomain);
            }
        }
    }

    /**
     * A null image deletes the named file instead of writing one. For example, saveImage(context,
     * null, "Logo", domain) removes Logo.png from that domain.
     */
    @SuppressWarnings("WeakerAccess")
    public static void saveImage(Context context,
                                 Bitmap image,
                                 String name,
                                 String domain) throws Error {
        String fileName = name + FILE_EXTENSION;

        if (image == null) {
            deleteImageWithFileName(context, fileName, domain);
        } else {
            saveImageWithFileName(context, image, fileName, domain);
        }
    }

    /**
     * A missing file is a no-op, and a failed delete is only logged, so callers cannot tell it
     * apart from success.
     */
    private static void deleteImageWithFileName(
        Context context,
        String fileName,
        String domain) {
        Object lock = getLockForDomain(domain);

        synchronized (lock) {
            File file = getFileWithName(context, fileName, domain);

            if (file.exists()) {
                if (!file.delete()) {
                    Logger.logWarning(ImagesStore.class,
                        String.format(Locale.US,
                            "Failed to delete image named '%s' in domain '%s'.",
                            fileName,
                            domain));
                }
            }
        }
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    private static File getFileWithName(Context context, String fileName, String domain) {
        // Context.getDir creates the directory if it does not exist. Its name is IMAGES_DIR and
        // the domain joined by File.pathSeparator, so each domain maps to one directory.
        File _context = context.getDir(IMAGES_DIR + File.pathSeparator + domain, Context.MODE_PRIVATE);
        return new File(_context, fileName);
    }

    @Nullable
    private static Bitmap loadImageWithFileName(
        Context context,
        String fileName,
        String domain) {
        Object lock = getLockForDomain(domain);

        synchronized (lock) {
            File file = getFileWithName(context, fileName, domain);

            if (!file.exists()) {
                return null;
            }

            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(file);
            }
            catch (FileNotFoundException exception) {
                Logger.logError(ImagesStore.class,
                    String.format(Locale.US,
                        "Failed to open input stream for image named '%s' in domain '%s' for error '%s'.",
                        fileName,
                        domain,
                        Error.getDebugMessageForError(exception)));

                return null;
            }

            // decodeStream yields null for data it cannot decode. That null is returned as it is,
            // after the stream is closed.
            Bitmap image = BitmapFactory.decodeStream(inputStream);

            // A close failure is only a warning, and the already decoded image is still returned.
            try {
                inputStream.close();
            }
            catch (IOException exception) {
                Logger.logWarning(ImagesStore.class,
                    String.format(Locale.US,
                        "Failed to close input stream for image named '%s' in domain '%s' for error '%s'.",
                        fileName,
                        domain,
                        Error.getDebugMessageForError(exception)),
                    exception);
            }

            return image;
        }
    }

    private static void saveImageWithFileName(
        Context context,
        Bitmap image,
        String fileName,
        String domain) {
        Object lock = getLockForDomain(domain);

        synchronized (lock) {
            // The file is resolved and written inside the domain lock, so no load, save or delete
            // on this domain sees it half written.
            File file = getFileWithName(context, fileName, domain);

            FileOutputStream outputStream;
            try {
                // Opening the stream truncates any existing file, so a failed compress must remove
                // the empty or partial image.
                outputStream = new FileOutputStream(file);
            }
            catch (FileNotFoundException exception) {
                Logger.logError(ImagesStore.class,
                    String.format(Locale.US,
                        "Failed to open output stream for image named '%s' in domain '%s' for error '%s'.",
                        fileName,
                        domain,
                        Error.getDebugMessageForError(exception)));

                return;
            }

            // A failed encode is logged and its partial file removed.
            boolean compressed = image.compress(ImagesStore.COMPRESS_FORMAT, ImagesStore.COMPRESS_QUALITY, outputStream);

            // The stream is closed before the encode result is checked, so the file is no longer
            // held open when it is deleted.
            try {
                outputStream.close();
            }
            catch (IOException exception) {
                Logger.logWarning(ImagesStore.class,
                    String.format(Locale.US,
                        "Failed to close output stream for image named '%s' in domain '%s' for error '%s'.",
                        fileName,
                        domain,
                        Error.getDebugMessageForError(exception)),
                    exception);
            }

            if (!compressed) {
                Logger.logError(ImagesStore.class,
                    String.format(Locale.US,
                        "Failed to encode image named '%s' in domain '%s'.",
                        fileName,
                        domain));
                file.delete();
            }
        }
    }

}
