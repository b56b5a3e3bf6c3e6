// Stand-in for the outside native library libacty (the app's renderer and camera frame pipeline),
// which is built for the device only: the state its JNI methods keep, shared by InputManager and
// the camera backends.
package nativelibs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import com.dorvano.video.InputManager;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The renderer has no GL here: it keeps what the Java side sets (surface, rotations, overlays,
 * frame size, fps, freeze) and reads it back, hands out counted ids for textures, models and
 * trackables, and while a camera backend runs with a configured stream it fills the frame
 * buffers queued by the Java side at the set fps. The camera image does not reach it, so the
 * frames it renders are black.
 */
final class LibActy {
    private static final String TAG = "acty";

    private LibActy() {}

    static final class FrameRequest {
        final int width;
        final int height;
        final ByteBuffer buffer;
        final InputManager.FrameCaptureListener callback;
        final boolean oneShot;

        FrameRequest(int width, int height, ByteBuffer buffer, InputManager.FrameCaptureListener callback, boolean oneShot) {
            this.width = width;
            this.height = height;
            this.buffer = buffer;
            this.callback = callback;
            this.oneShot = oneShot;
        }
    }

    static final class Trackable {
        int type;
        int code;
        final int anim;
        final int flags;
        long model;
        int color;
        int x;
        int y;

        Trackable(int type, int code, int anim, int flags, long model) {
            this.type = type;
            this.code = code;
            this.anim = anim;
            this.flags = flags;
            this.model = model;
        }
    }

    private static final AtomicLong ids = new AtomicLong(1);
    private static final Object lock = new Object();

    static Surface surface;
    static boolean rendererCreated;
    static boolean rendererStarted;
    static int naturalRotation;
    static int surfaceRotation;
    static boolean performanceOverlay;
    static boolean barcodeOverlay;
    static boolean freezeFrame;
    static int fps = 15;
    static int frameWidth;
    static int frameHeight;
    static boolean streamConfigured;
    static int cameraType = -1;
    static int cameraSetting;
    static int frameTexture;
    static int overlayTexture;
    static final Set<Object> runningBackends = Collections.newSetFromMap(new IdentityHashMap<>());
    static final ArrayDeque<FrameRequest> frameRequests = new ArrayDeque<>();
    static final Map<Long, Trackable> trackables = new HashMap<>();
    static final Map<Long, String> models = new HashMap<>();

    private static ScheduledExecutorService renderThread;
    private static ScheduledFuture<?> frameTimer;

    static long nextId() {
        return ids.getAndIncrement();
    }

    static Object lock() {
        return lock;
    }

    static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    static synchronized ScheduledExecutorService renderThread() {
        if (renderThread == null) {
            renderThread = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "acty-render");
                thread.setDaemon(true);
                return thread;
            });
        }
        return renderThread;
    }

    /** Starts or stops the frame timer after any change of the renderer, backends or stream. */
    static void update() {
        synchronized (lock) {
            boolean run = rendererStarted && streamConfigured && !runningBackends.isEmpty();
            if (run && frameTimer == null) {
                long period = 1000L / Math.max(1, fps);
                frameTimer = renderThread().scheduleAtFixedRate(LibActy::renderFrame, period, period, TimeUnit.MILLISECONDS);
                log(Log.INFO, "renderer running " + frameWidth + "x" + frameHeight + "@" + fps);
            } else if (!run && frameTimer != null) {
                frameTimer.cancel(false);
                frameTimer = null;
                log(Log.INFO, "renderer idle");
            }
        }
    }

    static void fpsChanged() {
        synchronized (lock) {
            if (frameTimer != null) {
                frameTimer.cancel(false);
                frameTimer = null;
            }
        }
        update();
    }

    /** One frame: every queued buffer is filled once and handed back to its listener. */
    private static void renderFrame() {
        List<FrameRequest> due;
        synchronized (lock) {
            // The oneShot flag is never read. Every queued request is filled once and dropped, so
            // a listener gets one frame per addFrameBuffer call whatever its flag.
            due = new ArrayList<>(frameRequests);
            frameRequests.clear();
        }
        for (FrameRequest request : due) {
            // This stub stores freezeFrame, the overlay flags, the surface and the rotations, but
            // nothing here reads them, so none of them changes a rendered frame.
            fillBlank(request.buffer, request.width, request.height);
            try {
                request.callback.onFrameCaptured(request.width, request.height, request.buffer);
            } catch (RuntimeException e) {
                Log.e(TAG, "frame listener failed", e);
            }
        }
    }

    /** Black frame in the planar layout the Java side reads: luma, then the chroma rows. */
    private static void fillBlank(ByteBuffer buffer, int width, int height) {
        int luma = width * height;
        int total = Math.min(buffer.capacity(), luma * 3 / 2);
        // Luma bytes get 16 and the rest get 128. For a 4x2 frame that is 8 bytes of 16, then 4 of
        // 128. A buffer smaller than width*height*3/2 is filled only up to its capacity.
        for (int i = 0; i < total; i++) buffer.put(i, (byte) (i < luma ? 16 : 128));
        buffer.position(0);
        buffer.limit(buffer.capacity());
    }

    static void captureJpeg(int width, int height, int quality, InputManager.FrameCaptureListener callback) {
        renderThread().execute(() -> {
            int w;
            int h;
            synchronized (lock) {
                boolean available = rendererStarted && streamConfigured;
                w = width > 0 ? width : frameWidth;
                h = height > 0 ? height : frameHeight;
                if (!available || w <= 0 || h <= 0) {
                    w = -1;
                }
            }
            if (w < 0) {
                // When no frame is available, the listener gets back the size it asked for, which
                // may be 0, together with null data.
                callback.onFrameCaptured(width, height, null);
                return;
            }
            Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLACK);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            frame.recycle();
            ByteBuffer data = ByteBuffer.allocateDirect(jpeg.size());
            data.put(jpeg.toByteArray());
            data.flip();
            callback.onFrameCaptured(w, h, data);
        });
    }

    // ---------------------------------------------------------------- the library's log pipe

    private static ParcelFileDescriptor[] logPipe;
    private static FileOutputStream logOut;
    private static ExecutorService logThread;
    /** Pipes whose write side was closed; their descriptors belong to the reader. */
    private static final List<ParcelFileDescriptor[]> closedPipes = new ArrayList<>();

    static FileDescriptor logFD() {
        synchronized (lock) {
            if (logPipe == null) {
                try {
                    logPipe = ParcelFileDescriptor.createPipe();
                    logOut = new FileOutputStream(logPipe[1].getFileDescriptor());
                    logThread = Executors.newSingleThreadExecutor(r -> {
                        Thread thread = new Thread(r, "acty-log");
                        thread.setDaemon(true);
                        return thread;
                    });
                } catch (IOException e) {
                    Log.e(TAG, "log pipe unavailable", e);
                    return null;
                }
            }
            return logPipe[0].getFileDescriptor();
        }
    }

    /** Ends the write side: the reader sees the end of the pipe; the read side stays the reader's. */
    static void logClose() {
        synchronized (lock) {
            if (logPipe == null) return;
            FileOutputStream out = logOut;
            ExecutorService thread = logThread;
            closedPipes.add(logPipe);
            logPipe = null;
            logOut = null;
            logThread = null;
            thread.execute(() -> {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            });
            thread.shutdown();
        }
    }

    /** Writes a record (priority, tag, message; ints in native order) to the log pipe if open. */
    static void log(int priority, String message) {
        Log.println(priority, TAG, message);
        synchronized (lock) {
            if (logOut == null) return;
            FileOutputStream out = logOut;
            byte[] tag = TAG.getBytes(StandardCharsets.UTF_8);
            byte[] text = message.getBytes(StandardCharsets.UTF_8);
            ByteBuffer record = ByteBuffer.allocate(12 + tag.length + text.length).order(ByteOrder.nativeOrder());
            record.putInt(priority).putInt(tag.length).put(tag).putInt(text.length).put(text);
            logThread.execute(() -> {
                try {
                    out.write(record.array());
                } catch (IOException ignored) {
                }
            });
        }
    }
}
