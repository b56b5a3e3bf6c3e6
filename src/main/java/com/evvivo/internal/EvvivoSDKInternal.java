/*
 * Bridges Java callers to the native SDK library. A constructor fixes the rendering mode.
 * initialize then builds the matching OpenGL ES rendering system and passes its native handle,
 * with the startup settings, to createNativeHandle. Last, it wires surface-size notifications or
 * hands the render extension to the external renderer. The resulting nativeHandle is the shared
 * state that start, stop, the manager getters, deleteTemporaryDirectory and destroy all pass to
 * native code, so these calls belong after initialize. The static helpers (device support,
 * temporary files, version, build information, permission manager) need no instance.
 */
package com.evvivo.internal;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.evvivo.NativeStartupConfiguration;
import com.evvivo.camera.CameraManager;
import com.evvivo.common.CallStatus;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.devicesupport.Feature;
import com.evvivo.common.permission.PermissionManager;
import com.evvivo.common.permission.impl.DefaultPermissionManager;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.rendering.internal.InternalOpenGLESRenderingSystemInternal;
import com.evvivo.common.rendering.internal.InternalRenderingAdapter;
import com.evvivo.common.rendering.internal.SurfaceChangedListener;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.common.util.internal.SDKBuildInformationInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.rendering.internal.ExternalOpenGLESRenderingSystemInternal;
import com.evvivo.tracker.TrackerManager;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

public final class EvvivoSDKInternal {
    static {
        // Runs once when the class is first loaded, so every native method below, static ones
        // included, can only bind after this library has loaded.
        System.loadLibrary("nativesdk");
    }

    private static final String LOG_TAG = "EvvivoSDK";
    /**
     * Shared by all instances and created once at class load.
     */
    private static final PermissionManager permissionManager = new DefaultPermissionManager();
    private static final SDKBuildInformation buildInformation = new SDKBuildInformationInternal();

    /**
     * Stays 0 until initialize stores the value from createNativeHandle; every instance-level
     * native call passes whatever this holds at call time.
     */
    private long nativeHandle = 0;

    /**
     * Set by exactly one constructor; it selects which rendering system initialize builds and
     * which of the two rendering fields is null.
     */
    private final RenderingMode renderingMode;

    private final InternalRendering internalRendering;
    /**
     * Assigned in initialize only in EXTERNAL mode, otherwise stays null.
     */
    private ExternalOpenGLESRenderingSystemInternal externalRenderingSystem;

    private final ExternalRendering externalRendering;
    /**
     * Assigned in initialize only in INTERNAL mode; destroy sets it back to null, which
     * getGLSurfaceView relies on to reject later calls.
     */
    private InternalOpenGLESRenderingSystemInternal internalRenderingSystem;

    /**
     * Given to the external rendering system as its size listener; it reads nativeHandle when a
     * size change arrives, not when it is created, so it uses the handle that initialize assigns
     * afterwards.
     */
    private final SurfaceChangedListener surfaceChangedListener = new SurfaceChangedListener() {
        @Override
        public void surfaceChanged(int width, int height) {
            nativeSurfaceChanged(nativeHandle, width, height);
        }
    };

    /**
     * Convenience method to check if the specified features are fully supported on the device.
     *
     * This method will check the specific set of {@link Feature} which are relevant to successfully initialize the SDK in the specified {@link Context}.
     *
     * @param context The application context needs to be provided.
     * @param features A set of features, as selected by the user, to check the device for support.
     */
    public static CallStatus isDeviceSupported(Context context, EnumSet<Feature> features) {
        if (context == null || features == null) {
            throw new IllegalArgumentException("Parameters may not be null.");
        }
        // Builds a bit mask from the requested features, e.g. {IMAGE_TRACKING, INSTANT_TRACKING}
        // gives 1 | 4 = 5, and a set holding only GEO gives 0.
        int nativeFeatures = 0;
        for (Feature feature : features) {
            switch (feature) {
                case IMAGE_TRACKING:
                    nativeFeatures |= (1);
                    break;
                case OBJECT_TRACKING:
                    nativeFeatures |= (1 << 1);
                    break;
                case INSTANT_TRACKING:
                    nativeFeatures |= (1 << 2);
                    break;
                // GEO only logs a warning and adds no bit, so the native check never sees it.
                case GEO:
                    Log.w(LOG_TAG, "GEO feature is not supported in Native SDK.");
                    break;
                default:
                    break;
            }
        }
        return nativeIsDeviceSupporting(context, nativeFeatures);
    }

    /**
     * Deletes the temporary files used by the native SDK.
     */
    public static void clearTemporaryFiles(Context context) {
        // Deletes the fixed "evvivo-tmp" folder under the app files directory; this works
        // without an SDK instance.
        File tempPath = new File(context.getFilesDir(), "evvivo-tmp");
        deleteRecursively(tempPath);
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete does not remove a
     * non-empty directory; failed deletions are ignored, and a missing path is neither a directory
     * nor deletable, so nothing happens.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    static private native CallStatus nativeIsDeviceSupporting(Context context, int features);

    /**
     * Returns a fixed string; it does not query the native library.
     */
    public static String getVersion() {
        return "9.8.0";
    }

    public static SDKBuildInformation getBuildInformation() { return buildInformation; }

    public static PermissionManager getPermissionManager() { return permissionManager; }

    private native TrackerManager nativeGetTrackerManager(long nativeHandle);
    private native PluginManager nativeGetPluginManager(long nativeHandle);
    private native CameraManager nativeGetCameraManager(long nativeHandle);
    /**
     * initialize passes the activity context here, and the camera settings arrive unpacked from
     * the startup configuration as separate arguments.
     */
    private native long createNativeHandle(Context context,
                                           long renderingSystemNativeHandle,
                                           String licenseKey,
                                           boolean ensureCameraRunning,
                                           boolean isCamera2Enabled,
                                           CameraSettings.Camera2SupportLevel minimumCamera2SupportLevel,
                                           CameraSettings.CameraPosition cameraPosition,
                                           CameraSettings.CameraResolution cameraResolution,
                                           CameraSettings.CameraFocusMode cameraFocusMode,
                                           float cameraManualFocusDistance
    );
    private native void destroyNativeHandle(long nativeHandle);
    private native void nativeSurfaceChanged(long nativeHandle, int width, int height);
    private native void nativeSetSurfaceChangedHandler(long nativeHandle, SurfaceChangedListener surfaceChangedListener);
    private native void nativeStart(long nativeHandle);
    private native void nativeStop(long nativeHandle);
    private native String nativeGetTemporaryDirectory(long nativeHandle);

    private enum RenderingMode {
        INTERNAL,
        EXTERNAL
    }

    /**
     * Constructs a new {@link EvvivoSDKInternal} object.
     * @param internalRendering internal rendering system to be used.
     */
    public EvvivoSDKInternal(InternalRendering internalRendering) {
        // Exactly one of internalRendering and externalRendering is non-null after construction;
        // this check keeps the chosen one from being null.
        if (internalRendering == null) {
            throw new IllegalArgumentException("InternalRendering may not be null.");
        }

        this.internalRendering = internalRendering;
        this.externalRendering = null;
        this.renderingMode = RenderingMode.INTERNAL;
    }

    /**
     * Constructs a new {@link EvvivoSDKInternal} object.
     * @param externalRendering external rendering system to be used.
     */
    public EvvivoSDKInternal(ExternalRendering externalRendering) {
        if (externalRendering == null) {
            throw new IllegalArgumentException("ExternalRendering may not be null.");
        }

        this.externalRendering = externalRendering;
        this.internalRendering = null;
        this.renderingMode = RenderingMode.EXTERNAL;
    }

    /**
     * Initializes the EvvivoSDK with its necessary parameters such as the license key, rendering API and startup mode.
     *
     * @param applicationContext  The application context.
     * @param activityContext The activity context.
     * @param startupConfiguration the startupConfiguration for the evvivo SDK.
     */
    public void initialize(Context applicationContext,
                           Context activityContext, NativeStartupConfiguration startupConfiguration) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Application context may not be null.");
        }
        if (activityContext == null) {
            throw new IllegalArgumentException("Activity context may not be null.");
        }
        if (startupConfiguration == null) {
            throw new IllegalArgumentException("Startup configuration may not be null.");
        }

        long renderingSystemNativeHandle;

        // The rendering system is created first because createNativeHandle needs its native handle
        // as an argument.
        switch (renderingMode) {
            case INTERNAL:
                InternalRenderingAdapter internalRenderingAdapter = new InternalRenderingAdapter(this.internalRendering);
                // Internal rendering receives the whole list of requested rendering APIs.
                this.internalRenderingSystem = new InternalOpenGLESRenderingSystemInternal(startupConfiguration.getRenderingAPI(), internalRenderingAdapter, false);
                renderingSystemNativeHandle = internalRenderingSystem.getNativeHandle();
                break;
            case EXTERNAL:
                List<RenderSettings.RenderingAPI> renderingAPILevels = startupConfiguration.getRenderingAPI();
                // External rendering accepts at most one API; an empty list falls back to
                // OPENGL_ES_2, and a one-element list such as [OPENGL_ES_3] uses that element.
                if (renderingAPILevels.size() > 1) {
                    throw new IllegalArgumentException("Multiple RenderingAPIs are not allowed with external rendering.");
                }

                RenderSettings.RenderingAPI api = renderingAPILevels.isEmpty() ? RenderSettings.RenderingAPI.OPENGL_ES_2 : renderingAPILevels.get(0);
                this.externalRenderingSystem = new ExternalOpenGLESRenderingSystemInternal(api, surfaceChangedListener);
                renderingSystemNativeHandle = externalRenderingSystem.getNativeHandle();
                break;
            default:
                throw new IllegalStateException();
        }

        // Only after this assignment do the instance native calls and the external size listener
        // have a real handle to pass.
        nativeHandle = createNativeHandle(
                activityContext,
                renderingSystemNativeHandle,
                startupConfiguration.getLicenseKey(),
                startupConfiguration.isCameraRunningOnStartupEnsured(),
                startupConfiguration.isCamera2Enabled(),
                startupConfiguration.getMinCamera2SupportLevel(),
                startupConfiguration.getCameraPosition(),
                startupConfiguration.getCameraResolution(),
                startupConfiguration.getCameraFocusMode(),
                startupConfiguration.getCameraManualFocusDistance());

        // This second switch must run after nativeHandle is set, since registering the handler and
        // routing surface changes both depend on it.
        switch (renderingMode) {
            case INTERNAL:
                // In internal mode, size changes reach the native SDK through the rendering
                // system's own listener, registered here with the native side.
                nativeSetSurfaceChangedHandler(nativeHandle, (SurfaceChangedListener) internalRenderingSystem.getSurfaceChangedListener());
                break;
            case EXTERNAL:
                int cameraFrameTextureId = startupConfiguration.getTextureId();
                // A texture id of 0 leaves the render destination untouched; any other id routes
                // camera frames into that texture and switches the destination to TEXTURE.
                if (cameraFrameTextureId != 0) {
                    this.externalRenderingSystem.setCameraFrameTextureId(cameraFrameTextureId);
                    this.externalRenderingSystem.setRenderDestination(RenderSettings.ExternalOpenGLESRenderDestination.TEXTURE);
                }
                // Hands the caller the extension whose callbacks it must invoke from its own GL
                // loop; without it nothing is updated or drawn in external mode.
                this.externalRendering.onRenderExtensionCreated(this.externalRenderingSystem.getRenderExtension());
                break;
            default:
                throw new IllegalStateException();
        }
    }

    public void start() {
        nativeStart(nativeHandle);
    }

    public void stop() {
        nativeStop(nativeHandle);
    }

    /**
     * Rendering systems are released before the SDK handle that was created from one of them.
     */
    public void destroy() {
        if (externalRenderingSystem != null) {
            externalRenderingSystem.destroy();
        }

        if (internalRenderingSystem != null) {
            internalRenderingSystem.destroy();
            // Clearing this makes getGLSurfaceView throw after destroy.
            internalRenderingSystem = null;
        }

        destroyNativeHandle(nativeHandle);
    }

    public TrackerManager getTrackerManager() {
        return nativeGetTrackerManager(nativeHandle);
    }

    public PluginManager getPluginManager() {
        return nativeGetPluginManager(nativeHandle);
    }

    public CameraManager getCameraManager() {
        return nativeGetCameraManager(nativeHandle);
    }

    public GLSurfaceView getGLSurfaceView() {
        // External mode is checked first so it gets its own message; otherwise a null system means
        // initialize has not run yet or destroy already ran.
        if (internalRenderingSystem == null && renderingMode == RenderingMode.EXTERNAL) throw new IllegalStateException("Can not setup GLSurfaceView when using ExternalRendering.");
        if (internalRenderingSystem == null) throw new IllegalStateException("Can not setup GLSurfaceView before onCreate or after onDestroy.");

        return internalRenderingSystem.getGLSurfaceView();
    }

    public void deleteTemporaryDirectory() {
        // The directory path comes from the native instance, unlike clearTemporaryFiles, which
        // uses a fixed folder under the app files directory.
        String temporaryDirectoryPath = nativeGetTemporaryDirectory(nativeHandle);
        File temporaryDirectory = new File(temporaryDirectoryPath);
        deleteRecursively(temporaryDirectory);
    }
}
