// Stand-in for the outside native library libacty (the app's renderer and its USB camera driver),
// which is built for the device only: the JNI methods of UsbUvcBackend, as a Robolectric shadow.
package nativelibs;

import com.dorvano.video.backend.UsbUvcBackend;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The USB video class driver: it keeps the device's descriptor; the host has no USB camera to read. */
@Implements(value = UsbUvcBackend.class, isInAndroidSdk = false)
public class ShadowUsbUvcBackend {
    @RealObject
    private UsbUvcBackend backend;
    private int fd = -1;

    @Implementation
    protected void nativeOpenCamera(int fd) {
        this.fd = fd;
    }

    @Implementation
    protected void nativeCloseCamera() {
        this.fd = -1;
    }

    @Implementation
    protected void nativeStart() {
        synchronized (LibActy.lock()) {
            if (fd >= 0) LibActy.runningBackends.add(backend);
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
}
