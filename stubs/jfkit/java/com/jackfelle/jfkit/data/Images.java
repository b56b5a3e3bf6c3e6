// Stand-in for the outside library com.jackfelle.jfkit (bitmap helpers), written from the app's call sites.
package com.jackfelle.jfkit.data;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap encoding, resizing and rotating. The boolean arguments ask for filtered (smoothed)
 * scaling; results that would equal the source are the source itself.
 */
public final class Images {

    private Images() {
    }

    /** JPEG bytes at the given quality (0 to 100), or null if encoding fails. */
    public static byte[] newJPEGRepresentationOfImage(Bitmap image, int quality) {
        return compress(image, Bitmap.CompressFormat.JPEG, quality);
    }

    /** PNG bytes, or null if encoding fails. */
    public static byte[] newPNGRepresentationOfImage(Bitmap image) {
        return compress(image, Bitmap.CompressFormat.PNG, 100);
    }

    public static Bitmap resizeImage(Bitmap image, Geometry.Size maxSize) {
        return resizeImage(image, maxSize, false);
    }

    /**
     * The image scaled down, keeping its aspect ratio, to fit within the size; the image itself
     * when it already fits.
     */
    public static Bitmap resizeImage(Bitmap image, Geometry.Size maxSize, boolean filter) {
        int width = image.getWidth();
        int height = image.getHeight();
        float scale = Math.min(maxSize.getWidth() / width, maxSize.getHeight() / height);
        if (scale >= 1) {
            return image;
        }
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, filter);
    }

    public static Bitmap rotateImage(Bitmap image, float degrees) {
        return rotateImage(image, degrees, false);
    }

    /** The image rotated clockwise by the degrees; the image itself for a multiple of 360. */
    public static Bitmap rotateImage(Bitmap image, float degrees, boolean filter) {
        if (degrees % 360 == 0) {
            return image;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, filter);
    }

    private static byte[] compress(Bitmap image, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (!image.compress(format, quality, stream)) {
            return null;
        }
        return stream.toByteArray();
    }
}
