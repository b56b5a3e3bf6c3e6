// Stand-in for the outside native library libnativesdk (the Evvivo AR SDK's engine), which is built
// for the device only: the JNI methods of its external OpenGL ES rendering system, as a Robolectric
// shadow. It keeps a counted handle and the settings given to it; it draws nothing.
package nativelibs;

import com.evvivo.rendering.internal.ExternalOpenGLESRenderingSystemInternal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(value = ExternalOpenGLESRenderingSystemInternal.class, isInAndroidSdk = false)
public class ShadowExternalOpenGLESRenderingSystemInternal {
    /**
     * The counter is shared by all instances, so each created handle is distinct. A destroyed
     * handle becomes 0, and updates and draws stop counting.
     */
    private static final AtomicLong handles = new AtomicLong(1);
    private long handle;
    private int renderingAPI;
    private int cameraFrameTexture;
    private int renderDestination;
    /**
     * The counters and the stored texture and destination are never read back. These calls change
     * only this instance's fields.
     */
    private long updates;
    private long draws;

    @Implementation
    protected long createNative(int renderingAPI) {
        this.renderingAPI = renderingAPI;
        this.handle = handles.getAndIncrement();
        return handle;
    }

    @Implementation
    protected void destroyNative(long nativeHandle) {
        if (nativeHandle == handle) handle = 0;
    }

    @Implementation
    protected void nativeUpdate(long nativeHandle) {
        if (nativeHandle == handle && handle != 0) updates++;
    }

    @Implementation
    protected void nativeSetCameraFrameRenderingTargetTextureId(long nativeHandle, int textureId) {
        if (nativeHandle == handle) cameraFrameTexture = textureId;
    }

    @Implementation
    protected void nativeSetRenderDestination(long nativeHandle, int destination) {
        if (nativeHandle == handle) renderDestination = destination;
    }

    @Implementation
    protected void nativeDraw(long nativeHandle) {
        if (nativeHandle == handle && handle != 0) draws++;
    }
}
