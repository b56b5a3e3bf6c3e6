/*
 * Keeps a foreground service that holds a screen MediaProjection and mirrors the screen into each
 * registered SurfaceAdapter's Surface through its own VirtualDisplay. The screen-capture
 * permission result, the current projection and the adapter set are static, and their accessors
 * are synchronized on the class. Storing a permission result starts the service. onStartCommand
 * goes foreground, turns the result into a projection, and setMediaProjection creates a display
 * for every adapter. Stopping the service clears the projection, which releases those displays.
 * When the app goes to the background the service stops, and when it returns it restarts from the
 * stored result.
 */
package com.dorvano.core.services;

import static com.dorvano.logs.Logger.logDebug;
import static com.dorvano.roots.AppRoot.getSharedAppIcon;
import static com.dorvano.roots.AppRoot.getSharedAppName;
import static com.dorvano.roots.AppRoot.getSharedContext;
import static com.dorvano.roots.AppRoot.getSharedMediaProjectionServiceNotificationText;
import static com.jackfelle.jfkit.utilities.Utilities.ifLet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.core.utilities.BackgroundStateMonitor;
import com.dorvano.utilities.Intents;

import org.jetbrains.annotations.Contract;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class MediaProjectionService extends Service {

    /**
     * A capture target. Size starts at 0x0 and density at 0 until set, and changing either resizes
     * the adapter's live display if it has one.
     */
    public static final class SurfaceAdapter {
        @NonNull private final String name;
        @NonNull private final Surface surface;

        private int _surfaceDensityDPI;
        public int getSurfaceDensityDPI() {
            return _surfaceDensityDPI;
        }
        public void setSurfaceDensityDPI(int surfaceDensityDPI) {
            // Resizes only on an actual change, so setting the same density again does nothing.
            if (_surfaceDensityDPI != surfaceDensityDPI) {
                _surfaceDensityDPI = surfaceDensityDPI;
                resizeVirtualDisplay();
            }
        }

        private Size _surfaceSize = new Size(0, 0);
        public Size getSurfaceSize() {
            return _surfaceSize;
        }
        public void setSurfaceSize(@NonNull Size surfaceSize) {
            if (!Objects.equals(_surfaceSize, surfaceSize)) {
                _surfaceSize = surfaceSize;
                resizeVirtualDisplay();
            }
        }

        /**
         * Assigned and cleared only by the service's set-up and tear-down methods; null while no
         * projection is active.
         */
        @Nullable private VirtualDisplay virtualDisplay;

        // Constructors

        public SurfaceAdapter(@NonNull String name, @NonNull Surface surface) {
            super();

            this.name = name;
            this.surface = surface;
        }

        // Private Methods

        private void resizeVirtualDisplay() {
            // With no display yet nothing happens; the stored size and density are used when the
            // display is created.
            ifLet(virtualDisplay, virtualDisplay -> {
                Size size = getSurfaceSize();
                virtualDisplay.resize(size.getWidth(), size.getHeight(), getSurfaceDensityDPI());
            });
        }
    }

    /**
     * Registered with the shared BackgroundStateMonitor in the static block.
     */
    protected static class BackgroundStateObserver implements BackgroundStateMonitor.Observer {
        @Override
        public void onApplicationDidEnterBackground(@NonNull BackgroundStateMonitor monitor) {
            // Stops the service but keeps the stored permission result, which the foreground
            // callback below reuses.
            stop();
        }

        @Override
        public void onApplicationDidEnterForeground(@NonNull BackgroundStateMonitor monitor) {
            // Restarts only if a permission result is still stored; a null result leaves the
            // service stopped.
            ifLet(getCaptureScreenRequestResultData(), MediaProjectionService::start);
        }
    }

    /**
     * Fixed channel and notification IDs, so each start reuses the same channel and posts the same
     * notification. startForeground requires a non-zero ID.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "mediaprojection";
    private static final String NOTIFICATION_CHANNEL_NAME = "Acty";
    private static final int NOTIFICATION_ID = 33;

    private static final BackgroundStateObserver backgroundStateObserver;
    private static Intent captureScreenRequestResultData;
    private static MediaProjection _mediaProjection;
    private static final Set<SurfaceAdapter> surfaceAdapters;

    // ############################### Static Getters and Setters ###############################
    // <editor-fold desc="Static Getters and Setters">

    @Contract(pure = true)
    public static synchronized @Nullable Intent getCaptureScreenRequestResultData() {
        return captureScreenRequestResultData;
    }
    /**
     * Equal data is a no-op. Otherwise the service for the old result is stopped before the new
     * result is stored and started, and setting null only stops it.
     */
    public static synchronized void setCaptureScreenRequestResultData(@Nullable Intent data) {
        Intent originalValue = captureScreenRequestResultData;
        if (!Objects.equals(originalValue, data)) {
            if (originalValue != null) {
                MediaProjectionService.stop();
            }
            captureScreenRequestResultData = data;
            if (data != null) {
                MediaProjectionService.start(data);
            }
        }
    }

    @Contract(pure = true)
    private static synchronized @Nullable MediaProjection getMediaProjection() {
        return _mediaProjection;
    }
    /**
     * Old displays are released and the old projection stopped before the new projection is
     * stored, then every registered adapter gets a display on the new one.
     */
    private static synchronized void setMediaProjection(@Nullable MediaProjection mediaProjection) {
        MediaProjection originalValue = _mediaProjection;
        if (!Objects.equals(originalValue, mediaProjection)) {
            if (originalValue != null) {
                tearDownVirtualDisplays();
                originalValue.stop();
            }
            _mediaProjection = mediaProjection;
            if (mediaProjection != null) {
                setUpVirtualDisplays(mediaProjection);
            }
        }
    }

    // </editor-fold>

    // ############################# Public Class Methods #############################
    // <editor-fold desc="Public Class Methods">

    public static synchronized void registerSurfaceAdapter(@NonNull SurfaceAdapter adapter) {
        // If a projection is already live, the adapter gets its display at once; otherwise it gets
        // one when setMediaProjection next stores a projection.
        surfaceAdapters.add(adapter);
        ifLet(getMediaProjection(), mediaProjection -> setUpVirtualDisplay(mediaProjection, adapter));
    }

    /**
     * Creates the display at the adapter's current size and density with AUTO_MIRROR and no
     * callback or handler. Storing the display on the adapter lets resizeVirtualDisplay and
     * tearDownVirtualDisplay find it later.
     */
    private static synchronized void setUpVirtualDisplay(@NonNull MediaProjection projection, @NonNull SurfaceAdapter adapter) {
        String name = adapter.name;
        Size size = adapter.getSurfaceSize();
        int densityDPI = adapter.getSurfaceDensityDPI();
        Surface surface = adapter.surface;

        //@formatter:off
        VirtualDisplay virtualDisplay = projection.createVirtualDisplay(
                name,
                size.getWidth(),
                size.getHeight(),
                densityDPI,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface,
                null,
                null);
        //@formatter:on

        adapter.virtualDisplay = virtualDisplay;
    }
    private static synchronized void setUpVirtualDisplays(@NonNull MediaProjection projection) {
        for (SurfaceAdapter adapter : surfaceAdapters) {
            setUpVirtualDisplay(projection, adapter);
        }
    }

    /**
     * The permission result travels to onStartCommand as EXTRA_INTENT. Because
     * startForegroundService is used, the service must call startForeground soon after it starts,
     * which onStartCommand does.
     */
    private static void start(@NonNull Intent data) {
        Context context = getSharedContext();
        Intent intent = new Intent(context, MediaProjectionService.class);
        intent.putExtra(Intent.EXTRA_INTENT, data);
        context.startForegroundService(intent);
    }

    /**
     * Returns the system intent that asks the user for screen-capture permission, or null when
     * MediaProjectionManager is unavailable.
     */
    public static Intent newScreenCaptureIntent() {
        MediaProjectionManager manager = getSharedContext().getSystemService(MediaProjectionManager.class);
        return (manager == null) ? null : manager.createScreenCaptureIntent();
    }

    /**
     * Stopping the service leads to onDestroy, which clears the projection and its displays.
     */
    private static void stop() {
        Context context = getSharedContext();
        Intent intent = new Intent(context, MediaProjectionService.class);
        context.stopService(intent);
    }

    /**
     * Releases the display and nulls the reference, so calling this twice is harmless.
     */
    private static synchronized void tearDownVirtualDisplay(@NonNull SurfaceAdapter adapter) {
        @Nullable VirtualDisplay virtualDisplay = adapter.virtualDisplay;
        ifLet(virtualDisplay, virtualDisplay1 -> {
            virtualDisplay1.release();
            adapter.virtualDisplay = null;
        });
    }
    private static synchronized void tearDownVirtualDisplays() {
        for (SurfaceAdapter adapter : surfaceAdapters) {
            tearDownVirtualDisplay(adapter);
        }
    }

    /**
     * Tears the display down before removing the adapter; once the adapter is out of the set,
     * later bulk tear-downs would no longer reach it.
     */
    public static synchronized void unregisterSurfaceAdapter(@NonNull SurfaceAdapter adapter) {
        tearDownVirtualDisplay(adapter);
        surfaceAdapters.remove(adapter);
    }

    // </editor-fold>

    // Static Constructor

    static {
        // Runs on the class's first use and registers the background observer with the shared
        // monitor, so background handling starts as soon as the class is touched.
        backgroundStateObserver = new BackgroundStateObserver();
        captureScreenRequestResultData = null;
        _mediaProjection = null;
        surfaceAdapters = new HashSet<>();
        BackgroundStateMonitor.getSharedInstance().addObserver(backgroundStateObserver);
    }

    // ################################ Override Instance Methods ################################
    // <editor-fold desc="Override Instance Methods">

    @Override
    public void onCreate() {
        logDebug(this, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        logDebug(this, "onDestroy");

        // Clearing the projection releases every adapter's display and stops the old projection.
        setMediaProjection(null);

        // Passing true also removes the ongoing notification.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // Not bindable; the service is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startID) {
        logDebug(this, "onStartCommand");

        // A sticky restart after the process was killed brings no intent, and so no permission
        // result to capture with.
        if (intent == null) {
            stopSelf(startID);
            return START_NOT_STICKY;
        }

        // The base start mode is returned unchanged, and the null-intent branch above handles the
        // system restarts it may cause.
        int returnValue = super.onStartCommand(intent, flags, startID);

        @NonNull Context context = getApplicationContext();

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MediaProjectionService.class), PendingIntent.FLAG_IMMUTABLE);

        String notificationChannelID = NOTIFICATION_CHANNEL_ID;
        String notificationChannelName = NOTIFICATION_CHANNEL_NAME;
        // Low importance keeps the ongoing notification silent. Creating a channel that already
        // exists is allowed, so repeated starts are fine.
        NotificationChannel notificationChannel = new NotificationChannel(notificationChannelID, notificationChannelName, NotificationManager.IMPORTANCE_LOW);

        NotificationManager notificationManager = Objects.requireNonNull(context.getSystemService(NotificationManager.class));
        notificationManager.createNotificationChannel(notificationChannel);

        String notificationText = getSharedMediaProjectionServiceNotificationText();
        Notification notification = new Notification.Builder(this, notificationChannelID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setContentText(notificationText)
                .setContentTitle(getSharedAppName())
                .setOngoing(true)
                .setSmallIcon(getSharedAppIcon())
                .setTicker(notificationText)
                .build();

        // Goes foreground before requesting the projection, since recent Android versions require
        // a running media-projection foreground service first.
        startForeground(NOTIFICATION_ID, notification);

        // Throws if the start intent carries no permission result.
        Intent data = Objects.requireNonNull(Intents.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent.class));

        MediaProjectionManager manager = context.getSystemService(MediaProjectionManager.class);
        // RESULT_OK is passed together with the stored data.
        MediaProjection mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, data);
        // Replaces any earlier projection, releasing its displays and recreating them on the new
        // one.
        setMediaProjection(mediaProjection);

        return returnValue;
    }

    // </editor-fold>
}
