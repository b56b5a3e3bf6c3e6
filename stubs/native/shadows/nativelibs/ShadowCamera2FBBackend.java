// Stand-in for the outside native library libacty (the app's renderer and camera frame pipeline),
// which is built for the device only: the JNI methods of Camera2FBBackend, as a Robolectric shadow.
package nativelibs;

import android.media.ImageReader;

import com.dorvano.video.backend.Camera2FBBackend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = Camera2FBBackend.class, isInAndroidSdk = false)
public class ShadowCamera2FBBackend {
    @RealObject
    private Camera2FBBackend backend;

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

    @Implementation
    protected void nativeCameraChanged(int cameraSource, int cameraRotation) {
        synchronized (LibActy.lock()) {
            LibActy.cameraType = cameraSource;
            LibActy.cameraSetting = cameraRotation;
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

    /** Frames come from the reader's images: its size is the stream size; null ends the stream. */
    @Implementation
    protected void nativeSetImageReader(ImageReader imageReader) {
        synchronized (LibActy.lock()) {
            if (imageReader == null) {
                LibActy.streamConfigured = false;
            } else {
                // Only the reader's size is taken from it. No image is ever acquired, so the
                // frames stay black.
                LibActy.frameWidth = imageReader.getWidth();
                LibActy.frameHeight = imageReader.getHeight();
                LibActy.streamConfigured = LibActy.frameWidth > 0 && LibActy.frameHeight > 0;
            }
        }
        LibActy.update();
    }
}
