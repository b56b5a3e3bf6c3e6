// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes peer connections, sources and tracks. Each factory has a signalling thread, on which all
 * observers are called, and a network thread for timers.
 */
public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";
    private static volatile Context applicationContext;
    private static volatile String fieldTrials = "";
    private static volatile String tracingFile;

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials == null ? "" : fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    public static class Options {
        public static final int ADAPTER_TYPE_UNKNOWN = 0;
        public static final int ADAPTER_TYPE_ETHERNET = 1;
        public static final int ADAPTER_TYPE_WIFI = 2;
        public static final int ADAPTER_TYPE_CELLULAR = 4;
        public static final int ADAPTER_TYPE_VPN = 8;
        public static final int ADAPTER_TYPE_LOOPBACK = 16;
        public static final int ADAPTER_TYPE_ANY = 32;

        public int networkIgnoreMask = ADAPTER_TYPE_LOOPBACK;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
        fieldTrials = options.fieldTrials;
        // The internal tracer flag is only logged here; the WebRTC library starts its native
        // internal tracer when the flag is set, and this stub never does.
        Logging.log(Logging.Severity.LS_INFO, TAG, "initialize, field trials: " + fieldTrials
                + (options.enableInternalTracer ? ", internal tracer on" : ""));
    }

    public static boolean startInternalTracingCapture(String tracingFilename) {
        // The WebRTC library starts a native trace capture into the named file and returns whether
        // that succeeded; this stub only keeps the name, writes no file, and returns true for any
        // non-null name.
        tracingFile = tracingFilename;
        return tracingFilename != null;
    }

    public static void stopInternalTracingCapture() {
        tracingFile = null;
    }

    public static void shutdownInternalTracer() {
        tracingFile = null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {}

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (applicationContext == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(this);
        }
    }

    final Options options;
    final JavaAudioDeviceModule audioDeviceModule;
    private final boolean ownsAudioDeviceModule;
    final VideoEncoderFactory videoEncoderFactory;
    final VideoDecoderFactory videoDecoderFactory;
    final ExecutorService signalingThread;
    final ScheduledExecutorService networkThread;
    private final List<PeerConnection> peerConnections = new ArrayList<>();
    private volatile boolean disposed;
    private int aecDumpFd = -1;

    private PeerConnectionFactory(Builder builder) {
        this.options = builder.options == null ? new Options() : builder.options;
        // The WebRTC library hands any AudioDeviceModule to its native engine. This stub keeps
        // only a JavaAudioDeviceModule; any other module is ignored and replaced by a new one
        // built from the initialize context, which dispose then releases.
        if (builder.audioDeviceModule instanceof JavaAudioDeviceModule) {
            this.audioDeviceModule = (JavaAudioDeviceModule) builder.audioDeviceModule;
            this.ownsAudioDeviceModule = false;
        } else {
            this.audioDeviceModule = JavaAudioDeviceModule.builder(applicationContext).createAudioDeviceModule();
            this.ownsAudioDeviceModule = true;
        }
        this.videoEncoderFactory = builder.videoEncoderFactory == null ? new SoftwareVideoEncoderFactory() : builder.videoEncoderFactory;
        this.videoDecoderFactory = builder.videoDecoderFactory == null ? new SoftwareVideoDecoderFactory() : builder.videoDecoderFactory;
        this.signalingThread = Executors.newSingleThreadExecutor(r -> daemon(r, "signaling_thread"));
        this.networkThread = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "network_thread"));
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkNotDisposed();
        if (observer == null) return null;
        PeerConnection peerConnection = new PeerConnection(this, rtcConfig, observer);
        synchronized (peerConnections) {
            peerConnections.add(peerConnection);
        }
        return peerConnection;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
    }

    void forget(PeerConnection peerConnection) {
        synchronized (peerConnections) {
            peerConnections.remove(peerConnection);
        }
    }

    public MediaStream createLocalMediaStream(String label) {
        checkNotDisposed();
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkNotDisposed();
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkNotDisposed();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkNotDisposed();
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkNotDisposed();
        return new AudioTrack(id, source);
    }

    /** Audio processing dumps are written by the native audio engine; here the file is only held. */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        // fileSizeLimitBytes is ignored here, while the WebRTC library passes it to the native
        // engine to cap the dump size.
        aecDumpFd = fileDescriptor;
        return fileDescriptor >= 0;
    }

    public void stopAecDump() {
        aecDumpFd = -1;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    public void dispose() {
        List<PeerConnection> open;
        synchronized (peerConnections) {
            open = new ArrayList<>(peerConnections);
        }
        for (PeerConnection peerConnection : open) peerConnection.close();
        disposed = true;
        if (ownsAudioDeviceModule) audioDeviceModule.release();
        signalingThread.shutdown();
        networkThread.shutdown();
    }
}
