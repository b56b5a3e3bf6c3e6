/*
 * Declares the contract between a WebRTC session and its signaling channel. Callers connect with a
 * configuration and role, then send local offer or answer descriptions and ICE candidates out, and
 * can close or pause the session. Incoming events come back through the SignalingEvents callbacks.
 * SignalingParameters bundles what the channel delivers on connection, so a peer connection can be
 * set up from one object.
 */
package com.dorvano.client.utilities;

import com.dorvano.data.AssistanceConfiguration;
import com.jackfelle.jfkit.data.Blocks;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface AppRTCClient {
    void connect(AssistanceConfiguration configuration, boolean isInitiator);

    void sendOfferSdp(final SessionDescription sdp);

    void sendAnswerSdp(final SessionDescription sdp);

    void sendLocalIceCandidate(final IceCandidate candidate);

    void sendAcdCloseSession(boolean isError, Blocks.Block completion);

    void sendAcdPauseSession();

    void disconnect();

    String getOtherPeerName();

    /**
     * The fields are set once in the constructor. The lists are stored as passed, so later changes
     * the caller makes to them show through here.
     */
    class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;
        public final String otherPeerName;
        public final boolean initiator;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(
                List<PeerConnection.IceServer> iceServers, String otherPeerName, boolean initiator,
                SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.otherPeerName = otherPeerName;
            this.initiator = initiator;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }

    interface SignalingEvents {
        void onConnectionParameters(final SignalingParameters params);

        void onRemoteMeetingStarted(String savedMeetingId);

        void onRemoteMeetingStopped();

        void onRemoteDescription(final SessionDescription sdp);

        void onRemoteIceCandidate(final IceCandidate candidate);

        /**
         * Reports the channel closing; the flag tells an error close from a normal one, as in
         * sendAcdCloseSession.
         */
        void onChannelClose(boolean isError);

        void onRemoteCommand(String command, String widgetId);

        void onChannelPause();
    }
}
