package com.evvivo;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.evvivo.camera.CameraManager;
import com.evvivo.common.CallStatus;
import com.evvivo.common.devicesupport.Feature;
import com.evvivo.common.permission.PermissionManager;
import com.evvivo.common.plugins.PluginManager;
import com.evvivo.common.rendering.InternalRendering;
import com.evvivo.common.util.SDKBuildInformation;
import com.evvivo.internal.EvvivoSDKInternal;
import com.evvivo.rendering.ExternalRendering;
import com.evvivo.tracker.TrackerManager;

import java.util.EnumSet;

/**
 * Public entry point that forwards every call to one EvvivoSDKInternal instance, chosen by which
 * rendering constructor is used.
 */
public class EvvivoSDK {

	private final EvvivoSDKInternal sdkInternal;

	public EvvivoSDK( InternalRendering internalRendering ){
		this.sdkInternal = new EvvivoSDKInternal( internalRendering );
	}

	public EvvivoSDK( ExternalRendering externalRendering ) {
		this.sdkInternal = new EvvivoSDKInternal( externalRendering );
	}

	/**
	 * SDK wide method to clear cached Files.
	 * 
	 * @param context {@link Context}
	 */
	public static void deleteRootCacheDirectory( Context context ) {
		// Static and takes a Context, so it can run without an SDK instance.
		EvvivoSDKInternal.clearTemporaryFiles( context );
	}

	public static PermissionManager getPermissionManager( ) { return EvvivoSDKInternal.getPermissionManager(); }

	public static SDKBuildInformation getSDKBuildInformation() {
		return EvvivoSDKInternal.getBuildInformation();
	}

	/**
	 * SDK wide method to obtain the Evvivo SDK version.
	 *
	 * @return String containing SDK version name.
	 */
	public static String getSDKVersion() {
		return EvvivoSDKInternal.getVersion();
	}

	public static CallStatus isDeviceSupporting( Context context, EnumSet<Feature> features ) {
		return EvvivoSDKInternal.isDeviceSupported( context, features );
	}

	/**
	 * Clears all caches.
	 */
	public void clearCache() {
		// Per-instance cache clear, distinct from the static deleteRootCacheDirectory.
		sdkInternal.deleteTemporaryDirectory();
	}

	public CameraManager getCameraManager() {
		return sdkInternal.getCameraManager();
	}

	public PluginManager getPluginManager() { return sdkInternal.getPluginManager(); }

	/**
	 * @return the {@link TrackerManager} of this SDK instance.
	 */
	public TrackerManager getTrackerManager() {
		return sdkInternal.getTrackerManager();
	}

	/**
	 * Initializes the SDK.
	 * @param context Android context to use during creation
	 * @param appContext second Android context to use during creation
	 * @param nativeStartupConfiguration {@link NativeStartupConfiguration} to set on
	 */
	public void onCreate( Context context, Context appContext, NativeStartupConfiguration nativeStartupConfiguration) {
		// Must run before the lifecycle calls below, since they act on what initialize sets up.
		this.sdkInternal.initialize(context, appContext, nativeStartupConfiguration);
	}

	/**
	 * Destroys the SDK.
	 */
	public void onDestroy() {
		sdkInternal.destroy();
	}

	/**
	 * Pauses the SDK.
	 */
	public void onPause() {
		// Android onPause maps to stop, so pause and resume can alternate without a new
		// initialize.
		sdkInternal.stop();
	}

	/**
	 * Resumes the SDK.
	 */
	public void onResume() {
		// Android onResume maps to start, the counterpart of stop in onPause.
		sdkInternal.start();
	}

	public GLSurfaceView setupEvvivoGLSurfaceView() {
		// Despite the setup name, this only returns the view held by the internal instance.
		return sdkInternal.getGLSurfaceView();
	}
}
