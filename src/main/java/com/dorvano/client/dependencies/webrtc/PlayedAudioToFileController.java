/*
 * Saves audio that WebRTC hands over for playback into a raw file through the base class's stream,
 * marked with direction "in". Each buffer is checked, the file is opened on the first buffer while
 * running, and the write runs on the executor.
 */
package com.dorvano.client.dependencies.webrtc;

import android.media.AudioFormat;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PlayedAudioToFileController extends SamplesAudioToFileController implements JavaAudioDeviceModule.AudioReadyCallback {
	
	public PlayedAudioToFileController(ExecutorService executor) {
		super(executor);
		TAG = "SCREENRECORDING PlayedAudioToFileController";
		direction = "in";
		
		Log.d(TAG, "SCREENRECORDING PlayedAudioToFileController");
	}
	
	@Override
	public void onWebRtcAudioPlaySamplesReady(final JavaAudioDeviceModule.AudioSamples samples) {
		// Only 16-bit PCM is accepted; buffers in any other format are logged and dropped.
		if (samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
			Log.e(TAG, "Invalid audio format");
			return;
		}
		synchronized (lock) {
			if (!isRunning) {
				return;
			}
			// The file is opened from the first buffer's sample rate and channel count, and the
			// byte counter starts at zero.
			if (rawAudioFileOutputStream == null) {
				openRawAudioOutputFile(samples.getSampleRate(), samples.getChannelCount());
				fileSizeInBytes = 0;
			}
		}
		// Writing is handed to the executor so file I/O stays off the audio callback thread.
		executor.execute(() -> {
			if (rawAudioFileOutputStream != null) {
				// The cap is checked before each write, so the last write can go past it by up to
				// one buffer.
				try {
					// Stop writing once the raw audio file reaches its size cap.
					if (fileSizeInBytes < 58348800L) {
						rawAudioFileOutputStream.write(samples.getData());
						fileSizeInBytes += samples.getData().length;
					}
				} catch (IOException e) {
					Log.e(TAG, "Failed to write audio to file: " + e.getMessage());
				}
			}
		});
	}
}
