/*
 * Wraps an ARCore session as a single-camera video input whose session work runs in native code.
 * resume() checks that ARCore is installed, then starts the native session and after it the shared
 * video source; pause() stops them in the reverse order. createTracker() returns a tracker bound
 * to one ARListener. The native side reports tracking start, stop and per-frame camera poses
 * through the private callbacks, which forward to that listener only while a tracker exists.
 */
package com.dorvano.video.backend;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import androidx.annotation.Keep;

import com.dorvano.video.ARListener;
import com.dorvano.video.InputBackend;
import com.dorvano.video.InputManager;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

/**
 * ARCore support as a video input.
 */
public class ARCoreBackend extends InputBackend {
  private static final String TAG = ARCoreBackend.class.getName();

  @SuppressWarnings({"JniMissingFunction", "JavaJniMissingFunction"})
  @Keep
  private native void nativeStart(Context ctx);

  @SuppressWarnings({"JniMissingFunction", "JavaJniMissingFunction"})
  @Keep
  private native void nativeStop();

  @SuppressWarnings({"JniMissingFunction", "JavaJniMissingFunction"})
  @Keep
  private native void
  nativeImmersePoint(float screenX, float screenY, InputBackendTracker.PointImmersionListener listener);

  private InputBackendTracker tracker = null;
  private boolean backendActive = false;
  private boolean installRequested;
  private int activeCamera = -1;
  private InputManager.CameraChangeListener cameraChangeListener = null;
  private boolean trackingStarted = false;
  private ARListener arListener = null;

  @Override
  public Activity setActivity(Activity newActivity){
    // Accepts the same activity again or a first assignment from null; replacing a different
    // existing activity throws.
    Activity p = super.setActivity(newActivity);
    if(p == newActivity)
      return p;
    //support no change or unset. Throw in any other case
    if(p != null)
      throw new RuntimeException("ARCoreBackend doesn't support activity change :-/");
    return null;
  }

  @Override
  public int getCameraCount() {
    return 1;
  }

  @Override
  public void setCameraZoomLevel(float level) {
  }

  @Override
  public boolean toggleTorch(boolean on) {
    return false;
  }

  @Override
  public boolean isTorchActive() {
    return false;
  }

  @Override
  public void init() {
    installRequested = false;
    Display display = activity.get().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getRealSize(size);
  }

  @Override
  public void reconfigureStream() {
  }

  @Override
  public void resume() {
    backendActive = true;
    installRequested = false;
    Exception exception = null;
    String message = null;

    try {
      // INSTALL_REQUESTED returns early without starting native code or the video source; only
      // INSTALLED falls through to nativeStart(). Because installRequested was just cleared, the
      // second argument is always true here.
      switch(ArCoreApk.getInstance().requestInstall(activity.get(), !installRequested)){
        case INSTALL_REQUESTED:
          installRequested = true;
          return;
        case INSTALLED:
          break;
      }
      nativeStart(activity.get());
    }
    catch(UnavailableUserDeclinedInstallationException e) {
      message = "Please install ARCore";
      exception = e;
    }
    catch(UnavailableDeviceNotCompatibleException e) {
      // This device does not support ARCore.
      message = "This device does not support AR";
      exception = e;
    }
    catch(Exception e){
      message = "Failed to create AR session";
      exception = e;
    }
    // Any failure is only logged, so the video source is not started while backendActive stays
    // true.
    if (message != null) {
      Log.e(TAG, "Exception creating session", exception);
      return;
    }

    InputBackend.startVideoSource();
  }

  @Override
  public void pause() {
    // Reverses resume(): the shared video source stops first, then the native session.
    InputBackend.stopVideoSource();
    backendActive = false;
    nativeStop();
  }

  @Override
  public void destroy() {
    backendActive = false;
  }

  @Override
  public int getActiveCamera(){ return activeCamera; }

  /**
   * Notifies the pending listener once with the current index and then drops it, so later calls
   * without a new listener do nothing.
   */
  private void cameraNotifyCallback(String err){
    if(cameraChangeListener != null) {
      cameraChangeListener.onCameraChange(activeCamera, err);
      cameraChangeListener = null;
    }
  }

  @Override
  public void setActiveCamera(int idx, InputManager.CameraChangeListener cb){
    cameraChangeListener = cb;
    // The requested index is ignored: camera 0 is always selected and the listener is told at once
    // with no error.
    activeCamera = 0;
    cameraNotifyCallback(null);
  }

  @Override
  public InputBackendTracker createTracker(ARListener al){
    arListener = al;
    // The tracker and arListener fields refer to this instance and its listener until
    // stopTracking(); the native callbacks below use tracker == null to decide whether to forward.
    tracker = new InputBackendTracker(al){
      @Override
      public void startTracking() {
        // Initialization is reported at once, but isStarted() stays false until the native side
        // calls onTrackingStarted().
        trackingStarted = false;
        Log.d(TAG, "startTracking() tracker initialized");
        listener.onTrackingInitalized(true);
      }

      @Override
      public void stopTracking(){
        trackingStarted = false;
        listener.onTrackingDestroyed();
        // Clearing tracker turns later native callbacks into no-ops.
        tracker = null;
        arListener = null;
        Log.d(TAG, "stopTracking() tracker destroyed");
      }

      @Override
      public boolean isStarted(){ return trackingStarted; }

      @Override
      public void
      immersePoint(float screenX, float screenY, InputBackendTracker.PointImmersionListener listener){
        nativeImmersePoint(screenX, screenY, listener);
      }
    };
    return tracker;
  }

  /**
   * Called from the native side
   */
  @Keep
  private void onTrackingStarted() {
    if (tracker == null)
      return;

    trackingStarted = true;
    arListener.onTrackingStarted();
    Log.d(TAG, "onTrackingStarted()");
  }

  /**
   * Called from the native side
   */
  @Keep
  private void onTrackingStopped() {
    if (tracker == null)
      return;

    trackingStarted = false;
    // The listener receives an empty pose with zero size before the stop notice.
    arListener.onTracked(null, null, 0, 0);
    arListener.onTrackingStopped();
    Log.d(TAG, "onTrackingStopped()");
  }

  /**
   * Called from the native side
   */
  @Keep
  private void onTrackingUpdate(float[] camera_pose_gl_mat) {
    if (tracker == null)
      return;

    // Before tracking starts, updates carry a null pose and zero size; afterwards the native pose
    // is paired with the display projection matrix and size read from InputManager.
    if (!trackingStarted)
      arListener.onTracked(null, null, 0, 0);
    else
      arListener.onTracked(camera_pose_gl_mat, InputManager.getDisplayProjectionMatrix(),
              InputManager.getDisplayWidth(), InputManager.getDisplayHeight());
  }
}
