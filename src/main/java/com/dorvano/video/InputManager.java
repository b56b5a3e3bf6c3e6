/*
 * Coordinates, through static state only, the activity lifecycle, a fixed array of camera input
 * backends and a native renderer reached through JNI. Lifecycle callbacks move a shared
 * three-level state (dead, initialized, started). In step with that state they create, resume,
 * pause and destroy the backends, the renderer, the orientation and sensor listeners and a camera
 * handler thread. Cameras are addressed by one global ID, the backend slot times BACKEND_MAX_CAMS
 * plus the backend's own index; selection, cycling and AR tracking all translate through that
 * scheme and swap objects in the shared slot array. Stream, torch, barcode and capture requests go
 * to the active backend or to native code, and text, image and video overlay models are built for
 * AR tracking.
 */
package com.dorvano.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaPlayer;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dorvano.video.backend.ARCoreBackend;
import com.dorvano.video.backend.Camera2FBBackend;
import com.dorvano.video.backend.Camera2OESBackend;
import com.dorvano.video.backend.InputBackendTracker;
import com.dorvano.video.backend.IristickBackend;
import com.dorvano.video.backend.IristickDeviceMonitor;
import com.dorvano.video.backend.MoverioBackend;
import com.dorvano.video.backend.UsbUvcBackend;
import com.dorvano.video.backend.EvvivoBackend;
import com.google.ar.core.ArCoreApk;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class InputManager  {

    private static final String TAG = InputManager.class.getCanonicalName();
    // We want this to be used with static variables and methods only.
    private InputManager() {}

    /**
     * Activity that owns the shared state; allowStateTransition replaces it when another activity
     * takes over. It is held weakly, so each access goes through get().
     */
    static WeakReference<VideoApp> activity = null;
    /**
     * Ordered levels, so a comparison such as activityState >= StateInitialized means at least
     * initialized; allowStateTransition relies on this order to let another activity take over
     * only by moving upward.
     */
    private static final int StateDead = 0;
    private static final int StateInitialized = 1;
    private static final int StateStarted = 2;
    private static int activityState = StateDead;

    private static OrientationEventListener orientationListener = null;
    private static SensorEventListener sensorListener = null;
    /**
     * Device orientation rounded to 0, 90, 180 or 270 by the orientation listener, -1 before the
     * first known reading; it is only logged.
     */
    private static int sensorRotation = -1;
    /**
     * Display rotation in degrees, pushed to native code on each change; onActivityStart resets it
     * to -1 so that its first check always pushes.
     */
    private static int surfaceRotation = -1;
    private static int naturalRotation = -1;

    private static SurfaceView surfaceView = null;
    /**
     * Last size reported by surfaceChanged; both stay -1 until then, so getDAR returns -1 / -1f =
     * 1.0.
     */
    private static int displayWidth = -1;
    private static int displayHeight = -1;

    private static AssetManager assetManager = null;

    /**
     * Decides whether a lifecycle callback from nextActivity may act. Another activity may only
     * move the state upward: while the old activity is started, a new onActivityStart
     * (initialized) is refused, but at the initialized level a new onActivityResume (started) is
     * accepted. On takeover the weak reference is swapped, and once backends exist each one is
     * rebound to the new activity.
     */
    private static boolean allowStateTransition(int newState, VideoApp nextActivity) {
        WeakReference<VideoApp> currActivity = activity;
        boolean active = (currActivity != null && currActivity.get() == nextActivity);

        // Another activity may only take over with a higher state.
        if (!active) {
            if (newState <= activityState) {
                return false;
            }
            activity = new WeakReference<>(nextActivity);
            if (activityState >= StateInitialized) {
                for (InputBackend backend : deviceBackends)  {
                    backend.setActivity((Activity) nextActivity);
                }
            }
            return true;
        }

        // The owning activity may move to any level except the current one, so a repeated resume
        // while already started is ignored.
        return (newState != activityState);
    }

    /**
     * Hands the preview surface to native code when it is created and withdraws it with null when
     * it is destroyed; size changes feed getDAR and the display getters. It is registered in
     * onActivityResume and removed in onActivityStop.
     */
    private static final SurfaceHolder.Callback previewSurfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            nativeSetSurface(holder.getSurface());
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            displayWidth = width;
            displayHeight = height;
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            nativeSetSurface(null);
        }
    };

    /**
     * Global camera ID last selected, or the one to select on the next resume; -1 until
     * onActivityCreate picks a starting camera.
     */
    private static int lastUsedCamera = -1;
    /**
     * Listener from a setActiveCamera call made before initialization; onActivityResume replays
     * it, and setActiveCamera then clears it.
     */
    private static CameraChangeListener lastCameraChangeCallback = null;

    /**
     * Defaults until reconfigureStream changes them: 1280*720 = 921600 pixels at 15 fps.
     */
    private static int streamPixelCount = 1280*720;
    private static int streamFPS = 15;

    /**
     * Chooses Camera2FBBackend over Camera2OESBackend for the Android slot, for one specific
     * product string only.
     */
    public static final boolean useCamera2FB = Build.PRODUCT.equals("embt4eu");
    /**
     * A value of -1 means not queried yet; getBackCameraCount and getCameraCount use this to query
     * lazily.
     */
    private static int internalCameraCount = -1;
    private static int externalCameraCount = -1;
    private static int backCameraCount = -1;
    private static int cachedCameraCount = -1;

    /**
     * CAMERA_IRISTICK is 32, which is camera 0 of slot BackendIristick (2 * 16).
     */
    public static final int CAMERA_INVALID = -1;
    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_IRISTICK = 32;

    public static final int CAMERA_TYPE_BACK = 0;
    public static final int CAMERA_TYPE_FRONT = 1;
    public static final int CAMERA_TYPE_EXTERNAL = 2;

    /**
     * Background looper; its handler runs the delayed orientation re-checks and is exposed through
     * cameraHandler().
     */
    private static HandlerThread cameraThread = null;
    private static Handler cameraHandler = null;

    /**
     * Each backend owns a block of 16 global IDs: ID / 16 selects the slot and ID % 16 the camera
     * inside it. For example, 18 is camera 2 of slot 1 (BackendUsbUvc).
     */
    public static final int BACKEND_MAX_CAMS = 16;
    public static final int BackendAndroid = 0;
    public static final int BackendUsbUvc = 1;
    public static final int BackendIristick = 2;
    public static final int BackendMoverio = 3;
    /**
     * createBackend fills all four slots, disabled ones included; switchBackend may replace one
     * slot with an AR variant.
     */
    private static final InputBackend[] deviceBackends = new InputBackend[4];
    /**
     * Only the Android and USB slots start enabled; onActivityCreate may turn USB off, and
     * enableBackend changes flags at runtime. Selection and cycling skip disabled slots, and
     * onActivityStop does not destroy them.
     */
    private static final boolean[] deviceBackendEnabled = new boolean[] {
            true,
            true,
            false,
            false
    };
    private static InputBackend lastUsedBackend = null;

    private static final int firstCameraIndex;

    static {
        int i;
        // Finds the first enabled slot using the flags as they stand at class load; with slot 0
        // enabled the loop stops at i = 0, so the result is 0. Later flag changes do not move it.
        for (i = 0; i < deviceBackendEnabled.length && !deviceBackendEnabled[i]; ++i);
        firstCameraIndex = i * BACKEND_MAX_CAMS;
    }

    /**
     * Idempotent: an existing handler means the thread is already running.
     */
    private static void createCameraThread() {
        if (cameraHandler != null) {
            return;
        }
        cameraThread = new HandlerThread("CameraThread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
    }

    private static void destroyCameraThread() {
        if (cameraHandler == null) {
            return;
        }
        // quitSafely still delivers messages already due, but drops later ones such as pending
        // delayed orientation checks.
        cameraThread.quitSafely();
        cameraThread = null;
        cameraHandler = null;
    }

    /**
     * Per-creation setup that leaves the shared state alone. The SurfaceView and AssetManager are
     * made once and kept for later activities, and the USB route is chosen anew each time.
     */
    public static void onActivityCreate(VideoApp nextActivity) {
        Activity act = (Activity)nextActivity;

        createCameraThread();
        IristickBackend.sdkInit(act.getApplication());

        // Try to get a camera count
        if (lastUsedCamera == -1) {
            // Runs only on the very first create. No Android backend exists yet, so getCameraCount
            // takes its total from Camera2; with one camera it picks CAMERA_BACK (0), with two or
            // more CAMERA_FRONT (1), and Math.max keeps the result at or above firstCameraIndex.
            updateCameraCounts(act);

            // Start on the front camera when there are at least two cameras,
            // but never below the first camera index of the enabled backends.
            lastUsedCamera = Math.max(firstCameraIndex,
                    getCameraCount() < 2 ? CAMERA_BACK : CAMERA_FRONT);
        }

        if (surfaceView == null) {
            surfaceView = new SurfaceView(act);
        }

        if (assetManager == null) {
            assetManager = act.getAssets();
        }

        // Check whether we can use Camera2 for UVC.
        // If so, the libuvc backend is disabled.
        boolean isCamera2CapableUvc = act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL);
        // Runs before onActivityStart, so a disabled USB slot later gets its backend object stored
        // but not initialized.
        deviceBackendEnabled[BackendUsbUvc] = !isCamera2CapableUvc;
        Log.i(TAG, "USB camera support via " + (isCamera2CapableUvc ? "camera2 API" : "libuvc API"));
    }

    public static int getSurfaceRotation() { return surfaceRotation; }
    public static int getNaturalRotation() { return naturalRotation; }

    /**
     * Stores the backend even when its slot is disabled, so enableBackend can initialize it later;
     * only enabled backends receive the activity and init().
     */
    @SuppressLint("ResourceType")
    private static void createBackend(int index, InputBackend inputBackend) {
        deviceBackends[index] = inputBackend;
        if (!deviceBackendEnabled[index]) {
            return;
        }
        inputBackend.setActivity((Activity)activity.get());
        inputBackend.init();
    }

    /**
     * Moves the state to initialized: starts the renderer, derives the natural rotation, installs
     * the orientation and sensor listeners and creates every backend.
     */
    @SuppressLint("ResourceType")
    public static void onActivityStart(VideoApp nextActivity) {
        if (!allowStateTransition(StateInitialized, nextActivity)) {
            return;
        }
        final Activity act = (Activity) nextActivity;

        createCameraThread();
        if (deviceBackendEnabled[BackendIristick]) {
            IristickDeviceMonitor.init(act);
        }

        nativeCreateRenderer();
        nativeStartRenderer();

        // Look at the Android display to determine the natural orientation, e.g. does
        // the natural screen layout ask for a landscape or portrait application?
        Display display = act.getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        display.getRealSize(pt);
        if (Build.PRODUCT.equals("blade2")) {
            // Blade2 uses a fixed natural rotation
            naturalRotation = 180;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                // On API 31 and 32 only the display rotation counts: ROTATION_0 and ROTATION_180
                // give 0, the other two give 270.
                naturalRotation = (display.getRotation() % 2 == 0 ? 0 : 270);
            } else {
                // Gives 0 when the display's current shape matches an unrotated landscape device,
                // and 270 otherwise. A 1080x2340 phone at ROTATION_0 gives 1 for the even rotation
                // and 0 for x > y; they differ, so the result is 270. A 2560x1600 tablet at
                // ROTATION_0 gives 1 == 1, so 0.
                naturalRotation = ((display.getRotation() % 2 == 0 ? 1 : 0) == (pt.x > pt.y ? 1 : 0) ? 0 : 270);
            }
        }

        Log.i(TAG, "onActivityStart() naturalRotation: "+naturalRotation+" w:"+pt.x+" h:"+pt.y+" r:"+display.getRotation()+" display:"+display);
        nativeNaturalRotation(naturalRotation);
        // Serves both real orientation events and a poll: the orientation argument only updates
        // sensorRotation, while the display rotation is compared on every call.
        orientationListener = new OrientationEventListener(act) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // round to the nearest 90 degree unit from 0-360
                    int iOrientation = (Math.round((orientation+360f) / 90f) * 90) % 360;
                    if (sensorRotation != iOrientation || sensorRotation == -1) {
                        sensorRotation = iOrientation;
                        Log.i(TAG, "onOrientationChanged() sensorRotation: "+sensorRotation+" expSurfaceRotation: " + (360 - sensorRotation));
                    }
                }

                // getRotation() returns 0-3 for ROTATION_0 through ROTATION_270, so this yields 0,
                // 90, 180 or 270.
                int wdRotation = 90 * ((Activity) activity.get()).getWindowManager().getDefaultDisplay().getRotation();

                if (surfaceRotation != wdRotation) {
                    surfaceRotation = wdRotation;
                    Log.i(TAG, "onOrientationChanged() surfaceRotation: "+surfaceRotation);
                    nativeSurfaceRotation(surfaceRotation);

                } else if (cameraHandler != null) {
                    // Check back later
                    cameraHandler.postDelayed(() -> {
                        // Re-runs the check with ORIENTATION_UNKNOWN, which leaves sensorRotation
                        // alone. While the rotation stays the same, each run queues the next about
                        // a second later, so a rotation change that arrives without an orientation
                        // event is still pushed to native code.
                        onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
                    }, 1000);
                }
            }
        };

        // Makes the first check see a change and push the current rotation, even when it equals
        // the value from a previous start.
        surfaceRotation = -1;
        orientationListener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);

        // Rotation vector events only trigger a log of configuration orientation changes;
        // lastOrientation suppresses repeats of the same value.
        sensorListener = new SensorEventListener() {
            int lastOrientation = -1;

            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                int currOrientation = ((Activity) activity.get()).getResources().getConfiguration().orientation;
                if (currOrientation == lastOrientation) {
                    return;
                }
                lastOrientation = currOrientation;

                if (currOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    Log.i(TAG, "Orientation: PORTRAIT");
                } else if (currOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Log.i(TAG, "Orientation: LANDSCAPE");
                } else {
                    Log.i(TAG, "Orientation: UNDEFINED");
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) { }
        };

        SensorManager sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_NORMAL);

        // Fills the slots in fixed order; the Android slot gets the FB or OES Camera2 backend, as
        // useCamera2FB decides.
        createBackend(BackendAndroid, useCamera2FB ? new Camera2FBBackend() : new Camera2OESBackend());
        createBackend(BackendUsbUvc, new UsbUvcBackend());
        createBackend(BackendIristick, new IristickBackend());
        createBackend(BackendMoverio, new MoverioBackend());
        // After a stop and start, lastUsedBackend still refers to the previous object, so it is
        // repointed to the new backend in lastUsedCamera's slot (16 equals BACKEND_MAX_CAMS). On
        // the first start it stays null.
        if (lastUsedBackend != null) {
            lastUsedBackend = deviceBackends[lastUsedCamera / 16];
        }

        // Set only after every slot has been filled.
        activityState = StateInitialized;
        Log.i(TAG, "state: initialized");
    }

    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go to MoverioBackend only.
        MoverioBackend.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Moves the state from initialized to started. It resumes the backend of lastUsedCamera, or
     * the next enabled one, and replays a selection made before initialization. It also attaches
     * the preview callback and refreshes the camera count.
     */
    public static void onActivityResume(VideoApp nextActivity) {
        if (!allowStateTransition(StateStarted, nextActivity)) {
            return;
        }

        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        nativeStartRenderer();

        int activeBackendIndex = lastUsedCamera / BACKEND_MAX_CAMS;

        // Change the active backend used, if for some reason the latest is disabled
        if (!deviceBackendEnabled[activeBackendIndex]) {
            // Searches forward, wrapping around, for an enabled slot and selects its camera 0,
            // which also resumes that backend. For example, lastUsedCamera 17 with USB disabled
            // and slots 2 and 3 still off tries slots 1, 2 and 3, then 0, and lands on global ID
            // 0.
            while (!deviceBackendEnabled[activeBackendIndex]) {
                activeBackendIndex = (activeBackendIndex + 1) % deviceBackendEnabled.length;
            }

            setActiveCamera(activeBackendIndex, 0, null);
        } else {
            deviceBackends[activeBackendIndex].resume();
        }
        resumeTrackingOverlay();

        // The state is still initialized here, so this goes straight to the backend. With no
        // pending listener the registered cameraChangeCallback is used.
        setActiveCamera(lastUsedCamera, lastCameraChangeCallback);

        // Hide the surface while registering the callback, then restore its visibility.
        int vis = surfaceView.getVisibility();
        surfaceView.setVisibility(View.GONE);
        surfaceView.getHolder().addCallback(previewSurfaceCallback);
        surfaceView.setVisibility(vis);

        activityState = StateStarted;
        // Backends exist now, so the count is summed from them, and the count listener fires if
        // the total changed.
        InputManager.updateCachedCameraCount();
        Log.i(TAG, "state: started");
    }

    /**
     * Drops back to initialized and pauses the overlay video, the backend in lastUsedCamera's slot
     * and the renderer; orientation updates stop until the next resume.
     */
    public static void onActivityPause(VideoApp nextActivity) {
        if (!allowStateTransition(StateInitialized, nextActivity)) {
            return;
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        activityState = StateInitialized;
        Log.i(TAG, "state: initialized");

        pauseTrackingOverlay();
        deviceBackends[lastUsedCamera / 16].pause();
        nativeStopRenderer();
    }

    /**
     * Tears everything down to dead. The state is set first, so the switchBackend inside
     * stopARTracking returns without swapping: the AR variant stays in its slot and the loop below
     * destroys it like any other enabled backend.
     */
    @SuppressLint("ResourceType")
    public static void onActivityStop(VideoApp nextActivity) {
        if (!allowStateTransition(StateDead, nextActivity)) {
            return;
        }

        activityState = StateDead;
        Log.i(TAG, "state: dead");

        if (activeARTracker != null) {
            stopARTracking(activeARTracker);
        }

        // runOnUiThread runs this at once when called on the UI thread and queues it otherwise.
        destroyTrackingOverlay();
        if (deviceBackendEnabled[BackendIristick]) {
            IristickDeviceMonitor.destroy((Activity)nextActivity);
        }

        // Unregister this context
        nativeSetSurface(null);
        surfaceView.getHolder().removeCallback(previewSurfaceCallback);
        // Only enabled slots were initialized, so only they are destroyed and cleared; disabled
        // slots keep their unused objects.
        for (int i = 0; i < deviceBackends.length; ++i) {
            if (deviceBackends[i] == null || !deviceBackendEnabled[i])
                continue;

            deviceBackends[i].destroy();
            deviceBackends[i] = null;
        }

        // Destroy the native renderer
        nativeDestroyRenderer();
        if (sensorListener != null) {
            SensorManager sensorManager = (SensorManager) ((Activity) nextActivity).getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }
        orientationListener = null;
        // From here on cameraHandler() returns null, and createCameraThread will build a new
        // thread on the next create or start.
        destroyCameraThread();
    }

    public static SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Aspect ratio of the last reported surface size; it is 1.0 before any report, and float
     * division by a zero height gives infinity or NaN.
     */
    public static float getDAR() { return displayWidth / (float)displayHeight; }
    public static int getDisplayWidth() { return displayWidth; }
    public static int getDisplayHeight() { return displayHeight; }

    /**
                 Reconfigure stream parameters.
                 <br/><br/>
                 <i>Note: if no backend is in use yet, only the configuration defaults
                 will be changed, and no reconfiguration will be performed.</i>
                 <br/><br/>
                 @param pixelCount expected frame pixels, e.g. width*height
                 @param fps frames/second
                 */
    public static void reconfigureStream(int pixelCount, int fps) {
        streamPixelCount = pixelCount;
        streamFPS = fps;

        if (lastUsedBackend != null) {
            lastUsedBackend.reconfigureStream();
        }
    }

    public static int getStreamPixelCount() { return streamPixelCount; }
    public static int getStreamFPS() { return streamFPS; }

    /**
         Set an asynchronous frame capture callback for future captures.

         The destination buffer must be large enough to accomodate for NV21 stride,
         e.g. (TXWIDTH * TXHEIGHT * 3 / 2). The same listener can be registered multiple times,
         with different destination surfaces.

         @param width destination RGB/YUV width
         @param height destination RGB/YUV height
         @param dest_buf dest surface to be filled, must be able to accomodate at least width*height*3/2 bytes of space.
         @param callback will be called with given parameters.
     */
    public static void addFrameBuffer(int width, int height, ByteBuffer dest_buf, FrameCaptureListener callback) {
        // Only the size is validated in Java; the buffer is passed on as given.
        if (width <= 0 || height <= 0) {
            throw new RuntimeException("Invalid width/height");
        }
        addFrameBuffer(width, height, dest_buf, callback, false);
    }

    /**
         Set a one-shot capture callback for the next frame, using a newly allocated
         buffer of the current frame size (width * height * 3 / 2 bytes).
         It will only be called once, and may need to be re-registered for further captures.

         @param callback will be called with given parameters.
     */
    public static void setOneShotFrameCallback(FrameCaptureListener callback) {
        int width = getFrameWidth();
        int height = getFrameHeight();
        if (width <= 0 || height <= 0) {
            throw new RuntimeException("Invalid width/height");
        }
        // The buffer is direct and sized for 4:2:0 NV21; for example, 1280x720 gives 921600 * 3 /
        // 2 = 1382400 bytes. oneShot is passed as true.
        addFrameBuffer(width, height, ByteBuffer.allocateDirect(width * height * 3 / 2), callback, true);
    }

    /** Returns e.g. CAMERA_BACK, CAMERA_FRONT. */
    public static int getActiveCamera() {
        // Before initialization it returns CAMERA_INVALID without asking any backend.
        if (activityState < StateInitialized) {
            return CAMERA_INVALID;
        }

        // Asks each backend in slot order and converts the first active camera it finds into a
        // global ID; for example, slot 2 reporting camera 1 gives 2 * 16 + 1 = 33. Null slots
        // count as inactive.
        int index = 0;
        for (InputBackend backend : deviceBackends) {
            int subIndex = (backend == null ? -1 : backend.getActiveCamera());
            if (subIndex != CAMERA_INVALID) {
                return index + subIndex;
            }
            index += BACKEND_MAX_CAMS;
        }
        return CAMERA_INVALID;
    }

    /** Returns the last used camera, or the one to be activated
     *  when the activity resumes.
     */
    public static int getActiveOrPendingCamera() { return lastUsedCamera; }

    @FunctionalInterface
    public interface CameraCountListener {
        void onCameraCountChange(int numCameras);
    }

    private static CameraCountListener cameraCountCallback = null;
    private static CameraChangeListener cameraChangeCallback = null;

    /**
     * Counts cameras through Camera2. A logical camera with N physical IDs adds N to its facing,
     * at least 1, and each external camera adds 1; before API 28 the size is taken as 1. Front and
     * back collapse into internalCameraCount of 0, 1 or 2, and the front total is not kept. On any
     * exception the error is logged and the counts stay as far as the loop got, with external and
     * back already reset to 0.
     */
    private static void updateCameraCounts(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            int frontCameraCount = 0;
            externalCameraCount = 0;
            backCameraCount = 0;
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                int logicalCameraSize = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        characteristics.getPhysicalCameraIds().size() : 1);
                switch(characteristics.get(CameraCharacteristics.LENS_FACING)) {
                    case CameraMetadata.LENS_FACING_FRONT:
                        frontCameraCount += Math.max(1, logicalCameraSize);
                        break;
                    case CameraMetadata.LENS_FACING_BACK:
                        backCameraCount += Math.max(1, logicalCameraSize);
                        break;
                    case CameraMetadata.LENS_FACING_EXTERNAL:
                        externalCameraCount++;
                        break;
                }
            }
            // Front and back cams each count as one internal camera
            internalCameraCount = (frontCameraCount > 0 ? 1 : 0) + (backCameraCount > 0 ? 1 : 0);
        } catch (Throwable e) {
            Log.e(TAG, "Failed retrieving camera list", e);
        }
    }

    public static void setCameraCountListener(CameraCountListener listener) {
        cameraCountCallback = listener;
    }

    /**
     * Default listener that setActiveCamera and cycleActiveCamera use when they receive null.
     */
    public static void setCameraChangeListener(CameraChangeListener listener) {
        cameraChangeCallback = listener;
    }

    public static int getBackCameraCount() {
        // Queries Camera2 on first use through the activity in the weak reference.
        if (backCameraCount < 0) {
            updateCameraCounts((Context) activity.get());
        }
        return backCameraCount;
    }

    /**
     * Until the Android backend exists, the total comes from Camera2 (internal 0-2 plus external).
     * Afterwards it is the sum of each backend's own count, with null slots counting 0. The count
     * listener fires only when the total changes.
     */
    static void updateCachedCameraCount() {
        int sum = 0;
        if (deviceBackends[BackendAndroid] == null) {
            if (internalCameraCount < 0) {
                updateCameraCounts((Activity) activity.get());
            }
            sum += (internalCameraCount + externalCameraCount);
        } else {
            for (InputBackend backend : deviceBackends) {
                sum += (backend == null ? 0 : backend.getCameraCount());
            }
        }

        if (cachedCameraCount != sum) {
            cachedCameraCount = sum;
            if (cameraCountCallback != null) {
                cameraCountCallback.onCameraCountChange(sum);
            }
        }
    }

    /**
     * Computed once; later calls return the cached value until updateCachedCameraCount runs again,
     * for example on resume.
     */
    public static int getCameraCount() {
        if (cachedCameraCount < 0) {
            updateCachedCameraCount();
        }
        return cachedCameraCount;
    }

    /**
     * When the slot holds a backend, the sub index is checked against that backend's count; for
     * example, 18 exists only if slot 1 reports more than 2 cameras. If the slot is out of range
     * or empty, the whole ID is compared with the total camera count instead.
     */
    public static boolean cameraExists(int index) {
        if (index < 0) {
            return false;
        }

        int subIndex = index / BACKEND_MAX_CAMS;
        if (subIndex >= deviceBackends.length || deviceBackends[subIndex] == null) {
            return (index < getCameraCount());
        }
        return (deviceBackends[subIndex].getCameraCount() > index % BACKEND_MAX_CAMS);
    }

    /**
     * Before initialization the ID and listener are only recorded for onActivityResume. Afterwards
     * the ID is split into slot and sub index, for example 33 into slot 2, camera 1.
     */
    public static void setActiveCamera(int cameraId, CameraChangeListener listener) {
        if (listener == null) {
            listener = cameraChangeCallback;
        }
        if (activityState < StateInitialized) {
            lastUsedCamera = cameraId;
            lastCameraChangeCallback = listener;
        } else {
            setActiveCamera(cameraId / BACKEND_MAX_CAMS, cameraId % BACKEND_MAX_CAMS, listener);
            lastCameraChangeCallback = null;
        }
    }

    private static void setActiveCamera(int index, int subIndex, CameraChangeListener listener) {
        // A disabled slot is refused: the listener receives the unchanged lastUsedCamera and a
        // message.
        if (!deviceBackendEnabled[index]) {
            if (listener != null) {
                listener.onCameraChange(lastUsedCamera, "Backend is disabled");
            }
            return;
        }

        InputBackend newBackend = deviceBackends[index];
        // Pauses the previous backend and resumes the new one only when the slot's object changes.
        if (lastUsedBackend != newBackend) {
            if (lastUsedBackend != null) {
                lastUsedBackend.pause();
            }
            newBackend.resume();
        }
        lastUsedBackend = newBackend;
        lastUsedCamera = index * BACKEND_MAX_CAMS + subIndex;
        // Records the requested ID at once. The wrapper then maps the backend's reported index
        // back to a global ID and stores it, so lastUsedCamera ends up as the camera actually
        // opened: in slot 1 a report of 2 becomes 18, and CAMERA_INVALID stays invalid. Without a
        // listener there is no wrapper, and the requested ID stands.
        CameraChangeListener backendListener = (listener == null ? null : (reportIndex, msg) -> {
            int cameraId = (reportIndex == CAMERA_INVALID ? CAMERA_INVALID : index * BACKEND_MAX_CAMS + reportIndex);
            lastUsedCamera = cameraId;
            listener.onCameraChange(cameraId, msg);
        });
        lastUsedBackend.setActiveCamera(subIndex, backendListener);
    }

    /**
     * Starts the search at the current sub index, not the next one. If that index is at or past
     * the backend's camera count, the search moves on to the next enabled slot. Nothing happens
     * before initialization.
     */
    static void onActiveCameraRemoved() {
        if (activityState < StateInitialized) {
            return;
        }
        cycleActiveCamera(lastUsedCamera / BACKEND_MAX_CAMS, (lastUsedCamera % BACKEND_MAX_CAMS),null);
    }

    /**
     * Moves to the next camera: the sub index plus one in the current backend, then camera 0 of
     * the following enabled slots, wrapping around. Before initialization the listener gets the
     * unchanged lastUsedCamera and a message.
     */
    public static void cycleActiveCamera(CameraChangeListener listener) {
        if (listener == null) {
            listener = cameraChangeCallback;
        }
        if (activityState < StateInitialized) {
            if (listener != null) {
                listener.onCameraChange(lastUsedCamera, "activity is gone");
            }
            return;
        }
        cycleActiveCamera(lastUsedCamera / BACKEND_MAX_CAMS, (lastUsedCamera % BACKEND_MAX_CAMS) + 1, listener);
    }

    private static void cycleActiveCamera(int index, int subIndex, CameraChangeListener listener) {
        // Short-circuit evaluation calls getCameraCount only on enabled slots. For example,
        // lastUsedCamera 1 with two Android cameras: sub index 2 is out of range, so slots 1, 2
        // and 3 are tried if enabled, then slot 0, ending at global ID 0.
        while (!deviceBackendEnabled[index] || subIndex >= deviceBackends[index].getCameraCount()) {
            index = (index + 1) % deviceBackends.length;
            subIndex = 0;
        }
        setActiveCamera(index, subIndex, listener);
    }

    public static boolean toggleTorch(boolean on) {
        // Returns false when no backend is active; otherwise it returns the backend's own result.
        return (lastUsedBackend != null && lastUsedBackend.toggleTorch(on));
    }

    public static boolean toggleTorch() {
        // With no backend, isTorchActive is false, so this asks for on and returns false.
        return toggleTorch(!isTorchActive());
    }

    public static boolean isTorchActive() {
        return (lastUsedBackend != null && lastUsedBackend.isTorchActive());
    }

    public static void setCameraExposure(float exposure) {

    }

    public static void setCameraYOffset(float yOffset) {
        // Acts only when the active backend is an IristickBackend. Any other backend makes the
        // cast throw, no backend makes the call throw, and the throwable is swallowed.
        try {
            IristickBackend iristick = (IristickBackend)lastUsedBackend;
            iristick.setCameraYOffset(yOffset);

        } catch (Throwable t) {

        }
    }

    public static void setCameraZoomLevel(float zoomLevel)
    {
        if (lastUsedBackend != null) {
            lastUsedBackend.setCameraZoomLevel(zoomLevel);
        }
    }

    public static boolean isBarcodeScannerSupported() {
        return (lastUsedBackend != null && lastUsedBackend.barcodeScannerSupported());

    }

    public static void barcodeScannerStart(BarCodeScanListener listener) {
        // With no active backend, or one without scanner support, nothing happens and the listener
        // is never called.
        if (lastUsedBackend != null && lastUsedBackend.barcodeScannerSupported()) {
            lastUsedBackend.barcodeScannerStart(listener);
        }
    }

    public static void barcodeScannerStop() {
        if (lastUsedBackend != null && lastUsedBackend.barcodeScannerSupported()) {
            lastUsedBackend.barcodeScannerStop();
        }
    }

    public static void captureJPEGImage(int width, int height, int quality, FrameCaptureListener callback) {
        // Before initialization the request is dropped and the callback never runs.
        if (activityState >= StateInitialized) {
            captureJPEGFrame(width, height, quality, callback);
        }
    }

    /**
     * Compute the Stream Aspect Ratio from the frame width and height.
     *
     * @return SAR value
     */
    public static float getSAR() {
        // The frame size comes from native code; a zero height gives infinity or NaN.
        return getFrameWidth() / (float)getFrameHeight();
    }

    /**
     * Null before createCameraThread runs and after onActivityStop.
     */
    public static android.os.Handler cameraHandler() { return cameraHandler; }

    /**
     * Receives a global camera ID or CAMERA_INVALID. On the disabled-backend and no-activity paths
     * here, the message is non-null and the ID is the unchanged lastUsedCamera.
     */
    @FunctionalInterface
    public interface CameraChangeListener {
        void onCameraChange(int cameraID, String errorMessage);

    }

    @FunctionalInterface
    public interface BarCodeScanListener {
        void onResult(String code);
    }

    @FunctionalInterface
    public interface FrameCaptureListener {
        void onFrameCaptured(int rot, int quality, ByteBuffer jpegData);
    }

    /**
     * The public wrappers pass oneShot false from addFrameBuffer and true from
     * setOneShotFrameCallback.
     */
    private static native void addFrameBuffer(int width, int height, ByteBuffer destData,
                                              FrameCaptureListener callback, boolean oneShot);
    private static native void captureJPEGFrame(int width, int height, int quality, FrameCaptureListener callback);

    // -- ARCore related code
    public static boolean isARCoreSupported(Context context) {
        // Queries ARCore's availability check; a result that is still being determined does not
        // count as supported.
        return ArCoreApk.getInstance().checkAvailability(context).isSupported();
    }

    private static void createTrackingBackend() {
        // BackendAR is the slot of the camera active when tracking started. Glasses backends
        // supply their own AR variant, and the Android slot uses ARCore when allowed and
        // supported, with Evvivo otherwise.
        if (BackendAR == BackendMoverio) {
            // Only the slot object is replaced: switchBackend has already destroyed the old one
            // and initializes this one after the callback returns. The USB slot (1) has no AR
            // variant of its own and takes the ARCore or Evvivo branch.
            deviceBackends[BackendAR] = MoverioBackend.newARInstance();
        } else if (BackendAR == BackendIristick) {
            deviceBackends[BackendAR] = IristickBackend.newARInstance();
        } else if (activity.get().isARCoreEnabled() && isARCoreSupported((Activity)activity.get())) {
            deviceBackends[BackendAR] = new ARCoreBackend();
        } else {
            deviceBackends[BackendAR] = new EvvivoBackend();
        }
    }

    private static void resetTrackingBackend() {
        // Puts a plain backend back in the slot; slot 0 repeats the FB or OES choice from
        // onActivityStart. A BackendAR of -1 matches no branch and changes nothing.
        if (BackendAR == 0) {
            deviceBackends[BackendAR] = useCamera2FB ? new Camera2FBBackend() : new Camera2OESBackend();
        } else if (BackendAR == BackendMoverio) {
            deviceBackends[BackendAR] = new MoverioBackend();
        } else if (BackendAR == BackendIristick) {
            deviceBackends[BackendAR] = new IristickBackend();
        } else if (BackendAR == BackendUsbUvc) {
            deviceBackends[BackendAR] = new UsbUvcBackend();
        }
    }

    /**
     * Swaps the object in slot BackendAR while keeping the camera selection. The view is hidden
     * and native output detached, and the current camera is remembered. The old backend is paused
     * (if started) and destroyed with the renderer stopped, and the callback installs its
     * replacement. The new object is then initialized, resumed if started and given the same
     * camera. Nothing happens before initialization.
     */
    private static void switchBackend(Runnable callback) {
        if (activityState < StateInitialized) {
            return;
        }

        int viewState = surfaceView.getVisibility();
        surfaceView.setVisibility(View.GONE);
        nativeSetSurface(null);

        int cameraID = InputManager.getActiveCamera();
        // Falls back to lastUsedCamera when no backend reports an active camera.
        if (cameraID == CAMERA_INVALID) {
            cameraID = lastUsedCamera;
        }

        if (InputManager.activityState >= InputManager.StateStarted) {
            deviceBackends[BackendAR].pause();
        }
        nativeStopRenderer();
        deviceBackends[BackendAR].destroy();

        try {
            // Checked before the callback replaces the slot. If the old object was active,
            // lastUsedBackend is repointed so later calls reach the new instance and not the
            // destroyed one.
            boolean reactivate = (lastUsedBackend == deviceBackends[BackendAR]);

            callback.run();
            if (reactivate) {
                lastUsedBackend = deviceBackends[BackendAR];
            }

            // Initialize and resume
            deviceBackends[BackendAR].setActivity((Activity) activity.get());
            deviceBackends[BackendAR].init();
            nativeStartRenderer();

            if (InputManager.activityState >= InputManager.StateStarted) {
                deviceBackends[BackendAR].resume();
            }

            // When the backend was reactivated, lastUsedBackend already equals the new object, so
            // setActiveCamera does not pause or resume it again.
            setActiveCamera(cameraID, null);
        } finally {
            // Restored even when the swap throws, so the fallback in startARTracking reads the
            // original visibility.
            surfaceView.setVisibility(viewState);
        }
    }

    public static native void setCameraFreezeFrame(boolean freeze);

    public static String debugText() {
        // Reports on the backend in lastUsedCamera's slot.
        return deviceBackends[lastUsedCamera / BACKEND_MAX_CAMS].debugText();
    }

    /**
     * Mirrors the lifecycle for one slot: enabling calls init when at least initialized and resume
     * when started, and disabling pauses and then destroys in reverse order. A call with the
     * current value returns early. The object stays in its slot, so a later enable re-initializes
     * the same instance.
     */
    public static void enableBackend(int index, boolean enable) {
        if (deviceBackendEnabled[index] == enable) {
            return;
        }

        deviceBackendEnabled[index] = enable;

        if (enable) {
            Log.e(TAG, "Enabling input backend "+index);
            if (activityState >= InputManager.StateInitialized) {
                deviceBackends[index].setActivity((Activity)activity.get());
                deviceBackends[index].init();
            }
            if (activityState >= InputManager.StateStarted) {
                deviceBackends[index].resume();
            }

        } else {
            Log.e(TAG, "Disabling input backend "+index);
            if (activityState >= InputManager.StateStarted) {
                deviceBackends[index].pause();
            }
            if (activityState >= InputManager.StateInitialized) {
                deviceBackends[index].destroy();
            }
        }
    }

    public static native void nativeLogClose();
    public static native FileDescriptor nativeLogFD();

    public static native boolean isStreamConfigured();
    public static native int getFrameWidth();
    public static native int getFrameHeight();

    public static native float[] getViewMatrix();
    public static native float[] getFrameProjectionMatrix();
    public static native float[] getFrameVPMatrix();
    public static native float[] getDisplayProjectionMatrix();
    public static native float[] getDisplayVPMatrix();

    public static native void enablePerformanceOverlay(boolean enable);
    public static native void enableBarcodeOverlay(boolean enable);

    /** Initialize from the given output surface, or disable output using NULL surface */
    private static native void nativeSetSurface(Surface output);

    /** Create and release the native renderer */
    private static native void nativeCreateRenderer();
    private static native void nativeDestroyRenderer();
    private static native void nativeStartRenderer();
    private static native void nativeStopRenderer();
    public static native void nativeNaturalRotation(int degree);
    public static native void nativeSurfaceRotation(int degree);

    /**
     * Tracker handed out by startARTracking, kept so onActivityStop can stop it.
     */
    private static InputBackendTracker activeARTracker = null;
    /**
     * Slot used for AR tracking, taken from lastUsedCamera when tracking starts; -1 when tracking
     * is off.
     */
    public static int BackendAR = -1;

    public static boolean isARTrackingSupported() {
        // Reflects EvvivoBackend availability only, regardless of ARCore.
        return EvvivoBackend.isAvailable;
    }

    /**
     * Replaces the backend in the current camera's slot with its AR variant and returns a started
     * tracker. If the swap throws, the plain backend is restored and null is returned; before
     * initialization null is returned at once.
     */
    public static InputBackendTracker startARTracking(ARListener trackingCallback) {
        if (activityState < InputManager.StateInitialized) {
            return null;
        }

        BackendAR = lastUsedCamera / BACKEND_MAX_CAMS;
        try {
            switchBackend(InputManager::createTrackingBackend);
        } catch (Throwable t) {
            Log.w(TAG, "startARTracking() failed", t);
            switchBackend(InputManager::resetTrackingBackend);
            return null;
        }

        // Provide a tracker that allows status retrieval
        activeARTracker = deviceBackends[BackendAR].createTracker(trackingCallback);
        activeARTracker.startTracking();
        return activeARTracker;
    }

    /**
     * Swaps the plain backend back before clearing BackendAR, because resetTrackingBackend needs
     * the slot number to pick the type.
     */
    public static void stopARTracking(InputBackendTracker tracker) {
        tracker.stopTracking();
        activeARTracker = null;

        switchBackend(InputManager::resetTrackingBackend);
        BackendAR = -1;
    }



    static native void setFPS(int fpsNumerator);

    // Load the native library
    static {
        // Runs during class initialization after the earlier static block, so the native methods
        // are bound before any static method here can run.
        System.loadLibrary("acty");
    }


    public static final int AR_TYPE_POLYGON = 0;
    public static final int AR_TYPE_MODEL = 1;
    public static final int AR_TYPE_TEXTURE = 2;

    /**
     * The player is created on the UI thread by createTrackingOverlay; the texture is created by
     * onMediaTextureReady.
     */
    private static MediaPlayer mediaPlayer = null;
    private static SurfaceTexture mediaTexture = null;

    /**
     * Bit flags to combine with |. The zero-valued flags (NONE, SLOW, the LINEAR easings,
     * DRAW_SCALE_ROTATE) add no bits and name the default. DISPLAY and STREAM coordinates are 0
     * and 1, so stream coordinates set bit 0.
     */
    public static final int AR_FLAG_ANIM_NONE = 0x0;
    public static final int AR_FLAG_ANIM_SCALE_2X = 0x00100000;
    public static final int AR_FLAG_ANIM_SCALE_3X = 0x00200000;
    public static final int AR_FLAG_ANIM_ROTATE_X = 0x00010000;
    public static final int AR_FLAG_ANIM_ROTATE_Y = 0x00020000;
    public static final int AR_FLAG_ANIM_ROTATE_Z = 0x00040000;
    public static final int AR_FLAG_ANIM_REVERSE = 0x00080000;
    public static final int AR_FLAG_ANIM_FAST = 0x00400000;
    public static final int AR_FLAG_ANIM_SLOW = 0x00000000;
    public static final int AR_FLAG_ANIM_EASE_OUT_LINEAR = 0x00000000;
    public static final int AR_FLAG_ANIM_EASE_OUT_CUBIC = 0x01000000;
    public static final int AR_FLAG_ANIM_EASE_IN_LINEAR = 0x00000000;
    public static final int AR_FLAG_ANIM_EASE_IN_CUBIC = 0x00800000;
    public static final int AR_FLAG_DRAW_SCALE_ROTATE = 0x00000000;
    public static final int AR_FLAG_DRAW_SPAN= 0x00000100;
    public static final int AR_FLAG_ASYNC= 0x00000004;
    public static final int AR_FLAG_DISPLAY_COORDINATES = 0;
    public static final int AR_FLAG_STREAM_COORDINATES = 1;

    /**
     * Draws the text at 300 px onto a bitmap sized to fit it and makes a model scaled by its
     * aspect ratio, e.g. 600x360 gives 1.67. ascent() is negative, so baseline is the distance
     * from the top edge; height adds descent, and +0.5f rounds both sizes. Empty text gives width
     * 0, which Bitmap.createBitmap rejects with an exception.
     */
    public static long createTextModel(String text, int color, int bk) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(300f);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent();
        int width = (int) (paint.measureText(text) + 0.5f);
        int height = (int) (paint.descent() + baseline + 0.5f);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(bk);
        new Canvas(bitmap).drawText(text, 0f, baseline, paint);
        return createBitmapModel(bitmap, width / (float)height);
    }

    public static native long createBitmapModel(Bitmap bitmap, float scale);
    public static native long loadModel(AssetManager assetManager, String filename);

    public static native long createTrackable(int type, int code, int anim, int flags,
                                              long modelPtr);

    public static native boolean continueTrackable(long trackablePtr, int streamX, int streamY);
    public static native void overrideTrackableColor(long trackablePtr, int argb);
    public static native void updateTrackable(long trackablePtr, int type, int code, long modelPtr);
    public static native void deleteTrackable(long trackablePtr);
    public static native void deleteModel(long modelPtr);
    public static native void clearTrackables();

    /**
     * Wraps the given GL texture in a SurfaceTexture, sends the player's output into it and starts
     * playback; mediaPlayer must already exist.
     */
    private static void onMediaTextureReady(int textureID) {
        mediaTexture = new SurfaceTexture(textureID);
        mediaPlayer.setSurface(new Surface(mediaTexture));
        mediaPlayer.start();
        Log.e(TAG, "Created media surface");
    }

    /**
     * Returns null until a texture exists. Otherwise it latches the newest video frame and returns
     * its 4x4 texture transform; updateTexImage must run on the thread whose GL context owns the
     * texture.
     */
    private static float[] onMediaRenderFrame() {
        if (mediaTexture == null) {
            return null;
        }

        mediaTexture.updateTexImage();
        float texture_matrix[] = new float[16];
        mediaTexture.getTransformMatrix(texture_matrix);
        return texture_matrix;
    }

    /**
     * Returns null when the asset cannot be opened; BitmapFactory also returns null for data it
     * cannot decode.
     */
    private static Bitmap loadImage(String filename) {
        try {

            return BitmapFactory.decodeStream(assetManager.open(filename));
        } catch (IOException e) {
            Log.e(TAG, "loadImage failed: "+filename, e);
            return null;
        }
    }

    /**
     * Uploads to level 0 of the texture bound to target, with format and type taken from the
     * bitmap; a GL context must be current.
     */
    private static void loadTexture(int target, Bitmap bitmap) {
        GLUtils.texImage2D(target, 0, bitmap, 0);
    }
    public static long createImageModel(Bitmap bitmap) {
        // The scale is width / height, e.g. 1920x1080 gives 1.78.
        return createBitmapModel(bitmap, bitmap.getWidth() / (float)bitmap.getHeight());
    }

    /**
     * A background of 0 is fully transparent in ARGB.
     */
    public static long createTextModel(String text, int rgb) { return createTextModel(text, rgb,0); }


    /**
     * id is a raw resource passed to MediaPlayer.create. Playback loops, and resumeTrackingOverlay
     * requests a native texture at the video's size.
     */
    public static void createTrackingOverlay(int id) {
        ((Activity) activity.get()).runOnUiThread(() -> {
            mediaPlayer = MediaPlayer.create(((Activity) activity.get()).getApplicationContext(), id);
            mediaPlayer.setLooping(true);
            Log.e(TAG, "EGL create mediaplayer");
            resumeTrackingOverlay();
        });
    }

    /**
     * Stops and releases the player on the UI thread, then pauseTrackingOverlay releases the
     * texture.
     */
    public static void destroyTrackingOverlay() {
        ((Activity) activity.get()).runOnUiThread(() -> {
            Log.e(TAG, "EGL destroy mediaplayer");
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            pauseTrackingOverlay();
        });
    }

    /**
     * The player is only paused. The native texture is released before the SurfaceTexture is
     * released and cleared, so a later resume requests a fresh one.
     */
    private static void pauseTrackingOverlay() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        if (mediaTexture != null) {
            nativeOverlayTextureRelease();
            mediaTexture.release();
            mediaTexture = null;
        }
    }

    /**
     * Does nothing without a player. Width and height come from the video; the last two arguments
     * are fixed values.
     */
    private static void resumeTrackingOverlay() {
        if (mediaPlayer != null) {
            nativeOverlayTextureInit(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), -1, -171);
        }
    }

    private native static void nativeOverlayTextureInit(int width, int height, int delay_ms, int timeShiftMS);
    private native static void nativeOverlayTextureRelease();
}
