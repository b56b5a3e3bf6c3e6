// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

/** A media section of the session: a sender and a receiver of one kind, with their direction. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    volatile String mid;
    volatile RtpTransceiverDirection direction;
    volatile RtpTransceiverDirection currentDirection;
    /** Stream ids and track id the peer announced for what it sends on this section. */
    volatile String remoteStreamId;
    volatile boolean remoteSending;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender, RtpReceiver receiver, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.sender = sender;
        this.receiver = receiver;
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

    public String getMid() { return mid; }

    public RtpSender getSender() { return sender; }

    public RtpReceiver getReceiver() { return receiver; }

    public RtpTransceiverDirection getDirection() { return direction; }

    public RtpTransceiverDirection getCurrentDirection() { return currentDirection; }

    /**
     * This always returns true, while the library reports a failed change with false.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        this.direction = direction;
        return true;
    }

    boolean sends() {
        RtpTransceiverDirection d = currentDirection;
        return d == RtpTransceiverDirection.SEND_RECV || d == RtpTransceiverDirection.SEND_ONLY;
    }

    boolean receives() {
        RtpTransceiverDirection d = currentDirection;
        return d == RtpTransceiverDirection.SEND_RECV || d == RtpTransceiverDirection.RECV_ONLY;
    }
}
