// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State { LIVE, ENDED }

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    private final String id;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() { return id; }

    public abstract String kind();

    public boolean enabled() { return enabled; }

    /**
     * Always true here; WebRTC returns the native track's answer.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() { return state; }

    void end() { state = State.ENDED; }

    public void dispose() { end(); }
}
