// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A call with one peer. Offers and answers are SDP built from this side's transceivers, constraints
 * and codecs; ICE gathers TCP host candidates (a listening socket per local address), and once both
 * descriptions are set and a remote candidate has been added, the offering side connects to the
 * peer's candidates and proves the exchanged ICE credentials. Only then is the call connected.
 * Data channel messages, frame announcements of video tracks and PCM audio then travel over that
 * connection. Observers are called on the factory's signalling thread.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final long ICE_TIMEOUT_MS = 30_000;
    private static final int PROBE_BYTES = 4096;
    /**
     * Audio is raw L16 PCM here, sent as it was recorded; WebRTC encodes audio with compressed
     * codecs such as Opus.
     */
    private static final String AUDIO_CODEC = "L16/48000/1";
    private static final SecureRandom random = new SecureRandom();

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this(uri, username, password, TlsCertPolicy.TLS_CERT_POLICY_SECURE);
        }

        public IceServer(String uri, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        @Override
        public String toString() { return urls + " [" + username + ":" + password + "] [" + tlsCertPolicy + "]"; }
    }

    /**
     * Only iceTransportsType and tcpCandidatePolicy change behaviour here; ICE servers, bundle,
     * RTCP-mux, key type, semantics and the other fields are stored but never acted on, unlike in
     * WebRTC.
     */
    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public Boolean enableDtlsSrtp;
        public boolean enableCpuOveruseDetection = true;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** A candidate of either side, as read from or written to its SDP line. */
    private static final class Candidate {
        final String line;
        final String transport;
        final String address;
        final int port;
        final String type;
        final String tcpType;
        final String ufrag;
        final int generation;
        boolean attempted;
        String state = "waiting";

        Candidate(String line, String transport, String address, int port, String type, String tcpType, String ufrag, int generation) {
            this.line = line;
            this.transport = transport;
            this.address = address;
            this.port = port;
            this.type = type;
            this.tcpType = tcpType;
            this.ufrag = ufrag;
            this.generation = generation;
        }

        static Candidate parse(String sdp) {
            String line = sdp.startsWith("a=") ? sdp.substring(2) : sdp;
            String[] f = line.trim().split("\\s+");
            if (f.length < 8 || !f[0].startsWith("candidate:") || !f[6].equals("typ")) {
                throw new IllegalArgumentException("Invalid candidate: " + sdp);
            }
            String tcpType = null;
            String ufrag = null;
            for (int i = 8; i + 1 < f.length; i += 2) {
                if (f[i].equals("tcptype")) tcpType = f[i + 1];
                if (f[i].equals("ufrag")) ufrag = f[i + 1];
            }
            try {
                return new Candidate(line, f[2].toLowerCase(Locale.US), f[4], Integer.parseInt(f[5]), f[7], tcpType, ufrag, 0);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid candidate port: " + sdp);
            }
        }

        /** Whether this engine can reach it: a TCP candidate that listens. */
        boolean reachable() {
            // Only passive TCP candidates are dialled, so UDP candidates from a WebRTC peer are
            // kept but never tried.
            return transport.equals("tcp") && "passive".equals(tcpType) && port > 0;
        }
    }

    /** The connection to the peer, once checked. Frames are a length, a type byte and a body. */
    private final class Link {
        /**
         * One TCP socket carries the checks, video announcements, audio and data messages; WebRTC
         * sends RTP, RTCP and SCTP over UDP inside DTLS.
         */
        final Socket socket;
        final DataOutputStream out;
        final DataInputStream in;
        final Candidate local;
        final Candidate remote;
        final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "pc-transport-send");
            thread.setDaemon(true);
            return thread;
        });
        final AtomicInteger queuedVideo = new AtomicInteger();
        volatile boolean closed;
        volatile boolean byeReceived;
        long bytesSent;
        long bytesReceived;

        Link(Socket socket, DataInputStream in, DataOutputStream out, Candidate local, Candidate remote) {
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.local = local;
            this.remote = remote;
        }

        /** Queues a frame; after it is written, then runs (if any). */
        boolean send(byte type, byte[] body, Runnable then) {
            if (closed) return false;
            try {
                writer.execute(() -> {
                    try {
                        writeFrame(out, type, body);
                        synchronized (this) {
                            bytesSent += body.length + 5;
                        }
                        if (then != null) then.run();
                    } catch (IOException e) {
                        onLinkLost(this);
                    }
                });
                return true;
            } catch (RejectedExecutionException e) {
                return false;
            }
        }

        void readLoop() {
            try {
                while (!closed) {
                    int length = in.readInt();
                    if (length < 1 || length > 64 * 1024 * 1024) throw new IOException("bad frame length " + length);
                    byte type = in.readByte();
                    byte[] body = new byte[length - 1];
                    in.readFully(body);
                    synchronized (this) {
                        bytesReceived += length + 4;
                    }
                    onFrame(this, type, body);
                }
            } catch (IOException e) {
                onLinkLost(this);
            }
        }

        void close() {
            closed = true;
            writer.shutdown();
            try {
                writer.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            closeQuietly(socket);
        }
    }

    /** A connection from the peer that has shown our credentials, waiting to be accepted. */
    private static final class Incoming {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final String fromUfrag;

        Incoming(Socket socket, DataInputStream in, DataOutputStream out, String fromUfrag) {
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.fromUfrag = fromUfrag;
        }
    }

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final long sessionId = Math.abs(random.nextLong() % 1_000_000_000_000L);
    private int sessionVersion = 1;
    private int nextMid = 0;
    private String localUfrag;
    private String localPwd;
    private final String fingerprint;

    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private Sdp remoteSdp;
    private boolean controlling;
    private boolean closed;

    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final java.util.Set<DataChannel> openedChannels = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private String dataMid;
    private int dataChannelsOpened;
    private int dataChannelsClosed;

    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Candidate> localCandidates = new ArrayList<>();
    private final List<Candidate> remoteCandidates = new ArrayList<>();
    private final List<Incoming> incoming = new ArrayList<>();
    private Link link;
    private String gatheredUfrag;
    private int checkGeneration;
    private long checkDeadline;

    private boolean audioPlayout = true;
    private boolean audioRecording = true;
    private Integer maxBitrateBps;
    private volatile double roundTripTimeSeconds = Double.NaN;
    private volatile double outgoingBitrateEstimate = Double.NaN;
    private long framesSent;
    private long framesReceived;
    private long audioBytesSent;
    private long audioBytesReceived;
    private final Consumer<byte[]> audioConsumer = this::sendAudio;
    private boolean recordingAttached;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config == null ? new RTCConfiguration(new ArrayList<>()) : config;
        this.observer = observer;
        newCredentials();
        // The fingerprint is random bytes, not the hash of a DTLS certificate, and no DTLS
        // handshake ever checks it here.
        byte[] digest = new byte[32];
        random.nextBytes(digest);
        StringBuilder fp = new StringBuilder("sha-256 ");
        for (int i = 0; i < digest.length; i++) fp.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", digest[i]));
        this.fingerprint = fp.toString();
    }

    private void newCredentials() {
        localUfrag = randomToken(4);
        localPwd = randomToken(24);
    }

    private static String randomToken(int length) {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) builder.append(chars.charAt(random.nextInt(chars.length())));
        return builder.toString();
    }

    /** Runs the task on the signalling thread, unless the factory is gone. */
    void post(Runnable task) {
        try {
            factory.signalingThread.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    // ------------------------------------------------------------------ states

    public SignalingState signalingState() { return signalingState; }

    public IceConnectionState iceConnectionState() { return iceConnectionState; }

    public PeerConnectionState connectionState() { return connectionState; }

    public IceGatheringState iceGatheringState() { return iceGatheringState; }

    public synchronized SessionDescription getLocalDescription() { return localDescription; }

    public synchronized SessionDescription getRemoteDescription() { return remoteDescription; }

    private void setSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        post(() -> observer.onSignalingChange(state));
    }

    private void setIceState(IceConnectionState ice, PeerConnectionState pc) {
        if (iceConnectionState != ice) {
            iceConnectionState = ice;
            post(() -> {
                observer.onIceConnectionChange(ice);
                observer.onStandardizedIceConnectionChange(ice);
            });
        }
        if (connectionState != pc) {
            connectionState = pc;
            post(() -> observer.onConnectionChange(pc));
        }
    }

    // ------------------------------------------------------------------ tracks and channels

    public synchronized RtpSender addTrack(MediaStreamTrack track) {
        return addTrack(track, Collections.emptyList());
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || streamIds == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        if (closed) throw new IllegalStateException("PeerConnection is closed.");
        for (RtpTransceiver t : transceivers) {
            if (t.getSender().track() == track) throw new IllegalStateException("Sender already exists for track " + track.id());
        }
        MediaStreamTrack.MediaType type = track instanceof VideoTrack ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        // A section the peer offered for this kind, with nothing to send yet, takes the track.
        for (RtpTransceiver t : transceivers) {
            if (t.getMediaType() == type && t.getSender().track() == null && t.mid != null) {
                t.getSender().setTrack(track, false);
                t.setDirection(t.getDirection() == RtpTransceiver.RtpTransceiverDirection.INACTIVE
                        ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY : RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                needsNegotiation();
                return t.getSender();
            }
        }
        RtpTransceiver t = newTransceiver(type, track, streamIds, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        needsNegotiation();
        return t.getSender();
    }

    private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track, List<String> streamIds,
                                          RtpTransceiver.RtpTransceiverDirection direction) {
        final RtpTransceiver[] self = new RtpTransceiver[1];
        VideoSink videoSender = frame -> sendVideoFrame(self[0], frame);
        MediaStreamTrack remoteTrack = type == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(PeerConnectionFactory.newId(), null) : new AudioTrack(PeerConnectionFactory.newId(), null);
        RtpTransceiver t = new RtpTransceiver(type, new RtpSender(track, streamIds, videoSender), new RtpReceiver(remoteTrack), direction);
        self[0] = t;
        transceivers.add(t);
        return t;
    }

    public synchronized boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver t : transceivers) {
            if (t.getSender() == sender) {
                sender.setTrack(null, false);
                t.setDirection(t.getDirection() == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                        ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.INACTIVE);
                needsNegotiation();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) return false;
        localStreams.add(stream);
        List<String> ids = Collections.singletonList(stream.getId());
        for (AudioTrack track : stream.audioTracks) addTrack(track, ids);
        for (VideoTrack track : stream.videoTracks) addTrack(track, ids);
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        if (!localStreams.remove(stream)) return;
        for (RtpTransceiver t : transceivers) {
            MediaStreamTrack track = t.getSender().track();
            if (track != null && (stream.audioTracks.contains(track) || stream.videoTracks.contains(track))) removeTrack(t.getSender());
        }
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.getSender());
        return senders;
    }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) receivers.add(t.getReceiver());
        return receivers;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        DataChannel channel = new DataChannel(this, label, init == null ? new DataChannel.Init() : init);
        dataChannels.add(channel);
        if (link != null && dataMid != null) {
            openLocalChannel(channel);
        } else if (dataMid == null) {
            needsNegotiation();
        }
        return channel;
    }

    private void needsNegotiation() {
        // Fires only after a description exists; WebRTC also signals renegotiation for tracks or
        // channels added to a fresh connection.
        if (localDescription != null || remoteDescription != null) post(observer::onRenegotiationNeeded);
    }

    public synchronized boolean setBitrate(Integer min, Integer current, Integer max) {
        // Min and current are ignored here, and max only caps the reported bandwidth estimate,
        // while WebRTC passes all three to its bandwidth control.
        maxBitrateBps = max;
        return true;
    }

    public synchronized void setAudioPlayout(boolean playout) {
        audioPlayout = playout;
    }

    public synchronized void setAudioRecording(boolean recording) {
        audioRecording = recording;
        updateRecording();
    }

    public synchronized boolean setConfiguration(RTCConfiguration config) {
        if (closed || config == null) return false;
        // Only the ICE servers and transport type are copied; every other field of the new
        // configuration is ignored here.
        this.config.iceServers = config.iceServers;
        this.config.iceTransportsType = config.iceTransportsType;
        return true;
    }

    /** New ICE credentials are used in the next offer. */
    public synchronized void restartIce() {
        newCredentials();
        needsNegotiation();
    }

    // ------------------------------------------------------------------ offer and answer

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            if (closed) {
                post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed."));
                return;
            }
            MediaConstraints c = constraints == null ? new MediaConstraints() : constraints;
            if ("true".equalsIgnoreCase(c.find("IceRestart"))) newCredentials();
            applyReceiveConstraint(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, c.find("OfferToReceiveAudio"));
            applyReceiveConstraint(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, c.find("OfferToReceiveVideo"));
            for (RtpTransceiver t : transceivers) {
                if (t.mid == null) t.mid = String.valueOf(nextMid++);
            }
            if (dataMid == null && !dataChannels.isEmpty()) dataMid = String.valueOf(nextMid++);
            sdp = buildOffer();
        }
        final String text = sdp;
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text)));
    }

    private void applyReceiveConstraint(MediaStreamTrack.MediaType type, String value) {
        if (value == null) return;
        boolean receive = "true".equalsIgnoreCase(value);
        boolean found = false;
        for (RtpTransceiver t : transceivers) {
            if (t.getMediaType() != type) continue;
            found = true;
            boolean sending = t.getSender().track() != null;
            t.setDirection(receive ? (sending ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                    : (sending ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY : RtpTransceiver.RtpTransceiverDirection.INACTIVE));
        }
        if (!found && receive) newTransceiver(type, null, Collections.emptyList(), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp;
        synchronized (this) {
            if (closed || remoteSdp == null || (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER)) {
                post(() -> sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer."));
                return;
            }
            sdp = buildAnswer();
        }
        final String text = sdp;
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, text)));
    }

    private StringBuilder sessionHeader(List<String> mids) {
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\n");
        b.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        b.append("s=-\r\n");
        b.append("t=0 0\r\n");
        if (!mids.isEmpty()) b.append("a=group:BUNDLE ").append(String.join(" ", mids)).append("\r\n");
        b.append("a=msid-semantic: WMS\r\n");
        return b;
    }

    private void transportLines(StringBuilder b, String setup, String mid) {
        b.append("c=IN IP4 0.0.0.0\r\n");
        b.append("a=ice-ufrag:").append(localUfrag).append("\r\n");
        b.append("a=ice-pwd:").append(localPwd).append("\r\n");
        b.append("a=ice-options:trickle\r\n");
        b.append("a=fingerprint:").append(fingerprint).append("\r\n");
        b.append("a=setup:").append(setup).append("\r\n");
        b.append("a=mid:").append(mid).append("\r\n");
    }

    /** Codecs this side can use for a section: name/clock[/channels] with format parameters. */
    private List<String[]> localCodecs(MediaStreamTrack.MediaType type, boolean sending) {
        List<String[]> codecs = new ArrayList<>();
        if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            codecs.add(new String[] {AUDIO_CODEC, null});
            return codecs;
        }
        VideoCodecInfo[] infos = sending ? factory.videoEncoderFactory.getSupportedCodecs() : factory.videoDecoderFactory.getSupportedCodecs();
        for (VideoCodecInfo info : infos) {
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, String> e : new java.util.TreeMap<>(info.params).entrySet()) {
                if (params.length() > 0) params.append(';');
                params.append(e.getKey()).append('=').append(e.getValue());
            }
            codecs.add(new String[] {info.name + "/90000", params.length() == 0 ? null : params.toString()});
        }
        return codecs;
    }

    private static String directionText(RtpTransceiver.RtpTransceiverDirection d) {
        switch (d) {
            case SEND_RECV: return "sendrecv";
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            default: return "inactive";
        }
    }

    private void mediaSection(StringBuilder b, RtpTransceiver t, String mid, String direction, Map<String, String[]> payloads, String setup) {
        boolean rejected = payloads.isEmpty();
        String kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
        // The profile is only text here: no RTP, RTCP or SRTP packet is ever sent, and media moves
        // as this engine's frames over the TCP link.
        b.append("m=").append(kind).append(rejected ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF");
        if (rejected) b.append(" 0");
        for (String pt : payloads.keySet()) b.append(' ').append(pt);
        b.append("\r\n");
        transportLines(b, setup, mid);
        b.append("a=").append(rejected ? "inactive" : direction).append("\r\n");
        MediaStreamTrack track = t.getSender().track();
        if (track != null && !rejected && (direction.equals("sendrecv") || direction.equals("sendonly"))) {
            List<String> ids = t.getSender().getStreamIds();
            b.append("a=msid:").append(ids.isEmpty() ? "-" : ids.get(0)).append(' ').append(track.id()).append("\r\n");
        }
        b.append("a=rtcp-mux\r\n");
        for (Map.Entry<String, String[]> e : payloads.entrySet()) {
            b.append("a=rtpmap:").append(e.getKey()).append(' ').append(e.getValue()[0]).append("\r\n");
            if (e.getValue()[1] != null) b.append("a=fmtp:").append(e.getKey()).append(' ').append(e.getValue()[1]).append("\r\n");
        }
    }

    private void dataSection(StringBuilder b, String mid, String setup) {
        // SCTP on port 5000 is advertised, but channels here open and carry messages with this
        // engine's own 'D', 'M' and 'X' frames over the TCP link.
        b.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        transportLines(b, setup, mid);
        b.append("a=sctp-port:5000\r\n");
    }

    private String buildOffer() {
        List<String> mids = new ArrayList<>();
        for (RtpTransceiver t : transceivers) mids.add(t.mid);
        if (dataMid != null) mids.add(dataMid);
        StringBuilder b = sessionHeader(mids);
        for (RtpTransceiver t : transceivers) {
            boolean sending = t.getDirection() == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                    || t.getDirection() == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
            Map<String, String[]> payloads = new LinkedHashMap<>();
            int pt = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? 111 : 96;
            for (String[] codec : localCodecs(t.getMediaType(), sending)) payloads.put(String.valueOf(pt++), codec);
            mediaSection(b, t, t.mid, directionText(t.getDirection()), payloads, "actpass");
        }
        if (dataMid != null) dataSection(b, dataMid, "actpass");
        return b.toString();
    }

    private String buildAnswer() {
        List<String> mids = new ArrayList<>();
        for (Sdp.Section s : remoteSdp.sections) if (!s.rejected() && s.mid != null) mids.add(s.mid);
        StringBuilder b = sessionHeader(mids);
        for (Sdp.Section s : remoteSdp.sections) {
            if (s.kind.equals("application")) {
                dataSection(b, s.mid, "active");
                continue;
            }
            RtpTransceiver t = transceiverForMid(s.mid);
            if (t == null) continue;
            boolean sending = t.getSender().track() != null && s.peerReceives()
                    && t.getDirection() != RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                    && t.getDirection() != RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            boolean receiving = s.peerSends() && t.getDirection() != RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                    && t.getDirection() != RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            RtpTransceiver.RtpTransceiverDirection d = sending && receiving ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                    : sending ? RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
                    : receiving ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY : RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            Map<String, String[]> payloads = new LinkedHashMap<>();
            if (!s.rejected()) {
                List<String[]> mine = localCodecs(t.getMediaType(), sending);
                for (String pt : s.formats) {
                    String theirs = s.rtpmap.get(pt);
                    if (theirs == null) continue;
                    for (String[] codec : mine) {
                        if (codec[0].equalsIgnoreCase(theirs) && sameProfile(codec[1], s.fmtp.get(pt))) {
                            payloads.put(pt, new String[] {theirs, s.fmtp.get(pt)});
                            break;
                        }
                    }
                }
            }
            mediaSection(b, t, s.mid, directionText(d), payloads, "active");
        }
        return b.toString();
    }

    private static boolean sameProfile(String mine, String theirs) {
        String a = param(mine, "profile-level-id");
        String b = param(theirs, "profile-level-id");
        // Simpler than WebRTC's H.264 profile matching: only the first four hex digits count, so
        // 42e01f matches 42e034 but not 640c1f, and a missing id on either side matches anything.
        return a == null || b == null || a.substring(0, Math.min(4, a.length())).equalsIgnoreCase(b.substring(0, Math.min(4, b.length())));
    }

    private static String param(String params, String name) {
        if (params == null) return null;
        for (String p : params.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private RtpTransceiver transceiverForMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid != null && mid.equals(t.mid)) return t;
        return null;
    }

    // ------------------------------------------------------------------ applying descriptions

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        String error = null;
        synchronized (this) {
            try {
                applyLocal(description);
            } catch (IllegalArgumentException | IllegalStateException e) {
                error = "SetLocalDescription failed: " + e.getMessage();
            }
        }
        final String failure = error;
        post(() -> {
            if (failure == null) sdpObserver.onSetSuccess(); else sdpObserver.onSetFailure(failure);
        });
        if (failure == null) gatherCandidates();
    }

    private void applyLocal(SessionDescription description) {
        if (closed) throw new IllegalStateException("PeerConnection is closed.");
        if (description == null) throw new IllegalArgumentException("SessionDescription is null.");
        Sdp sdp = Sdp.parse(description.description);
        switch (description.type) {
            case OFFER:
                if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    throw new IllegalStateException("Called in wrong state: " + signalingState);
                }
                break;
            case ANSWER:
            case PRANSWER:
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                    throw new IllegalStateException("Called in wrong state: " + signalingState);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported type " + description.type);
        }
        // A local description may carry edited ICE credentials; they are what the peer will see.
        for (Sdp.Section s : sdp.sections) {
            if (sdp.ufrag(s) != null) localUfrag = sdp.ufrag(s);
            if (sdp.pwd(s) != null) localPwd = sdp.pwd(s);
            if (sdp.ufrag(s) != null) break;
        }
        localDescription = description;
        if (description.type == SessionDescription.Type.OFFER) {
            controlling = true;
            for (Sdp.Section s : sdp.sections) {
                RtpTransceiver t = transceiverForMid(s.mid);
                if (t != null) t.setDirection(parseDirection(s.rejected() ? "inactive" : s.direction));
            }
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
        } else {
            controlling = false;
            for (Sdp.Section s : sdp.sections) {
                RtpTransceiver t = transceiverForMid(s.mid);
                if (t != null) t.currentDirection = parseDirection(s.rejected() ? "inactive" : s.direction);
                if (s.kind.equals("application") && !s.rejected()) dataMid = s.mid;
            }
            setSignalingState(description.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_PRANSWER);
            if (signalingState == SignalingState.STABLE) negotiated();
        }
    }

    private static RtpTransceiver.RtpTransceiverDirection parseDirection(String text) {
        switch (text) {
            case "sendrecv": return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            case "sendonly": return RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
            case "recvonly": return RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            default: return RtpTransceiver.RtpTransceiverDirection.INACTIVE;
        }
    }

    private static RtpTransceiver.RtpTransceiverDirection reverse(String peerDirection) {
        switch (peerDirection) {
            case "sendrecv": return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
            case "sendonly": return RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            case "recvonly": return RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
            default: return RtpTransceiver.RtpTransceiverDirection.INACTIVE;
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        String error = null;
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            try {
                applyRemote(description, events);
            } catch (IllegalArgumentException | IllegalStateException e) {
                error = "SetRemoteDescription failed: " + e.getMessage();
            }
        }
        final String failure = error;
        post(() -> {
            for (Runnable event : events) event.run();
            if (failure == null) sdpObserver.onSetSuccess(); else sdpObserver.onSetFailure(failure);
        });
        synchronized (this) {
            maybeStartChecks();
        }
    }

    private void applyRemote(SessionDescription description, List<Runnable> events) {
        if (closed) throw new IllegalStateException("PeerConnection is closed.");
        if (description == null) throw new IllegalArgumentException("SessionDescription is null.");
        Sdp sdp = Sdp.parse(description.description);
        boolean offer = description.type == SessionDescription.Type.OFFER;
        if (offer) {
            if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                throw new IllegalStateException("Called in wrong state: " + signalingState);
            }
        } else if (description.type == SessionDescription.Type.ANSWER || description.type == SessionDescription.Type.PRANSWER) {
            if (signalingState != SignalingState.HAVE_LOCAL_OFFER && signalingState != SignalingState.HAVE_REMOTE_PRANSWER) {
                throw new IllegalStateException("Called in wrong state: " + signalingState);
            }
        } else {
            throw new IllegalArgumentException("Unsupported type " + description.type);
        }
        String ufrag = null;
        for (Sdp.Section s : sdp.sections) {
            if (s.rejected()) continue;
            if (sdp.ufrag(s) == null || sdp.pwd(s) == null) throw new IllegalArgumentException("Missing ICE ufrag or pwd in section " + s.mid);
            if (sdp.fingerprint(s) == null && !factory.options.disableEncryption) {
                throw new IllegalArgumentException("Called with SDP without DTLS fingerprint.");
            }
            if (ufrag == null) ufrag = sdp.ufrag(s);
        }
        // New credentials from the peer are an ICE restart: the old connection and candidates go.
        if (remoteSdp != null && ufrag != null && !ufrag.equals(remoteUfrag())) {
            remoteCandidates.clear();
            dropLink(false);
            if (offer) newCredentials();
        }
        if (offer) {
            for (Sdp.Section s : sdp.sections) {
                if (s.kind.equals("application")) continue;
                MediaStreamTrack.MediaType type = s.kind.equals("video") ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
                if (!s.kind.equals("video") && !s.kind.equals("audio")) continue;
                if (transceiverForMid(s.mid) != null) continue;
                RtpTransceiver match = null;
                for (RtpTransceiver t : transceivers) {
                    if (t.mid == null && t.getMediaType() == type) {
                        match = t;
                        break;
                    }
                }
                if (match == null) match = newTransceiver(type, null, Collections.emptyList(), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                match.mid = s.mid;
            }
        }
        remoteSdp = sdp;
        remoteDescription = description;
        for (Sdp.Section s : sdp.sections) {
            if (s.kind.equals("application")) {
                if (!s.rejected()) {
                    if (offer) dataMid = s.mid;
                } else if (!offer) {
                    dataMid = null;
                }
                continue;
            }
            RtpTransceiver t = transceiverForMid(s.mid);
            if (t == null) continue;
            if (!offer) t.currentDirection = reverse(s.rejected() ? "inactive" : s.direction);
            boolean wasSending = t.remoteSending;
            t.remoteSending = s.peerSends();
            if (t.remoteSending && !wasSending) announceRemoteTrack(t, s, events);
        }
        if (offer) {
            controlling = false;
            setSignalingState(SignalingState.HAVE_REMOTE_OFFER);
        } else {
            controlling = true;
            setSignalingState(description.type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_PRANSWER);
            if (signalingState == SignalingState.STABLE) negotiated();
        }
    }

    private void announceRemoteTrack(RtpTransceiver t, Sdp.Section s, List<Runnable> events) {
        String streamId = s.msidStream == null || s.msidStream.equals("-") ? "default" : s.msidStream;
        t.remoteStreamId = streamId;
        MediaStream stream = remoteStreams.get(streamId);
        boolean newStream = stream == null;
        if (newStream) {
            stream = new MediaStream(streamId);
            remoteStreams.put(streamId, stream);
        }
        MediaStreamTrack track = t.getReceiver().track();
        if (track instanceof VideoTrack) stream.addTrack((VideoTrack) track); else stream.addTrack((AudioTrack) track);
        final MediaStream[] streams = {stream};
        events.add(() -> {
            observer.onAddTrack(t.getReceiver(), streams);
            observer.onTrack(t);
            if (newStream) observer.onAddStream(streams[0]);
        });
    }

    private String remoteUfrag() {
        if (remoteSdp == null) return null;
        for (Sdp.Section s : remoteSdp.sections) if (!s.rejected() && remoteSdp.ufrag(s) != null) return remoteSdp.ufrag(s);
        return remoteSdp.ufrag;
    }

    private String remotePwd() {
        if (remoteSdp == null) return null;
        for (Sdp.Section s : remoteSdp.sections) if (!s.rejected() && remoteSdp.pwd(s) != null) return remoteSdp.pwd(s);
        return remoteSdp.pwd;
    }

    /** Both descriptions agree: media can flow once the peer is reached. */
    private void negotiated() {
        for (RtpTransceiver t : transceivers) {
            if (t.currentDirection == null) t.currentDirection = RtpTransceiver.RtpTransceiverDirection.INACTIVE;
        }
        updateRecording();
        if (link != null && dataMid != null) {
            for (DataChannel channel : dataChannels) {
                if (channel.state() == DataChannel.State.CONNECTING) openLocalChannel(channel);
            }
        }
        maybeStartChecks();
    }

    // ------------------------------------------------------------------ ICE

    /** Gathers once per set of local ICE credentials: a listening socket per host address. */
    private void gatherCandidates() {
        List<IceCandidate> found = new ArrayList<>();
        synchronized (this) {
            if (closed || localDescription == null || localUfrag.equals(gatheredUfrag)) return;
            Sdp sdp = Sdp.parse(localDescription.description);
            if (sdp.sections.isEmpty()) return;
            String mid = sdp.sections.get(0).mid;
            gatheredUfrag = localUfrag;
            iceGatheringState = IceGatheringState.GATHERING;
            post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
            // No STUN or TURN server is ever contacted here, so the RELAY and NONE policies, or
            // disabled TCP candidates, leave no candidates at all.
            if (listeners.isEmpty() && config.iceTransportsType != IceTransportsType.RELAY && config.iceTransportsType != IceTransportsType.NONE
                    && config.tcpCandidatePolicy != TcpCandidatePolicy.DISABLED) {
                for (InetAddress address : hostAddresses()) {
                    try {
                        ServerSocket server = new ServerSocket();
                        server.bind(new InetSocketAddress(address, 0));
                        listeners.add(server);
                        startAccepting(server);
                    } catch (IOException e) {
                        Logging.log(Logging.Severity.LS_WARNING, TAG, "No candidate on " + address + ": " + e);
                    }
                }
            }
            localCandidates.clear();
            for (int index = 0; index < listeners.size(); index++) {
                ServerSocket server = listeners.get(index);
                String host = server.getInetAddress().getHostAddress();
                int priority = (90 << 24) + ((65535 - index) << 8) + 255;
                // Only passive TCP host candidates, one per listening IPv4 address; WebRTC also
                // gathers UDP, IPv6, server-reflexive and relay candidates.
                String line = String.format(Locale.US, "candidate:%d 1 tcp %d %s %d typ host tcptype passive generation 0 ufrag %s network-id %d",
                        Math.abs((host + "tcp").hashCode()), priority, host, server.getLocalPort(), localUfrag, index + 1);
                localCandidates.add(Candidate.parse(line));
                found.add(new IceCandidate(mid, 0, line));
            }
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        post(() -> {
            for (IceCandidate candidate : found) observer.onIceCandidate(candidate);
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /** IPv4 addresses of the interfaces that are up; loopback unless the factory options ignore it. */
    private List<InetAddress> hostAddresses() {
        boolean ignoreLoopback = (factory.options.networkIgnoreMask & PeerConnectionFactory.Options.ADAPTER_TYPE_LOOPBACK) != 0;
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || (nif.isLoopback() && ignoreLoopback)) continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) addresses.add(address);
                }
            }
        } catch (SocketException e) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, "Network interfaces unavailable: " + e);
        }
        // With no other network, the host's own loopback network is used.
        if (addresses.isEmpty()) addresses.add(InetAddress.getLoopbackAddress());
        return addresses;
    }

    private void startAccepting(ServerSocket server) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread handler = new Thread(() -> onIncoming(socket), "pc-ice-check");
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "pc-ice-listen");
        thread.setDaemon(true);
        thread.start();
    }

    /** A peer connects: it has to name our ufrag and password before it may wait for acceptance. */
    private void onIncoming(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout((int) ICE_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The check is a 'C' frame holding both ufrags and our password in clear, answered
            // with 'A' or 'R'; WebRTC sends STUN binding requests signed with the password
            // instead.
            int length = in.readInt();
            byte type = in.readByte();
            if (type != 'C' || length > 4096) throw new IOException("not a connectivity check");
            byte[] body = new byte[length - 1];
            in.readFully(body);
            DataInputStream check = new DataInputStream(new java.io.ByteArrayInputStream(body));
            String toUfrag = check.readUTF();
            String fromUfrag = check.readUTF();
            String pwd = check.readUTF();
            synchronized (this) {
                if (closed || !toUfrag.equals(localUfrag) || !pwd.equals(localPwd)) {
                    writeFrame(out, (byte) 'R', new byte[0]);
                    closeQuietly(socket);
                    return;
                }
                incoming.add(new Incoming(socket, in, out, fromUfrag));
                maybeStartChecks();
            }
        } catch (IOException e) {
            closeQuietly(socket);
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || candidate == null || remoteSdp == null) {
                Logging.log(Logging.Severity.LS_ERROR, TAG, "addIceCandidate: " + (remoteSdp == null ? "no remote description" : "refused"));
                return false;
            }
            boolean known = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSdp.sections.size();
            for (Sdp.Section s : remoteSdp.sections) if (candidate.sdpMid != null && candidate.sdpMid.equals(s.mid)) known = true;
            if (!known) return false;
            Candidate parsed;
            try {
                parsed = Candidate.parse(candidate.sdp);
            } catch (IllegalArgumentException e) {
                Logging.log(Logging.Severity.LS_ERROR, TAG, e.getMessage());
                return false;
            }
            if (parsed.ufrag != null && !parsed.ufrag.equals(remoteUfrag())) return false;
            for (Candidate c : remoteCandidates) if (c.line.equals(parsed.line)) return true;
            remoteCandidates.add(parsed);
            maybeStartChecks();
            return true;
        }
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            remoteCandidates.removeIf(c -> c.line.equals(candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp));
        }
        return true;
    }

    /**
     * Checks start once both descriptions are set and a remote candidate is known. The offering
     * side connects to the peer's candidates; the answering side accepts a connection whose
     * credentials match the remote description.
     */
    private void maybeStartChecks() {
        if (closed || link != null || localDescription == null || remoteSdp == null
                || signalingState != SignalingState.STABLE || remoteCandidates.isEmpty()) {
            return;
        }
        if (iceConnectionState != IceConnectionState.CHECKING) {
            setIceState(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
            checkDeadline = System.currentTimeMillis() + ICE_TIMEOUT_MS;
            final int generation = ++checkGeneration;
            factory.networkThread.schedule(() -> checkTimeout(generation), ICE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        // Only the offering side dials and the answering side only accepts, while in WebRTC both
        // sides send checks and the controlling one nominates.
        if (controlling) {
            for (Candidate c : remoteCandidates) {
                if (c.attempted || !c.reachable()) continue;
                c.attempted = true;
                c.state = "in-progress";
                final int generation = checkGeneration;
                Thread thread = new Thread(() -> connectTo(c, generation), "pc-ice-connect");
                thread.setDaemon(true);
                thread.start();
            }
        } else {
            String expected = remoteUfrag();
            for (Incoming in : new ArrayList<>(incoming)) {
                incoming.remove(in);
                if (!in.fromUfrag.equals(expected)) {
                    closeQuietly(in.socket);
                    continue;
                }
                try {
                    writeFrame(in.out, (byte) 'A', new byte[0]);
                    Candidate remote = findRemote(in.socket.getInetAddress().getHostAddress());
                    linkUp(in.socket, in.in, in.out, localFor(in.socket.getLocalPort()), remote);
                } catch (IOException e) {
                    closeQuietly(in.socket);
                }
                if (link != null) break;
            }
        }
    }

    private Candidate findRemote(String address) {
        for (Candidate c : remoteCandidates) if (c.address.equals(address)) return c;
        return remoteCandidates.isEmpty() ? null : remoteCandidates.get(0);
    }

    private Candidate localFor(int port) {
        for (Candidate c : localCandidates) if (c.port == port) return c;
        return localCandidates.isEmpty() ? null : localCandidates.get(0);
    }

    private void connectTo(Candidate remote, int generation) {
        while (true) {
            String toUfrag;
            String pwd;
            synchronized (this) {
                if (closed || link != null || generation != checkGeneration || System.currentTimeMillis() > checkDeadline) {
                    remote.attempted = false;
                    return;
                }
                toUfrag = remoteUfrag();
                pwd = remotePwd();
            }
            Socket socket = new Socket();
            try {
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(remote.address, remote.port), 2000);
                socket.setSoTimeout((int) ICE_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream check = new DataOutputStream(body);
                String fromUfrag;
                synchronized (this) {
                    fromUfrag = localUfrag;
                }
                check.writeUTF(toUfrag);
                check.writeUTF(fromUfrag);
                check.writeUTF(pwd);
                writeFrame(out, (byte) 'C', body.toByteArray());
                in.readInt();
                byte answer = in.readByte();
                synchronized (this) {
                    if (answer == 'A' && !closed && link == null && generation == checkGeneration) {
                        remote.state = "succeeded";
                        linkUp(socket, in, out, localCandidates.isEmpty() ? null : localCandidates.get(0), remote);
                        return;
                    }
                    remote.state = "failed";
                }
                closeQuietly(socket);
                return;
            } catch (IOException e) {
                closeQuietly(socket);
                try {
                    Thread.sleep(250);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private void checkTimeout(int generation) {
        synchronized (this) {
            if (closed || generation != checkGeneration || link != null) return;
            if (iceConnectionState == IceConnectionState.CHECKING || iceConnectionState == IceConnectionState.DISCONNECTED) {
                for (Candidate c : remoteCandidates) if (!"succeeded".equals(c.state)) c.state = "failed";
                setIceState(IceConnectionState.FAILED, PeerConnectionState.FAILED);
                for (DataChannel channel : dataChannels) closeChannelLocally(channel);
            }
        }
    }

    private void linkUp(Socket socket, DataInputStream in, DataOutputStream out, Candidate local, Candidate remote) throws SocketException {
        socket.setSoTimeout(0);
        link = new Link(socket, in, out, local, remote);
        final Link current = link;
        Thread reader = new Thread(current::readLoop, "pc-transport-receive");
        reader.setDaemon(true);
        reader.start();
        setIceState(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
        post(() -> observer.onIceConnectionReceivingChange(true));
        if (dataMid != null) {
            for (DataChannel channel : dataChannels) {
                if (channel.state() == DataChannel.State.CONNECTING) openLocalChannel(channel);
            }
        }
        updateRecording();
        final int generation = checkGeneration;
        factory.networkThread.schedule(() -> probe(current, generation), 200, TimeUnit.MILLISECONDS);
    }

    /** Ids: the offering side takes odd ones, the answering side even ones, so both never clash. */
    private void openLocalChannel(DataChannel channel) {
        if (!openedChannels.add(channel)) return;
        if (channel.id() < 0) {
            int id = controlling ? 1 : 0;
            boolean used = true;
            while (used) {
                used = false;
                for (DataChannel other : dataChannels) if (other.id() == id) used = true;
                if (used) id += 2;
            }
            channel.setId(id);
        }
        if (!channel.init.negotiated) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            try {
                data.writeInt(channel.id());
                data.writeUTF(channel.label());
                data.writeBoolean(channel.init.ordered);
                data.writeUTF(channel.init.protocol == null ? "" : channel.init.protocol);
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            link.send((byte) 'D', body.toByteArray(), null);
        }
        dataChannelsOpened++;
        post(() -> channel.setState(DataChannel.State.OPEN));
    }

    private void probe(Link current, int generation) {
        synchronized (this) {
            if (closed || link != current || generation != checkGeneration) return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        try {
            // Round-trip time comes from this echoed probe, sent every second while the link
            // lasts, rather than from STUN or RTCP as in WebRTC.
            data.writeLong(System.nanoTime());
            data.write(new byte[PROBE_BYTES]);
        } catch (IOException impossible) {
            return;
        }
        current.send((byte) 'P', body.toByteArray(), null);
        try {
            factory.networkThread.schedule(() -> probe(current, generation), 1000, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void onFrame(Link from, byte type, byte[] body) throws IOException {
        DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(body));
        switch (type) {
            case 'P': {
                long sent = data.readLong();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                new DataOutputStream(reply).writeLong(sent);
                from.send((byte) 'Q', reply.toByteArray(), null);
                break;
            }
            case 'Q': {
                double rtt = (System.nanoTime() - data.readLong()) / 1e9;
                roundTripTimeSeconds = rtt;
                // The estimate is one probe frame (4096 filler + 8 timestamp + 5 header = 4109
                // bytes) per round trip, smoothed 80/20: a 10 ms trip gives 3,287,200 bps. WebRTC
                // takes it from its congestion control instead.
                double estimate = (PROBE_BYTES + 13) * 8 / Math.max(rtt, 1e-6);
                double previous = outgoingBitrateEstimate;
                outgoingBitrateEstimate = Double.isNaN(previous) ? estimate : 0.8 * previous + 0.2 * estimate;
                break;
            }
            case 'D': {
                int id = data.readInt();
                String label = data.readUTF();
                boolean ordered = data.readBoolean();
                String protocol = data.readUTF();
                post(() -> remoteChannelOpened(id, label, ordered, protocol));
                break;
            }
            case 'M': {
                int id = data.readInt();
                boolean binary = data.readBoolean();
                byte[] payload = Arrays.copyOfRange(body, 5, body.length);
                post(() -> {
                    DataChannel channel = channelById(id);
                    if (channel != null) channel.receive(binary, payload);
                });
                break;
            }
            case 'X': {
                int id = data.readInt();
                post(() -> {
                    DataChannel channel = channelById(id);
                    if (channel != null) {
                        synchronized (this) {
                            closeChannelLocally(channel);
                        }
                    }
                });
                break;
            }
            case 'V': {
                String mid = data.readUTF();
                int width = data.readInt();
                int height = data.readInt();
                int rotation = data.readInt();
                long timestampNs = data.readLong();
                RtpTransceiver t = transceiverForMid(mid);
                if (t != null && t.receives() && t.getReceiver().track() instanceof VideoTrack) {
                    synchronized (this) {
                        framesReceived++;
                    }
                    VideoFrame frame = new VideoFrame(new BlankI420Buffer(width, height), rotation, timestampNs);
                    post(() -> {
                        ((VideoTrack) t.getReceiver().track()).deliver(frame);
                        frame.release();
                    });
                }
                break;
            }
            case 'S': {
                String mid = data.readUTF();
                byte[] pcm = new byte[data.available()];
                data.readFully(pcm);
                RtpTransceiver t = transceiverForMid(mid);
                boolean play;
                synchronized (this) {
                    audioBytesReceived += pcm.length;
                    play = audioPlayout && t != null && t.receives() && t.getReceiver().track().enabled();
                }
                if (play) factory.audioDeviceModule.playOut(pcm);
                break;
            }
            case 'B':
                from.byeReceived = true;
                throw new IOException("peer closed the connection");
            default:
                break;
        }
    }

    private synchronized DataChannel channelById(int id) {
        for (DataChannel channel : dataChannels) if (channel.id() == id) return channel;
        return null;
    }

    private void remoteChannelOpened(int id, String label, boolean ordered, String protocol) {
        DataChannel channel;
        synchronized (this) {
            if (closed || channelById(id) != null) return;
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = ordered;
            init.protocol = protocol;
            init.negotiated = false;
            channel = new DataChannel(this, label, init);
            channel.setId(id);
            openedChannels.add(channel);
            dataChannels.add(channel);
            dataChannelsOpened++;
        }
        channel.setState(DataChannel.State.OPEN);
        observer.onDataChannel(channel);
    }

    private void onLinkLost(Link lost) {
        synchronized (this) {
            if (link != lost || closed) return;
            dropLink(lost.byeReceived);
            setIceState(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
            post(() -> observer.onIceConnectionReceivingChange(false));
            checkDeadline = System.currentTimeMillis() + ICE_TIMEOUT_MS;
            final int generation = ++checkGeneration;
            factory.networkThread.schedule(() -> checkTimeout(generation), ICE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!lost.byeReceived && controlling) {
                for (Candidate c : remoteCandidates) c.attempted = false;
                for (Candidate c : remoteCandidates) {
                    if (!c.reachable()) continue;
                    c.attempted = true;
                    Thread thread = new Thread(() -> connectTo(c, generation), "pc-ice-connect");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
        }
    }

    private void dropLink(boolean peerGone) {
        Link old = link;
        link = null;
        updateRecording();
        if (old != null) {
            Thread closer = new Thread(old::close, "pc-transport-close");
            closer.setDaemon(true);
            closer.start();
        }
        if (peerGone) {
            for (DataChannel channel : dataChannels) closeChannelLocally(channel);
        }
    }

    // ------------------------------------------------------------------ media and data over the link

    boolean sendDataChannelMessage(DataChannel channel, boolean binary, byte[] payload, Runnable sent) {
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current == null) return false;
        byte[] body = new byte[5 + payload.length];
        int id = channel.id();
        body[0] = (byte) (id >>> 24);
        body[1] = (byte) (id >>> 16);
        body[2] = (byte) (id >>> 8);
        body[3] = (byte) id;
        body[4] = (byte) (binary ? 1 : 0);
        System.arraycopy(payload, 0, body, 5, payload.length);
        return current.send((byte) 'M', body, sent);
    }

    void closeDataChannel(DataChannel channel) {
        synchronized (this) {
            if (channel.state() == DataChannel.State.CLOSED || channel.state() == DataChannel.State.CLOSING) return;
            if (link != null && channel.id() >= 0) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    new DataOutputStream(body).writeInt(channel.id());
                } catch (IOException impossible) {
                    return;
                }
                link.send((byte) 'X', body.toByteArray(), null);
            }
            post(() -> channel.setState(DataChannel.State.CLOSING));
            closeChannelLocally(channel);
        }
    }

    private void closeChannelLocally(DataChannel channel) {
        if (channel.state() == DataChannel.State.CLOSED) return;
        if (channel.state() == DataChannel.State.OPEN) dataChannelsClosed++;
        post(() -> channel.setState(DataChannel.State.CLOSED));
    }

    private void sendVideoFrame(RtpTransceiver t, VideoFrame frame) {
        Link current;
        synchronized (this) {
            current = link;
            if (t == null || current == null || !t.sends()) return;
            RtpSender sender = t.getSender();
            if (!sender.encoding().active || sender.track() == null || !sender.track().enabled()) return;
            // A backlog of unsent frames means the link is slower than the video: frames are dropped.
            if (current.queuedVideo.get() > 3) return;
            framesSent++;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        try {
            // Only the mid, size, rotation and timestamp cross the link, never pixels, so the
            // receiver delivers a buffer of the announced size rather than the sender's picture.
            data.writeUTF(t.mid);
            data.writeInt(frame.getBuffer().getWidth());
            data.writeInt(frame.getBuffer().getHeight());
            data.writeInt(frame.getRotation());
            data.writeLong(frame.getTimestampNs());
        } catch (IOException impossible) {
            return;
        }
        current.queuedVideo.incrementAndGet();
        if (!current.send((byte) 'V', body.toByteArray(), current.queuedVideo::decrementAndGet)) current.queuedVideo.decrementAndGet();
    }

    private void sendAudio(byte[] pcm) {
        Link current;
        List<String> mids = new ArrayList<>();
        synchronized (this) {
            current = link;
            if (current == null) return;
            for (RtpTransceiver t : transceivers) {
                MediaStreamTrack track = t.getSender().track();
                if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && t.sends() && track != null && track.enabled()
                        && t.getSender().encoding().active) {
                    mids.add(t.mid);
                }
            }
            audioBytesSent += (long) pcm.length * mids.size();
        }
        for (String mid : mids) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            try {
                data.writeUTF(mid);
                data.write(pcm);
            } catch (IOException impossible) {
                return;
            }
            current.send((byte) 'S', body.toByteArray(), null);
        }
    }

    /** The microphone records while connected with an audio section that sends. */
    private void updateRecording() {
        boolean wanted = false;
        if (link != null && audioRecording && !closed) {
            for (RtpTransceiver t : transceivers) {
                if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO && t.sends() && t.getSender().track() != null) wanted = true;
            }
        }
        if (wanted && !recordingAttached) {
            factory.audioDeviceModule.addRecordingConsumer(audioConsumer);
        } else if (!wanted && recordingAttached) {
            factory.audioDeviceModule.removeRecordingConsumer(audioConsumer);
        }
        recordingAttached = wanted;
    }

    // ------------------------------------------------------------------ stats

    public void getStats(RTCStatsCollectorCallback callback) {
        RTCStatsReport report;
        synchronized (this) {
            report = collectStats();
        }
        post(() -> callback.onStatsDelivered(report));
    }

    private Double availableOutgoingBitrate() {
        double estimate = outgoingBitrateEstimate;
        if (Double.isNaN(estimate)) return null;
        Integer cap = maxBitrateBps;
        for (RtpTransceiver t : transceivers) {
            Integer max = t.getSender().encoding().maxBitrateBps;
            if (max != null && t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) cap = cap == null ? max : Math.min(cap, max);
        }
        return cap == null ? estimate : Math.min(estimate, cap);
    }

    private RTCStatsReport collectStats() {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> pc = new LinkedHashMap<>();
        pc.put("dataChannelsOpened", (long) dataChannelsOpened);
        pc.put("dataChannelsClosed", (long) dataChannelsClosed);
        stats.put("P", new RTCStats(now, "peer-connection", "P", pc));
        Link current = link;
        Map<String, Object> transport = new LinkedHashMap<>();
        long sent = 0;
        long received = 0;
        if (current != null) {
            synchronized (current) {
                sent = current.bytesSent;
                received = current.bytesReceived;
            }
        }
        transport.put("bytesSent", sent);
        transport.put("bytesReceived", received);
        // Reads connected whenever the TCP link is up, though no DTLS handshake takes place here.
        transport.put("dtlsState", current != null ? "connected" : closed ? "closed" : "new");
        transport.put("iceState", iceConnectionState.name().toLowerCase(Locale.US));
        for (int i = 0; i < localCandidates.size(); i++) {
            Candidate c = localCandidates.get(i);
            stats.put("I-local-" + i, new RTCStats(now, "local-candidate", "I-local-" + i, candidateMembers(c)));
        }
        for (int i = 0; i < remoteCandidates.size(); i++) {
            Candidate c = remoteCandidates.get(i);
            stats.put("I-remote-" + i, new RTCStats(now, "remote-candidate", "I-remote-" + i, candidateMembers(c)));
            Map<String, Object> pair = new LinkedHashMap<>();
            boolean selected = current != null && current.remote == c;
            pair.put("transportId", "T01");
            pair.put("localCandidateId", localCandidates.isEmpty() ? "" : "I-local-0");
            pair.put("remoteCandidateId", "I-remote-" + i);
            pair.put("state", selected ? "succeeded" : "succeeded".equals(c.state) ? "failed" : c.state);
            pair.put("nominated", selected);
            if (selected) {
                pair.put("bytesSent", sent);
                pair.put("bytesReceived", received);
                if (!Double.isNaN(roundTripTimeSeconds)) pair.put("currentRoundTripTime", roundTripTimeSeconds);
                Double bitrate = availableOutgoingBitrate();
                if (bitrate != null) pair.put("availableOutgoingBitrate", bitrate);
                transport.put("selectedCandidatePairId", "CP-" + i);
            }
            stats.put("CP-" + i, new RTCStats(now, "candidate-pair", "CP-" + i, pair));
        }
        stats.put("T01", new RTCStats(now, "transport", "T01", transport));
        for (DataChannel channel : dataChannels) {
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("label", channel.label());
            members.put("dataChannelIdentifier", channel.id());
            members.put("state", channel.state().name().toLowerCase(Locale.US));
            members.put("messagesSent", channel.messagesSent.get());
            members.put("bytesSent", channel.bytesSent.get());
            members.put("messagesReceived", channel.messagesReceived.get());
            members.put("bytesReceived", channel.bytesReceived.get());
            String id = "D" + channel.id();
            stats.put(id, new RTCStats(now, "data-channel", id, members));
        }
        for (RtpTransceiver t : transceivers) {
            String kind = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
            if (t.sends()) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("kind", kind);
                out.put("mid", t.mid);
                // Frame and byte counters belong to the whole connection here, so every sending
                // section of a kind reports the same total; WebRTC counts per stream.
                if (kind.equals("video")) out.put("framesSent", framesSent); else out.put("bytesSent", audioBytesSent);
                stats.put("OT" + t.mid, new RTCStats(now, "outbound-rtp", "OT" + t.mid, out));
            }
            if (t.receives()) {
                Map<String, Object> in = new LinkedHashMap<>();
                in.put("kind", kind);
                in.put("mid", t.mid);
                if (kind.equals("video")) in.put("framesReceived", framesReceived); else in.put("bytesReceived", audioBytesReceived);
                stats.put("IT" + t.mid, new RTCStats(now, "inbound-rtp", "IT" + t.mid, in));
            }
        }
        return new RTCStatsReport(now, stats);
    }

    private static Map<String, Object> candidateMembers(Candidate c) {
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("address", c.address);
        members.put("port", c.port);
        members.put("protocol", c.transport);
        members.put("candidateType", c.type);
        if (c.tcpType != null) members.put("tcpType", c.tcpType);
        return members;
    }

    /** Legacy stats: the bandwidth estimate ("VideoBwe") and the active candidate pair. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // The track argument is ignored here, so both reports always come back whatever track is
        // named; WebRTC narrows legacy reports to that track.
        StatsReport[] reports;
        synchronized (this) {
            if (closed) return false;
            double now = System.currentTimeMillis();
            Double bitrate = availableOutgoingBitrate();
            String available = bitrate == null ? "0" : String.valueOf(Math.round(bitrate));
            long sent = 0;
            long received = 0;
            Link current = link;
            if (current != null) {
                synchronized (current) {
                    sent = current.bytesSent;
                    received = current.bytesReceived;
                }
            }
            // googTransmitBitrate repeats the bandwidth estimate once any frame has been sent,
            // rather than a measured send rate.
            StatsReport bwe = new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[] {
                    new StatsReport.Value("googAvailableSendBandwidth", available),
                    new StatsReport.Value("googAvailableReceiveBandwidth", available),
                    new StatsReport.Value("googTransmitBitrate", String.valueOf(framesSent > 0 ? Math.round(bitrate == null ? 0 : bitrate) : 0)),
            });
            String rtt = Double.isNaN(roundTripTimeSeconds) ? "0" : String.valueOf(Math.round(roundTripTimeSeconds * 1000));
            StatsReport pair = new StatsReport("Conn-audio-1-0", "googCandidatePair", now, new StatsReport.Value[] {
                    new StatsReport.Value("googActiveConnection", String.valueOf(current != null)),
                    new StatsReport.Value("googRtt", rtt),
                    new StatsReport.Value("bytesSent", String.valueOf(sent)),
                    new StatsReport.Value("bytesReceived", String.valueOf(received)),
            });
            reports = new StatsReport[] {bwe, pair};
        }
        post(() -> statsObserver.onComplete(reports));
        return true;
    }

    // ------------------------------------------------------------------ closing

    public void close() {
        synchronized (this) {
            if (closed) return;
            Link current = link;
            if (current != null) current.send((byte) 'B', new byte[0], null);
            for (DataChannel channel : dataChannels) closeChannelLocally(channel);
            closed = true;
            dropLink(false);
            for (ServerSocket server : listeners) closeQuietly(server);
            listeners.clear();
            for (Incoming in : incoming) closeQuietly(in.socket);
            incoming.clear();
            setSignalingState(SignalingState.CLOSED);
            setIceState(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
        }
        factory.forget(this);
    }

    public void dispose() {
        close();
        for (RtpTransceiver t : transceivers) {
            t.getSender().dispose();
            t.getReceiver().dispose();
        }
        transceivers.clear();
        synchronized (this) {
            remoteStreams.clear();
            localStreams.clear();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void writeFrame(DataOutputStream out, byte type, byte[] body) throws IOException {
        synchronized (out) {
            out.writeInt(body.length + 1);
            out.writeByte(type);
            out.write(body);
            out.flush();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
