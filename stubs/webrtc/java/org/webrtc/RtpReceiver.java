// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.UUID;

/** Receives one remote track from the peer. */
public class RtpReceiver {
    private final String id = UUID.randomUUID().toString();
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public String id() { return id; }

    public MediaStreamTrack track() { return track; }

    public void dispose() { track.dispose(); }
}
