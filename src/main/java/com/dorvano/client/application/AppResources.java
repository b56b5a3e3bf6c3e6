/*
 * Loads app resources by integer ID (colors, dimensions, drawables, fonts, icons, and raw files
 * read as bitmaps or UTF-8 text) and caches each kind in its own static SparseArray keyed by that
 * ID. Every getter returns null for ID 0 and locks its cache. It returns a cached value when
 * unwrapping the stored reference gives one; otherwise it loads through Resources and stores the
 * result. Colors and dimensions are held by SoftReference and the rest by WeakReference, so the
 * garbage collector may clear entries, and a later call then reloads them. Lookup failures are
 * logged as warnings and yield null, which also drops the ID from the cache.
 */
package com.dorvano.client.application;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.util.SparseArray;

import androidx.core.content.res.ResourcesCompat;

import com.dorvano.client.R;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public abstract class AppResources extends AppObject
{
/*    ==============================    Public Properties    ==============================    */
    
    public static Integer getColor(Context context, int id)
    {
        // Android never assigns resource ID 0, so it returns null without touching the cache.
        if (id == 0) return null;
        // The check, load and store all run under this cache's lock, so concurrent callers asking
        // for an uncached ID load it once, while callers of other caches are not blocked.
        synchronized (COLORS)
        {
            // A null result here falls through to a fresh load, whatever its cause.
            Integer color = Utilities.unwrapObject(COLORS.get(id));
            if (color != null) return color;
            Resources resources = context.getResources();
            try
            {
                // A null theme resolves the color without theme attributes; a null Resources
                // leaves color null, which is handled like a failed lookup below.
                if (resources != null) color = ResourcesCompat.getColor(resources, id, null);
            }
            catch (Resources.NotFoundException exception)
            {
                Logger.logWarning(
                        AppResources.class,
                        String.format(
                                Locale.US,
                                "Failed to get color from resources. [id = '%s']",
                                resources.getResourceEntryName(id)),
                        exception);
            }
            // Failure removes the key rather than caching null, so the next call retries the
            // lookup.
            if (color == null) COLORS.remove(id);
            else COLORS.put(id, new SoftReference<>(color));
            return color;
        }
    }
    
    public static Float getDimension(Context context, int id)
    {
        if (id == 0) return null;
        synchronized (DIMENSIONS)
        {
            Float dimension = Utilities.unwrapObject(DIMENSIONS.get(id));
            if (dimension != null) return dimension;
            Resources resources = context.getResources();
            try
            {
                // Resources.getDimension returns the value scaled for the current display metrics;
                // for example, 16dp on a screen with density 2.0 gives 32.0.
                if (resources != null) dimension = resources.getDimension(id);
            }
            catch (Resources.NotFoundException exception)
            {
                Logger.logWarning(
                        AppResources.class,
                        String.format(
                                Locale.US,
                                "Failed to get dimension from resources. [id = '%s']",
                                resources.getResourceEntryName(id)),
                        exception);
            }
            // As with colors, a failed lookup clears the key so it is retried later.
            if (dimension == null) DIMENSIONS.remove(id);
            else DIMENSIONS.put(id, new SoftReference<>(dimension));
            return dimension;
        }
    }
    
    public static Drawable getDrawable(Context context, int id)
    {
        return getDrawable(context, id, false);
    }
    
    /**
     * With fresh set to true, the drawable is loaded directly and the cache is neither read nor
     * updated, so the caller gets an object that is not the one held in the cache.
     */
    public static Drawable getDrawable(Context context, int id, boolean fresh)
    {
        if (id == 0) return null;
        if (fresh) return getDrawable(context.getResources(), id);
        synchronized (DRAWABLES)
        {
            Drawable drawable = Utilities.unwrapObject(DRAWABLES.get(id));
            if (drawable != null) return drawable;
            drawable = getDrawable(context.getResources(), id);
            if (drawable == null) DRAWABLES.remove(id);
            else DRAWABLES.put(id, new WeakReference<>(drawable));
            return drawable;
        }
    }
    
    public static Typeface getFont(Context context, int id)
    {
        if (id == 0) return null;
        synchronized (FONTS)
        {
            Typeface font = Utilities.unwrapObject(FONTS.get(id));
            if (font != null) return font;
            Resources resources = context.getResources();
            try
            {
                // ResourcesCompat.getFont takes the Context itself; resources is only checked for
                // null and used in the log message.
                if (resources != null) font = ResourcesCompat.getFont(context, id);
            }
            catch (Resources.NotFoundException exception)
            {
                Logger.logWarning(
                        AppResources.class,
                        String.format(
                                Locale.US,
                                "Failed to get font from resources. [id = '%s']",
                                resources.getResourceEntryName(id)),
                        exception);
            }
            if (font == null) FONTS.remove(id);
            else FONTS.put(id, new WeakReference<>(font));
            return font;
        }
    }
    
    public static Icon getIcon(Context context, int id)
    {
        if (id == 0) return null;
        synchronized (ICONS)
        {
            Icon icon = Utilities.unwrapObject(ICONS.get(id));
            if (icon == null)
            {
                // Unlike the other getters, this one has no failure path that removes the key: on
                // a miss, the newly created icon is always stored.
                icon = Icon.createWithResource(context, id);
                ICONS.put(id, new WeakReference<>(icon));
            }
            return icon;
        }
    }
    
    public static Bitmap getRawImage(Context context, int id)
    {
        if (id == 0) return null;
        synchronized (RAW_IMAGES)
        {
            Bitmap image = Utilities.unwrapObject(RAW_IMAGES.get(id));
            if (image != null) return image;
            // The stream is closed right after decoding; if decodeStream cannot produce a bitmap
            // and returns null, the ID is dropped like a missing resource.
            InputStream ins = openInputStreamFromRawResource(context.getResources(), id);
            if (ins != null)
            {
                image = BitmapFactory.decodeStream(ins);
                closeInputStream(ins);
            }
            if (image == null) RAW_IMAGES.remove(id);
            else RAW_IMAGES.put(id, new WeakReference<>(image));
            return image;
        }
    }
    
    public static Bitmap getRawImage(Context context, String name)
    {
        // An empty or unknown name resolves to ID 0, which the ID-based overload turns into null.
        return getRawImage(context, getRawResourceID(context, name));
    }
    
    public static String getRawString(Context context, int id)
    {
        if (id == 0) return null;
        synchronized (RAW_STRINGS)
        {
            String string = Utilities.unwrapObject(RAW_STRINGS.get(id));
            if (string != null) return string;
            InputStream ins = openInputStreamFromRawResource(context.getResources(), id);
            if (ins != null)
            {
                // The whole file is buffered and decoded as UTF-8 before the stream is closed; a
                // read error yields only the text read so far.
                string = readInputStreamAsUTF8String(ins);
                closeInputStream(ins);
            }
            if (string == null) RAW_STRINGS.remove(id);
            else RAW_STRINGS.put(id, new WeakReference<>(string));
            return string;
        }
    }
    
    public static String getRawString(Context context, String name)
    {
        return getRawString(context, getRawResourceID(context, name));
    }
    
/*    ==============================    Private Properties    ==============================    */
    
    private static final SparseArray<SoftReference<Integer>> COLORS = new SparseArray<>();
    /**
     * Dimensions, like colors, are boxed numbers held softly; the caches that follow hold weak
     * references.
     */
    private static final SparseArray<SoftReference<Float>> DIMENSIONS = new SparseArray<>();
    private static final SparseArray<WeakReference<Drawable>> DRAWABLES = new SparseArray<>();
    private static final SparseArray<WeakReference<Typeface>> FONTS = new SparseArray<>();
    private static final SparseArray<WeakReference<Icon>> ICONS = new SparseArray<>();
    private static final SparseArray<WeakReference<Bitmap>> RAW_IMAGES = new SparseArray<>();
    private static final SparseArray<WeakReference<String>> RAW_STRINGS = new SparseArray<>();
    
/*    ==============================    Private Methods    ==============================    */
    
    private static void closeInputStream(InputStream ins)
    {
        // A close failure is logged and swallowed, so a value that was already read is still
        // returned and cached.
        try
        {
            ins.close();
        }
        catch (IOException exception)
        {
            Logger.logWarning(AppResources.class, "Failed to close input stream.", exception);
        }
    }
    
    private static void closeOutputStream(OutputStream outs)
    {
        try
        {
            outs.close();
        }
        catch (IOException exception)
        {
            Logger.logWarning(AppResources.class, "Failed to close output stream.", exception);
        }
    }
    
    private static String convertByteArrayOutputStreamToString(ByteArrayOutputStream os,
            Charset charset)
    {
        try
        {
            // UTF-8 is a standard charset that every Java platform must support, so the null
            // branch is not reached for the only charset passed in here.
            return os.toString(charset.name());
        }
        catch (UnsupportedEncodingException exception)
        {
            return null;
        }
    }
    
    private static Drawable getDrawable(Resources resources, int id)
    {
        // Shared by the cached and fresh drawable paths; any failure comes back as null after a
        // warning is logged.
        if (resources == null) return null;
        try
        {
            return ResourcesCompat.getDrawable(resources, id, null);
        }
        catch (Resources.NotFoundException exception)
        {
            Logger.logWarning(
                    AppResources.class,
                    String.format(
                            Locale.US,
                            "Failed to get drawable from resources. [id = '%s']",
                            resources.getResourceEntryName(id)),
                    exception);
            return null;
        }
    }
    
    private static int getRawResourceID(Context context, String name)
    {
        if (Strings.isNullOrEmptyString(name)) return 0;
        Resources resources = context.getResources();
        if (resources == null) return 0;
        // getIdentifier is queried with type "raw", the simple name of R.raw, in the app's own
        // package, and returns 0 when no such resource exists.
        return resources.getIdentifier(
                name,
                R.raw.class.getSimpleName(),
                context.getPackageName());
    }
    
    private static InputStream openInputStreamFromRawResource(Resources resources, int id)
    {
        // The caller owns the returned stream and must close it; a missing ID logs a warning and
        // returns null.
        if (resources == null) return null;
        try
        {
            return resources.openRawResource(id);
        }
        catch (Resources.NotFoundException exception)
        {
            Logger.logWarning(
                    AppResources.class,
                    String.format(
                            Locale.US,
                            "Failed to get raw file from resources. [id = '%s']",
                            resources.getResourceEntryName(id)),
                    exception);
            return null;
        }
    }
    
    private static int readInputStream(InputStream ins, byte[] buffer)
    {
        try
        {
            return ins.read(buffer);
        }
        catch (IOException exception)
        {
            // An IOException is reported as -1, the same value as end of stream, so a read error
            // ends the copy loop with the bytes gathered so far.
            return -1;
        }
    }
    
    private static String readInputStreamAsUTF8String(InputStream ins)
    {
        // Bytes are gathered first and decoded once at the end, so multi-byte characters split
        // across chunk boundaries still decode correctly; for example, a 2500-byte file is
        // typically read as 1024, 1024 and 452 bytes before read returns -1.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int count;
        while (true)
        {
            count = readInputStream(ins, buffer);
            if (count == -1) break;
            os.write(buffer, 0, count);
        }
        final String string = convertByteArrayOutputStreamToString(os, StandardCharsets.UTF_8);
        // Closing a ByteArrayOutputStream has no effect on its contents, and the string is already
        // built at this point.
        closeOutputStream(os);
        return string;
    }
}
