/*
 * Connects a WebRTC peer connection to an assistance messaging channel. Incoming protocol messages
 * are sorted by the "type" field of their JSON content and turned into SignalingEvents callbacks.
 * Local offers, answers and ICE candidates are built as JSON and passed to the send block on the
 * looper executor. The events listener is held through a weak reference, so callbacks stop once it
 * is collected. connect starts the executor that carries all outgoing work, and disconnect stops
 * it; local ICE candidates are buffered in a shared vector and flushed in batches as one
 * "candidatearray" message.
 */
package com.dorvano.client.utilities;

import android.os.Handler;

import com.dorvano.client.dependencies.webrtc.util.LooperExecutor;
import com.dorvano.core.managers.CoreManager.AssistanceDelegate;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.AssistanceIncomingProtocolMessage;
import com.dorvano.data.AssistanceOutgoingProtocolMessage;
import com.dorvano.data.ICEServer;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.BlockWithObject;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Executor.ExecutorBlock;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * The same instance serves as the AppRTCClient called by the peer connection code and as the
 * AssistanceDelegate that receives remote messages.
 */
public class ActyRTCClient extends AppObject implements AppRTCClient, AssistanceDelegate {

    /**
     * These strings are both written as the outgoing "type" value and matched against the incoming
     * "type", so both peers must use the same values.
     */
    private static final String MESSAGE_TYPE_ANSWER = "answer";
    private static final String MESSAGE_TYPE_CANDIDATE = "candidate";
    private static final String MESSAGE_TYPE_CANDIDATEARRAY = "candidatearray";
    private static final String MESSAGE_TYPE_COMMAND = "command";
    private static final String MESSAGE_TYPE_OFFER = "offer";
    /**
     * Holds local candidates that are waiting for the delayed flush. Callers add to it and the
     * executor drains it, so every access synchronizes on the vector itself.
     */
    private final Vector<IceCandidate> iceCandidateVector = new Vector<>();
    private final Block _pauseBlock;
    private final OnStopBlock _stopBlock;
    /**
     * Every outgoing message passes through this block and is addressed to _otherPeerName.
     */
    private final Blocks.BlockWithObject<AssistanceOutgoingProtocolMessage> sendMessageBlock;
    private final String _otherPeerName;
    /**
     * Held weakly, so after the listener is collected getEvents returns null and sendEvent drops
     * events.
     */
    private WeakReference<AppRTCClient.SignalingEvents> _events;
    private final LooperExecutor _executor;

    @Override
    public String getOtherPeerName() {
        return _otherPeerName;
    }

    public Block getPauseBlock() {
        return _pauseBlock;
    }

    public OnStopBlock getStopBlock() {
        return _stopBlock;
    }

    /**
     * May return null once the weakly held listener has been collected.
     */
    public AppRTCClient.SignalingEvents getEvents() {
        return Utilities.unwrapObject(_events);
    }

    public void setEvents(AppRTCClient.SignalingEvents value) {
        _events = Utilities.weakWrapObject(value);
    }

    /**
     * Stores the collaborators only. The executor is not started here; connect starts it.
     */
    public ActyRTCClient(
            String otherPeerName,
            AppRTCClient.SignalingEvents events,
            LooperExecutor executor,
            BlockWithObject<AssistanceOutgoingProtocolMessage> sendMessageBlock,
            OnStopBlock stopBlock,
            Block pauseBlock) {
        super();
        this._events = Utilities.weakWrapObject(events);
        this._executor = executor;
        this._otherPeerName = otherPeerName;
        this._pauseBlock = pauseBlock;
        this.sendMessageBlock = sendMessageBlock;
        this._stopBlock = stopBlock;
    }

    /**
     * Runs the block at once on the calling thread rather than posting it to the executor.
     * Incoming events therefore arrive on whichever thread calls the delegate method, and they are
     * dropped when no listener is alive.
     */
    private void sendEvent(ExecutorBlock<AppRTCClient.SignalingEvents> block) {
        AppRTCClient.SignalingEvents events = getEvents();
        if (events != null) {
            block.execute(events);
        }
    }

    @Override
    public void onMessageReceived(AssistanceIncomingProtocolMessage message) {
        JSONObject messageContent = message.content;
        // A missing or null "type" leads to the default branch below.
        String messageContentType = JSON.getString(messageContent, "type");

        Logger.logDebug(this, String.format(Locale.US, "Handling incoming message. [type = '%s']", messageContentType));

        // A null "type" value is switched as an empty string, so it is handled like an unknown
        // type. Unknown types are only logged and ignored.
        switch (messageContentType != null ? messageContentType : "") {
            case MESSAGE_TYPE_ANSWER: {
                handleIncomingAnswerMessage(message);
            }
            break;
            case MESSAGE_TYPE_OFFER: {
                handleIncomingOfferMessage(message);
            }
            break;
            case MESSAGE_TYPE_CANDIDATE: {
                handleIncomingCandidateMessage(message);
            }
            break;
            case MESSAGE_TYPE_CANDIDATEARRAY: {
                handleIncomingCandidateArrayMessage(message);
            }
            break;
            case MESSAGE_TYPE_COMMAND: {
                handleIncomingCommandMessage(message);
            }
            break;
            default: {
                Logger.logDebug(this, String.format(Locale.US, "Failed to handle incoming message: unsupported type. [type = '%s']", messageContentType));
            }
            break;
        }
    }

    @Override
    public void onRemoteClose(boolean peerDidRequest) {
        sendEvent(signalingEvents
                -> signalingEvents.onChannelClose(peerDidRequest));
    }

    @Override
    public void onRemotePause() {
        sendEvent(AppRTCClient.SignalingEvents::onChannelPause);
    }

    @Override
    public void onRemoteMeetingStarted(String meetingId) {
        sendEvent(signalingEvents -> {
            signalingEvents.onRemoteMeetingStarted(meetingId);
        });
    }

    @Override
    public void onRemoteMeetingStopped() {
        sendEvent(AppRTCClient.SignalingEvents::onRemoteMeetingStopped);
    }

    @Override
    public void connect(AssistanceConfiguration configuration, boolean wrtcInitiator) {
        // Started first so that the execute calls made by the send methods have a running
        // executor.
        _executor.requestStart();

        // Converts each configured server with the secure TLS certificate policy. A null server
        // list yields an empty list rather than a failure.
        List<PeerConnection.IceServer> peerConnectionIceServers = new ArrayList<>();
        List<ICEServer> iceServers = configuration.iceServers;
        if (iceServers != null) {
            for (ICEServer iceServer : iceServers) {
                peerConnectionIceServers.add(new PeerConnection.IceServer(iceServer.getURI().toString(),
                        iceServer.getUserName(),
                        iceServer.getPassword(),
                        PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE));
            }
        }

        // The initiator flag decides which side the listener treats as the one making the offer.
        AppRTCClient.SignalingParameters signalingParameters = new AppRTCClient.SignalingParameters(
                peerConnectionIceServers,
                _otherPeerName,
                wrtcInitiator,
                null,
                null);

        sendEvent(signalingEvents -> {
            signalingEvents.onConnectionParameters(signalingParameters);
        });
    }

    @Override
    public void disconnect() {
        Logger.logInfo(this, "Stopping executor.");
        // Only stops the executor. No message is sent to the remote peer here; sendAcdCloseSession
        // does that through the stop block.
        _executor.requestStop();
    }

    @Override
    public void sendOfferSdp(final SessionDescription sdp) {
        _executor.execute(() -> {
            Logger.logInfo(this, String.format(Locale.US, "Sending local session description. [type = '%s']", sdp.type));

            JSONObject content = new JSONObject();
            JSON.put(content, "sdp", sdp.description);
            JSON.put(content, "type", MESSAGE_TYPE_OFFER);

            sendMessageBlock.execute(new AssistanceOutgoingProtocolMessage(getOtherPeerName(), content));
        });
    }

    @Override
    public void sendAnswerSdp(final SessionDescription sdp) {
        _executor.execute(() -> {
            Logger.logInfo(this, String.format(Locale.US, "Sending local session description. [type = '%s']", sdp.type));

            JSONObject content = new JSONObject();
            JSON.put(content, "sdp", sdp.description);
            JSON.put(content, "type", MESSAGE_TYPE_ANSWER);

            sendMessageBlock.execute(new AssistanceOutgoingProtocolMessage(getOtherPeerName(), content));
        });
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        Logger.logDebug(getLogTag(), "sendLocalIceCandidate");
        synchronized (iceCandidateVector) {
            iceCandidateVector.add(candidate);
        }
        // Candidates queued during the delay are sent together in one message.
        final Handler handler = new Handler();
        handler.postDelayed(() -> _executor.execute(() -> {
            JSONArray candidateArrayContent = new JSONArray();
            synchronized (iceCandidateVector) {
                // Skips sending an empty array when an earlier flush has already drained the
                // queue.
                if (iceCandidateVector.size() == 0) return;
                // The size is read once, and remove(0) drains the queue in arrival order while the
                // lock blocks concurrent adds.
                int size = iceCandidateVector.size();
                Logger.logDebug(getLogTag(), "sendLocalIceCandidate sending really:" + size);
                for (int i = 0; i < size; i++) {
                    IceCandidate candidateTmp = iceCandidateVector.remove(0);
                    JSONObject candidateContent = new JSONObject();
                    JSON.put(candidateContent, "type", MESSAGE_TYPE_CANDIDATE);
                    // Uses the same "label", "id" and "candidate" keys that
                    // newICECandidateFromCandidateContent reads.
                    JSON.put(candidateContent, "label", candidateTmp.sdpMLineIndex);
                    JSON.put(candidateContent, "id", candidateTmp.sdpMid);
                    JSON.put(candidateContent, "candidate", candidateTmp.sdp);
                    candidateArrayContent.put(candidateContent);
                }
            }
            JSONObject content = new JSONObject();
            JSON.put(content, "type", MESSAGE_TYPE_CANDIDATEARRAY);
            // The array is stored under "sdp", which is the key
            // newICECandidatesFromCandidateArrayContent reads.
            JSON.put(content, "sdp", candidateArrayContent);
            // Sent after the lock is released, so new candidates can be queued while the send is
            // running.
            sendMessageBlock.execute(new AssistanceOutgoingProtocolMessage(getOtherPeerName(), content));

        }), 300);
    }

    @Override
    public void sendAcdCloseSession(final boolean sendByeToRemote, Block completionBlock) {
        _executor.execute(() -> getStopBlock().execute(sendByeToRemote, completionBlock));
    }

    @Override
    public void sendAcdPauseSession() {
        _executor.execute(() -> {
            Block pauseBlock = getPauseBlock();
            if (pauseBlock != null) {
                pauseBlock.execute();
            }
        });
    }

    /**
     * Rejects a missing or empty "sdp" before wrapping it as an ANSWER description for the
     * listener.
     */
    private void handleIncomingAnswerMessage(AssistanceIncomingProtocolMessage message) {
        JSONObject messageContent = message.content;
        String sdp = JSON.optString(messageContent, "sdp");
        if (Strings.isNullOrEmptyString(sdp)) {
            Logger.logError(this, "Failed to handle incoming answer message: missing 'sdp'.");
            return;
        }

        sendEvent(signalingEvents ->
                signalingEvents.onRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, sdp)));
    }

    /**
     * A single malformed candidate is logged and dropped without any callback.
     */
    private void handleIncomingCandidateMessage(AssistanceIncomingProtocolMessage message) {
        JSONObject messageContent = message.content;
        IceCandidate candidate = newICECandidateFromCandidateContent(messageContent);
        if (candidate == null) {
            Logger.logError(this, "Failed to handle incoming candidate message: ICE candidate creation failed.");
            return;
        }

        sendEvent(signalingEvents ->
                signalingEvents.onRemoteIceCandidate(candidate));
    }

    /**
     * A missing array and an array with no valid entries are both treated as failure. In a partly
     * valid array only the valid entries are forwarded: if three are given and one lacks "id", the
     * listener gets two callbacks.
     */
    private void handleIncomingCandidateArrayMessage(AssistanceIncomingProtocolMessage message) {
        JSONObject messageContent = message.content;
        List<IceCandidate> candidates = newICECandidatesFromCandidateArrayContent(messageContent);
        if (candidates == null || candidates.size() == 0) {
            Logger.logError(this, "Failed to handle incoming candidate array message: ICE candidates creation failed.");
            return;
        }

        sendEvent(signalingEvents -> {
            for (IceCandidate candidate : candidates) {
                signalingEvents.onRemoteIceCandidate(candidate);
            }
        });
    }

    /**
     * A command needs a non-empty "subtype" and an action. If either is absent, the message is
     * logged and ignored.
     */
    private void handleIncomingCommandMessage(AssistanceIncomingProtocolMessage message) {
        JSONObject messageContent = message.content;
        String messageContentSubtype = JSON.getString(messageContent, "subtype");
        if (Strings.isNullOrEmptyString(messageContentSubtype)) {
            Logger.logError(this, "Failed to handle incoming command message: missing 'subtype'.");
            return;
        }

        String commandAction = getActionFromIncomingCommandMessageContent(messageContent);
        if (Strings.isNullOrEmptyString(commandAction)) {
            Logger.logError(this, "Failed to handle incoming command message: missing 'action'.");
            return;
        }

        sendEvent(signalingEvents -> {
            signalingEvents.onRemoteCommand(messageContentSubtype, commandAction);
        });
    }

    /**
     * Same checks as the answer handler, but the description is typed OFFER.
     */
    private void handleIncomingOfferMessage(AssistanceIncomingProtocolMessage message) {
        JSONObject messageContent = message.content;
        String sdp = JSON.optString(messageContent, "sdp");
        if (Strings.isNullOrEmptyString(sdp)) {
            Logger.logError(this, "Failed to handle incoming offer message: missing 'sdp'.");
            return;
        }

        sendEvent(signalingEvents ->
                signalingEvents.onRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
    }

    /**
     * Tries the keys in order: a non-empty string under "action", then under "value". If neither
     * gives one, whatever value is present under "action" and then "value" is turned into text
     * with String.valueOf. It returns null only when both keys are absent.
     */
    private String getActionFromIncomingCommandMessageContent(JSONObject messageContent) {
        String commandAction;

        commandAction = JSON.optString(messageContent, "action");
        if (!Strings.isNullOrEmptyString(commandAction)) {
            return commandAction;
        }

        commandAction = JSON.optString(messageContent, "value");
        if (!Strings.isNullOrEmptyString(commandAction)) {
            return commandAction;
        }

        if (JSON.hasValue(messageContent, "action")) {
            return String.valueOf(JSON.opt(messageContent, "action"));
        }

        if (JSON.hasValue(messageContent, "value")) {
            return String.valueOf(JSON.opt(messageContent, "value"));
        }

        return null;
    }

    /**
     * All three fields are required; the first missing one is logged and null is returned. The
     * values map to the IceCandidate constructor as id to sdpMid, label to sdpMLineIndex and
     * candidate to sdp.
     */
    private IceCandidate newICECandidateFromCandidateContent(JSONObject candidateContent) {
        String candidateDescription = JSON.optString(candidateContent, "candidate");
        if (Strings.isNullOrEmptyString(candidateDescription)) {
            Logger.logError(this, "Failed to create ICE candidate: missing 'candidate'.");
            return null;
        }

        String candidateId = JSON.optString(candidateContent, "id");
        if (Strings.isNullOrEmptyString(candidateId)) {
            Logger.logError(this, "Failed to create ICE candidate: missing 'id'.");
            return null;
        }

        Integer candidateLabel = JSON.optInteger(candidateContent, "label");
        if (candidateLabel == null) {
            Logger.logError(this, "Failed to create ICE candidate: missing 'label'.");
            return null;
        }

        return new IceCandidate(candidateId, candidateLabel, candidateDescription);
    }

    private List<IceCandidate> newICECandidatesFromCandidateArrayContent(JSONObject messageContent) {
        // The candidate array travels under "sdp", mirroring what sendLocalIceCandidate writes.
        JSONArray candidateArrayContent = JSON.optJSONArray(messageContent, "sdp");
        if (candidateArrayContent == null) {
            Logger.logError(this, "Failed to create ICE candidates: missing 'sdp'.");
            return null;
        }

        List<IceCandidate> candidates = new ArrayList<>();
        for (int i = 0; i < candidateArrayContent.length(); i++) {
            JSONObject candidateContent = JSON.optJSONObject(candidateArrayContent, i);
            // Entries that are not JSON objects are skipped rather than failing the whole array.
            if (candidateContent == null) {
                Logger.logWarning(this, "Skipping index while creating ICE candidates: missing content.");
                continue;
            }

            IceCandidate candidate = newICECandidateFromCandidateContent(candidateContent);
            if (candidate == null) {
                Logger.logWarning(this, "Skipping index while creating ICE candidates: ICE candidate creation failed.");
                continue;
            }

            candidates.add(candidate);
        }

        return candidates;
    }

    /**
     * Called from sendAcdCloseSession. notifyPeer carries the sendByeToRemote flag, and
     * completionBlock is passed through for the implementation to call.
     */
    public interface OnStopBlock {

        void execute(boolean notifyPeer, Block completionBlock);

    }

}
