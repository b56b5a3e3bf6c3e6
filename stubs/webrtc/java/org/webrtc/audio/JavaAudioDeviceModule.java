// Stand-in for the outside library WebRTC (org.webrtc), whose engine needs its Android-only native library.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.function.Consumer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio device of the engine over android.media: records the microphone in 10 ms blocks of 16-bit
 * mono PCM while a call sends audio, and plays out what the peer sends. Both are reported to the
 * callbacks given to the builder.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final String TAG = "JavaAudioDeviceModule";
    static final int SAMPLE_RATE = 48000;
    static final int CHANNELS = 1;
    private static final int BLOCK_BYTES = SAMPLE_RATE / 100 * 2 * CHANNELS;

    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() { return audioFormat; }

        public int getChannelCount() { return channelCount; }

        public int getSampleRate() { return sampleRate; }

        public byte[] getData() { return data; }
    }

    /** Microphone samples, as recorded. */
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    /** Samples from the peer, as played out. */
    public interface AudioReadyCallback {
        void onWebRtcAudioPlaySamplesReady(AudioSamples samples);
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private SamplesReadyCallback samplesReadyCallback;
        private AudioReadyCallback audioReadyCallback;
        private boolean useHardwareAcousticEchoCanceler = true;
        private boolean useHardwareNoiseSuppressor = true;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) {
            this.samplesReadyCallback = callback;
            return this;
        }

        public Builder setAudioReadyCallback(AudioReadyCallback callback) {
            this.audioReadyCallback = callback;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            this.useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            this.useHardwareNoiseSuppressor = use;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Context context;
    private final SamplesReadyCallback samplesReadyCallback;
    private final AudioReadyCallback audioReadyCallback;
    private final int audioSource;
    private final CopyOnWriteArrayList<Consumer<byte[]>> recordingConsumers = new CopyOnWriteArrayList<>();
    private volatile boolean speakerMute;
    private volatile boolean microphoneMute;
    private volatile boolean released;
    private Thread recordThread;

    /**
     * In the library the hardware echo canceller and noise suppressor flags only switch those
     * platform effects on or off, and the input comes from the builder's setAudioSource, voice
     * communication by default; this stub has no setAudioSource and picks the input from these
     * flags instead.
     */
    private JavaAudioDeviceModule(Builder builder) {
        this.context = builder.context;
        this.samplesReadyCallback = builder.samplesReadyCallback;
        this.audioReadyCallback = builder.audioReadyCallback;
        // With the platform's echo canceller and noise suppressor in use the voice-call input is
        // taken, as it carries them; else the plain microphone.
        this.audioSource = builder.useHardwareAcousticEchoCanceler || builder.useHardwareNoiseSuppressor
                ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
    }

    @Override
    public void setSpeakerMute(boolean mute) { speakerMute = mute; }

    @Override
    public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }

    @Override
    public synchronized void release() {
        released = true;
        recordingConsumers.clear();
        stopRecordThreadLocked();
    }

    /** Adds a consumer of recorded 10 ms blocks; recording runs while there is one. For the engine. */
    public synchronized void addRecordingConsumer(Consumer<byte[]> consumer) {
        if (released || recordingConsumers.contains(consumer)) return;
        recordingConsumers.add(consumer);
        if (recordThread == null) {
            recordThread = new Thread(this::recordLoop, "AudioRecordJavaThread");
            recordThread.setDaemon(true);
            recordThread.start();
        }
    }

    public synchronized void removeRecordingConsumer(Consumer<byte[]> consumer) {
        recordingConsumers.remove(consumer);
        if (recordingConsumers.isEmpty()) stopRecordThreadLocked();
    }

    private void stopRecordThreadLocked() {
        Thread thread = recordThread;
        recordThread = null;
        if (thread != null) thread.interrupt();
    }

    /** Plays out samples received from the peer (16-bit PCM at the module's rate). For the engine. */
    public void playOut(byte[] pcm) {
        // Unlike the library, no AudioTrack is opened here, so nothing is played: samples only go
        // to the callback. While the speaker is muted they are dropped entirely, whereas the
        // library writes silence in their place.
        if (released || speakerMute) return;
        if (audioReadyCallback != null) {
            audioReadyCallback.onWebRtcAudioPlaySamplesReady(new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, CHANNELS, SAMPLE_RATE, pcm));
        }
    }

    private void recordLoop() {
        AudioRecord record = null;
        try {
            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 2 * BLOCK_BYTES));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord could not be initialized");
                return;
            }
            record.startRecording();
            long next = System.nanoTime();
            while (!Thread.currentThread().isInterrupted() && recordThread == Thread.currentThread()) {
                byte[] block = new byte[BLOCK_BYTES];
                int read = 0;
                while (read < BLOCK_BYTES) {
                    int n = record.read(block, read, BLOCK_BYTES - read);
                    if (n <= 0) break;
                    read += n;
                }
                if (microphoneMute) java.util.Arrays.fill(block, (byte) 0);
                if (samplesReadyCallback != null) {
                    samplesReadyCallback.onWebRtcAudioRecordSamplesReady(
                            new AudioSamples(AudioFormat.ENCODING_PCM_16BIT, CHANNELS, SAMPLE_RATE, block));
                }
                for (Consumer<byte[]> consumer : recordingConsumers) consumer.accept(block);
                // Keeps real-time pace even when the source answers at once.
                next += 10_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        } catch (InterruptedException ignored) {
        } catch (RuntimeException e) {
            Log.e(TAG, "Audio recording failed", e);
        } finally {
            if (record != null) {
                try {
                    record.stop();
                } catch (RuntimeException ignored) {
                }
                record.release();
            }
        }
    }
}
