// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Frame buffer of a received video frame. The stand-in carries frame size and timing to the peer,
 * not pixels, so the planes are black and are only allocated when read.
 */
final class BlankI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final AtomicInteger refCount = new AtomicInteger(1);
    private ByteBuffer y, u, v;

    BlankI420Buffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private synchronized void allocate() {
        if (y != null) return;
        y = ByteBuffer.allocateDirect(width * height);
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        u = ByteBuffer.allocateDirect(chroma);
        v = ByteBuffer.allocateDirect(chroma);
        for (int i = 0; i < chroma; i++) {
            u.put(i, (byte) 128);
            v.put(i, (byte) 128);
        }
    }

    @Override public ByteBuffer getDataY() { allocate(); return y.duplicate(); }
    @Override public ByteBuffer getDataU() { allocate(); return u.duplicate(); }
    @Override public ByteBuffer getDataV() { allocate(); return v.duplicate(); }
    @Override public int getStrideY() { return width; }
    @Override public int getStrideU() { return (width + 1) / 2; }
    @Override public int getStrideV() { return (width + 1) / 2; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public VideoFrame.I420Buffer toI420() { retain(); return this; }
    @Override public void retain() { refCount.incrementAndGet(); }
    /**
     * When the count drops to zero this stub frees nothing and the buffer stays readable, whereas
     * WebRTC's buffers run their release callback and free their memory at zero.
     */
    @Override public void release() { refCount.decrementAndGet(); }

    /**
     * This stub ignores the crop rectangle and returns a new blank buffer of the scaled size,
     * whereas WebRTC's buffers crop the given region of their pixels and then scale it.
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return new BlankI420Buffer(scaleWidth, scaleHeight);
    }
}
