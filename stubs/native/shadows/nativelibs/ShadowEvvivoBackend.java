// Stand-in for the outside native library libacty_wtp (the app's plugin between the Evvivo AR SDK
// and its renderer), which is built for the device only: the JNI methods of EvvivoBackend that the
// app reaches, as a Robolectric shadow.
package nativelibs;

import com.dorvano.video.backend.EvvivoBackend;
import com.dorvano.video.backend.InputBackendTracker;
import com.evvivo.common.rendering.RenderExtension;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = EvvivoBackend.class, isInAndroidSdk = false)
public class ShadowEvvivoBackend {
    @RealObject
    private EvvivoBackend backend;
    /**
     * These three fields are only stored, and nothing in this shadow reads them, so tracking never
     * reaches LibActy's trackables.
     */
    private RenderExtension renderExtension;
    private InputBackendTracker tracker;
    private boolean trackingLost = true;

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
    protected void nativeSetRenderExtension(RenderExtension renderExtension) {
        this.renderExtension = renderExtension;
    }

    @Implementation
    protected void nativeCameraClosed() {
        synchronized (LibActy.lock()) {
            LibActy.cameraType = -1;
        }
    }

    @Implementation
    protected void nativeSetTracking(InputBackendTracker tracker) {
        this.tracker = tracker;
    }

    @Implementation
    protected void nativeSetTrackingLost(boolean lost) {
        this.trackingLost = lost;
    }
}
