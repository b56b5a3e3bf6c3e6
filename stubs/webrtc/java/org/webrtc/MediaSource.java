// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

public abstract class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    /**
     * Stays LIVE until dispose here; WebRTC reads the state from the native source.
     */
    private volatile State state = State.LIVE;

    public State state() { return state; }

    public void dispose() { state = State.ENDED; }
}
