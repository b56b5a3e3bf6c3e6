/*
 * Picks one output for call audio and keeps that choice current as devices come and go. start
 * saves the current mode, speakerphone and mute states, switches to communication mode and
 * registers a device callback on the main looper. Each add or remove event then reruns
 * updateAudioDeviceState. That method scans the outputs, chooses wired over Bluetooth over
 * speaker, activates the choice only when it changes, and posts the result to the listener. stop
 * undoes the routing and restores the saved states, and all mutable state is guarded by the
 * instance lock.
 */
package com.dorvano.client.dependencies.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dorvano.logs.Logger;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Routes the call audio while an assistance runs: a wired or USB headset when one is plugged in,
 * else a Bluetooth headset, else the speakerphone. The audio mode, speakerphone and microphone
 * states found at start are restored at stop.
 */
public class AudioRouter {

    /**
     * EARPIECE is only ever reported as available; the selection logic never picks it.
     */
    public enum AudioDevice { BLUETOOTH, EARPIECE, SPEAKER_PHONE, WIRED_HEADSET }

    /**
     * Called on the main thread at start and whenever the selected or available devices change.
     */
    public interface AudioDeviceListener {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private static final String TAG = AudioRouter.class.getSimpleName();

    private final AudioManager _audioManager;
    /**
     * Used both for device callbacks and for listener notifications, so the listener always runs
     * on the main thread and never inside the lock.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private AudioDeviceListener _listener;
    private boolean _running;

    /**
     * MODE_INVALID until the first start; stop returns early unless start has stored real values
     * here.
     */
    private int _savedAudioMode = AudioManager.MODE_INVALID;
    private boolean _savedIsSpeakerPhoneOn;
    private boolean _savedIsMicrophoneMute;

    private AudioDevice _selectedAudioDevice;
    /**
     * Empty while stopped; together with the null selection, this makes the first update after
     * start always count as a change.
     */
    private Set<AudioDevice> _availableAudioDevices = Collections.emptySet();

    /**
     * Add and remove events both trigger a full rescan; the arrays of changed devices are ignored.
     */
    private final AudioDeviceCallback _deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(final AudioDeviceInfo[] addedDevices) {
            updateAudioDeviceState();
        }

        @Override
        public void onAudioDevicesRemoved(final AudioDeviceInfo[] removedDevices) {
            updateAudioDeviceState();
        }
    };

    private AudioRouter(final Context context) {
        _audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AudioRouter create(final Context context) {
        return new AudioRouter(context.getApplicationContext());
    }

    public synchronized AudioDevice getSelectedAudioDevice() {
        return _selectedAudioDevice;
    }

    public synchronized Set<AudioDevice> getAvailableAudioDevices() {
        // Updates replace this set instead of mutating it, so the returned view never changes
        // after it is handed out.
        return Collections.unmodifiableSet(_availableAudioDevices);
    }

    /**
     * Starting a router that already runs only replaces the listener.
     */
    public synchronized void start(final AudioDeviceListener listener) {
        _listener = listener;
        // With no AudioManager the router stays stopped, so stop and device updates do nothing.
        if (_running || _audioManager == null) return;
        _running = true;

        Logger.logInfo(TAG, "Starting audio routing.");

        // Saved before anything is changed so stop can restore the exact prior state.
        _savedAudioMode = _audioManager.getMode();
        _savedIsSpeakerPhoneOn = _audioManager.isSpeakerphoneOn();
        _savedIsMicrophoneMute = _audioManager.isMicrophoneMute();

        _audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        _audioManager.setMicrophoneMute(false);
        // Each callback rescans everything, so repeated or early events only recompute the same
        // state.
        _audioManager.registerAudioDeviceCallback(_deviceCallback, _handler);

        // _selectedAudioDevice is still null here, so this first pass always activates a device
        // and notifies the listener.
        updateAudioDeviceState();
    }

    public synchronized void stop() {
        if (!_running) return;
        _running = false;

        Logger.logInfo(TAG, "Stopping audio routing.");

        _audioManager.unregisterAudioDeviceCallback(_deviceCallback);
        // Turns off the SCO link that activate opens on older APIs; from Android S,
        // clearCommunicationDevice below releases the route instead.
        if (_selectedAudioDevice == AudioDevice.BLUETOOTH) {
            setBluetoothScoOn(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            _audioManager.clearCommunicationDevice();
        }
        // Restored in reverse of start: speakerphone and mute first, mode last.
        _audioManager.setSpeakerphoneOn(_savedIsSpeakerPhoneOn);
        _audioManager.setMicrophoneMute(_savedIsMicrophoneMute);
        _audioManager.setMode(_savedAudioMode);

        _selectedAudioDevice = null;
        _availableAudioDevices = Collections.emptySet();
        // Dropped so the router no longer refers to it; notifications already posted still run
        // with the listener they captured.
        _listener = null;
    }

    private synchronized void updateAudioDeviceState() {
        // Callbacks already queued on the handler can still arrive after stop; this check ignores
        // them.
        if (!_running) return;

        // The speakerphone is always listed, even when no built-in speaker output is found.
        final Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        AudioDeviceInfo wiredDevice = null;
        AudioDeviceInfo bluetoothDevice = null;
        AudioDeviceInfo speakerDevice = null;

        for (final AudioDeviceInfo device : _audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                    available.add(AudioDevice.WIRED_HEADSET);
                    wiredDevice = device;
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    available.add(AudioDevice.BLUETOOTH);
                    bluetoothDevice = device;
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    available.add(AudioDevice.EARPIECE);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    // Not added to available because SPEAKER_PHONE is already there; it is only
                    // remembered as the target of the speaker route.
                    speakerDevice = device;
                    break;
                default:
                    break;
            }
        }

        // A headset always wins; a video call otherwise uses the loudspeaker, not the earpiece.
        final AudioDevice selected;
        // Example: a USB headset and a Bluetooth SCO device together give WIRED_HEADSET.
        // Unplugging the headset gives BLUETOOTH on the next callback. Removing that too gives
        // SPEAKER_PHONE with speakerDevice, which is null if no built-in speaker was listed.
        final AudioDeviceInfo selectedInfo;
        if (wiredDevice != null) {
            selected = AudioDevice.WIRED_HEADSET;
            selectedInfo = wiredDevice;
        } else if (bluetoothDevice != null) {
            selected = AudioDevice.BLUETOOTH;
            selectedInfo = bluetoothDevice;
        } else {
            selected = AudioDevice.SPEAKER_PHONE;
            selectedInfo = speakerDevice;
        }

        // Computed before the fields are overwritten. A change in the available set alone notifies
        // the listener without re-activating the route.
        final boolean changed = (selected != _selectedAudioDevice) || !available.equals(_availableAudioDevices);
        if (selected != _selectedAudioDevice) {
            // activate reads the old _selectedAudioDevice to decide whether to turn off SCO, so
            // the field must be updated only after this call.
            activate(selected, selectedInfo);
        }
        _selectedAudioDevice = selected;
        _availableAudioDevices = available;

        final AudioDeviceListener listener = _listener;
        if (changed && listener != null) {
            // The listener gets its own read-only copy because it runs later on the main thread,
            // outside the lock.
            final Set<AudioDevice> availableCopy = Collections.unmodifiableSet(EnumSet.copyOf(available));
            _handler.post(() -> listener.onAudioDeviceChanged(selected, availableCopy));
        }
    }

    private void activate(final AudioDevice device, final AudioDeviceInfo info) {
        if (_selectedAudioDevice == AudioDevice.BLUETOOTH && device != AudioDevice.BLUETOOTH) {
            setBluetoothScoOn(false);
        }

        // From Android S a known device is routed with setCommunicationDevice. If the info is null
        // or the API is older, routing falls back to the speakerphone flag and SCO.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && info != null) {
            _audioManager.setCommunicationDevice(info);
        } else {
            _audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
            if (device == AudioDevice.BLUETOOTH) {
                setBluetoothScoOn(true);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setBluetoothScoOn(final boolean on) {
        // On Android S and later this does nothing, since Bluetooth routing goes through
        // setCommunicationDevice there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;

        if (on) {
            _audioManager.startBluetoothSco();
        } else {
            _audioManager.stopBluetoothSco();
        }
        _audioManager.setBluetoothScoOn(on);
    }
}
