// Stand-in for the outside native library libacty (the app's renderer and camera frame pipeline),
// which is built for the device only: the JNI methods of InputManager, as a Robolectric shadow.
package nativelibs;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Surface;

import com.dorvano.video.InputManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

@Implements(value = InputManager.class, isInAndroidSdk = false)
public class ShadowInputManager {

    @Implementation
    protected static void addFrameBuffer(int width, int height, ByteBuffer destData,
                                         InputManager.FrameCaptureListener callback, boolean oneShot) {
        // width*height*3/2 is the NV21 size, so 640x480 needs 460800 bytes. Heap buffers are
        // refused, and so are buffers that are too small.
        if (destData == null || !destData.isDirect() || destData.capacity() < width * height * 3 / 2) {
            throw new IllegalArgumentException("Frame buffer must be direct and hold " + width + "x" + height + " NV21");
        }
        synchronized (LibActy.lock()) {
            LibActy.frameRequests.add(new LibActy.FrameRequest(width, height, destData, callback, oneShot));
        }
    }

    @Implementation
    protected static void captureJPEGFrame(int width, int height, int quality, InputManager.FrameCaptureListener callback) {
        LibActy.captureJpeg(width, height, quality, callback);
    }

    @Implementation
    protected static void setCameraFreezeFrame(boolean freeze) {
        synchronized (LibActy.lock()) {
            LibActy.freezeFrame = freeze;
        }
    }

    @Implementation
    protected static void nativeLogClose() {
        LibActy.logClose();
    }

    @Implementation
    protected static FileDescriptor nativeLogFD() {
        return LibActy.logFD();
    }

    @Implementation
    protected static boolean isStreamConfigured() {
        synchronized (LibActy.lock()) {
            return LibActy.streamConfigured;
        }
    }

    @Implementation
    protected static int getFrameWidth() {
        synchronized (LibActy.lock()) {
            return LibActy.frameWidth;
        }
    }

    @Implementation
    protected static int getFrameHeight() {
        synchronized (LibActy.lock()) {
            return LibActy.frameHeight;
        }
    }

    /**
     * All five matrices are a fresh identity on each call, whatever camera, rotation or frame size
     * is set.
     */
    @Implementation
    protected static float[] getViewMatrix() { return LibActy.identity(); }

    @Implementation
    protected static float[] getFrameProjectionMatrix() { return LibActy.identity(); }

    @Implementation
    protected static float[] getFrameVPMatrix() { return LibActy.identity(); }

    @Implementation
    protected static float[] getDisplayProjectionMatrix() { return LibActy.identity(); }

    @Implementation
    protected static float[] getDisplayVPMatrix() { return LibActy.identity(); }

    @Implementation
    protected static void enablePerformanceOverlay(boolean enable) {
        synchronized (LibActy.lock()) {
            LibActy.performanceOverlay = enable;
        }
    }

    @Implementation
    protected static void enableBarcodeOverlay(boolean enable) {
        synchronized (LibActy.lock()) {
            LibActy.barcodeOverlay = enable;
        }
    }

    @Implementation
    protected static void nativeSetSurface(Surface output) {
        synchronized (LibActy.lock()) {
            LibActy.surface = output;
        }
    }

    @Implementation
    protected static void nativeCreateRenderer() {
        synchronized (LibActy.lock()) {
            LibActy.rendererCreated = true;
        }
        LibActy.log(Log.INFO, "renderer created");
    }

    @Implementation
    protected static void nativeDestroyRenderer() {
        synchronized (LibActy.lock()) {
            LibActy.rendererCreated = false;
            LibActy.rendererStarted = false;
            LibActy.frameRequests.clear();
            LibActy.trackables.clear();
        }
        LibActy.update();
        LibActy.log(Log.INFO, "renderer destroyed");
    }

    @Implementation
    protected static void nativeStartRenderer() {
        synchronized (LibActy.lock()) {
            LibActy.rendererStarted = LibActy.rendererCreated;
        }
        LibActy.update();
    }

    @Implementation
    protected static void nativeStopRenderer() {
        synchronized (LibActy.lock()) {
            LibActy.rendererStarted = false;
        }
        LibActy.update();
    }

    @Implementation
    protected static void nativeNaturalRotation(int degree) {
        synchronized (LibActy.lock()) {
            LibActy.naturalRotation = degree;
        }
    }

    @Implementation
    protected static void nativeSurfaceRotation(int degree) {
        synchronized (LibActy.lock()) {
            LibActy.surfaceRotation = degree;
        }
    }

    @Implementation
    protected static void setFPS(int fpsNumerator) {
        synchronized (LibActy.lock()) {
            // A value of zero or less, or an unchanged value, is ignored, so the frame timer is
            // restarted only when the rate actually changes.
            if (fpsNumerator <= 0 || LibActy.fps == fpsNumerator) return;
            LibActy.fps = fpsNumerator;
        }
        LibActy.fpsChanged();
    }

    @Implementation
    protected static long createBitmapModel(Bitmap bitmap, float scale) {
        // Only the size and scale are kept, as a text description. The pixels are never read.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return 0;
        long id = LibActy.nextId();
        synchronized (LibActy.lock()) {
            LibActy.models.put(id, "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " scale " + scale);
        }
        return id;
    }

    /** Reads the model asset; a model that cannot be read gets no id (0). */
    @Implementation
    protected static long loadModel(AssetManager assetManager, String filename) {
        int size = 0;
        try (InputStream in = assetManager.open(filename)) {
            byte[] chunk = new byte[8192];
            // The asset is read only to count its bytes. An empty asset also gets 0.
            for (int n; (n = in.read(chunk)) > 0; ) size += n;
        } catch (IOException e) {
            LibActy.log(Log.ERROR, "loadModel failed: " + filename);
            return 0;
        }
        if (size == 0) return 0;
        long id = LibActy.nextId();
        synchronized (LibActy.lock()) {
            LibActy.models.put(id, filename + " (" + size + " bytes)");
        }
        return id;
    }

    /** A trackable needs its model (if one is named) to be loaded; 0 means it was not created. */
    @Implementation
    protected static long createTrackable(int type, int code, int anim, int flags, long modelPtr) {
        synchronized (LibActy.lock()) {
            if (!LibActy.rendererCreated || (modelPtr != 0 && !LibActy.models.containsKey(modelPtr))) return 0;
            long id = LibActy.nextId();
            LibActy.trackables.put(id, new LibActy.Trackable(type, code, anim, flags, modelPtr));
            return id;
        }
    }

    @Implementation
    protected static boolean continueTrackable(long trackablePtr, int streamX, int streamY) {
        synchronized (LibActy.lock()) {
            LibActy.Trackable trackable = LibActy.trackables.get(trackablePtr);
            if (trackable == null) return false;
            trackable.x = streamX;
            trackable.y = streamY;
            return true;
        }
    }

    @Implementation
    protected static void overrideTrackableColor(long trackablePtr, int argb) {
        synchronized (LibActy.lock()) {
            LibActy.Trackable trackable = LibActy.trackables.get(trackablePtr);
            if (trackable != null) trackable.color = argb;
        }
    }

    @Implementation
    protected static void updateTrackable(long trackablePtr, int type, int code, long modelPtr) {
        synchronized (LibActy.lock()) {
            LibActy.Trackable trackable = LibActy.trackables.get(trackablePtr);
            if (trackable == null) return;
            trackable.type = type;
            trackable.code = code;
            // An unknown model id leaves the old model in place, while type and code still change.
            if (modelPtr == 0 || LibActy.models.containsKey(modelPtr)) trackable.model = modelPtr;
        }
    }

    @Implementation
    protected static void deleteTrackable(long trackablePtr) {
        synchronized (LibActy.lock()) {
            LibActy.trackables.remove(trackablePtr);
        }
    }

    @Implementation
    protected static void deleteModel(long modelPtr) {
        synchronized (LibActy.lock()) {
            // Trackables that name the deleted model keep its id.
            LibActy.models.remove(modelPtr);
        }
    }

    @Implementation
    protected static void clearTrackables() {
        synchronized (LibActy.lock()) {
            LibActy.trackables.clear();
        }
    }

    /** Makes the overlay texture on the render thread and hands its id back to the Java side. */
    @Implementation
    protected static void nativeOverlayTextureInit(int width, int height, int delayMs, int timeShiftMs) {
        final int texture;
        synchronized (LibActy.lock()) {
            if (!LibActy.rendererCreated || width <= 0 || height <= 0) return;
            texture = (int) LibActy.nextId();
            LibActy.overlayTexture = texture;
        }
        // The id reaches InputManager asynchronously, through reflection on the render thread,
        // after this method has returned.
        LibActy.renderThread().execute(() -> ReflectionHelpers.callStaticMethod(InputManager.class, "onMediaTextureReady",
                ReflectionHelpers.ClassParameter.from(int.class, texture)));
    }

    @Implementation
    protected static void nativeOverlayTextureRelease() {
        synchronized (LibActy.lock()) {
            // Only the stored id is reset. No texture is freed, and the Java side is not told.
            LibActy.overlayTexture = 0;
        }
    }
}
