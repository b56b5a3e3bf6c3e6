// Stand-in for the outside native library libnativesdk (the Evvivo AR SDK's engine), which is built
// for the device only: the JNI methods of EvvivoSDKInternal that the app reaches, as a Robolectric
// shadow. Its licence check refuses every key: no key is made, so AR through this SDK is unavailable.
package nativelibs;

import android.content.Context;

import com.evvivo.camera.CameraManager;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.tracker.TrackerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = EvvivoSDKInternal.class, isInAndroidSdk = false)
public class ShadowEvvivoSDKInternal {

    /**
     * The SDK starts only with a licence key that its vendor signed for this app. The stand-in
     * cannot verify such a signature, so it refuses every key, as the SDK refuses a key it
     * cannot verify.
     */
    @Implementation
    protected long createNativeHandle(Context context, long renderingSystemNativeHandle, String licenseKey,
                                      boolean ensureCameraRunning, boolean isCamera2Enabled,
                                      CameraSettings.Camera2SupportLevel minimumCamera2SupportLevel,
                                      CameraSettings.CameraPosition cameraPosition,
                                      CameraSettings.CameraResolution cameraResolution,
                                      CameraSettings.CameraFocusMode cameraFocusMode,
                                      float cameraManualFocusDistance) {
        // Both branches throw, so no handle is ever returned. For that reason the getters below
        // throw for every handle rather than return null.
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            throw new IllegalStateException("Evvivo SDK: no licence key was given.");
        }
        throw new IllegalStateException("Evvivo SDK: the licence key could not be verified; the SDK was not started.");
    }

    private static IllegalStateException notStarted(long nativeHandle) {
        return new IllegalStateException("Evvivo SDK was not started (handle " + nativeHandle + ").");
    }

    // No handle is ever made, so there is nothing to destroy, start or stop.
    @Implementation
    protected void destroyNativeHandle(long nativeHandle) {
    }

    @Implementation
    protected void nativeStart(long nativeHandle) {
    }

    @Implementation
    protected void nativeStop(long nativeHandle) {
    }

    @Implementation
    protected TrackerManager nativeGetTrackerManager(long nativeHandle) {
        throw notStarted(nativeHandle);
    }

    @Implementation
    protected PluginManager nativeGetPluginManager(long nativeHandle) {
        throw notStarted(nativeHandle);
    }

    @Implementation
    protected CameraManager nativeGetCameraManager(long nativeHandle) {
        throw notStarted(nativeHandle);
    }
}
