// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Sends one local track to the peer. */
public class RtpSender {
    private final String id = UUID.randomUUID().toString();
    private volatile MediaStreamTrack track;
    private final List<String> streamIds;
    private volatile RtpParameters parameters;
    private final VideoSink videoSender;

    RtpSender(MediaStreamTrack track, List<String> streamIds, VideoSink videoSender) {
        this.streamIds = new ArrayList<>(streamIds);
        this.videoSender = videoSender;
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding());
        this.parameters = new RtpParameters(UUID.randomUUID().toString(), encodings);
        setTrack(track, false);
    }

    public String id() { return id; }

    public MediaStreamTrack track() { return track; }

    public List<String> getStreamIds() { return streamIds; }

    /**
     * takeOwnership is ignored and true is always returned; in the library, a sender that owns its
     * track disposes it when replaced, and false reports a failed swap.
     */
    public boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
        MediaStreamTrack old = track;
        if (old instanceof VideoTrack) ((VideoTrack) old).removeSender(videoSender);
        track = newTrack;
        if (newTrack instanceof VideoTrack) ((VideoTrack) newTrack).addSender(videoSender);
        return true;
    }

    public RtpParameters getParameters() { return parameters.copy(); }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.isEmpty()) return false;
        this.parameters = parameters.copy();
        return true;
    }

    RtpParameters.Encoding encoding() { return parameters.encodings.get(0); }

    public void dispose() { setTrack(null, false); }
}
