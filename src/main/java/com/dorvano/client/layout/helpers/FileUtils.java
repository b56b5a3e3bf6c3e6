/*
 * Turns a URI the user chose into a display name or into a readable local file path. getPath calls
 * getFileName to name the copy it writes under the cache directory, so both share the same
 * fallback: first the provider's display name, then the URI's last path segment.
 */
package com.dorvano.client.layout.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Names and local paths of the files the user picks.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The display name of a content URI, or the last path segment of any other URI; null if
     * neither is known.
     */
    @Nullable
    public static String getFileName(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return null;
        }

        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Try-with-resources closes the cursor on every path; a null cursor, no row or a
            // missing column leaves name null.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            }
            catch (RuntimeException e) {
                // A provider error is logged and handled like a missing name, falling through to
                // the path segment.
                Logger.logWarning(FileUtils.class, "Failed to read the file name.", e);
            }
        }

        if (Strings.isNullOrEmptyString(name)) {
            name = uri.getLastPathSegment();
        }

        return name;
    }

    /**
     * The path of a local file. A file URI gives its own path; the content of any other URI is
     * copied into the cache directory and the copy's path is returned. Null if it cannot be read.
     */
    @Nullable
    public static String getPath(@Nullable FragmentActivity activity, @Nullable Uri uri) {
        if (activity == null || uri == null) {
            return null;
        }

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }

        // Example: a content URI whose provider names it "a/b.pdf" is stored as
        // picked_files/b.pdf.
        String name = getFileName(activity, uri);
        if (Strings.isNullOrEmptyString(name)) {
            name = "file";
        }
        // Only the last component is kept, so the copy stays in the cache directory.
        name = new File(name).getName();

        // All copies share this one directory; a later pick with the same name overwrites the
        // earlier file, since FileOutputStream truncates it.
        final File directory = new File(activity.getCacheDir(), "picked_files");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }

        final File file = new File(directory, name);
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            if (input == null) {
                return null;
            }

            // Copies in 8 KB chunks; read returns -1 only at the end of the stream, and the last
            // chunk may fill only part of the buffer.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
        catch (IOException | SecurityException e) {
            Logger.logError(FileUtils.class, "Failed to copy the picked file.", e);
            return null;
        }

        // Reached only after the whole stream was written and both streams were closed.
        return file.getAbsolutePath();
    }
}
