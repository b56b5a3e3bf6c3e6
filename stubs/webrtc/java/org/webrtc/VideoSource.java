// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Source of video frames: a capturer pushes frames into its CapturerObserver, and the source hands
 * them to every track made from it, scaled down to the output format if one was asked for.
 */
public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean capturerRunning;
    private volatile int maxWidth;
    private volatile int maxHeight;
    private volatile int maxFps;
    private volatile long lastFrameNs = Long.MIN_VALUE;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturerRunning = success;
        }

        @Override
        public void onCapturerStopped() {
            capturerRunning = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            deliver(frame);
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public boolean isScreencast() { return isScreencast; }

    /** Frames are then dropped to at most fps and scaled to fit width x height (either orientation). */
    public void adaptOutputFormat(int width, int height, int fps) {
        maxWidth = Math.max(width, height);
        maxHeight = Math.min(width, height);
        maxFps = fps;
    }

    void addTrack(VideoTrack track) { tracks.add(track); }

    void removeTrack(VideoTrack track) { tracks.remove(track); }

    private void deliver(VideoFrame frame) {
        if (state() == State.ENDED) return;
        if (maxFps > 0 && lastFrameNs != Long.MIN_VALUE && frame.getTimestampNs() - lastFrameNs < 1_000_000_000L / maxFps) {
            return;
        }
        lastFrameNs = frame.getTimestampNs();
        VideoFrame.Buffer buffer = frame.getBuffer();
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        int limitW = w >= h ? maxWidth : maxHeight;
        int limitH = w >= h ? maxHeight : maxWidth;
        if (limitW > 0 && limitH > 0 && (w > limitW || h > limitH)) {
            float scale = Math.min(limitW / (float) w, limitH / (float) h);
            int sw = Math.max(2, Math.round(w * scale) & ~1);
            int sh = Math.max(2, Math.round(h * scale) & ~1);
            VideoFrame.Buffer scaled = buffer.cropAndScale(0, 0, w, h, sw, sh);
            VideoFrame adapted = new VideoFrame(scaled, frame.getRotation(), frame.getTimestampNs());
            try {
                for (VideoTrack track : tracks) track.deliver(adapted);
            } finally {
                // A buffer that answers the scale with itself holds no reference of its own.
                if (scaled != buffer) adapted.release();
            }
            return;
        }
        for (VideoTrack track : tracks) track.deliver(frame);
    }

    @Override
    public void dispose() {
        super.dispose();
        tracks.clear();
    }
}
