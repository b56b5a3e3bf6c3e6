// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Video track: local ones get frames from their source, remote ones from the peer connection. */
public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final List<VideoSink> senders = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) source.addTrack(this);
    }

    @Override
    public String kind() { return VIDEO_TRACK_KIND; }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    /** Where an RtpSender picks up this track's frames to send them to the peer. */
    void addSender(VideoSink sender) { senders.add(sender); }

    void removeSender(VideoSink sender) { senders.remove(sender); }

    /**
     * The library's VideoTrack has no such method; its frames reach sinks from native code, while
     * this stub passes frames on only when Java code calls this.
     */
    void deliver(VideoFrame frame) {
        if (!enabled() || state() == State.ENDED) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
        for (VideoSink sender : senders) sender.onFrame(frame);
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
        senders.clear();
        if (source != null) source.removeTrack(this);
    }
}
