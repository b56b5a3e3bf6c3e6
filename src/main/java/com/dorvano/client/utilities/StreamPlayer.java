/*
 * Plays a whole WAV file through an Android AudioTrack. playStream reads every remaining frame
 * into memory, opens a 16-bit PCM track matching the file's rate and channel count, writes the
 * samples and then releases the track. interrupt pauses, flushes and releases whatever track the
 * field holds. Each playStream call replaces that field with a new track.
 */
package com.dorvano.client.utilities;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;

public final class StreamPlayer {


    private final String TAG = "StreamPlayer";

    private final int DEFAULT_SAMPLE_RATE = 22050;

    private AudioTrack audioTrack;


    public void playStream(WavFile wavFile) {
        // The file is closed however playing ends.
        try (wavFile) {
            initPlayer((int) wavFile.getSampleRate(), wavFile.getNumChannels());

            // Example: two seconds of stereo at 22050 Hz gives 44100 frames, so the buffer holds
            // 88200 shorts.
            int n_frames = (int) wavFile.getFramesRemaining();
            // The buffer holds one short per channel of each frame, the 16-bit samples
            // interleaved as the track plays them.
            short[] outputBuffer = new short[n_frames * wavFile.getNumChannels()];
            wavFile.readFrames(outputBuffer, n_frames);
            // The track is in streaming mode and already playing, so the samples play as they are
            // written.
            audioTrack.write(outputBuffer, 0, outputBuffer.length);

            //if we are done playing this stream we need to release it
            if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.release();
            }
        } catch (IOException | WavFileException e) {
            // Read failures are logged and are not passed to the caller.
            Log.e(TAG, e.getMessage());
        }
    }

    public void interrupt() {
        if (audioTrack != null) {
            if (audioTrack.getState() == AudioTrack.PLAYSTATE_STOPPED || audioTrack.getState() == AudioTrack.PLAYSTATE_PLAYING)
                audioTrack.pause();
            audioTrack.flush();
            audioTrack.release();
        }
    }

    private void initPlayer(int sampleRate, int channelCount) {
        synchronized (this) {
            // Any channel count other than 2 is played as mono.
            int channelConfig = (channelCount == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);

            // An invalid rate or format yields ERROR_BAD_VALUE. The RuntimeException thrown here
            // is not among the exceptions playStream catches, so it reaches playStream's caller.
            if (minSize == AudioTrack.ERROR_BAD_VALUE) {
                throw new RuntimeException("Could not determine buffer size for audio");
            }

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minSize,
                    AudioTrack.MODE_STREAM);

            audioTrack.play();
        }
    }


}
