/*
 * Runs at most one screen recording at a time in a foreground service. startRecording turns the
 * capture grant into a MediaProjection and mirrors the screen onto a VirtualDisplay that draws
 * into a MediaRecorder's input surface. It keeps the projection, recorder and path in fields only
 * after recording has begun. stopRecording undoes this in reverse and is reached from STOP,
 * onDestroy and the projection's onStop callback, so every method that touches the fields is
 * synchronized. A non-null _mediaRecorder is the only sign of an active recording.
 */
package com.dorvano.client.screen_record.service;

import static com.dorvano.roots.AppRoot.getSharedAppIcon;
import static com.dorvano.roots.AppRoot.getSharedAppName;
import static com.dorvano.roots.AppRoot.getSharedMediaProjectionServiceNotificationText;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.dorvano.logs.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen into an MP4 file (video only; the call audio is recorded apart). Driven by
 * the intent actions below: START carries the screen capture grant (EXTRA_RESULT_CODE plus the
 * extras of the capture result), STOP ends the recording, and QUERY_STATUS asks for a status
 * broadcast. A status broadcast (QUERY_STATUS_RESULT, for this app only) follows every action.
 */
public class ScreenRecorderService extends Service {

    private static final String PREFIX = "com.serenegiant.service.ScreenRecorderService.";
    public static final String ACTION_START = PREFIX + "ACTION_START";
    public static final String ACTION_STOP = PREFIX + "ACTION_STOP";
    public static final String ACTION_QUERY_STATUS = PREFIX + "ACTION_QUERY_STATUS";
    public static final String ACTION_QUERY_STATUS_RESULT = PREFIX + "ACTION_QUERY_STATUS_RESULT";
    public static final String EXTRA_RESULT_CODE = PREFIX + "EXTRA_RESULT_CODE";
    public static final String EXTRA_QUERY_RESULT_RECORDING = PREFIX + "EXTRA_QUERY_RESULT_RECORDING";
    public static final String EXTRA_QUERY_RESULT_PAUSING = PREFIX + "EXTRA_QUERY_RESULT_PAUSING";
    public static final String EXTRA_QUERY_RESULT_OUTPUT_PATH = PREFIX + "EXTRA_QUERY_RESULT_OUTPUT_PATH";

    private static final String NOTIFICATION_CHANNEL_ID = "screenrecorder";
    /**
     * Fixed id, so startForeground reuses one notification for every recording.
     */
    private static final int NOTIFICATION_ID = 34;

    /** The longer side of the recording; larger screens are scaled down. */
    private static final int MAX_VIDEO_SIZE = 1280;
    /**
     * With the 2,000,000 bit/s rate below, a minute of video is about 15 MB (2,000,000 × 60 / 8).
     */
    private static final int VIDEO_FRAME_RATE = 25;
    private static final int VIDEO_BIT_RATE = 2_000_000;

    private MediaProjection _mediaProjection;
    private MediaRecorder _mediaRecorder;
    private VirtualDisplay _virtualDisplay;
    private String _outputPath;

    /**
     * Registered with a main-looper handler, so onStop runs on the main thread, the same thread as
     * onStartCommand.
     */
    private final MediaProjection.Callback _projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The user or the system ended the capture.
            stopRecording();
            broadcastStatus();
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent == null) ? null : intent.getAction();
        Logger.logDebug(this, "onStartCommand: " + action);

        if (ACTION_START.equals(action)) {
            // A second START while recording is ignored apart from the status broadcast, and its
            // grant is not used.
            if (!isRecording()) {
                startRecording(intent);
            }
            broadcastStatus();
        } else if (ACTION_STOP.equals(action)) {
            stopRecording();
            broadcastStatus();
            // onDestroy then calls stopRecording again, which returns at once because
            // _mediaRecorder is already null.
            stopSelf();
        } else if (ACTION_QUERY_STATUS.equals(action)) {
            broadcastStatus();
            // A query while nothing is recording stops a service that was started only to answer
            // it.
            if (!isRecording()) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    private synchronized boolean isRecording() {
        return _mediaRecorder != null;
    }

    private synchronized void startRecording(final Intent intent) {
        // The service must be in the foreground before the projection is taken.
        startForeground(NOTIFICATION_ID, newNotification());

        // A missing extra reads as RESULT_CANCELED, which, like any code other than RESULT_OK, is
        // treated as no grant.
        final int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        final MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        final MediaProjection projection = (manager == null || resultCode != Activity.RESULT_OK) ? null : manager.getMediaProjection(resultCode, intent);
        if (projection == null) {
            Logger.logError(this, "Failed to start screen recording: no screen capture grant.");
            // Undoes the startForeground above, so a failed start leaves no notification.
            stopForeground(true);
            return;
        }

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080 × 2400 screen gives scale 1280 / 2400 ≈ 0.533, so 576 × 1280; a screen
        // whose longer side is at most 1280 keeps scale 1.
        final float scale = Math.min(1f, MAX_VIDEO_SIZE / (float) Math.max(metrics.widthPixels, metrics.heightPixels));
        // Encoders want even sizes.
        final int width = Math.round(metrics.widthPixels * scale) & ~1;
        // Clearing the lowest bit rounds down to even: 721 becomes 720.
        final int height = Math.round(metrics.heightPixels * scale) & ~1;
        final File file = newOutputFile();

        // From API level 31 (S) the recorder takes a context; older levels use the no-argument
        // constructor.
        final MediaRecorder recorder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? new MediaRecorder(this) : new MediaRecorder();
        try {
            // The setters follow the order MediaRecorder requires: source, output format, encoder
            // and its settings, file, then prepare.
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            recorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();

            // The callback is registered before createVirtualDisplay, an order that recent Android
            // versions require of a MediaProjection.
            projection.registerCallback(_projectionCallback, new Handler(Looper.getMainLooper()));
            // AUTO_MIRROR copies the default display; the recorder's input surface, which exists
            // only after prepare, receives the frames.
            _virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
            recorder.start();
        } catch (final IOException | RuntimeException error) {
            Logger.logError(this, "Failed to start screen recording.", error);
            recorder.release();
            if (_virtualDisplay != null) {
                _virtualDisplay.release();
                _virtualDisplay = null;
            }
            projection.unregisterCallback(_projectionCallback);
            projection.stop();
            stopForeground(true);
            return;
        }

        // Set only after start succeeded; this is what makes isRecording true.
        _mediaProjection = projection;
        _mediaRecorder = recorder;
        _outputPath = file.getAbsolutePath();
        Logger.logInfo(this, "Screen recording started: " + _outputPath);
    }

    /**
     * The output path is kept, so the last status still names the finished file.
     */
    private synchronized void stopRecording() {
        // Clearing the field first means a second call, from onDestroy or the projection callback,
        // returns without stopping twice.
        final MediaRecorder recorder = _mediaRecorder;
        if (recorder == null) return;
        _mediaRecorder = null;

        try {
            recorder.stop();
        } catch (final RuntimeException error) {
            // Stopping right after starting leaves no valid file.
            Logger.logError(this, "Failed to stop screen recording.", error);
            if (_outputPath != null) {
                new File(_outputPath).delete();
            }
        }
        recorder.release();

        if (_virtualDisplay != null) {
            _virtualDisplay.release();
            _virtualDisplay = null;
        }
        if (_mediaProjection != null) {
            _mediaProjection.unregisterCallback(_projectionCallback);
            // Unregistering first keeps this stop from calling onStop and entering stopRecording
            // again.
            _mediaProjection.stop();
            _mediaProjection = null;
        }
        stopForeground(true);
        Logger.logInfo(this, "Screen recording stopped: " + _outputPath);
    }

    private synchronized void broadcastStatus() {
        final Intent result = new Intent(ACTION_QUERY_STATUS_RESULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_QUERY_RESULT_RECORDING, isRecording());
        // Pausing is reported as false in every status.
        result.putExtra(EXTRA_QUERY_RESULT_PAUSING, false);
        result.putExtra(EXTRA_QUERY_RESULT_OUTPUT_PATH, _outputPath);
        sendBroadcast(result);
    }

    private File newOutputFile() {
        // App-specific external storage needs no storage permission; internal files are the
        // fallback when it is unavailable.
        File directory = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (directory == null) {
            directory = getFilesDir();
        }
        directory.mkdirs();

        final String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(directory, "screen_record_" + name + ".mp4");
    }

    private Notification newNotification() {
        final NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel's low importance keeps the notification silent; its name and text come from
        // AppRoot's shared values.
        if (notificationManager != null) {
            // Recreating an existing channel does nothing.
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getSharedAppName(), NotificationManager.IMPORTANCE_LOW));
        }

        final String text = getSharedMediaProjectionServiceNotificationText();
        // setOngoing keeps the user from swiping the notification away while the service is in the
        // foreground.
        return new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentText(text)
                .setContentTitle(getSharedAppName())
                .setOngoing(true)
                .setSmallIcon(getSharedAppIcon())
                .setTicker(text)
                .build();
    }
}
