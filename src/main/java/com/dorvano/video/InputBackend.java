/*
 * Base for camera input backends. Subclasses supply camera choice, torch, zoom, stream
 * reconfiguration and the init, pause, resume and destroy lifecycle. The base class reports
 * barcode scanning as unsupported and creates no tracker, and it takes frame and image sizes from
 * InputManager unless a subclass overrides them. The protected static helpers let a backend push
 * events outward: resolution lists, lens position and video source start or stop go to VideoApp,
 * and camera removal or count changes go to InputManager. The activity is held weakly and must be
 * set with setActivity before debugText, which builds an HTML-tagged report of the build and each
 * camera's characteristics.
 */
package com.dorvano.video;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import com.dorvano.video.backend.InputBackendTracker;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

public abstract class InputBackend
{
	// ----------------------------------------------------------------------------------------------------------------

	protected static final String gfModel;

	static
		{
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		gfModel = (model.startsWith(manufacturer))? model
			: String.format(Locale.getDefault(),"%s %s", manufacturer, model);
		}

	/**
	 * Held weakly so the backend does not keep a finished activity alive; it stays null until
	 * setActivity runs.
	 */
	protected WeakReference<Activity> activity = null;
	private static final String TAG = InputBackend.class.getName();

	// ----------------------------------------------------------------------------------------------------------------

	protected InputBackend()
	{
	}

	// ----------------------------------------------------------------------------------------------------------------

	public Activity setActivity(Activity activity)
		{
		Log.i(getClass().getName(), "setActivity()");
		// Swaps in the new activity and returns the previous one, or null when none was set or it
		// has already been collected.
		final Activity old = (this.activity == null)? null : this.activity.get();
		this.activity = new WeakReference<>(activity);
		return old;
		}

	public abstract int getCameraCount();
	public abstract int getActiveCamera();
	public abstract void setActiveCamera(int camera, InputManager.CameraChangeListener listener);
	/**
	 * Both this and getFrameSize report InputManager's current frame dimensions unless a subclass
	 * overrides them.
	 */
	public Size getImageSize()
		{
		return new Size(InputManager.getFrameWidth(), InputManager.getFrameHeight());
		}

	public Size getFrameSize()
		{
		return new Size(InputManager.getFrameWidth(), InputManager.getFrameHeight());
		}

	/**
	 * Barcode scanning is off by default: start and stop do nothing and barcodeScannerSupported
	 * reports false, so a backend that scans must override all three.
	 */
	public void barcodeScannerStart(InputManager.BarCodeScanListener listener)
		{
		// do nothing
		}

	public void barcodeScannerStop()
		{
		// do nothing
		}

	public boolean barcodeScannerSupported()
		{
		return false;
		}

	public abstract void reconfigureStream();

	/**
	 * By default no tracker exists, so callers get null here instead of a tracker bound to the
	 * listener.
	 */
	public InputBackendTracker createTracker(ARListener listener)
		{
		return null;
		}

	public abstract boolean isTorchActive();
	public abstract boolean toggleTorch(boolean on);
	public abstract void setCameraZoomLevel(float relativeZoom);

	protected static void onResolutionListChanged(Size[] sizes)
		{
		// Any failure, including a null app when no activity is registered, is swallowed so that
		// reporting never throws back into the backend.
		try
			{
			final VideoApp app = InputManager.activity.get();
			app.onResolutionListChanged(sizes);
			}
		catch(final Throwable t)
			{
			// ignore
			}
		}

	/**
	 * Returns the app's preferred width, or 0 when there is no app or the call fails. Because 0 is
	 * also the VideoApp default, the caller cannot tell these cases apart.
	 */
	protected static int preferredStreamFrameWidth()
		{
		try
			{
			final VideoApp app = InputManager.activity.get();
			return app.preferredStreamFrameWidth();
			}
		catch(final Throwable t)
			{
			// ignore
			}
		return 0;
		}

	/**
	 * Uses the same lookup as the width, giving 0 for no app, a failure or no preference.
	 */
	protected static int preferredStreamFrameHeight()
		{
		try
			{
			final VideoApp app = InputManager.activity.get();
			return app.preferredStreamFrameHeight();
			}
		catch(final Throwable t)
			{
			// ignore
			}
		return 0;
		}

	protected static void onCameraOrientationChanged(int rotation)
		{
		VideoApp.onCameraOrientationChanged(rotation);
		}

	protected static void onCameraPositionChanged(int lensFacing)
		{
		VideoApp.onCameraPositionChanged(lensFacing);
		}

	protected static void onActiveDeviceRemoved()
		{
		InputManager.onActiveCameraRemoved();
		}

	protected static void stopVideoSource()
		{
		VideoApp.stopVideoSource();
		}

	protected static void startVideoSource()
		{
		VideoApp.startVideoSource();
		}

	protected static void onCameraCountChanged()
		{
		InputManager.updateCachedCameraCount();
		}

	public abstract void init();
	public abstract void pause();
	public abstract void resume();
	public abstract void destroy();

	public String debugText()
		{
		final StringBuilder sb = new StringBuilder();

		sb.append("<b>BRAND:</b> ").append(Build.BRAND).append("\n");
		sb.append("<b>MODEL:</b> ").append(Build.MODEL).append("\n");
		sb.append("<b>MANUFACTURER:</b> ").append(Build.MANUFACTURER).append("\n");
		sb.append("\n");
		sb.append("<b>PRODUCT:</b> ").append(Build.PRODUCT).append("\n");
		sb.append("<b>DEVICE:</b> ").append(Build.DEVICE).append("\n");
		sb.append("<b>BOARD:</b> ").append(Build.BOARD).append("\n");

		sb.append("\n");

		sb.append("<b>build.id:</b> ").append(Build.ID).append("\n");
		sb.append("<b>build.display.id:</b> ").append(Build.DISPLAY).append("\n");


		sb.append("\n");

		// Requires setActivity to have been called, since the activity field is dereferenced
		// directly.
		final CameraManager manager = (CameraManager)activity.get().getSystemService(Context.CAMERA_SERVICE);
		try
			{
			// A CameraAccessException while listing or reading cameras ends the loop, and the
			// report built so far is still returned.
			for(final String cameraId : manager.getCameraIdList())
				{
				sb.append("<b>Camera ").append(cameraId).append("</b>");
				try
					{
					final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
					// Facings and hardware levels not listed here add no text to the camera's
					// header line.
					switch (characteristics.get(CameraCharacteristics.LENS_FACING))
						{
						case CameraCharacteristics.LENS_FACING_BACK:
							sb.append(" LENS_FACING_BACK");
							break;
						case CameraCharacteristics.LENS_FACING_FRONT:
							sb.append(" LENS_FACING_FRONT");
							break;
						case CameraCharacteristics.LENS_FACING_EXTERNAL:
							sb.append(" LENS_FACING_EXTERNAL");
							break;
						}
					if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
						{
						sb.append(", FLASH_AVAILABLE");
						}

					switch (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL))
						{
						case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
							sb.append(", HARDWARE_LEVEL_LIMITED");
							break;
						case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
							sb.append(", HARDWARE_LEVEL_FULL");
							break;
						case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
							sb.append(", HARDWARE_LEVEL_3");
							break;
						case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
							sb.append(", HARDWARE_LEVEL_LEGACY");
							break;
						case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
							sb.append(", HARDWARE_LEVEL_EXTERNAL");
							break;
						}

					sb.append(":").append("\n");

					final int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
					sb.append("<b>REQUEST_AVAILABLE_CAPABILITIES:</b>");
					// Only the multi-camera and depth capabilities get names; every other
					// capability is printed as its raw integer.
					for(final int capability : capabilities)
						{
						switch(capability)
							{
							case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA: sb.append(" LOGICAL_MULTI_CAMERA"); break;
							case CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT: sb.append(" DEPTH_OUTPUT"); break;
							default:
								sb.append(" ").append(capability);
							}
						}
					sb.append("\n");

					sb.append("<b>SCALER_AVAILABLE_MAX_DIGITAL_ZOOM:</b> ")
						.append(characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)).append("\n");
					sb.append("<b>SENSOR_INFO_ACTIVE_ARRAY_SIZE:</b> ")
						.append(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)).append("\n");
					sb.append("<b>SCALER_CROPPING_TYPE:</b> ")
						.append(characteristics.get(CameraCharacteristics.SCALER_CROPPING_TYPE)).append("\n");
					sb.append("<b>LENS_INFO_AVAILABLE_FOCAL_LENGTHS:</b> ")
						.append(Arrays.toString(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS))).append("\n");
					float[] rotation = null;
					// Lens pose rotation is read only from API level M on; below that, rotation
					// stays null and prints as null.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
						rotation = characteristics.get(CameraCharacteristics.LENS_POSE_ROTATION);
						}
					String rotationText = Arrays.toString(rotation);
					if (rotation != null)
						{
						// The rotation is a quaternion (x, y, z, w). The angle is 2·acos(w) and
						// the axis is x, y, z divided by sin(angle/2), so w = 0 gives angle π with
						// the axis unchanged, because sin(π/2) = 1.
						final float angle = 2f * (float)Math.acos(rotation[3]);
						final float angleHalf = angle / 2f;
						rotationText += " | " + angle + " (" +
							(rotation[0] / (float)Math.sin(angleHalf)) + ", " +
							(rotation[1] / (float)Math.sin(angleHalf)) + ", " +
							(rotation[2] / (float)Math.sin(angleHalf)) + ")";
						}
					sb.append("<b>LENS_POSE_ROTATION:</b> ")
						.append(rotationText).append("\n");
					sb.append("<b>SENSOR_ORIENTATION:</b> ")
						.append(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).append("\n");
					sb.append("<b>SCALER_STREAM_CONFIGURATION_MAP:</b>").append("\n");
					final StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

					for(final int format : streamConfigurationMap.getOutputFormats())
						{
						final Size[] sizes = streamConfigurationMap.getOutputSizes(format);
						sb.append("\t").append("<b>0x").append(Integer.toHexString(format)).append("</b>").append(" - ").append("<small>");
						int cnt = 0;
						for(final Size size : sizes)
							{
							if(cnt > 0) {
								// Sizes are comma-separated, and a new indented line starts before
								// every seventh one, so entries 0 to 6 share the first line and
								// entry 7 begins the second.
								sb.append((cnt % 7 == 0)? ",\n\t\t" : ", ");
							}
							sb.append(size.toString());
							cnt++;
							}
						sb.append("</small>").append("\n");
						}
					}
				catch(final IllegalArgumentException e)
					{
					// A camera whose characteristics cannot be read is logged and its section is
					// left as written so far; the remaining cameras still appear.
					Log.e(TAG, "updateDebugText() getCameraCharacteristics failed", e);
					}
				sb.append("\n");
				}
			}
		catch(final CameraAccessException e)
			{
			Log.e(TAG, "updateDebugText() failed", e);
			}

		return sb.toString();
		}
	}
