// Stand-in for the outside native library libacty (the app's renderer and camera frame pipeline),
// which is built for the device only: the JNI methods of Camera2OESBackend, as a Robolectric shadow.
package nativelibs;

import com.dorvano.video.backend.Camera2OESBackend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Camera2OESBackend.class, isInAndroidSdk = false)
public class ShadowCamera2OESBackend {
    @RealObject
    private Camera2OESBackend backend;

    @Implementation
    protected void nativeCameraChanged(int cameraType, int setting) {
        synchronized (LibActy.lock()) {
            LibActy.cameraType = cameraType;
            LibActy.cameraSetting = setting;
        }
    }

    @Implementation
    protected void nativeCameraClosed() {
        synchronized (LibActy.lock()) {
            LibActy.cameraType = -1;
        }
    }

    @Implementation
    protected void nativeCameraReset() {
        synchronized (LibActy.lock()) {
            LibActy.frameRequests.clear();
        }
    }

    @Implementation
    protected void nativeStart() {
        synchronized (LibActy.lock()) {
            LibActy.runningBackends.add(backend);
        }
        LibActy.update();
    }

    @Implementation
    protected void nativeStop() {
        synchronized (LibActy.lock()) {
            LibActy.runningBackends.remove(backend);
        }
        LibActy.update();
    }

    /** The camera texture of that size; 0x0 releases it. Without a renderer there is none yet (0). */
    @Implementation
    protected int nativeFrameTexture(int width, int height) {
        int texture = 0;
        synchronized (LibActy.lock()) {
            if (width <= 0 || height <= 0) {
                LibActy.frameTexture = 0;
                LibActy.streamConfigured = false;
            } else if (LibActy.rendererCreated) {
                // The texture is a counted id drawn from the same counter as models and
                // trackables, not a GL name. Before the renderer exists, a positive size leaves
                // the stream untouched and returns 0.
                texture = (int) LibActy.nextId();
                LibActy.frameTexture = texture;
                LibActy.frameWidth = width;
                LibActy.frameHeight = height;
                LibActy.streamConfigured = true;
            }
        }
        LibActy.update();
        return texture;
    }
}
