/*
 * Keeps all WebRTC state in fields that only one static single-thread executor touches. Public
 * methods post lambdas to that executor, and WebRTC callbacks, which arrive on their own threads,
 * post back to it before touching any state. Results reach the listener through notifyEvents,
 * which hops once more to the looper thread and drops the event when the weakly held listener is
 * gone. The expected order of calls is: the constructor queues initPeerConnectionFactory, then
 * come createPeerConnectionFactory, createPeerConnection, and either createOffer or
 * setRemoteDescription, and close tears everything down. isError latches on the first error and
 * makes most operations no-ops until initPeerConnectionFactory runs again.
 */
package com.dorvano.client.dependencies.webrtc;

import android.content.Context;
import android.content.res.Configuration;
import android.os.ParcelFileDescriptor;

import com.dorvano.client.dependencies.webrtc.util.LooperExecutor;
import com.dorvano.client.utilities.AppRTCClient;
import com.dorvano.client.utilities.GoogleVoiceRecognizer;
import com.dorvano.data.CountryLanguage;
import com.dorvano.logs.Logger;
import com.dorvano.video.InputManager;
import com.dorvano.video.VideoCapturerNative;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The WebRTC side of an assistance: owns the peer connection factory, the peer connection, the
 * local camera (through VideoCapturerNative) and microphone tracks, the data channel and the
 * audio recording controllers, and reports to a PeerConnectionEvents listener.
 *
 * Every call is queued on one executor thread, in order, and the events are raised, in order, on a
 * looper thread. The signalling itself (offer, answer, candidates) travels through the listener:
 * onLocalDescription and onIceCandidate give what to send, setRemoteDescription and
 * addRemoteIceCandidate take what was received.
 *
 * A "handshake" runs from the creation of the peer connection, or from a loss of the ICE
 * connection, until ICE connects; it fails with HANDSHAKE_TIMED_OUT after HANDSHAKE_TIMEOUT_MS.
 */
public class PeerConnectionClient {

    private static final String TAG = "PeerConnectionClient";

    /**
     * The simple class name "PeerConnectionClient". sendDataChannelPacket pairs it with codes 1
     * and 2 in the errors it passes to its completion.
     */
    public static final String ERROR_DOMAIN = PeerConnectionClient.class.getSimpleName();
    public static final int ERROR_DATA_CHANNEL_UNAVAILABLE = 1;
    public static final int ERROR_DATA_CHANNEL_SEND_FAILED = 2;

    /**
     * Passed to onPeerConnectionError when ICE fails and the restart command is not supported, or
     * after an error is already latched.
     */
    public static final String ICE_CONNECTION_FAILED = "ICE connection failed.";
    /**
     * Passed to onPeerConnectionError by the handshake timer when ICE has not connected in time.
     */
    public static final String HANDSHAKE_TIMED_OUT = "Handshaking timed out.";

    /**
     * Counted from the first beginHandshake of a handshake. A later beginHandshake, while the
     * timer is still pending, does not restart it.
     */
    public static final long HANDSHAKE_TIMEOUT_MS = 45_000;

    private static final String AUDIO_TRACK_ID = "audio0";
    private static final String VIDEO_TRACK_ID = "video0";
    private static final String STREAM_ID = "stream0";
    private static final String DATA_CHANNEL_LABEL = "assistance";

    private static final int DEFAULT_VIDEO_WIDTH = 1280;
    private static final int DEFAULT_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_VIDEO_FPS = 15;

    /**
     * Appended after any field trials from the parameters, and only when videoFlexfecEnabled is
     * set.
     */
    private static final String FIELD_TRIAL_FLEXFEC = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";

    /**
     * A single static thread, shared by all instances, so every task of every client runs in
     * submission order without locks. It also schedules the stats and handshake timers. The daemon
     * flag keeps the thread from holding the process alive.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /** Raises the events on a looper thread, so listeners can make Handlers there. */
    private static final LooperExecutor eventsExecutor = new LooperExecutor();

    static {
        // Started once for the class, before any instance can queue events.
        eventsExecutor.requestStart();
    }

    /** Writes the audio recordings. */
    private static final ExecutorService audioFileExecutor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, TAG + ".audioFiles");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * volatile so that an instance set on one thread is seen by readers on other threads.
     */
    private static volatile PeerConnectionClient sharedInstance;

    /**
     * The client of the running assistance, for the parts of the screen that do not hold it.
     */
    public static PeerConnectionClient getSharedInstance() {
        return sharedInstance;
    }

    public static void setInstance(final PeerConnectionClient instance) {
        // Replaces the shared instance. Passing null leaves getSharedInstance returning null.
        sharedInstance = instance;
    }

    /**
     * Settings of the data channel the offering side opens; the answering side takes the
     * channel the peer opens.
     */
    public static class DataChannelParameters {
        /**
         * Copied field by field into a DataChannel.Init in createPeerConnectionInternal. Only the
         * side that has these parameters opens a channel itself.
         */
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(final boolean ordered, final int maxRetransmitTimeMs, final int maxRetransmits, final String protocol, final boolean negotiated, final int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Call settings, read from the intent extras of the assistance screen. Sizes of 0 and a frame
     * rate of 0 mean the defaults (1280x720 at 15 fps); bitrates are in kbit/s, 0 meaning none.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        /**
         * Used only when the listener returns no bandwidth preset, and only if greater than 0.
         */
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        /**
         * When true, FIELD_TRIAL_FLEXFEC is appended to fieldTrials during
         * initPeerConnectionFactory.
         */
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useCamera2;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final boolean enableCpuOveruseDetection;
        public final DataChannelParameters dataChannelParameters;
        /**
         * A null value is treated as empty before the FlexFEC trial is appended.
         */
        public final String fieldTrials;

        public PeerConnectionParameters(
                final boolean videoCallEnabled,
                final boolean loopback,
                final boolean tracing,
                final int videoWidth,
                final int videoHeight,
                final int videoFps,
                final int videoMaxBitrate,
                final String videoCodec,
                final boolean videoCodecHwAcceleration,
                final boolean videoFlexfecEnabled,
                final int audioStartBitrate,
                final String audioCodec,
                final boolean noAudioProcessing,
                final boolean aecDump,
                final boolean useCamera2,
                final boolean useOpenSLES,
                final boolean disableBuiltInAEC,
                final boolean disableBuiltInAGC,
                final boolean disableBuiltInNS,
                final boolean enableLevelControl,
                final boolean enableCpuOveruseDetection,
                final DataChannelParameters dataChannelParameters,
                final String fieldTrials) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useCamera2 = useCamera2;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.enableCpuOveruseDetection = enableCpuOveruseDetection;
            this.dataChannelParameters = dataChannelParameters;
            this.fieldTrials = fieldTrials;
        }
    }

    /**
     * Raised in order on the client's events looper thread. The role-specific ones have empty defaults.
     */
    public interface PeerConnectionEvents {

        /** A local offer or answer has been set and must be sent to the peer. */
        void onLocalDescription(SessionDescription sdp);

        /** A local ICE candidate to send to the peer. */
        void onIceCandidate(IceCandidate candidate);

        /**
         * Raised once per move into CONNECTED or COMPLETED. A COMPLETED that follows CONNECTED
         * raises nothing more.
         */
        void onIceConnected();

        /**
         * Raised only when ICE was connected and then goes DISCONNECTED or FAILED.
         */
        void onIceDisconnected();

        /**
         * Raised last in closeInternal, after every resource has been released.
         */
        void onPeerConnectionClosed();

        /** Raised once, for the first error; the client does nothing more until closed. */
        void onPeerConnectionError(String description);

        /**
         * Raised only when startVideoSource or stopVideoSource actually changes the capture state.
         */
        void onPeerConnectionToggleVideoSource(boolean active);

        /** True from the creation of a peer connection until ICE connects for the first time. */
        void onPerformingFirstHandshakeChanged(boolean isPerformingFirstHandshake);

        /** True while ICE is (re)connecting. */
        void onPerformingHandshakeChanged(boolean isPerformingHandshake);

        /** A JSON message received on the data channel. */
        void onDataChannelPacket(JSONObject packet);

        /**
         * Forwarded for every signaling state, without checking for a connection or an error.
         */
        void onSignalingChange(PeerConnection.SignalingState newState);

        /**
         * Bandwidth preset (see BandwidthParameters) whose "min" and "max", in kbit/s, bound the
         * bitrate of the sent video; null to use the videoMaxBitrate parameter.
         */
        default JSONObject onPeerConnectionGetBandwidthParameters() {
            // Called on the executor thread from applyVideoBitrate, not on the events looper.
            return null;
        }

        /** Legacy statistics, when enabled with legacyReports. */
        default void onExpertPeerConnectionStatsReportsReady(StatsReport[] reports) {
        }

        /** Standard statistics, when enabled without legacyReports. */
        default void onCustomerPeerConnectionStatsReportReady(RTCStatsReport report) {
        }

        /**
         * ICE failed and the peer supports the restart handshake command: it should be asked to
         * negotiate again.
         */
        default void onRestartHandshake() {
        }
    }

    private final Context appContext;
    private final EglBase rootEglBase;
    private final PeerConnectionParameters peerConnectionParameters;
    /**
     * Held weakly, so this client never keeps the listener alive. Once the listener is collected,
     * every event is dropped.
     */
    private final WeakReference<PeerConnectionEvents> events;
    /**
     * Chooses how an ICE FAILED is handled: a fresh handshake with onRestartHandshake, or a fatal
     * ICE_CONNECTION_FAILED.
     */
    private final boolean restartHandshakeCommandSupported;

    /**
     * Both controllers are created once per client and write through audioFileExecutor. close does
     * not release them, so they outlive the factory.
     */
    private final RecordedAudioToFileController recordedAudioController = new RecordedAudioToFileController(audioFileExecutor);
    private final PlayedAudioToFileController playedAudioController = new PlayedAudioToFileController(audioFileExecutor);

    // Used on the executor thread only.
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule audioDeviceModule;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private RtpSender localVideoSender;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoTrack remoteVideoTrack;
    private VideoSink localRender;
    private VideoSink remoteRender;
    private MediaConstraints audioConstraints;
    private MediaConstraints sdpMediaConstraints;
    /**
     * Non-null from connection creation until the remote description is set. While non-null,
     * remote candidates wait in it. Once it is null, they go straight to the connection.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Set by the first reportError and cleared only by initPeerConnectionFactory.
     */
    private boolean isError;
    private boolean isIceConnected;
    private boolean isPerformingHandshake;
    /**
     * True from connection creation until ICE first connects. closeInternal does not reset it.
     */
    private boolean isPerformingFirstHandshake;
    private boolean isAecDumpStarted;
    /**
     * Enable flags are remembered so that tracks created later start in the state requested before
     * they existed.
     */
    private boolean enableAudio = true;
    private boolean enableLocalVideo = true;
    private boolean enableRemoteVideo = true;
    /**
     * The current capture format, already turned to the screen orientation. startVideoSource
     * restarts with these values.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private ScheduledFuture<?> statsFuture;
    /**
     * Non-null while a handshake timer is pending. beginHandshake uses it to avoid scheduling a
     * second timer.
     */
    private ScheduledFuture<?> handshakeTimeoutFuture;

    // Read from other threads.
    private volatile VideoCapturerNative videoCapturer;
    /**
     * Starts true, so the capture counts as stopped until createVideoTrack starts it.
     */
    private volatile boolean videoCapturerStopped = true;
    private volatile AudioTrack remoteAudioTrack;

    public PeerConnectionClient(final Context appContext, final EglBase eglBase, final PeerConnectionParameters peerConnectionParameters, final PeerConnectionEvents events, final boolean restartHandshakeCommandSupported) {
        this.appContext = appContext;
        this.rootEglBase = eglBase;
        this.peerConnectionParameters = peerConnectionParameters;
        this.events = new WeakReference<>(events);
        this.restartHandshakeCommandSupported = restartHandshakeCommandSupported;

        // Queued first on the executor, so every call made after construction runs after WebRTC is
        // initialized.
        initPeerConnectionFactory();
    }

    //region Voice recognition

    public void setGoogleVoiceRecognizer(final GoogleVoiceRecognizer.onResult onResult) {
        recordedAudioController.initTTS(onResult);
    }

    public CountryLanguage getCountryLanguageFromRecognizer() {
        // Reads the recognizer directly on the caller's thread, not through the executor.
        return recordedAudioController.recognizer.countryLanguage;
    }

    public void setCountryLanguageForRecognizer(final CountryLanguage countryLanguage) {
        recordedAudioController.recognizer.countryLanguage = countryLanguage;
    }

    public boolean isRecognitionRunning() {
        return recordedAudioController.recognizer.isRunning();
    }

    /**
     * Must be called on a thread with a looper: stopping is delayed on it.
     */
    public void toggleVoiceRecognition() {
        recordedAudioController.recognizer.toggle();
    }
    //endregion

    //region Audio recording

    /**
     * Starts writing the microphone samples to a file, if external storage can be written.
     */
    public void startAudioRecordingIfEnabled() {
        // Starts only when no recording is running, so a repeated call keeps the current
        // recording.
        if (!recordedAudioController.isRunning()) {
            recordedAudioController.start();
        }
    }

    public void stopAudioRecordingIfEnabled() {
        if (recordedAudioController.isRunning()) {
            recordedAudioController.stop();
        }
    }

    /**
     * Starts writing the samples played from the peer to a file, if external storage can be
     * written.
     */
    public void startAudioPlayRecordingIfEnabled() {
        if (!playedAudioController.isRunning()) {
            playedAudioController.start();
        }
    }

    public void stopAudioPlayRecordingIfEnabled() {
        if (playedAudioController.isRunning()) {
            playedAudioController.stop();
        }
    }

    /** The microphone recording encoded to AAC, once per recording (see SamplesAudioToFileController). */
    public File getAudioRecordingFile() {
        return recordedAudioController.getAudioRecordingFile();
    }

    /** The played recording encoded to AAC, once per recording. */
    public File getAudioPlayRecordingFile() {
        return playedAudioController.getAudioRecordingFile();
    }

    public void resetAudioRecordingFile() {
        recordedAudioController.resetAudioRecordingFile();
    }

    public void resetAudioPlayRecordingFile() {
        playedAudioController.resetAudioRecordingFile();
    }
    //endregion

    //region Factory and connection

    /**
     * Initializes WebRTC (field trials, tracing) and clears a previous error, so that a closed
     * client can build a new factory and connection.
     */
    public void initPeerConnectionFactory() {
        executor.execute(() -> {
            // For example, with no field trials and FlexFEC on, the string passed to initialize is
            // FIELD_TRIAL_FLEXFEC alone.
            String fieldTrials = (peerConnectionParameters.fieldTrials == null) ? "" : peerConnectionParameters.fieldTrials;
            if (peerConnectionParameters.videoFlexfecEnabled) {
                fieldTrials += FIELD_TRIAL_FLEXFEC;
            }
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .setFieldTrials(fieldTrials)
                    .setEnableInternalTracer(peerConnectionParameters.tracing)
                    .createInitializationOptions());
            // After an error, createPeerConnection refuses to build until this runs again. Because
            // this task is queued, the reset happens in order with the other calls.
            isError = false;
        });
    }

    public void createPeerConnectionFactory(final PeerConnectionFactory.Options options) {
        executor.execute(() -> {
            // A second call is ignored, and the existing factory keeps the options it was built
            // with.
            if (factory != null) {
                Logger.logWarning(TAG, "The peer connection factory already exists.");
                return;
            }
            createPeerConnectionFactoryInternal(options);
        });
    }

    private void createPeerConnectionFactoryInternal(final PeerConnectionFactory.Options options) {
        if (peerConnectionParameters.tracing) {
            // The trace file goes to the external files directory, or to internal storage when
            // there is none (see getFilesDirectory).
            PeerConnectionFactory.startInternalTracingCapture(new File(getFilesDirectory(), "webrtc-trace.txt").getAbsolutePath());
        }

        // The recorded samples feed voice recognition and the microphone recording, the played
        // ones the recording of the peer.
        audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setSamplesReadyCallback(recordedAudioController)
                .setAudioReadyCallback(playedAudioController)
                .setUseHardwareAcousticEchoCanceler(!peerConnectionParameters.disableBuiltInAEC)
                .setUseHardwareNoiseSuppressor(!peerConnectionParameters.disableBuiltInNS)
                .createAudioDeviceModule();

        final EglBase.Context eglContext = getEglContext();
        final VideoEncoderFactory encoderFactory;
        final VideoDecoderFactory decoderFactory;
        if (peerConnectionParameters.videoCodecHwAcceleration) {
            // The two true flags turn on the Intel VP8 encoder and H.264 High Profile. Both
            // factories share the root EGL context, which is null without an EglBase.
            encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, true);
            decoderFactory = new DefaultVideoDecoderFactory(eglContext);
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        Logger.logInfo(TAG, "Peer connection factory created.");
    }

    /**
     * Builds the connection with the microphone track, the camera track (video calls) and, when
     * DataChannelParameters are given, the data channel. Remote video is drawn into remoteRender;
     * localRender, if any, also gets the camera frames.
     */
    public void createPeerConnection(final VideoSink localRender, final VideoSink remoteRender, final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(() -> {
            // Without a factory, or after an error, the call is only logged. The listener is not
            // told.
            if (factory == null || isError) {
                Logger.logError(TAG, "Failed to create peer connection: missing factory or previous error.");
                return;
            }
            // Only one connection can exist at a time. close must run before a new one is created.
            if (peerConnection != null) {
                Logger.logWarning(TAG, "The peer connection already exists.");
                return;
            }
            // Stored before the tracks are built, so that createVideoTrack and attachRemoteTracks
            // can attach them.
            this.localRender = localRender;
            this.remoteRender = remoteRender;
            try {
                createMediaConstraints();
                createPeerConnectionInternal(signalingParameters);
            } catch (final RuntimeException error) {
                Logger.logError(TAG, "Failed to create peer connection.", error);
                reportError("Failed to create peer connection: " + error.getMessage());
            }
        });
    }

    private void createMediaConstraints() {
        audioConstraints = new MediaConstraints();
        // noAudioProcessing adds four mandatory constraints that turn off echo cancellation, gain
        // control, the high-pass filter and noise suppression in the audio source.
        if (peerConnectionParameters.noAudioProcessing) {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }
        if (peerConnectionParameters.enableLevelControl) {
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "true"));
        }

        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // The value is "true" or "false", following videoCallEnabled. Audio is always requested.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(peerConnectionParameters.videoCallEnabled)));
    }

    private void createPeerConnectionInternal(final AppRTCClient.SignalingParameters signalingParameters) {
        // Without signalling parameters or ICE servers, the configuration gets an empty server
        // list.
        final List<PeerConnection.IceServer> iceServers = (signalingParameters == null || signalingParameters.iceServers == null)
                ? new ArrayList<>() : signalingParameters.iceServers;

        final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // MAXBUNDLE with RTCP mux required sends all media and RTCP over a single transport.
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        // Continual gathering keeps collecting candidates after the first gathering, so
        // onIceCandidate can fire again later in the call.
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.keyType = PeerConnection.KeyType.ECDSA;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Encryption is left out only for loopback calls.
        configuration.enableDtlsSrtp = !peerConnectionParameters.loopback;
        configuration.enableCpuOveruseDetection = peerConnectionParameters.enableCpuOveruseDetection;

        peerConnection = factory.createPeerConnection(configuration, new ConnectionObserver());
        // A fresh queue for each connection, so remote candidates that arrive before the remote
        // description are held until it is set.
        queuedRemoteCandidates = new ArrayList<>();
        isIceConnected = false;

        final DataChannelParameters dataChannelParameters = peerConnectionParameters.dataChannelParameters;
        // Without parameters, no channel is opened here. The channel opened by the peer arrives
        // later through onDataChannel.
        if (dataChannelParameters != null) {
            final DataChannel.Init init = new DataChannel.Init();
            init.ordered = dataChannelParameters.ordered;
            init.negotiated = dataChannelParameters.negotiated;
            init.maxRetransmits = dataChannelParameters.maxRetransmits;
            init.maxRetransmitTimeMs = dataChannelParameters.maxRetransmitTimeMs;
            init.id = dataChannelParameters.id;
            init.protocol = dataChannelParameters.protocol;
            setDataChannel(peerConnection.createDataChannel(DATA_CHANNEL_LABEL, init));
        }

        final List<String> streamIds = Collections.singletonList(STREAM_ID);
        if (peerConnectionParameters.videoCallEnabled) {
            // The sender is kept for applyVideoBitrate. Without a video call it stays null, and
            // applyVideoBitrate returns at once.
            localVideoSender = peerConnection.addTrack(createVideoTrack(), streamIds);
        }
        peerConnection.addTrack(createAudioTrack(), streamIds);
        // With unified plan the receivers, and their remote tracks, exist from now on.
        attachRemoteTracks();

        if (peerConnectionParameters.aecDump) {
            startAecDump();
        }

        Logger.logInfo(TAG, "Peer connection created.");

        // Set before beginHandshake, so the listener gets onPerformingFirstHandshakeChanged(true)
        // before onPerformingHandshakeChanged(true).
        isPerformingFirstHandshake = true;
        notifyEvents(events -> events.onPerformingFirstHandshakeChanged(true));
        beginHandshake();
    }

    private VideoTrack createVideoTrack() {
        // For example, parameters of 0x0 at 0 fps give 1280x720 at 15. On a portrait screen,
        // orientCaptureFormat then turns this into 720x1280.
        videoWidth = (peerConnectionParameters.videoWidth > 0) ? peerConnectionParameters.videoWidth : DEFAULT_VIDEO_WIDTH;
        videoHeight = (peerConnectionParameters.videoHeight > 0) ? peerConnectionParameters.videoHeight : DEFAULT_VIDEO_HEIGHT;
        videoFps = (peerConnectionParameters.videoFps > 0) ? peerConnectionParameters.videoFps : DEFAULT_VIDEO_FPS;
        orientCaptureFormat();

        final VideoCapturerNative capturer = new VideoCapturerNative();
        // The capture frames go through a SurfaceTextureHelper on its own thread, named
        // CaptureThread, sharing the root EGL context.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
        videoSource = factory.createVideoSource(capturer.isScreencast());
        capturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        // Published to the volatile field only after initialize, so that getVideoCapturer never
        // returns an uninitialized capturer.
        videoCapturer = capturer;

        // InputManager gets the pixel count and frame rate before capture starts, for example
        // 1280*720 = 921600 at 15.
        InputManager.reconfigureStream(videoWidth * videoHeight, videoFps);
        capturer.startCapture(videoWidth, videoHeight, videoFps);
        videoCapturerStopped = false;

        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        // Applies the remembered flag, so that a setVideoEnabled call made before creation is
        // honoured.
        localVideoTrack.setEnabled(enableLocalVideo);
        if (localRender != null) {
            localVideoTrack.addSink(localRender);
        }
        return localVideoTrack;
    }

    private AudioTrack createAudioTrack() {
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(enableAudio);
        return localAudioTrack;
    }

    private void attachRemoteTracks() {
        if (peerConnection == null) return;

        for (final RtpTransceiver transceiver : peerConnection.getTransceivers()) {
            final MediaStreamTrack track = transceiver.getReceiver().track();
            // Only the first video track and the first audio track are taken. Later scans, from
            // onAddTrack or after a remote description, find the fields set and skip, so the
            // remote sink is added only once.
            if (track instanceof VideoTrack && remoteVideoTrack == null) {
                remoteVideoTrack = (VideoTrack) track;
                remoteVideoTrack.setEnabled(enableRemoteVideo);
                if (remoteRender != null) {
                    remoteVideoTrack.addSink(remoteRender);
                }
            } else if (track instanceof AudioTrack && remoteAudioTrack == null) {
                remoteAudioTrack = (AudioTrack) track;
            }
        }
    }

    private void setDataChannel(final DataChannel channel) {
        dataChannel = channel;
        // A null channel only clears the field, and no observer is registered.
        if (channel == null) return;

        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(final long previousAmount) {
            }

            @Override
            public void onStateChange() {
                // Runs on a WebRTC thread, so it only logs and touches no client state.
                Logger.logDebug(TAG, "Data channel state changed: " + channel.state());
            }

            @Override
            public void onMessage(final DataChannel.Buffer buffer) {
                if (buffer.binary) {
                    Logger.logWarning(TAG, "Ignoring a binary data channel message.");
                    return;
                }
                // duplicate reads through a separate position, leaving the buffer's own position
                // unchanged.
                final ByteBuffer data = buffer.data.duplicate();
                final byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                final JSONObject packet;
                try {
                    // The bytes are decoded as UTF-8, and the text must be a JSON object. An
                    // array, or text that is not JSON, throws JSONException and the message is
                    // dropped.
                    packet = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                } catch (final JSONException error) {
                    Logger.logError(TAG, "Ignoring a data channel message that is not JSON.", error);
                    return;
                }
                // Hops to the executor before notifying, so packets reach the listener in the same
                // order as the other events.
                executor.execute(() -> notifyEvents(events -> events.onDataChannelPacket(packet)));
            }
        });
    }

    private void startAecDump() {
        try {
            // Truncated on open, so each dump replaces the previous file.
            final ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(getFilesDirectory(), "audio.aecdump"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            // detachFd hands the descriptor to WebRTC, and -1 sets no size limit on the dump. The
            // flag is kept so that closeInternal stops the dump before disposing the factory.
            isAecDumpStarted = factory.startAecDump(file.detachFd(), -1);
        } catch (final IOException error) {
            // A file that cannot be opened is only logged, and the call goes on without a dump.
            Logger.logError(TAG, "Failed to open the AEC dump file.", error);
        }
    }

    /**
     * Closes the connection and releases the factory, the tracks and the camera; the audio
     * recordings are kept. A new factory can then be built after initPeerConnectionFactory.
     */
    public void close() {
        executor.execute(this::closeInternal);
    }

    private void closeInternal() {
        Logger.logInfo(TAG, "Closing peer connection.");

        // Cancelled first, so no stats run or handshake timeout fires against the connection after
        // it is torn down.
        cancel(statsFuture);
        statsFuture = null;
        cancel(handshakeTimeoutFuture);
        handshakeTimeoutFuture = null;

        if (dataChannel != null) {
            dataChannel.dispose();
            dataChannel = null;
        }
        // The remote sink is detached before the connection that owns the track is disposed.
        if (remoteVideoTrack != null && remoteRender != null) {
            remoteVideoTrack.removeSink(remoteRender);
        }
        // The connection is disposed before the sources, the capturer and the factory that created
        // it. The audio device module is released only after the factory.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        final VideoCapturerNative capturer = videoCapturer;
        if (capturer != null) {
            // The capture is stopped before the capturer is disposed, and videoCapturerStopped is
            // set even when there was no capturer.
            capturer.stopCapture();
            capturer.dispose();
            videoCapturer = null;
        }
        videoCapturerStopped = true;
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (factory != null) {
            // The AEC dump belongs to this factory, so it is stopped before the factory is
            // disposed.
            if (isAecDumpStarted) {
                factory.stopAecDump();
                isAecDumpStarted = false;
            }
            factory.dispose();
            factory = null;
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
            audioDeviceModule = null;
        }
        if (peerConnectionParameters.tracing) {
            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();
        }

        localVideoTrack = null;
        localVideoSender = null;
        localAudioTrack = null;
        remoteVideoTrack = null;
        // These fields must be null again so that attachRemoteTracks on the next connection takes
        // its new tracks instead of skipping them.
        remoteAudioTrack = null;
        localRender = null;
        remoteRender = null;
        queuedRemoteCandidates = null;
        isIceConnected = false;
        // Ends any running handshake, and the listener gets false if one was in progress.
        setPerformingHandshake(false);

        Logger.logInfo(TAG, "Peer connection closed.");
        // The listener hears of the close only after everything above has been released.
        notifyEvents(PeerConnectionEvents::onPeerConnectionClosed);
    }
    //endregion

    //region Signalling

    public void createOffer() {
        executor.execute(() -> {
            // Without a connection, or after an error, nothing happens and nothing is reported.
            if (peerConnection == null || isError) return;

            Logger.logInfo(TAG, "Creating offer.");
            // The observer sets the created offer as the local description and reports it through
            // onLocalDescription only after that succeeds.
            peerConnection.createOffer(new LocalDescriptionObserver(), sdpMediaConstraints);
        });
    }

    /**
     * An offer is answered; candidates received before are added once it is set.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(() -> {
            if (peerConnection == null || isError) return;

            Logger.logInfo(TAG, "Setting remote " + sdp.type.canonicalForm() + ".");
            // A new observer carries this sdp, so onSetSuccess can tell an offer, which must be
            // answered, from an answer.
            peerConnection.setRemoteDescription(new RemoteDescriptionObserver(sdp), sdp);
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(() -> {
            if (peerConnection == null || isError) return;

            // Held until the remote description is set, because before that the connection has
            // nothing to match the candidates against.
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
            } else if (!peerConnection.addIceCandidate(candidate)) {
                Logger.logWarning(TAG, "Remote ICE candidate refused: " + candidate);
            }
        });
    }

    private void drainRemoteCandidates() {
        final List<IceCandidate> candidates = queuedRemoteCandidates;
        // The queue is set to null before draining, so that later candidates go straight to the
        // connection.
        queuedRemoteCandidates = null;
        if (candidates == null || peerConnection == null) return;

        Logger.logDebug(TAG, "Adding " + candidates.size() + " queued remote ICE candidates.");
        for (final IceCandidate candidate : candidates) {
            if (!peerConnection.addIceCandidate(candidate)) {
                Logger.logWarning(TAG, "Remote ICE candidate refused: " + candidate);
            }
        }
    }

    /**
     * Sends the packet as JSON text on the data channel; the completion fails when there is no
     * open channel or the message cannot be queued.
     */
    public void sendDataChannelPacket(final JSONObject packet, final Blocks.SimpleCompletion completion) {
        executor.execute(() -> {
            final DataChannel channel = dataChannel;
            final boolean sent;
            // Any state other than OPEN, including while still connecting, fails with
            // ERROR_DATA_CHANNEL_UNAVAILABLE.
            if (channel == null || channel.state() != DataChannel.State.OPEN) {
                if (completion != null) {
                    completion.executeWithError(new Error(ERROR_DOMAIN, ERROR_DATA_CHANNEL_UNAVAILABLE, "The data channel is not open."));
                }
                return;
            }
            // Sent as a text message (binary false) holding the UTF-8 bytes of packet.toString().
            // The result only tells whether the message could be queued.
            sent = channel.send(new DataChannel.Buffer(ByteBuffer.wrap(packet.toString().getBytes(StandardCharsets.UTF_8)), false));
            // A null completion means the send is fire-and-forget.
            if (completion == null) return;
            if (sent) {
                completion.execute();
            } else {
                completion.executeWithError(new Error(ERROR_DOMAIN, ERROR_DATA_CHANNEL_SEND_FAILED, "Failed to send the data channel message."));
            }
        });
    }
    //endregion

    //region Media

    public AudioTrack getRemoteAudioTrack() {
        // Read on the caller's thread through the volatile field. It is null until
        // attachRemoteTracks finds a remote audio track.
        return remoteAudioTrack;
    }

    public VideoCapturerNative getVideoCapturer() {
        return videoCapturer;
    }

    public boolean isVideoCapturerStopped() {
        return videoCapturerStopped;
    }

    public void setAudioEnabled(final boolean enable) {
        executor.execute(() -> {
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enable);
            }
        });
    }

    /**
     * Enables or disables the sent camera video and, apart, the received video.
     */
    public void setVideoEnabled(final boolean localVideoEnabled, final boolean remoteVideoEnabled) {
        executor.execute(() -> {
            enableLocalVideo = localVideoEnabled;
            enableRemoteVideo = remoteVideoEnabled;
            if (localVideoTrack != null) {
                localVideoTrack.setEnabled(localVideoEnabled);
            }
            if (remoteVideoTrack != null) {
                remoteVideoTrack.setEnabled(remoteVideoEnabled);
            }
        });
    }

    public void startVideoSource() {
        executor.execute(() -> {
            final VideoCapturerNative capturer = videoCapturer;
            // Does nothing without a capturer, when capture is already running, or after an error.
            // Repeated calls raise no event.
            if (capturer == null || !videoCapturerStopped || isError) return;

            Logger.logInfo(TAG, "Starting the video source.");
            capturer.startCapture(videoWidth, videoHeight, videoFps);
            videoCapturerStopped = false;
            notifyEvents(events -> events.onPeerConnectionToggleVideoSource(true));
        });
    }

    public void stopVideoSource() {
        executor.execute(() -> {
            final VideoCapturerNative capturer = videoCapturer;
            // Unlike startVideoSource, stopping is allowed after an error.
            if (capturer == null || videoCapturerStopped) return;

            Logger.logInfo(TAG, "Stopping the video source.");
            capturer.stopCapture();
            videoCapturerStopped = true;
            notifyEvents(events -> events.onPeerConnectionToggleVideoSource(false));
        });
    }

    /**
     * The size is turned to the orientation of the screen; a framerate of 0 or less keeps the
     * current one.
     */
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        executor.execute(() -> {
            // Any non-positive size rejects the whole call, frame rate included.
            if (width <= 0 || height <= 0) {
                Logger.logWarning(TAG, "Ignoring capture format " + width + "x" + height + ".");
                return;
            }
            videoWidth = width;
            videoHeight = height;
            if (framerate > 0) {
                videoFps = framerate;
            }
            // For example, changeCaptureFormat(1280, 720, 0) on a portrait screen stores 720x1280
            // and keeps the current frame rate.
            orientCaptureFormat();
            applyCaptureFormat();
        });
    }

    /**
     * Turns the capture format to the new orientation of the screen.
     */
    public void onInterfaceOrientationChanged() {
        executor.execute(() -> {
            if (videoCapturer == null) return;

            // Comparing the width alone is enough here: a swap changes the width unless the format
            // is square, and a square format never needs one.
            final int oldWidth = videoWidth;
            orientCaptureFormat();
            if (videoWidth != oldWidth) {
                applyCaptureFormat();
            }
        });
    }

    /**
     * Portrait screens send portrait video, landscape ones landscape video.
     */
    private void orientCaptureFormat() {
        final boolean portrait = appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Orientations other than portrait, including undefined, count as landscape. For example,
        // 720x1280 on a landscape screen becomes 1280x720.
        if (portrait != (videoHeight > videoWidth)) {
            final int width = videoWidth;
            videoWidth = videoHeight;
            videoHeight = width;
        }
    }

    private void applyCaptureFormat() {
        final VideoCapturerNative capturer = videoCapturer;
        if (capturer == null || isError) return;

        Logger.logInfo(TAG, "Capture format: " + videoWidth + "x" + videoHeight + "@" + videoFps + ".");
        // InputManager and the source's output format follow the new size even while capture is
        // stopped. The capturer itself only changes when running, and startVideoSource later
        // starts it with the stored values.
        InputManager.reconfigureStream(videoWidth * videoHeight, videoFps);
        if (videoSource != null) {
            videoSource.adaptOutputFormat(videoWidth, videoHeight, videoFps);
        }
        if (!videoCapturerStopped) {
            capturer.changeCaptureFormat(videoWidth, videoHeight, videoFps);
        }
    }

    /**
     * Bounds the bitrate of the sent video with the listener's bandwidth preset or, without one,
     * the videoMaxBitrate parameter.
     */
    private void applyVideoBitrate() {
        final RtpSender sender = localVideoSender;
        if (sender == null) return;

        final PeerConnectionEvents listener = events.get();
        // The listener is asked on the executor thread. A collected listener counts as no preset.
        final JSONObject bandwidthParameters = (listener == null) ? null : listener.onPeerConnectionGetBandwidthParameters();
        final Integer minBitrateKbps;
        final Integer maxBitrateKbps;
        if (bandwidthParameters != null) {
            // A key that is present but not a number reads as 0. A missing key leaves that bound
            // unset.
            minBitrateKbps = bandwidthParameters.has("min") ? bandwidthParameters.optInt("min") : null;
            maxBitrateKbps = bandwidthParameters.has("max") ? bandwidthParameters.optInt("max") : null;
        } else {
            minBitrateKbps = null;
            maxBitrateKbps = (peerConnectionParameters.videoMaxBitrate > 0) ? peerConnectionParameters.videoMaxBitrate : null;
        }
        // With neither bound set, the encodings are left untouched.
        if (minBitrateKbps == null && maxBitrateKbps == null) return;

        final RtpParameters parameters = sender.getParameters();
        for (final RtpParameters.Encoding encoding : parameters.encodings) {
            // kbit/s become bit/s. For example, {"min":300,"max":1500} gives 300000 and 1500000,
            // and a bound that is not given is written as null on every encoding.
            encoding.minBitrateBps = (minBitrateKbps == null) ? null : minBitrateKbps * 1000;
            encoding.maxBitrateBps = (maxBitrateKbps == null) ? null : maxBitrateKbps * 1000;
        }
        // A refused update is only logged, and the previous parameters stay in force.
        if (!sender.setParameters(parameters)) {
            Logger.logWarning(TAG, "Failed to set the video bitrate.");
        }
    }
    //endregion

    //region Statistics

    /**
     * Every periodMs, reports legacy statistics (legacyReports) to onExpertPeerConnectionStatsReportsReady,
     * or standard ones to onCustomerPeerConnectionStatsReportReady.
     */
    public void enableStatsEvents(final boolean enable, final boolean legacyReports, final int periodMs) {
        executor.execute(() -> {
            // Any earlier schedule is cancelled first, so at most one stats timer runs, and
            // disabling only cancels.
            cancel(statsFuture);
            statsFuture = null;
            if (!enable) return;

            // The first report comes one period after enabling. periodMs must be positive, because
            // scheduleAtFixedRate rejects zero or negative periods.
            statsFuture = executor.scheduleAtFixedRate(() -> getStats(legacyReports), periodMs, periodMs, TimeUnit.MILLISECONDS);
        });
    }

    private void getStats(final boolean legacyReports) {
        if (peerConnection == null || isError) return;

        if (legacyReports) {
            // The stats callbacks arrive on WebRTC threads and are moved back to the executor
            // before the listener is notified. The null selector asks for all reports.
            peerConnection.getStats(reports -> executor.execute(() -> notifyEvents(events -> events.onExpertPeerConnectionStatsReportsReady(reports))), null);
        } else {
            peerConnection.getStats(report -> executor.execute(() -> notifyEvents(events -> events.onCustomerPeerConnectionStatsReportReady(report))));
        }
    }
    //endregion

    //region Handshake and errors

    private void beginHandshake() {
        setPerformingHandshake(true);
        // A timer that is already pending is kept, so a disconnection during an unfinished
        // handshake does not extend the deadline.
        if (handshakeTimeoutFuture != null) return;

        handshakeTimeoutFuture = executor.schedule(() -> {
            // Cleared first, so that a later beginHandshake can schedule a new timer.
            handshakeTimeoutFuture = null;
            // Checked again when the timer fires: a connection that connected or closed in the
            // meantime is not reported.
            if (peerConnection != null && !isIceConnected) {
                reportError(HANDSHAKE_TIMED_OUT);
            }
        }, HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private void setPerformingHandshake(final boolean value) {
        // The listener is notified only when the value actually changes.
        if (isPerformingHandshake == value) return;

        isPerformingHandshake = value;
        notifyEvents(events -> events.onPerformingHandshakeChanged(value));
    }

    private void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
        Logger.logInfo(TAG, "ICE connection state: " + state);
        // State changes that arrive after close find no connection and are ignored.
        if (peerConnection == null) return;

        switch (state) {
            case CONNECTED:
            case COMPLETED:
                // When ICE is already connected, for example a COMPLETED after CONNECTED, nothing
                // is repeated.
                if (isIceConnected) return;
                isIceConnected = true;
                cancel(handshakeTimeoutFuture);
                handshakeTimeoutFuture = null;
                setPerformingHandshake(false);
                if (isPerformingFirstHandshake) {
                    isPerformingFirstHandshake = false;
                    notifyEvents(events -> events.onPerformingFirstHandshakeChanged(false));
                }
                notifyEvents(PeerConnectionEvents::onIceConnected);
                break;
            case DISCONNECTED:
                // A DISCONNECTED before ICE ever connected is ignored. The pending handshake timer
                // already covers that case.
                if (!isIceConnected) return;
                isIceConnected = false;
                notifyEvents(PeerConnectionEvents::onIceDisconnected);
                beginHandshake();
                break;
            case FAILED:
                if (isIceConnected) {
                    isIceConnected = false;
                    notifyEvents(PeerConnectionEvents::onIceDisconnected);
                }
                // With restart support and no error latched, a new handshake and timer start and
                // the listener is asked to renegotiate. Otherwise the failure is latched as
                // ICE_CONNECTION_FAILED.
                if (restartHandshakeCommandSupported && !isError) {
                    beginHandshake();
                    notifyEvents(PeerConnectionEvents::onRestartHandshake);
                } else {
                    reportError(ICE_CONNECTION_FAILED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the first error is reported.
     */
    private void reportError(final String description) {
        Logger.logError(TAG, "Peer connection error: " + description);
        // Every error is logged, but only the first reaches the listener.
        if (isError) return;

        isError = true;
        notifyEvents(events -> events.onPeerConnectionError(description));
    }
    //endregion

    //region Helpers

    private void notifyEvents(final Consumer<PeerConnectionEvents> block) {
        // The listener is resolved when the event is queued. If it has been collected by then, the
        // event is dropped.
        final PeerConnectionEvents listener = events.get();
        if (listener != null) {
            // Runs on the events looper thread, in the order notifyEvents was called.
            eventsExecutor.execute(() -> block.accept(listener));
        }
    }

    private EglBase.Context getEglContext() {
        return (rootEglBase == null) ? null : rootEglBase.getEglBaseContext();
    }

    private File getFilesDirectory() {
        final File directory = appContext.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, and internal
        // storage is used then.
        return (directory == null) ? appContext.getFilesDir() : directory;
    }

    private static void cancel(final ScheduledFuture<?> future) {
        if (future != null) {
            // false lets a task that is already running finish, and only prevents future runs.
            future.cancel(false);
        }
    }
    //endregion

    /**
     * Creates and sets the local offer or answer, then reports it.
     */
    private class LocalDescriptionObserver implements SdpObserver {
        /**
         * Kept between create and set, so that onSetSuccess can report the description that was
         * just set.
         */
        private SessionDescription description;

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            executor.execute(() -> {
                if (peerConnection == null || isError) return;

                description = sdp;
                // The same observer is passed again, so the result of the set comes back to
                // onSetSuccess or onSetFailure here.
                peerConnection.setLocalDescription(this, sdp);
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                if (peerConnection == null || isError) return;

                Logger.logInfo(TAG, "Local " + description.type.canonicalForm() + " set.");
                notifyEvents(events -> events.onLocalDescription(description));
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Moved to the executor so that reportError reads and sets isError on its own thread.
            executor.execute(() -> reportError("Failed to create the local description: " + error));
        }

        @Override
        public void onSetFailure(final String error) {
            executor.execute(() -> reportError("Failed to set the local description: " + error));
        }
    }

    /**
     * Sets the remote offer or answer; an offer is then answered.
     */
    private class RemoteDescriptionObserver implements SdpObserver {
        private final SessionDescription description;

        RemoteDescriptionObserver(final SessionDescription description) {
            this.description = description;
        }

        /**
         * Left empty because this observer is only used to set a description, never to create one.
         */
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            executor.execute(() -> {
                if (peerConnection == null || isError) return;

                Logger.logInfo(TAG, "Remote " + description.type.canonicalForm() + " set.");
                // The queued candidates go in first. Then the remote tracks are picked up and the
                // video bitrate is applied, and only after that is an offer answered. An answer
                // ends the exchange here.
                drainRemoteCandidates();
                attachRemoteTracks();
                applyVideoBitrate();
                if (description.type == SessionDescription.Type.OFFER) {
                    Logger.logInfo(TAG, "Creating answer.");
                    peerConnection.createAnswer(new LocalDescriptionObserver(), sdpMediaConstraints);
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
        }

        @Override
        public void onSetFailure(final String error) {
            executor.execute(() -> reportError("Failed to set the remote description: " + error));
        }
    }

    /**
     * Events of the peer connection, moved to the executor thread.
     */
    private class ConnectionObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(final PeerConnection.SignalingState newState) {
            // Also forwarded while closing: the screen reacts to CLOSED.
            executor.execute(() -> notifyEvents(events -> events.onSignalingChange(newState)));
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(() -> PeerConnectionClient.this.onIceConnectionChange(newState));
        }

        @Override
        public void onIceConnectionReceivingChange(final boolean receiving) {
            // Only logged. The ICE connection state changes drive the handshake logic.
            Logger.logDebug(TAG, "ICE connection receiving: " + receiving);
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
            Logger.logDebug(TAG, "ICE gathering state: " + newState);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(() -> {
                // A candidate gathered after close is dropped and not sent to the peer.
                if (peerConnection == null) return;
                notifyEvents(events -> events.onIceCandidate(candidate));
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            Logger.logDebug(TAG, "ICE candidates removed: " + candidates.length);
        }

        @Override
        public void onAddStream(final MediaStream stream) {
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
        }

        @Override
        public void onDataChannel(final DataChannel channel) {
            executor.execute(() -> {
                // The channel opened by the peer takes the place of the current dataChannel and
                // gets this client's observer.
                if (peerConnection == null) return;

                Logger.logInfo(TAG, "Remote data channel: " + channel.label());
                setDataChannel(channel);
            });
        }

        @Override
        public void onRenegotiationNeeded() {
            Logger.logDebug(TAG, "Renegotiation needed.");
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
            // The receiver and streams are not used: attachRemoteTracks scans every transceiver
            // again on the executor.
            executor.execute(PeerConnectionClient.this::attachRemoteTracks);
        }
    }
}
