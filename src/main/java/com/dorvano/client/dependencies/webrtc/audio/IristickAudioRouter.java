/*
 * Keeps at most one AudioRouter alive for the currently registered activity, and turns volume key
 * presses into call-volume changes while that activity exists. register stops any previous router
 * before starting a new one whose listener only logs. unregister acts only for the same activity.
 * The activity is held weakly, so once it is collected the key handlers stop consuming keys even
 * if unregister was never called.
 */
package com.dorvano.client.dependencies.webrtc.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.dorvano.logs.Logger;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Audio routing while an assistance runs on an Iristick headset: the call audio goes to the
 * headset (a USB audio device for the system), and the headset's volume keys change the call
 * volume. One activity at a time is registered.
 */
public final class IristickAudioRouter {

    private static final String TAG = IristickAudioRouter.class.getSimpleName();

    private static AudioRouter audioRouter;
    private static WeakReference<Activity> registeredActivity;

    private IristickAudioRouter() {
    }

    /**
     * Registering another activity replaces the previous one.
     */
    public static synchronized void register(final Activity activity) {
        if (audioRouter != null) {
            audioRouter.stop();
        }
        registeredActivity = new WeakReference<>(activity);
        // Makes the activity's own volume controls act on the voice-call stream.
        activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // A new router is created on each registration; the stopped one from a previous
        // registration is discarded.
        audioRouter = AudioRouter.create(activity);
        audioRouter.start((selected, available) -> Logger.logInfo(TAG, String.format(Locale.US, "Audio device changed. [selected = '%s'; available = '%s']", selected, available)));
    }

    /**
     * Does nothing unless the activity is the registered one.
     */
    public static synchronized void unregister(final Activity activity) {
        // Compares identity with the weakly held activity, so a different or collected activity
        // leaves the current router running.
        if (getRegisteredActivity() != activity) return;

        if (audioRouter != null) {
            audioRouter.stop();
            audioRouter = null;
        }
        registeredActivity = null;
    }

    /**
     * Consumes the volume keys while an activity is registered.
     */
    public static boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Not synchronized itself; it reads the activity only through the synchronized getter.
        final Activity activity = getRegisteredActivity();
        if (activity == null) return false;

        final int direction;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                direction = AudioManager.ADJUST_RAISE;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                direction = AudioManager.ADJUST_LOWER;
                break;
            default:
                return false;
        }

        final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // FLAG_SHOW_UI shows the system volume panel for each step.
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, AudioManager.FLAG_SHOW_UI);
        }
        // Returns true even without an AudioManager, so the key is consumed either way.
        return true;
    }

    public static boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Mirrors onKeyDown, so the up event of a consumed volume key is consumed too.
        return (getRegisteredActivity() != null)
                && ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN));
    }

    private static synchronized Activity getRegisteredActivity() {
        return (registeredActivity == null) ? null : registeredActivity.get();
    }
}
