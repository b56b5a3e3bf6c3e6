/*
 * Streams frames from one Camera2 device into a SurfaceTexture built on a texture id that native
 * code creates, and tells native code which camera type is active and how to rotate it. The camera
 * list is built in init and again on every availability change. setActiveCamera and resume post
 * cameraOpen to the camera handler, and onOpened then reads the device characteristics, picks
 * frame and still sizes, reports orientation and posts initCameraRendering. initCameraRendering
 * creates the texture, surface and capture session, and its onConfigured calls
 * startCaptureSession, which builds the repeating request from the torch, zoom and mode fields.
 * Callers that restart the session hold the handler's monitor and wait until one of the notifyAll
 * calls on the session paths wakes them. getStreamFrame latches frames into the texture once
 * enough captures of the current sequence have completed.
 */
package com.dorvano.video.backend;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dorvano.utilities.Smartglasses;
import com.dorvano.video.InputBackend;
import com.dorvano.video.InputManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Video stream reader implementation using Camera2 API
 * with native OES texture created internally and
 * exposed for primary rendering.
 * <p>
 * Note: The OES texture is prepared via native code.
 */

public class Camera2OESBackend extends InputBackend {
    private static final String TAG = Camera2OESBackend.class.getName();
    private CameraManager cameraManager = null;
    /**
     * Camera ids in index order: back first, then front, then external. The indices that
     * setActiveCamera takes and activeCamera reports refer to positions in this list.
     */
    private LinkedList<String> cameraIds = new LinkedList<>();
    private CameraDevice activeCameraDevice = null;
    /**
     * Torch state as last requested. It is applied as FLASH_MODE when startCaptureSession rebuilds
     * the request, or through setTorchMode on the first listed camera.
     */
    private boolean torchActive = false;
    /**
     * Non-null only after startCaptureSession has taken a configured session. While it is set,
     * initCameraRendering will not create another one.
     */
    private CameraCaptureSession captureSession = null;
    /**
     * Flag if requested backend is active
     */
    private boolean backendActive = false;
    /**
     * Resolution of output stream
     */
    private int requestedPixelCount = 0;
    /**
     * Number of FPS client requested
     */
    private int requestedFPS = 0;
    /**
     * Size of active frames to receive
     */
    private int frameWidth = 0;
    /**
     * Chosen in updateCameraCharacteristics. These give the texture buffer size in video mode, and
     * 640x480 is used when no size is found.
     */
    private int frameHeight = 0;
    /**
     * Format of active frames
     */
    private int frameFormat;
    /**
     * Size of still images
     */
    private int imageWidth = 0;
    /**
     * Chosen by setupImageFormat. These give the texture buffer size while stillCapture is set.
     */
    private int imageHeight = 0;
    /**
     * Format of still images
     */
    private int imageFormat;

    /**
     * Is flash available for active camera
     */
    private boolean cameraFlashAvailable = false;
    /**
     * Should use the torch of the first camera when the active camera has no flash
     */
    private final boolean useAnyTorch = (Build.PRODUCT.matches("embt4(eu|ww)"));
    /**
     * Flag set if zooming may be used for current device.
     */
    private static boolean useZoom = true;
    /**
     * Flag set if control mode may be used for current device
     */
    private static boolean useControl = true;
    /**
     * Flag set if flash may be used for current device
     */
    private static boolean useFlash = true;

    static {
        // Exact matches against Build.PRODUCT. On a match the crop region is never set, so zoom
        // requests have no effect.
        final String[] zoomBlocklist = {"sdm710", "OnePlus5T", "guamp_retailen"};
        for (int idx = 0; idx < zoomBlocklist.length; idx++) {
            if (zoomBlocklist[idx].equals(Build.PRODUCT)) {
                Log.w(TAG, "Disabling broken camera2 zoom on " + Build.PRODUCT);
                useZoom = false;
                break;
            }
        }

        // Detect BT40 firmware builds with flipped camera
        if ((Build.PRODUCT.matches("embt4(eu|ww)"))
                && (Build.ID.matches(".*_[A-Z]+(1\\.[1-9]|2)\\..*"))) {
            // isBT40CamFlipped is declared further down with no initializer, so static
            // initialization in textual order does not reset this value. The build ID must contain
            // an underscore and capital letters, followed by 1.1 to 1.9 or 2 and then a dot.
            isBT40CamFlipped = true;
        }
    }

    /**
     * Current zoom level requested, this field is used to reapply capture configuration
     * in case capture session needs to be restarted
     */
    private float cameraZoomLevel = 1.0f;
    /**
     * Maximum level of zoom requested
     */
    private float cameraMaxZoomLevel = 1.0f;
    /**
     * Area of camera, required when zooming
     */
    private Rect cameraZoomRect = null;
    /**
     * Device requires the crop region to be set even at 1.0x zoom
     */
    private static boolean cameraZoom10Required = Build.PRODUCT.equals("m300");

    /**
     * Whether the camera supports the still capture template
     */
    private boolean cameraSupportsStillImage = true;

    /**
     * Read from SENSOR_ORIENTATION for the opened device and used in onOpened to compute the
     * rotation passed to native code.
     */
    private int cameraSensorOrientation = 0;

    /**
     * Set once a front camera is seen. onOpened treats index 1 as the front camera only when this
     * is set.
     */
    private boolean hasFrontCamera = false;
    /**
     * Number of back and front entries in cameraIds. Any index at or above this count is the
     * external camera.
     */
    private int internalCameraCount = 0;

    /**
     * Flag if camera opening is in progress
     */
    private boolean cameraOpening = false;

    /**
     * frameSurface wraps cameraTexture, which wraps the native texture id. initCameraRendering
     * creates all three together, and stopCameraRendering releases them together.
     */
    private Surface frameSurface = null;
    private SurfaceTexture cameraTexture = null;
    private int cameraTextureId = 0;

    /**
     * Counts completed captures whose sequence id matches captureSequenceId. The id is -1 while no
     * repeating request is running.
     */
    private int captureFrameIndex = 0;
    private int captureSequenceId = -1;

    /** Set capture session type, true for still image frame, false for video preview  */
    private boolean stillCapture = false;

    /**
     * openCamera passes the camera handler, so these callbacks run on the same thread as
     * cameraOpen and the rendering setup.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice device) {
            // The backend can be paused between openCamera and this callback. In that case the
            // device is closed at once and cameraOpening is cleared, so waitCameraOpen stops
            // waiting.
            if (!backendActive) {
                Log.i(TAG, "onOpened() camera " + device.getId() + " - closing as backend is inactive");
                device.close();
                cameraOpening = false;
                return;
            }

            activeCameraDevice = device;
            // pendingCamera was stored by setActiveCamera before the open, and it becomes the
            // active index only now.
            activeCamera = pendingCamera;
            // This must run before initCameraRendering is posted, because it sets the frame and
            // image sizes that the texture is created with.
            updateCameraCharacteristics();
            // A newly opened device always starts in video preview mode.
            stillCapture = false;
            int extCamOrientationCorrection = 0;
            int cameraOrientationCorrection = 0;

            // The regex matches the products m300, m400 and m4000.
            if (Build.PRODUCT.matches("m[34]00|m4000")) {
                cameraOrientationCorrection = 180;
            } else if (Build.PRODUCT.matches("embt4(eu|ww)")
                    && isBT35Connected) {
                cameraOrientationCorrection = 180;
                extCamOrientationCorrection = 180;
            }
            else if (Smartglasses.CURRENT_DEVICE == Smartglasses.ALMER_ARC
                    || Smartglasses.CURRENT_DEVICE == Smartglasses.ALMER_ARC_V1
                    || Smartglasses.CURRENT_DEVICE == Smartglasses.ALMER_ARC_V2) {
                cameraOrientationCorrection = 180;
            }
            Log.i(TAG, "cameraOrientationCorrection: " + cameraOrientationCorrection +
                    " extCamOrientationCorrection:" + extCamOrientationCorrection);
            // Native camera type is 2 for external, 1 for front and 0 for back. The second
            // argument is a rotation in degrees.
            if (activeCamera >= internalCameraCount) { // external camera
                nativeCameraChanged(2, extCamOrientationCorrection);
            } else if (hasFrontCamera && activeCamera == 1) { // front camera
                // Example: sensor 270, natural rotation 0 and no correction give
                // (270+0+360+0+180)%360 = 90.
                nativeCameraChanged(1, (cameraSensorOrientation
                        + InputManager.getNaturalRotation()
                        + 360 + cameraOrientationCorrection
                        + 180
                ) % 360);
            } else { // back camera
                // Example: sensor 90, natural rotation 90 and correction 180 give
                // (90-90+360+180+180)%360 = 0. The added 360 keeps the sum non-negative before the
                // modulo.
                nativeCameraChanged(0, (cameraSensorOrientation
                        - InputManager.getNaturalRotation()
                        + 360 + cameraOrientationCorrection
                        + 180
                ) % 360);
            }

            Camera2OESBackend.onCameraPositionChanged(activeCamera);

            Log.i(TAG, "onOpened() camera " + device.getId());
            InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::initCameraRendering);
            // Posting defers session setup until this callback returns and onCameraPositionChanged
            // has run.
            InputManager.cameraHandler().post(Camera2OESBackend.this::initCameraRendering);
            startVideoSource();
            // Reports success to the one-shot listener. cameraOpening is cleared last, so a thread
            // in waitCameraOpen resumes only after the state above is in place.
            cameraNotifyCallback(null);
            cameraOpening = false;
        }


        @Override
        public void onClosed(@NonNull CameraDevice device) {
            // Closes of devices that never became active are ignored. One example is a device
            // closed in onOpened while the backend was inactive.
            if ((activeCameraDevice == null)
                    || !activeCameraDevice.getId().equals(device.getId())) {
                return;
            }

            InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::initCameraRendering);
            Log.i(TAG, "onClosed() camera " + device.getId());
            // waitCameraClose polls this field, so clearing it is what releases pause, destroy and
            // setActiveCamera.
            activeCameraDevice = null;
            activeCamera = -1;
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice device) {
            Log.w(TAG, "onDisconnected() camera " + device.getId());
            // The listener is told before the id check, so the disconnect is reported even for a
            // device that is not the active one.
            cameraNotifyCallback("Camera disconnected");
            if ((activeCameraDevice == null)
                    || !activeCameraDevice.getId().equals(device.getId())) {
                return;
            }
            // activeCamera is cleared before cameraClose. onClosed will reset it again once the
            // device finishes closing.
            activeCamera = -1;
            cameraClose();
            Camera2OESBackend.onActiveDeviceRemoved();
        }

        @Override
        public void onError(@NonNull CameraDevice device, int error) {
            Log.w(TAG, "onError() camera " + device.getId() + ": " + error);
            cameraNotifyCallback("Code " + error);
            // Cleared first so that waitCameraOpen ends. The reopen below runs only if a device
            // had become active and a camera id is still selected, and it retries 100 ms after the
            // close.
            cameraOpening = false;
            if (activeCameraDevice != null)
                InputManager.cameraHandler().post(() -> {
                    cameraClose();
                    if (usedCameraId == null)
                        return;
                    InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::cameraOpen);
                    InputManager.cameraHandler().postDelayed(Camera2OESBackend.this::cameraOpen, 100);
                });
        }
    };

    /**
     * Registered in init. Every change in availability rebuilds the whole list, whether a camera
     * appears or disappears.
     */
    private final CameraManager.AvailabilityCallback cameraAvailabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAvailable(@NonNull String cameraId) {
            Log.i(TAG, "onCameraAvailable() camera " + cameraId + " - updateCameraList()");
            updateCameraList();
        }

        @Override
        public void onCameraUnavailable(@NonNull String cameraId) {
            Log.i(TAG, "onCameraUnavailable() camera " + cameraId + " - updateCameraList()");
            updateCameraList();
        }
    };

    /**
     * Detect broken BT40 cameras which need reversed orientation
     */
    private static boolean isBT40CamFlipped;
    /**
     * Set in updateCameraList from the first external camera's id. It selects the 180-degree
     * corrections in onOpened and the back/external swap.
     */
    private boolean isBT35Connected = false;
    /**
     * Camera id chosen by setActiveCamera, or null for an invalid index. A null value stops
     * cameraOpen from being posted by resume and stops the reopen after an error.
     */
    private String usedCameraId = null;
    /**
     * -1 while no device is open. It is set in onOpened and cleared in onClosed and
     * onDisconnected.
     */
    private int activeCamera = -1;
    private int pendingCamera = 1;
    /**
     * One-shot listener: cameraNotifyCallback calls it once and then drops it.
     */
    private InputManager.CameraChangeListener cameraChangeListener = null;

    /*
     * Devices taking still images from the video stream
     */
    private static boolean stillCaptureUsesStream = Build.PRODUCT.equals("HMT-1");

    /*
     * Detect cameras to use, picks first camera of each type.
     */
    private void updateCameraList() {
        String cameraExt = null;
        String cameraFront = null;
        String cameraBack = null;
        boolean cameraBackFlash = false;
        boolean hasRawOutput = false;
        try {
            // Each id is queried separately, so an IllegalArgumentException from one camera skips
            // only that camera.
            for (String cameraId : cameraManager.getCameraIdList()) {
                try {
                    CameraCharacteristics cameraCharacteristics
                            = cameraManager.getCameraCharacteristics(cameraId);
                    boolean flashAvailable = cameraCharacteristics
                            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                    // Cameras with any other LENS_FACING value fall through the switch and are not
                    // listed.
                    switch (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)) {
                        case CameraCharacteristics.LENS_FACING_BACK:
                            // The first back camera is kept unless a later one has flash and the
                            // current one does not. Example: with "0" (no flash) then "2" (flash),
                            // "2" is chosen, and a third camera with flash would not replace it.
                            if ((cameraBack == null) || (!cameraBackFlash && flashAvailable)) {
                                cameraBack = cameraId;
                                cameraBackFlash = flashAvailable;
                            }
                            break;
                        case CameraCharacteristics.LENS_FACING_EXTERNAL:
                            if (cameraExt == null) {
                                // This is evaluated only for the first external camera found. If
                                // none is found, the value from an earlier scan remains.
                                isBT35Connected = isBT40CamFlipped
                                        && cameraId.matches("/dev/video[34]");// BT35 is by 3 or 4
                                if (isBT35Connected) {
                                    StreamConfigurationMap configMap = cameraCharacteristics
                                            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                                    // We check only for raw private or raw10 output
                                    for (int format : configMap.getOutputFormats()) {
                                        // Only RAW_PRIVATE and RAW10 count as raw output here, and
                                        // the scan stops at the first match.
                                        if (format == ImageFormat.RAW_PRIVATE || format == ImageFormat.RAW10) {
                                            hasRawOutput = true;
                                            break;
                                        }
                                    }
                                }
                                cameraExt = cameraId;
                            }
                            break;
                        case CameraCharacteristics.LENS_FACING_FRONT:
                            if (cameraFront == null) {
                                hasFrontCamera = true;
                                cameraFront = cameraId;
                            }
                            break;
                    }
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "updateCameraList() getCameraCharacteristics failed", ex);
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "updateCameraList() failed", e);
        }

        // Swap video/image back camera for broken bt40
        if (isBT40CamFlipped && isBT35Connected && hasRawOutput) {
            // Swap back and external
            String temp = cameraExt;
            // After the swap, index 0 opens the BT35 camera and the external slot holds the
            // internal back camera.
            cameraExt = cameraBack;
            cameraBack = temp;
        }

        // The list is rebuilt from scratch on each call, so a stored index can point to a
        // different camera after a change.
        cameraIds.clear();
        if (cameraBack != null)
            cameraIds.add(cameraBack);
        if (cameraFront != null)
            cameraIds.add(cameraFront);
        // Counted before the external camera is added, which is what lets onOpened recognise an
        // external index.
        internalCameraCount = cameraIds.size();
        if (cameraExt != null)
            cameraIds.add(cameraExt);
        // Called on every rebuild, including when the count has not changed.
        onCameraCountChanged();
    }

    @Override
    public Activity setActivity(Activity beClass) {
        return super.setActivity(beClass);
    }

    @Override
    public void init() {
        // The activity must already be set. cameraManager must be assigned before updateCameraList
        // runs, since the list is read from it.
        cameraManager = (CameraManager) activity.get().getSystemService(Context.CAMERA_SERVICE);
        // Monitor camera state
        cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, null);
        // Update list of available camera devices
        updateCameraList();
    }


    /**
     * Called from onConfigured, from the torch and zoom setters, and from its own retry. Each call
     * rebuilds the repeating request from the current fields, which is how torch and zoom changes
     * reach the camera.
     */
    private void startCaptureSession(CameraCaptureSession session) {
        try {
            // Pending captures on the current session are dropped before its repeating request is
            // replaced.
            if (captureSession != null)
                captureSession.abortCaptures();
            if (activeCameraDevice == null) {
                Log.i(TAG, "initCameraRendering() - createCaptureRequest() ignored - no active device");
                // Signalled here too, since the return skips the signal at the end.
                synchronized (InputManager.cameraHandler()) {
                    InputManager.cameraHandler().notifyAll();
                }
                return;
            }
            captureSession = session;
            // The still template is used only when still capture is requested and the device
            // supports it. Otherwise the preview template is used.
            final CaptureRequest.Builder requestBuilder = activeCameraDevice.createCaptureRequest(
                    ((stillCapture && cameraSupportsStillImage)
                            ? CameraDevice.TEMPLATE_STILL_CAPTURE : CameraDevice.TEMPLATE_PREVIEW));
            // Setup camera control
            if (useControl) {
                requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            }
            // Setup camera flash
            if (useFlash && cameraFlashAvailable)
                requestBuilder.set(CaptureRequest.FLASH_MODE, torchActive ?
                        CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);

            /**
             * Clamp zoom level to maximum
             */
            if (cameraZoomLevel > cameraMaxZoomLevel) {
                // The stored level itself is clamped, so later rebuilds and log lines use the
                // clamped value.
                cameraZoomLevel = cameraMaxZoomLevel;
                Log.i(TAG, "Clamping zoom factor to '" + cameraZoomLevel + "x'.");
            }
            // Setup camera zoom
            if (useZoom && cameraZoomRect != null) {
                // At 1.0x the crop region is left unset unless the device is m300.
                if (cameraZoomLevel != 1.0f || cameraZoom10Required) {
                    // The inset on each side is this share of the active array. Example: at 2x the
                    // ratio is 0.25, so a 4000x3000 array loses 1000 and 750 per side, giving a
                    // centred 2000x1500 crop. At 4x the ratio is 0.375, giving 1000x750.
                    float zoomRatio = 0.5f - 0.5f / cameraZoomLevel;
                    Rect zoomRect = new Rect(cameraZoomRect);
                    zoomRect.inset((int) (cameraZoomRect.width() * zoomRatio),
                            (int) (cameraZoomRect.height() * zoomRatio));
                    requestBuilder.set(
                            CaptureRequest.SCALER_CROP_REGION, zoomRect);
                }
            }
            // Add target surface to request
            requestBuilder.addTarget(frameSurface);
            Log.i(TAG, "initCameraRendering() - createCaptureRequest() replacing seqId:" + captureSequenceId + " frames:" + captureFrameIndex);
            // Resetting the count makes getStreamFrame wait again for the first frames of the new
            // sequence.
            captureFrameIndex = 0;
            // The returned sequence id is stored so that onCaptureCompleted ignores results still
            // arriving from the replaced request.
            captureSequenceId = captureSession.setRepeatingRequest(requestBuilder.build(),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                                       CaptureRequest request,
                                                       TotalCaptureResult result) {
                            if (captureSequenceId != result.getSequenceId())
                                return;
                            captureFrameIndex++;
                        }

                        @Override
                        public void onCaptureFailed(@NonNull CameraCaptureSession session,
                                                    @NonNull CaptureRequest request,
                                                    @NonNull CaptureFailure failure) {
                            Log.i(TAG, "captureSession::onCaptureFailed()"
                                    + " seqId:" + captureSequenceId
                                    + " reason:" + failure.getReason()
                                    + " " + failure);
                        }
                    }, InputManager.cameraHandler());
            Log.i(TAG, "initCameraRendering() - createCaptureRequest() completed seqId:" + captureSequenceId);
        } catch (Throwable e) {
            // Clearing the session lets a later initCameraRendering create a new one.
            captureSession = null;
            Log.e(TAG, "initCameraRendering() - createCaptureRequest() failed", e);
            // On failure, the same session is retried after 100 ms, unless it is no longer
            // active. The notify below still runs, so a thread blocked in switchFrameMode or
            // reconfigureStream wakes even though no request is running yet.
            if (!(e instanceof IllegalStateException))
                InputManager.cameraHandler().postDelayed(() -> startCaptureSession(session), 100);
        }
        // This wakes threads waiting on the handler in switchFrameMode or reconfigureStream. It
        // runs on every path but the early return for a missing device, which signals itself.
        synchronized (InputManager.cameraHandler()) {
            InputManager.cameraHandler().notifyAll();
        }
    }

    @Override
    public Size getImageSize() {
        // Returns 0x0 until a camera has been opened. After that it is at least the 1920x1080
        // fallback.
        return new Size(imageWidth, imageHeight);
    }

    @Override
    public Size getFrameSize() {
        return new Size(frameWidth, frameHeight);
    }

    /**
     * Desired formats are checked in the order given, not in the order the device lists them.
     * Example: available {JPEG, NV21, YUV_420_888} with desired (YUV_420_888, NV21) gives
     * YUV_420_888. Returns 0 when none match.
     */
    private int firstFormat(int[] availableFormats, int... desiredFormats) {
        for (int desiredFormat : desiredFormats) {
            for (int availableFormat : availableFormats) {
                if (availableFormat == desiredFormat)
                    return desiredFormat;
            }
        }
        return 0;
    }

    /**
     * The parameter loop variable shadows the field, hence this.imageFormat inside the loop.
     * Formats are tried in argument order, and a later format wins only with a strictly smaller
     * pixel distance.
     */
    private void setupImageFormat(StreamConfigurationMap configMap, int... imageFormats) {
        imageFormat = 0;
        imageHeight = 0;
        imageWidth = 0;
        int imageAspect = 13;
        int finalResolution = 5332000;
        int minDistance = Integer.MAX_VALUE;
        for (int imageFormat : imageFormats) {
            Size[] availableSizes = configMap.getOutputSizes(imageFormat);
            if (availableSizes == null)
                continue;
            for (Size size : availableSizes) {
                // Integer ratio times ten: 16:9 gives 17 and 4:3 gives 13. Against 13, only sizes
                // whose ratio exceeds 113 are skipped.
                int ratio = 10 * size.getWidth() / size.getHeight();
                int aspectDiff = Math.abs(imageAspect - ratio);
                if (aspectDiff > 100)
                    continue;
                // Example: 2560x1920 is 416,800 pixels from 5,332,000, while 1920x1080 is
                // 3,258,400 away, so 2560x1920 wins.
                int distance = Math.abs(
                        size.getWidth() * size.getHeight() - finalResolution);
                if (distance >= minDistance)
                    continue;
                imageWidth = size.getWidth();
                imageHeight = size.getHeight();
                this.imageFormat = imageFormat;
                minDistance = distance;
            }
        }
        // No format had any listed size, so 1920x1080 JPEG is assumed.
        if (imageWidth == 0) {
            Log.e(TAG, "setupImageFormat() no still image resolution found.");
            imageWidth = 1920;
            imageHeight = 1080;
            imageFormat = ImageFormat.JPEG;
        }
    }

    private void updateCameraCharacteristics() {
        // HMT-1 takes still images from the stream, so its stream is fixed at 1920x1080 pixels
        // whatever the requested count.
        requestedPixelCount = (stillCaptureUsesStream) ? (1920 * 1080) : InputManager.getStreamPixelCount();
        requestedFPS = InputManager.getStreamFPS();
        try {
            CameraCharacteristics cameraCharacteristics
                    = cameraManager.getCameraCharacteristics(activeCameraDevice.getId());
            List<Integer> hwInfo = new LinkedList<>();
            // Capabilities are copied into a list so that the contains checks below can be used.
            int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (capabilities != null) {
                for (int capability : capabilities) {
                    hwInfo.add(capability);
                }
            }
            // Detect basic capabilities
            cameraFlashAvailable = cameraCharacteristics
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // Upper bound for the clamp in startCaptureSession.
            cameraMaxZoomLevel = cameraCharacteristics.get(
                    CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            // Active sensor array, used as the base rectangle for the crop region.
            cameraZoomRect = cameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            cameraSensorOrientation = cameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_ORIENTATION);
            Log.i(TAG, "cameraSensorOrientation: " + cameraSensorOrientation);
            // Still capture is treated as unsupported only when the camera has depth output and is
            // not backward compatible.
            cameraSupportsStillImage = !hwInfo.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT)
                    || hwInfo.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);
            // Detect and create streaming output format
            StreamConfigurationMap configMap = cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Reset before the lookup so that a failure caught below leaves zeros rather than the
            // previous camera's size.
            frameFormat = 0;
            frameHeight = 0;
            frameWidth = 0;
            // Log all available resolutions
            for (int testFormat : configMap.getOutputFormats()) {

                // Builds a log line only and has no effect on the selection.
                StringBuilder resoBuilder = new StringBuilder();
                for (Size kek : configMap.getOutputSizes(testFormat)) {
                    if (resoBuilder.length() > 0) {
                        resoBuilder.append(", ");
                    }
                    resoBuilder.append(kek.toString());
                }
                Log.i(TAG, "Supported sizes (0x"
                        + Integer.toHexString(testFormat) + "): " + resoBuilder);
            }
            // YUV_420_888 is preferred and NV21 is the fallback. A result of 0 means neither is
            // offered.
            frameFormat = firstFormat(configMap.getOutputFormats(),
                    ImageFormat.YUV_420_888, // 35
                    ImageFormat.NV21);        // 17
            Size frameSizes[] = configMap.getOutputSizes(frameFormat);
            // The full size list is reported before any filtering.
            onResolutionListChanged(frameSizes); // report available resolutions
            // A preferred width of 0 means no preference, and the automatic pick below runs.
            frameWidth = preferredStreamFrameWidth();
            frameHeight = preferredStreamFrameHeight();
            // Pick a frame size if no preferred one is set
            if (frameWidth == 0) {
                // Only sizes up to 1920x1080 are considered. Sizes grow to the largest seen until
                // one passes highPF, then shrink to the smallest that still passes. Example:
                // [1920x1080, 1280x720, 640x480] with 921,600 requested picks 1280x720, and the
                // ascending order of the same sizes also ends at 1280x720.
                int frameAspectError = 100;
                boolean highFPS = false;
                for (Size frameSize : frameSizes) {
                    if (frameSize.getWidth() > 1920
                            || frameSize.getHeight() > 1080) {
                        continue;
                    }
                    // Aspect error against 17 (16:9): 4:3 gives 17-13 = 4.
                    int aspectDiff =
                            17 - (frameSize.getWidth() * 10 / frameSize.getHeight());
                    // Wider than 17:10 is penalized more
                    if (aspectDiff < 0) {
                        // Ratios above 17 are scaled by 1.5. Example: 2:1 gives 17-20 = -3, then
                        // (-3*-3)/2 = 4.
                        aspectDiff = (aspectDiff * -3) / 2;
                    }
                    // A size passes when its aspect error is no worse than the current one, it has
                    // at least the requested pixels, and its width is a multiple of 8.
                    boolean highPF =
                            ((aspectDiff <= frameAspectError)
                                    && ((frameSize.getWidth() * frameSize.getHeight())
                                    >= requestedPixelCount)
                                    && (frameSize.getWidth() % 8 == 0)
                            );
                    // With no candidate, nothing is skipped. Before a passing candidate, only
                    // sizes at least as large in both dimensions are accepted. After one, only
                    // passing sizes no larger in either dimension are accepted.
                    if ((frameWidth == 0) ?
                            ((frameSize.getWidth() <  frameWidth
                            || frameSize.getHeight() < frameHeight))
                            : (!highFPS) ?
                            (frameSize.getWidth() <  frameWidth
                                            || frameSize.getHeight() < frameHeight)
                            : (!highPF ||
                                            (frameSize.getWidth() >  frameWidth
                                            || frameSize.getHeight() > frameHeight) )
                    ) { // skip sizes not better than current candidate
                        continue;
                    }
                    frameWidth = frameSize.getWidth();
                    frameHeight = frameSize.getHeight();
                    frameAspectError = aspectDiff;
                    highFPS = highPF;
                }
            }
            // No size fit within 1920x1080, or the list was empty.
            if (frameWidth == 0) {
                frameWidth = 640;
                frameHeight = 480;
            }
            // Still sizes prefer YUV_420_888, then NV21, then JPEG.
            setupImageFormat(configMap, ImageFormat.YUV_420_888, ImageFormat.NV21, ImageFormat.JPEG);
            Log.i(TAG, "updateCameraCharacteristics()"
                    + " frame(0x" + Integer.toHexString(frameFormat) + "):" + frameWidth + "x" + frameHeight
                    + " image(0x" + Integer.toHexString(imageFormat) + "):" + imageWidth + "x" + imageHeight
                    + " flash:" + cameraFlashAvailable + " still:" + cameraSupportsStillImage);
        } catch (Throwable e) {
            Log.e(TAG, "updateCameraCharacteristics() failed", e);
        }
    }


    /**
     * Latch the current camera frame into the OES texture,
     * waiting for the first frames of a new capture sequence.
     *
     * @param mTexMatrix array to receive the texture transform matrix
     */
    private void getStreamFrame(float[] mTexMatrix) {
        // Without a texture there is nothing to latch, and the matrix is left unchanged.
        if (cameraTexture == null) {
            Log.w(TAG, "getStreamFrame() - null texture");
            return;
        }
        try {
            // Polls every 50 ms for up to 2 seconds until 5 captures of the current sequence have
            // completed. After the timeout it latches anyway.
            if (captureFrameIndex < 5) {
                // Keep waiting until first 5 frames from preview stream are received
                for (long mlTimeout = System.currentTimeMillis() + 2000;
                     (captureFrameIndex < 5)
                             && (mlTimeout >= System.currentTimeMillis()); ) {
                    Thread.sleep(50);
                }
            }
            // SurfaceTexture.updateTexImage needs the GL context that owns the texture to be
            // current on the calling thread.
            cameraTexture.updateTexImage();
            cameraTexture.getTransformMatrix(mTexMatrix);
        } catch (Throwable e) {
            Log.e(TAG, "getStreamFrame() - updateTexImage() failed", e);
        }
    }

    /**
     * Re-initialize camera capture session in response to capturing switching
     *
     * @param mlStillCapture true for still capture with preview
     */
    private void switchFrameMode(boolean mlStillCapture) {
        // On HMT-1 the session stays as it is, so stillCapture never changes here.
        if (stillCaptureUsesStream) {
            // Do not restart the session
            return;
        }
        if (stillCapture == mlStillCapture) {
            //Already requested
            return;
        }
        // Set before the restart so that initCameraRendering sizes the texture for still images
        // instead of video frames.
        stillCapture = mlStillCapture;
        nativeCameraReset();
        // Wait for new handler with session to be initiated
        try {
            // The monitor is taken before posting. The handler thread's notifyAll needs this
            // monitor, so it cannot run until wait() releases it, and the wakeup cannot be missed.
            synchronized (InputManager.cameraHandler()) {
                stopCameraRendering();
                InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::initCameraRendering);
                InputManager.cameraHandler().post(Camera2OESBackend.this::initCameraRendering);
                InputManager.cameraHandler().wait();
                Log.i(TAG, "switchFrameMode() finished");
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "switchFrameMode() interrupted");
        }
    }

    /**
     * Order matters: the request is stopped and aborted before the surface and texture it targets
     * are released.
     */
    private void stopCameraRendering() {
        try {
            if (captureSession != null) {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
                captureSession = null;
            }
        } catch (Throwable e) {
            captureSession = null;
            Log.e(TAG, "stopCameraRendering() failed", e);
        }
        if (frameSurface != null) {
            frameSurface.release();
            frameSurface = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
            // Native code is told with a 0x0 size once the Java texture wrapper is released.
            nativeFrameTexture(0, 0);
            cameraTextureId = 0;
        }
        // Resetting these makes getStreamFrame wait again after the next session starts.
        captureSequenceId = -1;
        captureFrameIndex = 0;
        Log.w(TAG, "stopCameraRendering() completed");
    }

    /**
     * Runs on the camera handler. It does nothing before onOpened, and nothing while a session
     * exists, so repeated posts are harmless.
     */
    private void initCameraRendering() {
        if (activeCameraDevice == null) {
            Log.w(TAG, "initCameraRendering() camera not yet opened");
            return;
        }
        if (captureSession != null) {
            Log.i(TAG, "initCameraRendering() ignored - session already exists");
            return;
        }
        if (frameSurface == null) {
            // Create server texture and bind surface with it
            if (stillCapture) {
                // The texture is sized for still images in still mode and for stream frames
                // otherwise.
                cameraTextureId = nativeFrameTexture(imageWidth, imageHeight);
            } else {
                cameraTextureId = nativeFrameTexture(frameWidth, frameHeight);
            }
            // A texture id of 0 is treated as not yet available, and setup is retried every 50 ms
            // until native code returns one.
            if (cameraTextureId == 0) {
                Log.i(TAG, "initCameraRendering() - delaying init - OES texId unavailable");
                InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::initCameraRendering);
                InputManager.cameraHandler().postDelayed(Camera2OESBackend.this::initCameraRendering, 50);
                return;
            }
            cameraTexture = new SurfaceTexture(cameraTextureId);
            if (stillCapture) {
                cameraTexture.setDefaultBufferSize(imageWidth, imageHeight);
            } else {
                cameraTexture.setDefaultBufferSize(frameWidth, frameHeight);
            }
            frameSurface = new Surface(cameraTexture);
            Log.i(TAG, "initCameraRendering() - OES surface created - texId:" + cameraTextureId);
        }

        // Create capture session using previously created surface : createCaptureSession
        try {
            LinkedList<Surface> mlSurfaces = new LinkedList<>();
            mlSurfaces.add(frameSurface);
            // The session has a single output surface, the same one that startCaptureSession
            // targets in every request.
            activeCameraDevice.createCaptureSession(mlSurfaces,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            Log.i(TAG, "initCameraRendering() - createCaptureSession() configured");
                            startCaptureSession(session);
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Log.e(TAG, "initCameraRendering() - createCaptureSession() failed for some reason");
                            // Wakes threads waiting in switchFrameMode or reconfigureStream even
                            // though no session was configured.
                            synchronized (InputManager.cameraHandler()) {
                                InputManager.cameraHandler().notifyAll();
                            }
                        }
                    }, InputManager.cameraHandler());
            Log.i(TAG, "initCameraRendering() - createCaptureSession() completed");
        } catch (Throwable mle) {
            Log.e(TAG, "initCameraRendering() - createCaptureSession() failed", mle);
            synchronized (InputManager.cameraHandler()) {
                InputManager.cameraHandler().notifyAll();
            }
        }
    }


    /**
     * Busy-yields for at most 3 seconds while an open is in flight. The flag is cleared by
     * onOpened or onError.
     */
    private void waitCameraOpen() {
        for (long mliTimeout = System.currentTimeMillis() + 3000;
             cameraOpening && (mliTimeout >= System.currentTimeMillis()); ) {
            Thread.yield();
        }
    }

    /**
     * Busy-yields for at most 3 seconds until onClosed clears activeCameraDevice.
     */
    private void waitCameraClose() {
        for (long mliTimeout = System.currentTimeMillis() + 3000;
             (activeCameraDevice != null) && (mliTimeout >= System.currentTimeMillis()); ) {
            Thread.yield();
        }
    }

    @Override
    public void resume() {
        // Native code is started before the flag is set. The last selected camera is reopened only
        // if one was chosen.
        nativeStart();
        backendActive = true;
        if (usedCameraId != null) {
            InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::cameraOpen);
            InputManager.cameraHandler().post(Camera2OESBackend.this::cameraOpen);
            waitCameraOpen();
        }
    }

    @Override
    public void pause() {
        // Cleared first so that an onOpened arriving during the pause closes its device.
        backendActive = false;
        if (activeCameraDevice != null) {
            InputManager.cameraHandler().post(Camera2OESBackend.this::cameraClose);
            waitCameraClose();
        }
        nativeStop();
    }


    @Override
    public void destroy() {
        // Cleared first so that a pending cameraOpen or onOpened does not keep a device open.
        // waitCameraClose returns at once when no device is active.
        backendActive = false;
        if (cameraManager != null)
            cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);
        if (activeCameraDevice != null) {
            InputManager.cameraHandler().post(Camera2OESBackend.this::cameraClose);
        }
        waitCameraClose();
    }

    @Override
    public void reconfigureStream() {
        // Example: on HMT-1 both this value and requestedPixelCount are 1920*1080, so the stream
        // is never reconfigured there.
        int pixelCount = (stillCaptureUsesStream) ?
                (1920 * 1080) : InputManager.getStreamPixelCount();
        if ((activeCameraDevice == null)
                || (requestedPixelCount == pixelCount))
            return;

        nativeCameraReset();
        // Wait for new handler with session to be initiated
        try {
            synchronized (InputManager.cameraHandler()) {
                stopCameraRendering();
                // The sizes are recomputed before initCameraRendering is posted, so the new
                // texture uses the new frame size.
                updateCameraCharacteristics();
                InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::initCameraRendering);
                InputManager.cameraHandler().post(Camera2OESBackend.this::initCameraRendering);
                InputManager.cameraHandler().wait();
            }
        } catch (InterruptedException e) {
        }
    }

    @Override
    public int getActiveCamera() {
        return activeCamera;
    }

    @Override
    public int getCameraCount() {
        return cameraIds.size();
    }

    /**
     * Passing null reports success, and any other string is an error message. The listener is
     * called at most once per setActiveCamera.
     */
    private void cameraNotifyCallback(String error) {
        if (cameraChangeListener == null) {
            return;
        }
        cameraChangeListener.onCameraChange(activeCamera, error);
        cameraChangeListener = null;
    }

    /**
     * Runs on the camera handler. While an open is in flight it reposts itself, and onOpened
     * cannot interleave because it runs on this same handler.
     */
    private void cameraOpen() {
        if (!backendActive){
            return;
        }
        if ((activeCameraDevice != null)
                && activeCameraDevice.getId().equals(usedCameraId)) {
            Log.i(TAG, "cameraOpen() camera " + usedCameraId + " already active");
            return;
        }

        if (cameraOpening){
            InputManager.cameraHandler().post(Camera2OESBackend.this::cameraOpen);
            return; // handle later
        }

        try {
            // The id can be missing while the list is being rebuilt, so this retries every 100 ms
            // until the availability callback lists it again.
            if (!cameraIds.contains(usedCameraId)){
                Log.w(TAG, "cameraOpen() the device is unavailable.. try later");
                InputManager.cameraHandler().postDelayed(Camera2OESBackend.this::cameraOpen, 100);
                return;
            }
            Log.i(TAG, "cameraOpen() using " + usedCameraId);
            cameraManager.openCamera(usedCameraId,
                    cameraStateCallback,
                    InputManager.cameraHandler());
            // Set after openCamera returns. onOpened runs later on this same handler, so the flag
            // is always set before it is read there.
            cameraOpening = true;
        } catch (Throwable e) {
            Log.e(TAG, "cameraOpen() failed", e);
            // Each failure is reported to the listener if one is still pending, and the open is
            // retried every 100 ms while the backend is active.
            cameraNotifyCallback(e.getMessage());
            InputManager.cameraHandler().postDelayed(Camera2OESBackend.this::cameraOpen, 100);
        }
    }

    /**
     * activeCameraDevice is not cleared here. It stays set until onClosed runs, which is what
     * waitCameraClose waits for.
     */
    private void cameraClose() {
        stopCameraRendering();
        if (activeCameraDevice != null) {
            Log.i(TAG, "closing camera " + activeCameraDevice.getId());
            activeCameraDevice.close();
            stopVideoSource();
            nativeCameraClosed();
            stillCapture = false;
        }
    }

    /**
     * Takes an index into cameraIds. An out-of-range index clears usedCameraId, which also stops
     * later reopen attempts.
     */
    @Override
    public void setActiveCamera(int cameraIdx, InputManager.CameraChangeListener callback) {
        cameraChangeListener = callback;

        // Resolve camera id for the requested index
        this.usedCameraId = (cameraIdx >= 0 && cameraIdx < cameraIds.size())
                ? cameraIds.get(cameraIdx) : null;

        String errorMessage = (usedCameraId == null) ? "Invalid camera requested" : null;
        // Requesting the already active index reports success with a null message and changes
        // nothing else.
        if ((cameraIdx == activeCamera) || (errorMessage != null)) {
            Log.w(TAG, "setActiveCamera() idx:" + cameraIdx + " failed:" + errorMessage);
            cameraNotifyCallback(errorMessage);
            return;
        }

        stopVideoSource();
        // onOpened reads this to set activeCamera once the new device is open.
        pendingCamera = cameraIdx;
        Log.i(TAG, "setActiveCamera() idx:" + cameraIdx + " id:" + usedCameraId);
        if (activeCameraDevice != null) {
            InputManager.cameraHandler().post(Camera2OESBackend.this::cameraClose);
        }
        // While inactive, the choice is only recorded, and resume opens it later.
        if (backendActive) {
            waitCameraClose();
            InputManager.cameraHandler().removeCallbacks(Camera2OESBackend.this::cameraOpen);
            InputManager.cameraHandler().post(Camera2OESBackend.this::cameraOpen);
            waitCameraOpen();
        }
    }

    /**
     * Returns true when the torch ends in the requested state, and false when it could not be
     * changed.
     */
    @Override
    public boolean toggleTorch(boolean active) {
        if (isTorchActive() == active) {
            return true;
        }
        if (!useAnyTorch
                && ((activeCameraDevice == null)
                || !cameraFlashAvailable)) {
            Log.e(TAG, "toggleTorch() failed: no active device or flash unavailable");
            return false;
        }

        try {
            torchActive = active;
            // On the devices matched by useAnyTorch, when the active camera has no flash, the
            // first listed camera's torch is driven directly. This needs API level 23, a listed
            // camera and a flash on that camera.
            if (useAnyTorch && !cameraFlashAvailable) {
                String cameraId = cameraIds.peekFirst();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || cameraId == null
                        || !cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                ){
                    torchActive = false;
                } else {
                    cameraManager.setTorchMode(cameraId, active);
                }
            } else if (captureSession != null) {
                // The new FLASH_MODE reaches the camera only when the request is rebuilt on the
                // handler. The session is checked again there because it may be gone by the time
                // the post runs.
                InputManager.cameraHandler().post(() -> {
                    if (captureSession != null)
                        startCaptureSession(captureSession);
                });
            } else {
                // With no session the torch cannot be applied, so the state is reverted and the
                // call returns false.
                torchActive = false;
            }
            return (torchActive == active);
        } catch (Throwable e) {
            Log.w(TAG, "toggleTorch() failed: " + e);
            return false;
        }
    }

    @Override
    public boolean isTorchActive() {
        return torchActive;
    }

    @Override
    public void setCameraZoomLevel(float level) {
        // Stored even without a session, so the next session uses it. Clamping to the maximum
        // happens in startCaptureSession.
        cameraZoomLevel = level;
        if (captureSession != null)
            InputManager.cameraHandler().post(() -> startCaptureSession(captureSession));
        Log.i(TAG, "Setting zoom factor to '" + cameraZoomLevel + "x'.");
    }

    /**
     * cameraType is 0, 1 or 2 for back, front or external, as chosen in onOpened. setting is the
     * rotation in degrees.
     */
    private native void nativeCameraChanged(int cameraType, int setting);

    private native void nativeCameraClosed();

    private native void nativeCameraReset();

    private native void nativeStart();

    private native void nativeStop();

    /**
     * Returns the id of the texture to wrap in a SurfaceTexture. initCameraRendering treats 0 as
     * not yet available.
     */
    private native int nativeFrameTexture(int width, int height);
}
