// Stand-in for the outside library ML Kit vision common (com.google.mlkit:vision-common): an image handed to
// a detector. Its bundled detectors need native code, so the stand-in keeps the image's luminance (Y) plane,
// turned upright by the given rotation, for the zxing-based barcode scanner of this folder.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Pixels are turned in the constructor, and width and height are swapped for 90 and 270. ML Kit's
 * InputImage instead keeps the frame as given and passes the rotation to the detector as metadata.
 */
public class InputImage {

    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        // Turned clockwise by rotationDegrees, so that width, height and positions are those of the upright image.
        byte[] upright = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte value = luminance[y * width + x];
                switch (rotationDegrees) {
                    case 0: upright[y * width + x] = value; break;
                    case 90: upright[x * height + (height - 1 - y)] = value; break;
                    case 180: upright[(height - 1 - y) * width + (width - 1 - x)] = value; break;
                    default: upright[(width - 1 - x) * height + y] = value; break;
                }
            }
        }
        boolean swapped = rotationDegrees == 90 || rotationDegrees == 270;
        this.luminance = upright;
        this.width = swapped ? height : width;
        this.height = swapped ? width : height;
        this.rotationDegrees = rotationDegrees;
    }

    private static void checkRotation(int rotationDegrees) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees + ". Only 0, 90, 180 and 270 are supported.");
        }
    }

    private static byte[] copyPlane(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride) {
        ByteBuffer plane = buffer.duplicate();
        int start = plane.position();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luminance[y * width + x] = plane.get(start + y * rowStride + x * pixelStride);
            }
        }
        return luminance;
    }

    /**
     * A camera image in YUV_420_888; its first plane is the luminance.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        checkRotation(rotationDegrees);
        // Any other format throws here, unlike ML Kit's fromMediaImage, which also takes JPEG.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 media images are supported.");
        }
        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth(), height = image.getHeight();
        return new InputImage(copyPlane(plane.getBuffer(), width, height, plane.getRowStride(), plane.getPixelStride()),
                              width, height, rotationDegrees);
    }

    /**
     * A frame in NV21 or YV12, both of which begin with the luminance plane.
     */
    public static InputImage fromByteBuffer(ByteBuffer byteBuffer, int width, int height, int rotationDegrees, int format) {
        checkRotation(rotationDegrees);
        int rowStride;
        if (format == ImageFormat.NV21) {
            rowStride = width;
        } else if (format == ImageFormat.YV12) {
            // YV12 rows are 16-byte aligned; a buffer too small for that layout is taken as tightly packed.
            int alignedStride = (width + 15) / 16 * 16;
            int chromaStride = (alignedStride / 2 + 15) / 16 * 16;
            rowStride = byteBuffer.remaining() >= alignedStride * height + chromaStride * height ? alignedStride : width;
        } else {
            throw new IllegalArgumentException("Only NV21 and YV12 byte buffers are supported.");
        }
        return new InputImage(copyPlane(byteBuffer, width, height, rowStride, 1), width, height, rotationDegrees);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * The upright luminance plane, getWidth() * getHeight() bytes, row after row.
     */
    public byte[] getLuminance() {
        // ML Kit's InputImage has no such accessor. The array is the stub's own field, returned
        // without a copy, so a caller that writes to it changes this image.
        return luminance;
    }
}
