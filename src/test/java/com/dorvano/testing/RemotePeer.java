/*
 * Plays the remote party of an assistance for tests: a socket.io client signs in as an expert or
 * customer, and a WebRTC peer connection of its own trades offers, answers and ICE candidates with
 * the app, sending them as sendmsg and receiving the app's as recvmsg. Named server events wait in
 * a map that await consumes, and protocol commands from signalling or from a data channel the app
 * opens collect in commands. Signals that come before call builds the connection are queued and
 * replayed at its end. Signalling needs call first, since call sets the receiver that every
 * sendmsg addresses.
 */
package com.dorvano.testing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import backendstub.BackendServer;
import backendstub.Certificates;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.OkHttpClient;

/**
 * The other side of an assistance, played by the test over the server with a plain socket.io client and a
 * peer connection of its own: it answers or makes the offer, trades candidates through sendmsg/recvmsg and
 * keeps the protocol commands it receives.
 */
public final class RemotePeer implements PeerConnection.Observer {
    private final Socket socket;
    private final BackendServer server;
    private final OkHttpClient http;
    /**
     * Set only by customer, from the connectuserok payload; uploadPhoto reads its numeriqid and
     * webtoken, so uploadPhoto needs a peer made by customer.
     */
    private JSONObject account;
    /**
     * Keeps only the latest payload per event name: a second arrival before await replaces the
     * first, and await removes the entry, so each await needs a fresh event.
     */
    private final Map<String, JSONObject> events = new ConcurrentHashMap<>();
    /**
     * Written from the socket and data-channel threads while the test reads it, hence
     * copy-on-write; it is never cleared, so it also holds commands from before a redial.
     */
    public final List<JSONObject> commands = new CopyOnWriteArrayList<>();
    /**
     * Numbers outgoing sendmsg messages RP-1, RP-2 and so on, in send order.
     */
    private final AtomicInteger messageIds = new AtomicInteger();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private String peerName;
    private boolean initiator;
    private boolean microphone;
    /**
     * A plain list is enough: only the synchronized call and onSignal touch it.
     */
    private final List<JSONObject> early = new ArrayList<>();

    /**
     * The socket and uploadPhoto share one OkHttp client built on the test certificates, so the
     * websocket and the HTTPS upload both accept the test server; the constructor returns only
     * once connected, or fails after 5 s.
     */
    private RemotePeer(BackendServer server, String namespace) {
        this.server = server;
        http = new OkHttpClient.Builder()
                .sslSocketFactory(Certificates.sslContext().getSocketFactory(), Certificates.trustManager()).build();
        IO.Options options = new IO.Options();
        // forceNew gives each peer its own connection instead of sharing one with another peer to
        // the same host, and with reconnection off a dropped socket stays down.
        options.forceNew = true;
        options.reconnection = false;
        options.transports = new String[] {"websocket"};
        options.callFactory = http;
        options.webSocketFactory = http;
        try {
            socket = IO.socket("https://" + server.getServerHost() + namespace, options);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        // Registered before connect so a quick connect event cannot be missed.
        socket.on(Socket.EVENT_CONNECT, args -> events.put(Socket.EVENT_CONNECT, new JSONObject()));
        socket.connect();
        Await.until("peer socket connected", 5000, () -> events.containsKey(Socket.EVENT_CONNECT));
    }

    /** An expert signed in on the expert namespace, reachable by colleagues at its customer code too. */
    public static RemotePeer expert(BackendServer server, String userName, String password) {
        RemotePeer peer = new RemotePeer(server, "/feopeio");
        // Listeners go in before logon is emitted, so a fast logged reply is already kept when
        // await looks for it.
        peer.listen("logged", "acdsessionstarted", "acdsessiondenied", "acdsessionclosed", "acdclosesessionok",
                "acdstartsessionnouser", "acdstartsession");
        peer.emit("logon", json("username", userName, "password", password, "ostype", "android", "customer", true));
        peer.await("logged");
        return peer;
    }

    /** A customer signed in on the customer namespace. */
    public static RemotePeer customer(BackendServer server, String email, String password) {
        RemotePeer peer = new RemotePeer(server, "/fecliio");
        // As the customer's app does, a meeting's start or stop rebuilds the call (before the event is kept).
        for (String name : new String[] {"acdmeetstarted", "acdmeetstopped"}) peer.socket.on(name, args -> peer.redial());
        peer.listen("connectuserok", "acdstartsession", "acdsessionstarted", "acdsessionclosed", "acdsessionpaused",
                "acdclosesessionok", "acdmeetstarted", "acdmeetstopped", "recvchatmsgcompany");
        peer.emit("connectuser", json("username", email, "password", password));
        // The connectuserok payload becomes account, which uploadPhoto signs its request with.
        peer.account = peer.await("connectuserok");
        return peer;
    }

    /**
     * Stores the first argument when it is a JSONObject, otherwise an empty object, so has and
     * await see argument-less events too.
     */
    private void listen(String... names) {
        for (String name : names) {
            socket.on(name, args -> events.put(name, args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject()));
        }
        // Hooked once per listen call; each factory calls listen once, so every recvmsg reaches
        // onSignal once.
        socket.on("recvmsg", args -> onSignal((JSONObject) args[0]));
    }

    /**
     * Pairs arguments in order: json("a", 1, "b", 2) gives an object with a=1 and b=2. An odd
     * count ends in an ArrayIndexOutOfBoundsException, and a non-String key in a
     * ClassCastException.
     */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public void emit(String name, JSONObject payload) {
        socket.emit(name, payload);
    }

    /** Waits (running the app's main looper) for the next event of that name, and takes it. */
    public JSONObject await(String name) {
        // Fails through Await.until when no such event arrives within 10 s.
        Await.until(name, 10000, () -> events.containsKey(name));
        return events.remove(name);
    }

    /** Uploads a picture of the assistance as the customer's app does (fecli/photo); returns its id. */
    public String uploadPhoto(String assistanceId, byte[] jpeg) throws java.io.IOException {
        okhttp3.RequestBody body = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("assistanceid", assistanceId)
                .addFormDataPart("date", "2026-01-01T10:00:00.000Z")
                .addFormDataPart("file", "Photo", okhttp3.RequestBody.create(jpeg, okhttp3.MediaType.get("image/jpeg")))
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder().url("https://" + server.getServerHost() + "/fecli/photo")
                .header("x-acty-user", account.optString("numeriqid")).header("x-acty-token", account.optString("webtoken"))
                .post(body).build();
        // Try-with-resources closes the response; the id is the response body as the server sent
        // it.
        try (okhttp3.Response response = http.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * Unlike await, it leaves the event in place.
     */
    public boolean has(String name) {
        return events.containsKey(name);
    }

    /** Opens the call with the app's side: peerName is whom sendmsg addresses; an initiator makes the offer. */
    public synchronized void call(String peerName, boolean initiator) {
        call(peerName, initiator, false);
    }

    /** As call; with microphone the peer sends its microphone's audio, as a customer's phone does. */
    public synchronized void call(String peerName, boolean initiator, boolean microphone) {
        // Kept so redial can rebuild the same call.
        this.peerName = peerName;
        this.initiator = initiator;
        this.microphone = microphone;
        Context context = RuntimeEnvironment.getApplication();
        // Runs on every call, redial included, and a new factory and audio module are built each
        // time.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        // The peer records the plain microphone input, so a test can tell it from the app's voice-call input.
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(org.webrtc.audio.JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false).createAudioDeviceModule())
                .createPeerConnectionFactory();
        // With an empty server list only local host candidates are gathered.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(new ArrayList<>());
        peerConnection = factory.createPeerConnection(configuration, this);
        // Added before any offer is made, so an offer from this peer already carries the audio
        // track.
        if (microphone) peerConnection.addTrack(factory.createAudioTrack("RPa0", factory.createAudioSource(new MediaConstraints())));
        if (initiator) {
            // Created before createOffer so the offer includes the data channel.
            peerConnection.createDataChannel("ApprtcDemo data", new DataChannel.Init());
            peerConnection.createOffer(new Described(), offerConstraints());
        }
        // Replays queued signals in arrival order; on a redial the queue is empty, since onSignal
        // queues only while no connection exists.
        for (JSONObject envelope : early) onSignal(envelope);
        early.clear();
    }

    /** Closes the call, if one is open, and opens it again as before. */
    private synchronized void redial() {
        // Before the first call there is no connection to rebuild, so meeting events then are only
        // kept.
        if (peerConnection == null) return;
        peerConnection.close();
        call(peerName, initiator, microphone);
    }

    /**
     * Used for offers and answers alike: both ask to receive audio and video.
     */
    private static MediaConstraints offerConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        return constraints;
    }

    public boolean isConnected() {
        return peerConnection != null && peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED;
    }

    /** Sends a protocol command over the signalling socket, as the given role writes it. */
    public void sendCommand(String subtype, Object value, boolean asOperator) {
        // An operator's value goes under action, any other's under value: sendCommand("zoom", 2,
        // true) sends type command, subtype zoom, action 2.
        signal(json("type", "command", "subtype", subtype, asOperator ? "action" : "value", value));
    }

    /** The last command received with that subtype, or null. */
    public JSONObject lastCommand(String subtype) {
        // Walks the whole list and keeps overwriting, so the latest match wins.
        JSONObject found = null;
        for (JSONObject command : commands) if (subtype.equals(command.optString("subtype"))) found = command;
        return found;
    }

    public void awaitCommand(String subtype) {
        // Returns at once if a command of that subtype was ever received, even one from before a
        // redial, since commands is never cleared.
        Await.until("command " + subtype, 10000, () -> lastCommand(subtype) != null);
    }

    public void close() {
        if (peerConnection != null) peerConnection.close();
        socket.disconnect();
    }

    private void signal(JSONObject content) {
        // The content travels as a JSON string inside msg, addressed to the peerName that call
        // set.
        socket.emit("sendmsg", json("msgid", "RP-" + messageIds.incrementAndGet(), "receiver", peerName, "msg", content.toString()));
    }

    /**
     * Runs on the socket's event thread; synchronized with call and redial so a signal never meets
     * a connection that is half built or being replaced.
     */
    private synchronized void onSignal(JSONObject envelope) {
        if (peerConnection == null) {
            early.add(envelope);
            return;
        }
        try {
            // msg is JSON text inside the envelope, the same shape signal writes.
            JSONObject msg = new JSONObject(envelope.getString("msg"));
            switch (msg.optString("type")) {
                case "offer":
                    peerConnection.setRemoteDescription(new Described(),
                            new SessionDescription(SessionDescription.Type.OFFER, msg.getString("sdp")));
                    // Described sets the created answer as local description and sends it back.
                    peerConnection.createAnswer(new Described(), offerConstraints());
                    break;
                case "answer":
                    peerConnection.setRemoteDescription(new Described(),
                            new SessionDescription(SessionDescription.Type.ANSWER, msg.getString("sdp")));
                    break;
                case "candidate":
                    addCandidate(msg);
                    break;
                case "candidatearray": {
                    // A candidatearray carries its list under sdp, each entry shaped like a single
                    // candidate message.
                    JSONArray candidates = msg.getJSONArray("sdp");
                    for (int i = 0; i < candidates.length(); i++) addCandidate(candidates.getJSONObject(i));
                    break;
                }
                case "command":
                    commands.add(msg);
                    break;
                default:
                    // Other types are ignored.
                    break;
            }
        } catch (JSONException e) {
            // Thrown on the socket's event thread, not the test's.
            throw new IllegalStateException(e);
        }
    }

    private void addCandidate(JSONObject candidate) throws JSONException {
        // id is the sdpMid, label the m-line index and candidate the SDP line, the same shape
        // onIceCandidate sends.
        peerConnection.addIceCandidate(new IceCandidate(candidate.getString("id"), candidate.getInt("label"), candidate.getString("candidate")));
    }

    /** Sets each description it creates as the local one and sends it to the app's side. */
    private final class Described implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
            // The description is sent right after setLocalDescription is started, without waiting
            // for onSetSuccess.
            peerConnection.setLocalDescription(new Described(), description);
            signal(json("type", description.type.canonicalForm(), "sdp", description.description));
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Thrown on WebRTC's callback thread rather than the test's.
            throw new IllegalStateException(error);
        }

        @Override
        public void onSetFailure(String error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // Trickles each local candidate as soon as it is found, in the shape addCandidate reads.
        signal(json("type", "candidate", "label", candidate.sdpMLineIndex, "id", candidate.sdpMid, "candidate", candidate.sdp));
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // Only a channel opened by the app's side arrives here, so with this peer as initiator its
        // own channel is not observed.
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                ByteBuffer data = buffer.data;
                // Copies just the remaining bytes, from the buffer's current position.
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                try {
                    JSONObject packet = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    // Text that is not JSON, and packets of any other type, are dropped.
                    if ("command".equals(packet.optString("type"))) commands.add(packet);
                } catch (JSONException ignored) {
                }
            }
        });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
    }
}
