// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** An I420 frame buffer in Java memory: a Y plane and two half-size chroma planes. */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer y, u, v;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
        y = ByteBuffer.allocateDirect(width * height);
        u = ByteBuffer.allocateDirect(getStrideU() * ((height + 1) / 2));
        v = ByteBuffer.allocateDirect(getStrideV() * ((height + 1) / 2));
    }

    /**
     * Copies the crop rectangle of the given buffer into a new buffer of the scale size, each pixel
     * taken from the nearest source pixel. The new buffer holds one reference, for the caller.
     */
    public static VideoFrame.Buffer cropAndScaleI420(VideoFrame.I420Buffer buffer, int cropX, int cropY,
                                                     int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // WebRTC crops and scales in native code with filtering, so its output pixels differ from
        // this nearest-pixel copy.
        JavaI420Buffer scaled = new JavaI420Buffer(scaleWidth, scaleHeight);
        scalePlane(buffer.getDataY(), buffer.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                scaled.y, scaled.getStrideY(), scaleWidth, scaleHeight);
        int chromaWidth = (cropWidth + 1) / 2;
        int chromaHeight = (cropHeight + 1) / 2;
        int scaledChromaHeight = (scaleHeight + 1) / 2;
        scalePlane(buffer.getDataU(), buffer.getStrideU(), cropX / 2, cropY / 2, chromaWidth, chromaHeight,
                scaled.u, scaled.getStrideU(), scaled.getStrideU(), scaledChromaHeight);
        scalePlane(buffer.getDataV(), buffer.getStrideV(), cropX / 2, cropY / 2, chromaWidth, chromaHeight,
                scaled.v, scaled.getStrideV(), scaled.getStrideV(), scaledChromaHeight);
        return scaled;
    }

    private static void scalePlane(ByteBuffer source, int sourceStride, int left, int top, int sourceWidth,
                                   int sourceHeight, ByteBuffer target, int targetStride, int targetWidth,
                                   int targetHeight) {
        for (int row = 0; row < targetHeight; row++) {
            int sourceRow = (top + row * sourceHeight / targetHeight) * sourceStride;
            for (int column = 0; column < targetWidth; column++) {
                target.put(row * targetStride + column,
                        source.get(sourceRow + left + column * sourceWidth / targetWidth));
            }
        }
    }

    @Override public ByteBuffer getDataY() { return y.duplicate(); }
    @Override public ByteBuffer getDataU() { return u.duplicate(); }
    @Override public ByteBuffer getDataV() { return v.duplicate(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public VideoFrame.I420Buffer toI420() { retain(); return this; }
    @Override public void retain() { refCount.incrementAndGet(); }
    /**
     * Only counts down: reaching zero frees nothing and runs no release callback, unlike WebRTC's
     * buffer.
     */
    @Override public void release() { refCount.decrementAndGet(); }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }
}
