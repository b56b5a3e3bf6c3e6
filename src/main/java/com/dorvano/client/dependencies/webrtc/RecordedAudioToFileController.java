/*
 * Saves microphone audio from WebRTC into a raw file through the base class, marked with direction
 * "out". Every 16-bit PCM buffer is also passed to a speech recognizer, and this happens before
 * the running check, so recognition continues while file recording is stopped.
 */
package com.dorvano.client.dependencies.webrtc;

import android.media.AudioFormat;
import android.util.Log;

import com.dorvano.client.application.AppDelegate;
import com.dorvano.client.utilities.GoogleVoiceRecognizer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.webrtc.audio.JavaAudioDeviceModule;

public class RecordedAudioToFileController extends SamplesAudioToFileController implements JavaAudioDeviceModule.SamplesReadyCallback {
	
	/**
	 * Created with the controller; initTTS must be called to set it up with the application
	 * instance and a result callback.
	 */
	public final GoogleVoiceRecognizer recognizer = new GoogleVoiceRecognizer();
	
	public RecordedAudioToFileController(ExecutorService executor) {
		super(executor);
		TAG = "SCREENRECORDING RecordedAudioToFileController";
		direction = "out";
		
		Log.d(TAG, "SCREENRECORDING RecordedAudioToFileController");
	}

	public void initTTS(final GoogleVoiceRecognizer.onResult onResult) {
		try {
			// An IOException from init is only logged, so the caller gets no sign that setup
			// failed.
			recognizer.init(AppDelegate.getSharedInstance(), onResult);
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}
	
	@Override
	public void onWebRtcAudioRecordSamplesReady(final JavaAudioDeviceModule.AudioSamples samples) {
		if (samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
			Log.e(TAG, "Invalid audio format");
			return;
		}
		synchronized (lock) {
			try {
				// Errors from the recognizer are caught and logged so they cannot stop the
				// file-writing path below.
				recognizer.onData(samples.getData(), samples.getSampleRate());
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}

			if (!isRunning) {
				return;
			}
			// As with playback, the first buffer while running sets the file's sample rate and
			// channel count, and the counter is reset.
			if (rawAudioFileOutputStream == null) {
				openRawAudioOutputFile(samples.getSampleRate(), samples.getChannelCount());
				fileSizeInBytes = 0;
			}
		}
		executor.execute(() -> {
			if (rawAudioFileOutputStream != null) {
				try {
					// Stop writing once the raw audio file reaches its size cap.
					if (fileSizeInBytes < 58348800L) {
						// The data is read once into a local, so the same array is both written
						// and counted.
						final byte[] data = samples.getData();
						rawAudioFileOutputStream.write(data);
						fileSizeInBytes += data.length;
					}
				} catch (IOException e) {
					Log.e(TAG, "Failed to write audio to file: " + e.getMessage());
				}
			}
		});
	}


}
