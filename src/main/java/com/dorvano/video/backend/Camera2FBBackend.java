/*
 * Feeds Android camera2 frames to native code through an ImageReader, switching between a
 * streaming frame size and a larger still-image size on request. Cameras are kept in a list
 * ordered back, front, then external, which is rebuilt whenever availability changes;
 * setActiveCamera picks an index, and cameraOpen and cameraClose run on the shared camera handler.
 * Once a device opens, its characteristics choose frame and image sizes, initCameraRendering
 * builds a reader and capture session, and startCaptureSession issues a repeating request with
 * flash, zoom and auto-control settings. Calling threads either block on the handler's monitor
 * until notifyAll ends a session attempt, or poll cameraOpening and activeCameraDevice with
 * timeouts.
 */
package com.dorvano.video.backend;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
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
import android.media.ImageReader;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.video.InputBackend;
import com.dorvano.video.InputManager;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("MissingPermission")
public class Camera2FBBackend extends InputBackend {
	/**
	 * Device-wide switches fixed once in the static initializer from Build.PRODUCT and Build.ID;
	 * they gate auto control, flash, crop-region zoom, the external-camera swap and the rotation
	 * reported to native code.
	 */
	private static final boolean useControl;
	private static final boolean useFlash;
	private static final boolean useZoom;
	private static final boolean isBT40CamFlipped;
	private static final int cameraNaturalRotationOffset;
	private static final boolean cameraZoom10Required;
	private static final String TAG = Camera2FBBackend.class.getName();
	private CameraManager cameraManager = null;
	/**
	 * Camera ids indexed by the public camera number: back camera first, then front, then
	 * external; rebuilt from scratch by updateCameraList.
	 */
	private LinkedList<String> cameraIds = new LinkedList<>();
	private CameraDevice activeCameraDevice = null;
	private boolean torchActive = false;
	private ImageReader imageReader = null;
	private CameraCaptureSession captureSession = null;
	private boolean backendActive = false;
	/**
	 * Stream pixel count read in updateCameraCharacteristics; reconfigureStream compares it with
	 * the current value and rebuilds the stream only when they differ.
	 */
	private int requestedPixelCount = 0;
	private int requestedFPS = 0;
	/**
	 * Streaming size and format, used by the reader while stillCapture is false.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int frameFormat;
	/**
	 * Still-image size and format chosen by setupImageFormat, used by the reader while
	 * stillCapture is true.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int imageFormat;
	private boolean cameraFlashAvailable = false;
	/**
	 * Uses the same product pattern as the static initializer; it lets toggleTorch fall back to
	 * the first listed camera's torch when the active camera has no flash.
	 */
	private final boolean useAnyTorch = Build.PRODUCT.matches("embt4(eu|ww)");
	private float cameraZoomLevel = 1;
	private float cameraMaxZoomLevel = 1;
	/**
	 * Sensor active array rectangle; zoom crops are inset from it.
	 */
	private Rect cameraZoomRect = null;
	private boolean cameraSupportsStillImage = true;
	private int cameraSensorOrientation = 0;
	private boolean hasFrontCamera = false;
	/**
	 * Number of back and front cameras found; any index at or above it is the external camera.
	 */
	private int internalCameraCount = 0;
	/**
	 * True from openCamera until the state callback settles; waitCameraOpen spins on it and
	 * cameraOpen reposts itself while it is set.
	 */
	private boolean cameraOpening = false;
	/**
	 * Counts completed results of the current repeating request only, matched through
	 * captureSequenceId; switchFrameMode waits for five of them.
	 */
	private int captureFrameIndex = 0;
	private int captureSequenceId = -1;
	private boolean stillCapture = false;
	/**
	 * Runs on the camera handler, since cameraOpen passes that handler to openCamera.
	 */
	private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(@NonNull CameraDevice camera) {
			// A device that finishes opening after pause or destroy is closed at once instead of
			// being adopted.
			if (!backendActive) {
				Log.i(TAG, "onOpened() camera " + camera.getId() + " - closing as backend is inactive");
				camera.close();
				cameraOpening = false;
				return;
			}

			activeCameraDevice = camera;
			// The index set by setActiveCamera becomes active only once the open succeeds.
			activeCamera = pendingCamera;

			// Sizes must be read before rendering starts, because setupImageReader uses them; each
			// new device starts in streaming mode.
			updateCameraCharacteristics();
			stillCapture = false;

			// Reports the source kind (0 back, 1 front, 2 external) and rotation to native code.
			// For external cameras the display's natural rotation is subtracted: with offset 0 and
			// natural rotation 90, (360 + 0 - 90) % 360 = 270. The front camera is the last
			// internal slot because it is added after the back camera.
			if (activeCamera >= internalCameraCount) {
				// external camera
				nativeCameraChanged(2,
				                    (360 + cameraNaturalRotationOffset - InputManager.getNaturalRotation()) % 360);
			}
			else if (hasFrontCamera && activeCamera == internalCameraCount - 1) {
				// front camera
				nativeCameraChanged(1, cameraNaturalRotationOffset);
			}
			else {
				// back camera
				nativeCameraChanged(0, cameraNaturalRotationOffset);
			}

			onCameraPositionChanged(activeCamera);

			Log.i(TAG, "onOpened() camera " + camera.getId());
			// Rendering setup is posted so it runs on the handler after this callback returns.
			Runnable stopCaptureTimer = () -> initCameraRendering();
			InputManager.cameraHandler().removeCallbacks(stopCaptureTimer);
			InputManager.cameraHandler().post(stopCaptureTimer);

			startVideoSource();
			// Reports success to a pending listener, which is then dropped.
			cameraNotifyCallback(null);
			cameraOpening = false;
		}

		@Override
		public void onClosed(@NonNull CameraDevice camera) {
			// Only the tracked device clears state; closes of other devices are ignored here.
			// Clearing activeCameraDevice is what ends waitCameraClose.
			if ((activeCameraDevice != null) && activeCameraDevice.getId().equals(camera.getId())) {
				Runnable stopCaptureTimer = () -> initCameraRendering();
				InputManager.cameraHandler().removeCallbacks(stopCaptureTimer);

				Log.i(TAG, "onClosed() camera " + camera.getId());

				activeCameraDevice = null;
				activeCamera = -1;
			}
		}

		@Override
		public void onDisconnected(@NonNull CameraDevice camera) {
			Log.w(TAG, "onDisconnected() camera " + camera.getId());
			// The active device is torn down and the base class told; any other device is a
			// pending open, so it is closed and the opening flag cleared.
			cameraNotifyCallback("Camera disconnected");

			if ((activeCameraDevice != null) && activeCameraDevice.getId().equals(camera.getId())) {
				activeCamera = -1;

				cameraClose();
				onActiveDeviceRemoved();
			}
			else {
				camera.close();
				cameraOpening = false;
			}
		}

		@Override
		public void onError(@NonNull CameraDevice camera, int error) {
			Log.w(TAG, "onError() camera " + camera.getId() + ": " + error);
			cameraNotifyCallback("Code " + error);
			cameraOpening = false;

			// Only an open device triggers recovery: it is closed on the handler and reopened 100
			// ms later while a camera id is still selected.
			if (activeCameraDevice != null) {
				InputManager.cameraHandler().post(() -> {
					cameraClose();
					if (usedCameraId != null) {
						Runnable reopenTimer = () -> cameraOpen();
						InputManager.cameraHandler().removeCallbacks(reopenTimer);
						InputManager.cameraHandler().postDelayed(reopenTimer, 100);
					}
				});
			}
		}
	};

	/**
	 * Any availability change rebuilds the whole camera list.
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
	 * Session creation finishes here, asynchronously from initCameraRendering; a failure wakes
	 * threads waiting on the handler monitor so they don't block.
	 */
	private final CameraCaptureSession.StateCallback captureCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(@NonNull CameraCaptureSession session) {
			Log.i(TAG, "initCameraRendering() - createCaptureSession() configured");
			startCaptureSession(session);
		}

		@Override
		public void onConfigureFailed(@NonNull CameraCaptureSession session) {
			Log.e(TAG, "initCameraRendering() - createCaptureSession() failed for some reason");
			synchronized (InputManager.cameraHandler()) {
				InputManager.cameraHandler().notifyAll();
			}
		}
	};

	@Override
	public Activity setActivity(Activity newActivity) {
		return super.setActivity(newActivity);
	}

	/**
	 * Tears down the reader and session, rereads sizes, then builds a new session; stillCapture
	 * decides which size the new reader uses. switchFrameMode and reconfigureStream post it and
	 * wait on the handler monitor.
	 */
	private final Runnable reconfigProc = () -> {
		stopCameraRendering();
		updateCameraCharacteristics();            // make sure frame is still ok
		initCameraRendering();                    // reinit image reader
	};

	private String usedCameraId = null;
	private int activeCamera = -1;
	private int pendingCamera = 1;
	/**
	 * One-shot listener; cameraNotifyCallback clears it after a single call.
	 */
	private InputManager.CameraChangeListener cameraChangeListener = null;

	static {
		useControl = true;
		useFlash = true;

		boolean cZoom = true;

		// Products listed here get no crop-region zoom.
		String[] BLACKLIST = {
			"sdm710",
			"OnePlus5T",
			"guamp_retailen",
		};

		for (String product : BLACKLIST) {
			if (product.equals(Build.PRODUCT)) {
				Log.w(TAG, "Disabling broken camera2 zoom on " + Build.PRODUCT);
				cZoom = false;
				break;
			}
		}

		useZoom = cZoom;

		boolean flipped = false;

		// The external-camera swap is considered only when both the product pattern and the build
		// id pattern match.
		if (Build.PRODUCT.matches("embt4(eu|ww)")) {
			if (Build.ID.matches(".*_[A-Z]+(1\\.[1-9]|2)\\..*")) {
				flipped = true;
			}
		}

		isBT40CamFlipped = flipped;
		// Products matching the pattern report a 180 degree rotation offset; all others report 0.
		cameraNaturalRotationOffset = Build.PRODUCT.matches("m[34]00|m4000") ? 180 : 0;
		// Forces a crop region to be set even at 1x zoom.
		cameraZoom10Required = Build.PRODUCT.equals("m300");
	}

	@Override
	public void init() {
		// Needs the activity set first; the list is built once here and then kept current by the
		// availability callback.
		cameraManager = (CameraManager)activity.get().getSystemService(Context.CAMERA_SERVICE);

		cameraManager.registerAvailabilityCallback(cameraAvailabilityCallback, null);
		updateCameraList();
	}

	/**
	 * Preference order comes from requiredFormats, not from the device's order: for formats {NV21,
	 * YUV_420_888} and required (YUV_420_888, NV21) it returns YUV_420_888. Returns 0 when none
	 * match.
	 */
	private int firstFormat(int[] formats, int... requiredFormats) {
		for (int reqFormat : requiredFormats) {
			for (int format : formats) {
				if (format == reqFormat) {
					return format;
				}
			}
		}

		return 0;
	}

	/**
	 * Keeps at most one camera per facing. The first back camera wins unless a later one has flash
	 * and the current one doesn't; the first front and first external cameras win.
	 */
	private void updateCameraList() {
		String[] cameraList;

		String cameraExternal = null;
		boolean cameraExternalFlipped = false;
		boolean cameraExternalStill = false;

		String cameraFrontFacing = null;
		String cameraBackFacing = null;
		boolean cameraBackFacingFlash = false;

		try {
			cameraList = cameraManager.getCameraIdList();

			for (String camera : cameraList) {
				try {
					CameraCharacteristics chars = cameraManager.getCameraCharacteristics(camera);

					boolean hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

					switch (chars.get(CameraCharacteristics.LENS_FACING)) {
						case CameraMetadata.LENS_FACING_BACK:
							if ((cameraBackFacing == null) || (!cameraBackFacingFlash && hasFlash)) {
								cameraBackFacing = camera;
								cameraBackFacingFlash = hasFlash;
							}
							break;

						case CameraMetadata.LENS_FACING_FRONT:
							if (cameraFrontFacing == null) {
								cameraFrontFacing = camera;
								hasFrontCamera = true;
							}
							break;

						case CameraMetadata.LENS_FACING_EXTERNAL:
							if (cameraExternal == null) {
								cameraExternal = camera;

								if (isBT40CamFlipped) {
									// An external id counts as flipped only on builds flagged by
									// the static initializer.
									cameraExternalFlipped = camera.matches("/dev/video[34]");
								}

								if (cameraExternalFlipped) {
									final StreamConfigurationMap configurationMap = chars.get(
										CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

									// A flipped external camera counts as still-capable if it
									// offers a RAW output format.
									for (int fmt : configurationMap.getOutputFormats()) {
										if (fmt == ImageFormat.RAW_PRIVATE || fmt == ImageFormat.RAW10) {
											cameraExternalStill = true;
											break;
										}
									}
								}
							}
							break;
					}
				}
				catch (IllegalArgumentException e) {
					Log.e(TAG, "updateCameraList() getCameraCharacteristics failed", e);
				}
			}
		}
		catch (CameraAccessException e) {
			Log.e(TAG, "updateCameraList() failed", e);
		}

		// A flipped, still-capable external camera takes the back-camera slot and the back camera
		// moves to the external slot.
		if (isBT40CamFlipped && cameraExternalFlipped && cameraExternalStill) {
			String t = cameraBackFacing;
			cameraBackFacing = cameraExternal;
			cameraExternal = t;
		}

		cameraIds.clear();

		if (cameraBackFacing != null) {
			cameraIds.add(cameraBackFacing);
		}
		if (cameraFrontFacing != null) {
			cameraIds.add(cameraFrontFacing);
		}
		// Counted before the external camera is added: back, front and external give 2, putting
		// the external camera at index 2.
		internalCameraCount = cameraIds.size();
		if (cameraExternal != null) {
			cameraIds.add(cameraExternal);
		}

		onCameraCountChanged();
	}

	/**
	 * Used both when a session is first configured and to reapply torch and zoom changes to the
	 * existing session.
	 */
	private void startCaptureSession(CameraCaptureSession session) {
		try {
			if (captureSession != null) {
				captureSession.abortCaptures();
			}

			// The device may have closed while the session was being configured.
			if (activeCameraDevice == null) {
				Log.i(TAG, "initCameraRendering() - createCaptureRequest() ignored - no active device");
				// Signalled here too, since the return skips the signal at the end.
				synchronized (InputManager.cameraHandler()) {
					InputManager.cameraHandler().notifyAll();
				}
				return;
			}

			captureSession = session;
			// Still-capture template only when still mode is on and the camera supports it;
			// otherwise preview.
			CaptureRequest.Builder captureRequest = activeCameraDevice.createCaptureRequest(
				stillCapture && cameraSupportsStillImage ? CameraDevice.TEMPLATE_STILL_CAPTURE : CameraDevice.TEMPLATE_PREVIEW);

			if (useControl) {
				// enable automatic camera settings
				captureRequest.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
			}

			if (useFlash && cameraFlashAvailable) {
				captureRequest.set(CaptureRequest.FLASH_MODE,
				                   torchActive ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
			}

			if (cameraZoomLevel > cameraMaxZoomLevel) {
				cameraZoomLevel = cameraMaxZoomLevel;
				Log.i(TAG, "Clamping zoom factor to '" + cameraZoomLevel + "x'.");
			}

			if (useZoom && (cameraZoomRect != null) && ((cameraZoomLevel != 1.0f) || cameraZoom10Required)) {
				// Each side is inset by this fraction of the array. Zoom 2 gives 0.5 - 0.25 =
				// 0.25, so a 4000x3000 array is inset 1000 and 750 per side, leaving a centred
				// 2000x1500 crop.
				float relativeZoom = 0.5f - 0.5f / cameraZoomLevel;

				Rect zoomRect = new Rect(cameraZoomRect);
				zoomRect.inset((int)(cameraZoomRect.width() * relativeZoom),
				               (int)(cameraZoomRect.height() * relativeZoom));

				captureRequest.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
			}

			// Native code gets the reader before frames start arriving on its surface.
			nativeSetImageReader(imageReader);
			captureRequest.addTarget(imageReader.getSurface());

			// Results from earlier repeating requests carry other sequence ids and are not
			// counted.
			captureFrameIndex = 0;
			captureSequenceId = captureSession.setRepeatingRequest(captureRequest.build(),
				new CameraCaptureSession.CaptureCallback() {
					@Override
					public void onCaptureCompleted(@NonNull CameraCaptureSession session,
					                               @NonNull CaptureRequest request,
					                               @NonNull TotalCaptureResult result) {
						if (captureSequenceId != result.getSequenceId()) {
							return;
						}

						++captureFrameIndex;
					}

					@Override
					public void onCaptureFailed(@NonNull CameraCaptureSession session,
					                            @NonNull CaptureRequest request,
					                            @NonNull CaptureFailure failure) {
						Log.i(TAG, "captureSession::onCaptureFailed() reason:" + failure.getReason() + " " + failure);
					}
				}, InputManager.cameraHandler());

			Log.i(TAG, "initCameraRendering() - createCaptureRequest() completed");
		}
		catch (Throwable e) {
			// Cleared so torch and zoom changes stop reposting to a failed session; other failures
			// retry the same session after 100 ms.
			captureSession = null;

			Log.e(TAG, "initCameraRendering() - createCaptureRequest() failed", e);
			// A session that is no longer active is not retried.
			if (!(e instanceof IllegalStateException)) {
				InputManager.cameraHandler().postDelayed(() -> {
					startCaptureSession(session);
				}, 100);
			}
		}

		// Wakes threads blocked in switchFrameMode or reconfigureStream; reached after success and
		// after a caught failure.
		synchronized (InputManager.cameraHandler()) {
			InputManager.cameraHandler().notifyAll();
		}
	}

	@Override
	public Size getImageSize() {
		return new Size(imageWidth, imageHeight);
	}

	@Override
	public Size getFrameSize() {
		return new Size(frameWidth, frameHeight);
	}

	/**
	 * Picks the size, across the given formats, whose pixel count is nearest 5332000. The ratio
	 * uses integer division: 4000x3000 gives 13 and 1920x1080 gives 17. Because the comparison is
	 * strict, ties go to the earlier format and size.
	 */
	private void setupImageFormat(StreamConfigurationMap configurationMap, int... imageFormats) {
		int IDEAL_PIXELS = 5332000;
		int IDEAL_RATIO = 13;
		int RATIO_EPSILON = 100;

		int score = Integer.MAX_VALUE;
		int currentScore;

		imageWidth = 0;
		imageHeight = 0;
		imageFormat = ImageFormat.UNKNOWN;

		for (int fmt : imageFormats) {
			// A format with no output sizes is treated as empty.
			for (Size size : configurationMap.getOutputSizes(fmt) == null ? new Size[0] : configurationMap.getOutputSizes(fmt)) {
				if (Math.abs(IDEAL_RATIO - (10 * size.getWidth()) / size.getHeight()) <= RATIO_EPSILON) {
					currentScore = Math.abs(IDEAL_PIXELS - size.getWidth() * size.getHeight());

					if (currentScore < score) {
						imageWidth = size.getWidth();
						imageHeight = size.getHeight();
						imageFormat = fmt;
						score = currentScore;
					}
				}
			}
		}

		// Falls back to 1920x1080 JPEG when no size qualifies.
		if (imageWidth == 0) {
			Log.e(TAG, "setupImageFormat() no still image resolution found.");
			imageWidth = 1920;
			imageHeight = 1080;
			imageFormat = ImageFormat.JPEG;
		}
	}

	/**
	 * Reads the active device's characteristics; any exception is logged and leaves the fields
	 * partly updated.
	 */
	private void updateCameraCharacteristics() {
		requestedPixelCount = InputManager.getStreamPixelCount();
		requestedFPS = InputManager.getStreamFPS();

		try {
			final CameraCharacteristics chars = cameraManager.getCameraCharacteristics(activeCameraDevice.getId());

			int[] capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
			List<Integer> caps = new LinkedList<>();
			if (capabilities != null) {
				for (int cap : capabilities) {
					caps.add(cap);
				}
			}

			cameraFlashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
			cameraMaxZoomLevel = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
			cameraZoomRect = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
			cameraSensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
			Log.i(TAG, "cameraSensorOrientation: " + cameraSensorOrientation);

			// A depth-output camera supports still images only if it is also backward compatible.
			cameraSupportsStillImage = !caps.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) ||
			                           caps.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE);

			StreamConfigurationMap configurationMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

			frameWidth = frameHeight = 0;
			frameFormat = ImageFormat.UNKNOWN;

			int[] fmts = configurationMap.getOutputFormats();

			for (int fmt : fmts) {
				StringBuilder resolutionList = new StringBuilder();

				for (Size size : configurationMap.getOutputSizes(fmt)) {
					if (resolutionList.length() > 0) {
						resolutionList.append(", ");
					}

					resolutionList.append(size.toString());
				}

				Log.i(TAG, "Supported sizes (0x" + Integer.toHexString(fmt) + "): " + resolutionList);
			}

			// YUV_420_888 is preferred over NV21; 0 if neither is offered.
			frameFormat = firstFormat(fmts, ImageFormat.YUV_420_888, ImageFormat.NV21);

			final int IDEAL_WIDTH = 1920;
			final int IDEAL_HEIGHT = 1080;
			final int IDEAL_RATIO = 17;
			final int RATIO_EPSILON = 100;

			final Size[] sizes = configurationMap.getOutputSizes(frameFormat);

			// The base class receives the size list and may return a preferred size; a width of 0
			// means no preference, and the search below runs.
			onResolutionListChanged(sizes);

			frameWidth = preferredStreamFrameWidth();
			frameHeight = preferredStreamFrameHeight();

			// Only sizes within 1920x1080 count. Until a size meets the criteria, larger sizes
			// replace the pick; after that, only smaller matching ones do. With 921600 requested
			// and sizes 1920x1080, 1280x720, 640x480, it takes 1920x1080 (score 0, fits), then
			// 1280x720 (score 0, fits), then skips 640x480 (score 4 > 0), ending at 1280x720.
			if (frameWidth == 0) {
				int score = RATIO_EPSILON;
				int currentScore;
				boolean metCriteria = false;
				boolean fitsWidth;

				for (Size size : sizes) {
					if ((size.getWidth() <= IDEAL_WIDTH) && (size.getHeight() <= IDEAL_HEIGHT)) {
						currentScore = IDEAL_RATIO - (10 * size.getWidth()) / size.getHeight();
						if (currentScore < 0) {
							// Sizes wider than the ideal ratio score 1.5 times as high: 1920x800
							// gives 17 - 24 = -7, which becomes 10.
							currentScore = (currentScore * -3) / 2;
						}

						fitsWidth = (currentScore <= score) && (size.getWidth() * size.getHeight() >= requestedPixelCount) &&
						            (size.getWidth() % 8 == 0);

						// once a size meets the criteria prefer smaller matching sizes, otherwise prefer larger sizes
						if ((frameWidth != 0) &&
						    (metCriteria ? (!fitsWidth || size.getWidth() > frameWidth || size.getHeight() > frameHeight)
						                 : (size.getWidth() < frameWidth || size.getHeight() < frameHeight))) {
							continue;
						}

						frameWidth = size.getWidth();
						frameHeight = size.getHeight();
						score = currentScore;
						metCriteria = fitsWidth;
					}
				}
			}

			// Falls back to 640x480 if nothing was chosen.
			if (frameWidth == 0) {
				frameWidth = 640;
				frameHeight = 480;
			}

			setupImageFormat(configurationMap, ImageFormat.YUV_420_888, ImageFormat.NV21, ImageFormat.JPEG);

			Log.i(TAG, "updateCameraCharacteristics()" + " frame(0x" + Integer.toHexString(frameFormat) +
			           "):" + frameWidth + "x" + frameHeight + " image(0x" + Integer.toHexString(imageFormat) + "):" +
			           imageWidth + "x" + imageHeight +
			           " flash:" + cameraFlashAvailable + " still:" + cameraSupportsStillImage);
		}
		catch (Throwable e) {
			Log.e(TAG, "updateCameraCharacteristics() failed", e);
		}
	}

	/**
	 * Must not run on the camera handler thread, since it waits for reconfigProc to run there.
	 * wait releases the monitor so the session code can notify; it then polls for up to 2 s for
	 * five frames. Returns width in the high 32 bits and height in the low: 1920x1080 gives (1920
	 * << 32) | 1080.
	 */
	private long switchFrameMode(boolean isStillCapture) {
		if (stillCapture != isStillCapture) {
			stillCapture = isStillCapture;

			try {
				synchronized (InputManager.cameraHandler()) {
					InputManager.cameraHandler().removeCallbacks(reconfigProc);
					InputManager.cameraHandler().post(reconfigProc);
					InputManager.cameraHandler().wait();

					if (captureFrameIndex < 5) {
						for (long nextFrameSwitch = System.currentTimeMillis() + 2000;
						     (captureFrameIndex < 5) && (nextFrameSwitch >= System.currentTimeMillis()); ) {
							Thread.sleep(50);
						}
					}

					Log.i(TAG, "switchFrameMode() finished");
				}
			}
			catch (InterruptedException e) {
				Log.w(TAG, "switchFrameMode() interrupted");
			}
		}

		Size size = stillCapture ? getImageSize() : getFrameSize();
		return ((long)size.getWidth() << 32) | size.getHeight();
	}

	private void setupImageReader() {
		if (stillCapture) {
			// Still mode uses one buffer at image size; streaming uses two at frame size.
			imageReader = ImageReader.newInstance(imageWidth, imageHeight, imageFormat, 1);
		}
		else {
			imageReader = ImageReader.newInstance(frameWidth, frameHeight, frameFormat, 2);
		}

		Log.i(TAG, "setupImageReader() initialized " + frameWidth + "x" + frameHeight);
	}

	private void stopCameraRendering() {
		if (imageReader != null) {
			// Native code is detached before the reader closes.
			nativeSetImageReader(null);
			imageReader.close();
			imageReader = null;
			Log.w(TAG, "stopCameraRendering() destroyed image reader");
		}

		// Only the reference is dropped here; a later initCameraRendering creates a new session.
		if (captureSession != null) {
			captureSession = null;
			Log.w(TAG, "stopCameraRendering() destroyed capture session");
		}

		captureSequenceId = -1;
		captureFrameIndex = 0;
		Log.w(TAG, "stopCameraRendering() completed");
	}

	/**
	 * Does nothing without an open device or when a reader and session already exist; session
	 * creation finishes asynchronously in captureCallback.
	 */
	private void initCameraRendering() {
		if (activeCameraDevice == null) {
			Log.w(TAG, "initCameraRendering() camera not yet opened");
			return;
		}

		if ((imageReader != null) && (captureSession != null)) {
			Log.i(TAG, "initCameraRendering() ignored - session already exists");
			return;
		}

		if (imageReader == null) {
			setupImageReader();
		}

		try {
			List<Surface> outputs = new LinkedList<>();

			outputs.add(imageReader.getSurface());
			activeCameraDevice.createCaptureSession(outputs, captureCallback, InputManager.cameraHandler());

			Log.i(TAG, "initCameraRendering() - createCaptureSession() completed");
		}
		catch (Throwable e) {
			Log.e(TAG, "initCameraRendering() - createCaptureSession() failed", e);
			synchronized (InputManager.cameraHandler()) {
				InputManager.cameraHandler().notifyAll();
			}
		}
	}

	/**
	 * Yields for up to 3 s while an open is in flight, and returns silently on timeout.
	 */
	private void waitCameraOpen() {
		long tm = System.currentTimeMillis() + 3000;

		while (cameraOpening && (tm >= System.currentTimeMillis())) {
			Thread.yield();
		}
	}

	/**
	 * Yields for up to 3 s until onClosed clears activeCameraDevice.
	 */
	private void waitCameraClose() {
		long tm = System.currentTimeMillis() + 3000;

		while ((activeCameraDevice != null) && (tm >= System.currentTimeMillis())) {
			Thread.yield();
		}
	}

	@Override
	public void resume() {
		nativeStart();
		backendActive = true;

		if (usedCameraId != null) {
			InputManager.cameraHandler().removeCallbacks(this::cameraOpen);
			InputManager.cameraHandler().post(this::cameraOpen);
			waitCameraOpen();
		}
	}

	@Override
	public void pause() {
		// The flag is cleared first so that an open completing late closes itself; native code
		// stops only after the close has been waited for.
		backendActive = false;

		if (activeCameraDevice != null) {
			InputManager.cameraHandler().post(this::cameraClose);
			waitCameraClose();
		}

		nativeStop();
	}

	@Override
	public void destroy() {
		// Stops availability updates and closes any open device, waiting up to 3 s.
		backendActive = false;

		if (cameraManager != null) {
			cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);
		}

		if (activeCameraDevice != null) {
			InputManager.cameraHandler().post(this::cameraClose);
		}

		waitCameraClose();
	}

	@Override
	public void reconfigureStream() {
		// Runs only when the stream pixel count changed, using the same post-and-wait as
		// switchFrameMode; an interrupted wait just returns.
		if ((activeCameraDevice != null) && (requestedPixelCount != InputManager.getStreamPixelCount())) {
			nativeCameraReset();

			try {
				synchronized (InputManager.cameraHandler()) {
					InputManager.cameraHandler().removeCallbacks(reconfigProc);
					InputManager.cameraHandler().post(reconfigProc);
					InputManager.cameraHandler().wait();
				}
			}
			catch (InterruptedException e) {
				// ignore
			}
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

	private void cameraNotifyCallback(String error) {
		if (cameraChangeListener == null) {
			return;
		}

		cameraChangeListener.onCameraChange(activeCamera, error);
		cameraChangeListener = null;
	}

	/**
	 * Runs on the camera handler. It reposts itself while another open is in flight, and retries
	 * every 100 ms while the id is missing from the list or openCamera throws. Setting
	 * cameraOpening after openCamera is enough, because its callbacks run later on this same
	 * handler.
	 */
	private void cameraOpen() {
		if (!backendActive) {
			return;
		}

		if ((activeCameraDevice != null) && activeCameraDevice.getId().equals(usedCameraId)) {
			Log.i(TAG, "cameraOpen() camera " + usedCameraId + " already active");
			return;
		}

		if (cameraOpening) {
			InputManager.cameraHandler().post(this::cameraOpen);
			return;
		}

		try {
			if (!cameraIds.contains(usedCameraId)) {
				Log.w(TAG, "cameraOpen() the device is unavailable.. try later");
				InputManager.cameraHandler().postDelayed(this::cameraOpen, 100);
				return;
			}

			Log.i(TAG, "cameraOpen() using " + usedCameraId);

			cameraManager.openCamera(usedCameraId, cameraStateCallback, InputManager.cameraHandler());
			cameraOpening = true;
		}
		catch (Throwable e) {
			Log.e(TAG, "cameraOpen() failed", e);
			cameraNotifyCallback(e.getMessage());

			// try again shortly
			InputManager.cameraHandler().postDelayed(this::cameraOpen, 100);
		}
	}

	/**
	 * activeCameraDevice stays set until onClosed runs.
	 */
	private void cameraClose() {
		stopCameraRendering();

		if (activeCameraDevice != null) {
			Log.i(TAG, "closing camera " + activeCameraDevice.getId());
			activeCameraDevice.close();
			stopVideoSource();
			nativeCameraClosed();
		}
	}

	@Override
	public void setActiveCamera(int device, InputManager.CameraChangeListener listener) {
		cameraChangeListener = listener;

		String camera = null;
		String error = null;

		if ((device >= 0) && (device < cameraIds.size())) {
			camera = cameraIds.get(device);
			usedCameraId = camera;
		}
		else {
			usedCameraId = null;
			error = "Invalid camera requested";
		}

		if ((device != activeCamera) && (error == null)) {
			stopVideoSource();
			pendingCamera = device;

			Log.i(TAG, "setActiveCamera() idx:" + device + " id:" + usedCameraId);

			if (activeCameraDevice != null) {
				InputManager.cameraHandler().post(this::cameraClose);
			}

			if (backendActive) {
				waitCameraClose();
				InputManager.cameraHandler().removeCallbacks(this::cameraOpen);
				InputManager.cameraHandler().post(this::cameraOpen);
				waitCameraOpen();
			}
		}
		else {
			Log.w(TAG, "setActiveCamera() idx:" + device + " failed:" + error);
			cameraNotifyCallback(error);
		}
	}

	@Override
	public boolean toggleTorch(boolean toggle) {
		if (isTorchActive() == toggle) {
			return true;
		}

		if (!useAnyTorch && ((activeCameraDevice == null) || !cameraFlashAvailable)) {
			Log.e(TAG, "toggleTorch() failed: no active device or flash unavailable");
			return false;
		}

		try {
			torchActive = toggle;

			if (useAnyTorch && !cameraFlashAvailable) {
				String cameraId = cameraIds.peekFirst();

				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (cameraId != null) &&
				    cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
					cameraManager.setTorchMode(cameraId, toggle);
				}
				else {
					// torch is not available at all
					torchActive = false;
				}
			}
			else if (captureSession != null) {
				InputManager.cameraHandler().post(() -> {
					if (captureSession != null) {
						startCaptureSession(captureSession);
					}
				});
			}
			else {
				torchActive = false;
			}

			return torchActive == toggle;
		}
		catch (Throwable e) {
			Log.w(TAG, "toggleTorch() failed: " + e);
		}

		return false;
	}

	@Override
	public boolean isTorchActive() {
		return torchActive;
	}

	@Override
	public void setCameraZoomLevel(float level) {
		cameraZoomLevel = level;

		if (captureSession != null) {
			InputManager.cameraHandler().post(() -> {
				startCaptureSession(captureSession);
			});
		}

		Log.i(TAG, "Setting zoom factor to '" + cameraZoomLevel + "x'.");
	}

	private native void nativeStart();

	private native void nativeStop();

	/**
	 * cameraSource uses the values sent by onOpened: 0 back, 1 front, 2 external.
	 */
	private native void nativeCameraChanged(int cameraSource, int cameraRotation);

	private native void nativeCameraClosed();

	private native void nativeCameraReset();

	/**
	 * Null detaches native code from the reader before it is closed.
	 */
	private native void nativeSetImageReader(@Nullable ImageReader imageReader);
}
