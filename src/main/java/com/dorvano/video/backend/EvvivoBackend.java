/*
 * Adapts the Evvivo SDK to the app's InputBackend contract. A static initializer loads the native
 * library, the constructor checks the device ABI, and init() builds the SDK, registers its native
 * plugins and, for the built-in camera, attaches a listener that turns open, release and error
 * events into the activeCamera index and a one-shot change callback. resume() and pause() wrap the
 * SDK and render extension with native start and stop calls, and destroy() waits briefly for
 * camera release before tearing down. createTracker() returns an instant-tracking wrapper that
 * forwards tracking events to an ARListener and maps display taps into frame coordinates before
 * asking the tracker for 3D points.
 */
package com.dorvano.video.backend;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.dorvano.video.ARListener;
import com.dorvano.video.InputBackend;
import com.dorvano.video.InputManager;
import com.dorvano.video.VideoApp;
import com.evvivo.NativeStartupConfiguration;
import com.evvivo.EvvivoSDK;
import com.evvivo.camera.CameraManager;
import com.evvivo.camera.CameraManagerListener;
import com.evvivo.common.EvvivoError;
import com.evvivo.common.camera.CameraSettings;
import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.util.Vector2;
import com.evvivo.tracker.InitializationPose;
import com.evvivo.tracker.InstantTarget;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackerConfiguration;
import com.evvivo.tracker.InstantTrackerListener;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.Plane;

import java.util.Arrays;

public class EvvivoBackend extends InputBackend {
	/**
	 * True only when the static initializer loaded "acty_wtp" without throwing; any Throwable,
	 * such as an UnsatisfiedLinkError, leaves it false instead of failing class loading.
	 */
	public static final boolean isAvailable;
	private static final String TAG = EvvivoBackend.class.getName();

	/**
	 * Camera position last requested from the SDK; onCameraOpen derives activeCamera from it,
	 * FRONT giving 1 and BACK giving 0.
	 */
	private CameraSettings.CameraPosition pendingCamera;
	/**
	 * When non-null, init() skips the camera position and resolution settings, passes this value
	 * as the plugin identifier instead of "acty", and attaches no camera listener, so activeCamera
	 * is then not updated by cameraListener.
	 */
	protected String externalCameraIdentifier = null;


	static {
		boolean success = false;
		try {
			System.loadLibrary("acty_wtp");
			success = true;
		} catch (final Throwable ignored) {
		}
		isAvailable = success;
	}

	@Override
	public int getCameraCount() {
		// Index 0 is the back camera and 1 the front, matching the mapping in the constructor,
		// setActiveCamera and onCameraOpen.
		return 2;
	}

	/**
	 * renderExtension is assigned by the callback handed to the EvvivoSDK constructor; init()
	 * dereferences it right after onCreate and plugin registration, so that callback must have run
	 * by then.
	 */
	private EvvivoSDK evvivoSDK = null;
	protected RenderExtension renderExtension = null;

	private final CameraManagerListener cameraListener = new CameraManagerListener() {
		@Override
		public void onCameraOpen() {
			// The open callback carries no position, so the index comes from the position
			// requested last.
			activeCamera = pendingCamera == CameraSettings.CameraPosition.FRONT ? 1 : 0;
			Log.i(TAG, "onCameraOpen() " + activeCamera);
			onCameraPositionChanged(activeCamera);
			// The change listener is one-shot: it is cleared after notifying, so a later open or
			// error does not report to it again.
			if (null == cameraChangeListener)
				return;
			cameraChangeListener.onCameraChange(activeCamera, null);
			cameraChangeListener = null;
		}

		@Override
		public void onCameraReleased() {
			// -1 means no camera is open; destroy() polls for this value.
			if (activeCamera != -1) {
				Log.i(TAG, "onCameraReleased() " + activeCamera);
				activeCamera = -1;
			} else {
				Log.i(TAG, "onCameraReleased() ???");
			}
		}

		@Override
		public void onError(EvvivoError evvivoError) {
			Log.i(TAG, "onCameraError() " + pendingCamera);
			if (null == cameraChangeListener)
				return;
			// The listener gets the current activeCamera, which may still be the previous index or
			// -1, together with the SDK's error description.
			cameraChangeListener.onCameraChange(activeCamera, evvivoError.getDescription());
			cameraChangeListener = null;
		}
	};

	protected int activeCamera = -1;
	private int pendingCameraExt = -1;
	private InputManager.CameraChangeListener cameraChangeListener = null;
	private InputBackendTracker tracker = null;
	private ARListener arListener = null;

	/**
	 * Rejects devices with no ABI beginning with "arm", for example an x86_64-only device, by
	 * throwing. It then seeds pendingCamera from InputManager, where 1 maps to FRONT and any other
	 * value to BACK.
	 */
	public EvvivoBackend() {
		boolean eligibleAbi = false;
		for (String abi : Build.SUPPORTED_ABIS) {
			if (abi.startsWith("arm")) {
				eligibleAbi = true;
				break;
			}
		}
		if (!eligibleAbi)
			throw new RuntimeException("Evvivo doesn't support available CPU ABIs: " + Arrays.toString(Build.SUPPORTED_ABIS));
		pendingCamera = InputManager.getActiveOrPendingCamera() == 1 ?
				CameraSettings.CameraPosition.FRONT : CameraSettings.CameraPosition.BACK;
		Log.i(TAG, "construct() " + pendingCamera);
	}

	private void onCameraResolution(int width, int height) {
		this.activity.get().runOnUiThread(() -> {
			renderExtension.onSurfaceCreated(null, null);
			renderExtension.onSurfaceChanged(null, width, height);
		});
	}

	@Override
	public Activity setActivity(final Activity activity) {
		// Setting the same activity again, or setting the first one, passes through; switching
		// from one activity to a different one throws, so the SDK stays bound to the activity used
		// by init().
		final Activity prev = super.setActivity(activity);
		if (prev == activity)
			return prev;
		if (prev != null) {
			throw new RuntimeException("EvvivoBackend doesn't support activity change :-/");
		}
		return prev;
	}

	@Override
	public void init() {
		Log.i(TAG, "init()");

		// Set RenderExtension to be called back later
		evvivoSDK = new EvvivoSDK((renderExtension) -> this.renderExtension = renderExtension);

		NativeStartupConfiguration config = new NativeStartupConfiguration();
		// The activity must be a VideoApp, or this cast throws ClassCastException.
		config.setLicenseKey(((VideoApp) activity.get()).evvivoKey());
		if (externalCameraIdentifier == null) {
			config.setCameraPosition(pendingCamera);
			// Camera2 is enabled only on Android 9 (P) or later and only with more than one back
			// camera.
			config.setCamera2Enabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& InputManager.getBackCameraCount() > 1);
			config.setCameraResolution(CameraSettings.CameraResolution.HD_1280x720);
		}
		config.setEnsureRunningCameraOnStartup(false);

		evvivoSDK.onCreate(activity.get().getApplicationContext(), activity.get(), config);
        // A plugin load failure is logged and then rethrown as a RuntimeException from the error
        // callback.
        evvivoSDK.getPluginManager().registerNativePlugins("acty_wtp",
				externalCameraIdentifier == null ? "acty" : externalCameraIdentifier,
                (error) -> {
			Log.e(TAG, "Evvivo plugin failed to load: " + error.getMessage());
			throw new RuntimeException("Evvivo plugin failed to load: " + error.getMessage());
		});

		renderExtension.useSeparatedRenderAndLogicUpdates();
		if (externalCameraIdentifier == null) {
			evvivoSDK.getCameraManager().setListener(cameraListener);
		}
	}

	@Override
	public void resume() {
		Log.i(TAG, "resume()");
		// The native side is started and given the render extension before the SDK resumes;
		// pause() reverses this order. The null checks in pause() let it run before init() or
		// after destroy().
		nativeStart();
		nativeSetRenderExtension(renderExtension);
		evvivoSDK.onResume();
		renderExtension.onResume();
	}

	@Override
	public void pause() {
		Log.i(TAG, "pause()");
		if (renderExtension != null) {
			renderExtension.onPause();
		}
		if (evvivoSDK != null) {
			evvivoSDK.onPause();
		}
		nativeSetRenderExtension(null);
		nativeStop();
	}

	@Override
	public void destroy() {
		Log.i(TAG, "destroy()");

		// Busy-waits with Thread.yield for up to 3000 ms for onCameraReleased to set activeCamera
		// to -1, and proceeds with teardown after the timeout even if the camera is still open.
		if (activeCamera != -1) {
			// wait up to 3 seconds for the camera to be released
			Log.i(TAG, "waiting for camera release");
			for (long waitUntil = System.currentTimeMillis() + 3000;
			     activeCamera != -1 && waitUntil >= System.currentTimeMillis(); ) {
				Thread.yield();
			}
		}

		// After this, renderExtension and evvivoSDK are both null, so resume() or camera calls
		// need init() to run again first.
		renderExtension = null;
		evvivoSDK.onDestroy();
		evvivoSDK = null;
	}

	@Override
	public int getActiveCamera() {
		return activeCamera;
	}

	private void cameraNotifyCallback(String error) {
		if (null == cameraChangeListener)
			return;
		cameraChangeListener.onCameraChange(activeCamera, error);
		cameraChangeListener = null;
	}

	@Override
	public void setActiveCamera(int camera, InputManager.CameraChangeListener listener) {
		String error = null;
		if (camera < 0 || camera >= getCameraCount()) {
			error = "Invalid camera requested";
		}
		if (camera != activeCamera && error == null) {
			stopVideoSource();
			// The native side is told of a close only when a camera was actually open.
			if (activeCamera != -1)
				nativeCameraClosed();

			pendingCamera = camera == 1 ?
					CameraSettings.CameraPosition.FRONT : CameraSettings.CameraPosition.BACK;
			this.cameraChangeListener = listener;
			evvivoSDK.getCameraManager().setCameraPosition(pendingCamera);
		} else if (listener != null) {
			listener.onCameraChange(activeCamera, error);
		}
	}

	@Override
	public boolean toggleTorch(boolean on) {
		// Returns true at once when the torch is already in the requested state, even on the front
		// camera; only the back camera (0) can change it. The result is confirmed by reading the
		// state back, and any exception yields false.
		if (isTorchActive() == on) {
			return true;
		}
		if (activeCamera != 0) {
			Log.w(TAG, "toggleTorch() failed: invalid camera in use");
			return false;
		}
		try {
			final CameraManager manager = evvivoSDK.getCameraManager();
			if (on) {
				manager.enableCameraFlashLight();
			} else {
				manager.disableCameraFlashLight();
			}
			return on == manager.isCameraFlashLightEnabled();
		} catch (final Throwable exception) {
			Log.w(TAG, "toggleTorch() failed: " + exception);
			return false;
		}
	}

	@Override
	public boolean isTorchActive() {
		return evvivoSDK.getCameraManager().isCameraFlashLightEnabled();
	}

	public void setCameraZoomRatio(float zoomRatio) {
		if (activeCamera == -1)
			return;
		final CameraManager manager = evvivoSDK.getCameraManager();
		// Maps a ratio of 0..1 linearly onto 1x..max; with a max of 8, a ratio of 0.5 gives 0.5 *
		// 7 + 1 = 4.5x.
		float zoomLevel = (zoomRatio) * (manager.getMaxZoomLevel() - 1) + 1;
		Log.i(TAG, "Setting zoom level to " + zoomLevel + "x - max:" + manager.getMaxZoomLevel());
		manager.setZoomLevel(zoomLevel);
	}

	@Override
	public void setCameraZoomLevel(float zoomLevel) {
		Log.i(TAG, "Setting zoom factor to '" + zoomLevel + "x'.");
		// Levels 1..5 span the full SDK range whatever its max: level 1 gives ratio 0 (1x), level
		// 5 gives ratio 1 (max), and with a max of 8, level 3 gives ratio 0.5 and so 4.5x.
		setCameraZoomRatio((zoomLevel - 1) / 4);
	}

	@Override
	public InputBackendTracker createTracker(ARListener listener) {
		// The returned object is also stored in the tracker field, which startTracking later
		// passes to nativeSetTracking.
		arListener = listener;
		return tracker = new InputBackendTracker(listener) {
			private InstantTracker instantTracker;
			private boolean showTrackerOverlay = false;
			private final InstantTrackerListener wttListener = new InstantTrackerListener() {
				@Override
				public void onStateChanged(InstantTracker instantTracker, InstantTrackingState newState) {
					Log.d(TAG, "onStateChanged() " + newState);
				}

				@Override
				public void onStateChangeFailed(InstantTracker instantTracker, InstantTrackingState instantTrackingState, EvvivoError evvivoError) {
					Log.d(TAG, "onStateChangeFailed()");
					listener.onTrackingFailed("evvivo onStateChangeFailed " + evvivoError.getDescription());
				}

				@Override
				public void onInitializationPoseChanged(InstantTracker tracker, InitializationPose pose) {
					Log.d(TAG, "onInitializationPoseChanged()");
					// As soon as the initialization pose allows it, tracking is switched on with
					// no further confirmation step.
					if (instantTracker != null && instantTracker.canStartTracking()) {
						instantTracker.setState(InstantTrackingState.Tracking);
					}
				}

				@Override
				public void onTrackingStarted(InstantTracker instantTracker, InstantTarget instantTarget) {
					Log.d(TAG, "onTrackingStarted()");
					listener.onTrackingStarted();
					// The native tracking-lost flag is cleared here and set again in
					// onTrackingStopped.
					nativeSetTrackingLost(false);
					updateMatricesFromTarget(instantTarget);
				}

				@Override
				public void onTracked(InstantTracker instantTracker, InstantTarget instantTarget) {
					updateMatricesFromTarget(instantTarget);
				}

				@Override
				public void onTrackingStopped(InstantTracker instantTracker) {
					Log.d(TAG, "onTrackingStopped()");
					listener.onTrackingStopped();
					nativeSetTrackingLost(true);
				}

				@Override
				public void onPlaneRecognized(InstantTracker tracker, Plane plane) {}

				@Override
				public void onPlaneTracked(InstantTracker tracker, Plane plane) {}

				@Override
				public void onPlaneLost(InstantTracker tracker, Plane plane) {}

				// The target is not read; the matrices and display size come from InputManager.
				public void updateMatricesFromTarget(InstantTarget target) {
					listener.onTracked(InputManager.getViewMatrix(), InputManager.getDisplayProjectionMatrix(),
							InputManager.getDisplayWidth(), InputManager.getDisplayHeight());
				}
			};

			private void nativeImmerse(float x, float y, long arKey) {
				final Vector2 point = new Vector2(x, y);
				Log.d(TAG, "immersePoint() " + point);
				instantTracker.convertScreenCoordinateToPointCloudCoordinate(point, (ok, worldPoint) -> {
					EvvivoBackend.this.onNativeImmerse(arKey, ok, worldPoint.x, worldPoint.y, worldPoint.z);
				});
			}

			@Override
			public boolean isStarted() {
				return instantTracker != null;
			}

			@Override
			public void immersePoint(float x, float y, final PointImmersionListener immersionListener) {
				// point is screen coordinates native res
				// must move from native screen res to displayed resolution
				final int width = InputManager.getFrameWidth() * 1000;
				final int height = InputManager.getFrameHeight() * 1000;
				final int surfaceWidth = InputManager.getDisplayWidth();
				final int surfaceHeight = InputManager.getDisplayHeight();
				final int scaleWidth = width / surfaceWidth;
				final int scaleHeight = height / surfaceHeight;
				if (scaleHeight > scaleWidth) {
					x = (x * scaleWidth / 1000);
					y = (y * scaleWidth / 1000) - (((surfaceHeight * scaleWidth / 1000) - InputManager.getFrameHeight()) / 2.0f);
				} else {
					y = (y * scaleHeight / 1000);
					x = (x * scaleHeight / 1000) - (((surfaceWidth * scaleHeight / 1000) - InputManager.getFrameWidth()) / 2.0f);
				}

				final Vector2 point = new Vector2(x, y);
				Log.d(TAG, "immersePoint() " + point);
				// Needs startTracking() to have created instantTracker. On failure the listener
				// receives null instead of a point.
				instantTracker.convertScreenCoordinateToPointCloudCoordinate(point, (ok, worldPoint) -> {
					if (!ok) {
						Log.w(TAG, "immersePoint() failed");
					}
					immersionListener.onPoint3D(ok ? new float[]{worldPoint.x, worldPoint.y, worldPoint.z} : null);
				});
			}

			@Override
			public void startTracking() {
				// A second call while a tracker exists is ignored. The plane orientation is 0,
				// SMART is disabled, and the listener is told the overlay is hidden.
				if (instantTracker != null) {
					Log.w(TAG, "startTracking() ignored... already running.");
					return;
				}
				showTrackerOverlay = false;
				final InstantTrackerConfiguration config = new InstantTrackerConfiguration();
				config.setTrackingPlaneOrientation(0.0f);
				config.setSMARTEnabled(false);
				instantTracker = evvivoSDK.getTrackerManager().createInstantTracker(wttListener, config);
				nativeSetTracking(tracker);
				listener.onTrackingInitalized(showTrackerOverlay);
				Log.d(TAG, "startTracking() tracker initialized");
			}

			@Override
			public void stopTracking() {
				// Also runs when no tracker exists: native tracking is still cleared and the
				// listener still gets onTrackingDestroyed.
				nativeSetTracking(null);
				if (instantTracker != null) {
					evvivoSDK.getTrackerManager().destroyInstantTracker(instantTracker);
					instantTracker = null;
				}
				listener.onTrackingDestroyed();
				arListener = null;
				Log.d(TAG, "stopTracking() tracker destroyed");
			}
		};
	}

	@Override
	public void reconfigureStream() {
	}

	/* Native interface */
	private native void nativeStart();
	private native void nativeStop();
	private native void nativeSetRenderExtension(RenderExtension renderExtension);
	private native void nativeCameraChanged();
	private native void nativeCameraClosed();
	private native void nativeSetTracking(InputBackendTracker tracker);
	private native void nativeSetTrackingLost(boolean lost);
	native void nativeUpdateSensors(float ox, float oy, float oz, float ax, float ay, float az);

	/**
	 * Receives the result of nativeImmerse's conversion, keyed by arKey; the world coordinates are
	 * passed whatever the value of ok.
	 */
	private native void onNativeImmerse(long arKey, boolean ok, float px, float py, float pz);
}
