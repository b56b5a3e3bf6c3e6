/*
 * Exposes USB Video Class cameras as video inputs, with capture done in native code on the file
 * descriptor of an opened USB connection. Broadcasts and a two-second device scan post attach and
 * detach work onto the InputManager camera handler, where handleAttach() registers devices by name
 * and asks for permission when needed. setActiveCamera() picks a device by its position in that
 * map, and cameraOpen()/cameraClose() manage the single open connection and the shared video
 * source. setActivity() has to run before init() and before attach handling, because both rely on
 * the activity and the permission PendingIntent.
 */
package com.dorvano.video.backend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import com.dorvano.video.InputBackend;
import com.dorvano.video.InputManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class UsbUvcBackend extends InputBackend {
  private final static String TAG = UsbUvcBackend.class.getName();

  @SuppressWarnings({"JniMissingFunction", "JavaJniMissingFunction"})
  @Keep
  private native void nativeOpenCamera(int fd);
  @SuppressWarnings({"JniMissingFunction", "JavaJniMissingFunction"})
  @Keep
  private native void nativeCloseCamera();
  @SuppressWarnings({"JniMissingFunction", "JavaJniMissingFunction"})
  @Keep
  private native void nativeStart();
  @SuppressWarnings({"JniMissingFunction", "JavaJniMissingFunction"})
  @Keep
  private native void nativeStop();

  private static final String
      ACTION_USB_PERMISSION_BASE = "com.dorvano.USB_PERMISSION.",
      ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
  /**
   * Appending the instance hash code gives each backend instance its own permission action, so a
   * receiver ignores grants requested by another instance.
   */
  private final String
      ACTION_USB_PERMISSION = ACTION_USB_PERMISSION_BASE + hashCode();

  private UsbManager usbManager = null;
  private final Map<String, UvcDev> devices = new HashMap<>();

  private static final int USB_UVC_CLASS = 239, USB_UVC_SUBCLASS = 2;

  private PendingIntent permissionIntent = null;
  private UsbDevice activeDevice = null;
  private UsbDeviceConnection activeDeviceConnection = null;
  private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(ACTION_USB_PERMISSION.equals(action)){
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null){
          // Attach, remove and open are all posted to the camera handler, so they run one after
          // another on that thread rather than on the broadcast thread.
          InputManager.cameraHandler().post(() -> handleAttach(device));
        }
      }
      else if(ACTION_USB_DEVICE_ATTACHED.equals(action)){
        // setActivity() registers only the permission and detach actions, so new devices are
        // otherwise found by the periodic scan.
        @SuppressLint("RestrictedApi") UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if(device != null)
          InputManager.cameraHandler().post(() -> handleAttach(device));
      }
      else if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
        UsbDevice device =
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null) {
          InputManager.cameraHandler().post(() -> handleRemove(device));
        }
      }
    }
  };

  /**
   * Periodically scans the USB device list for UVC cameras
   * that have not been registered yet.
   */
  private final Runnable updateDeviceList = new Runnable() {
    @Override
    public void run() {
      synchronized (devices) {
        // Devices already in the map are skipped, so a device whose permission request is still
        // pending is not asked again on later scans.
        for (UsbDevice dev : usbManager.getDeviceList().values()) {
          if (
              dev.getDeviceClass() == USB_UVC_CLASS &&
                  dev.getDeviceSubclass() == USB_UVC_SUBCLASS &&
                  !devices.containsKey(dev.getDeviceName()))
            InputManager.cameraHandler().post(() -> handleAttach(dev));
        }

        // Reschedules itself every 2000 ms until destroy() removes it from the camera handler.
        InputManager.cameraHandler().postDelayed(this, 2000);
      }
    }
  };

  /**
   * hasPermission turns true when a later grant reaches handleAttach(); setActiveCamera() and
   * resume() open only entries where it is set.
   */
  private class UvcDev {
    boolean hasPermission;
    UsbDevice device;

    UvcDev(UsbDevice u){
      this(u, usbManager.hasPermission(u));
    }
    UvcDev(UsbDevice u, boolean newPermission){
      hasPermission = newPermission;
      device = u;
    }
  }

  private String usedCameraId = null;
  /**
   * pendingCamera holds the index being opened and is copied to activeCamera only once
   * cameraOpen() succeeds; -1 means none.
   */
  private int activeCamera = -1, pendingCamera = -1;
  private InputManager.CameraChangeListener cameraChangeListener = null;

  @Override
  public Activity setActivity(Activity newActivity){
    Activity p = super.setActivity(newActivity);
    if(p == newActivity) return p;
    // The receiver is unregistered from the previous activity before being registered on the new
    // one, so it is never registered twice.
    if(p != null) p.unregisterReceiver(usbReceiver);
    // FLAG_IMMUTABLE is only available from Android M, so older versions pass no flags.
    int permissionIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    permissionIntent = PendingIntent.getBroadcast(
        newActivity, 0, new Intent(ACTION_USB_PERMISSION), permissionIntentFlags);
    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    newActivity.registerReceiver(usbReceiver, filter);
    Log.i(TAG, "UsbUvc broadcast registered");
    return p;
  }

  @Override
  public void init(){
    Activity act = activity.get();
    ApplicationInfo appInfo = act != null ? act.getApplication().getApplicationInfo() : null;
    int target = appInfo != null ? appInfo.targetSdkVersion : 0;
    Log.i(TAG, "UsbUvc init (TargetSDK: " + target + ")");
    usbManager = (UsbManager) activity.get().getSystemService(Context.USB_SERVICE);
    InputManager.cameraHandler().post(updateDeviceList::run);
  }

  private void cameraOpen(UsbDevice device){
    if(activeDevice != null) cameraClose();
    Log.i(TAG, "UsbUvc opening "+device.getDeviceName());
    activeDevice = device;

    activeDeviceConnection = usbManager.openDevice(device);
    // openDevice() returns null on failure. The listener gets the error, and cameraClose() clears
    // the half-set activeDevice and resets activeCamera to -1.
    if (activeDeviceConnection == null) {
      Log.e(TAG, "UsbUvc error connecting to " + device.getDeviceName());
      cameraNotifyCallback("Failed connecting to USB camera");
      cameraClose();
      return;
    }

    int nativeFd = activeDeviceConnection.getFileDescriptor();
    Log.i(TAG, "UsbUvc opened native fd:"+nativeFd);
    // The native side receives the descriptor before activeCamera is published and the video
    // source started, and the listener is told last.
    nativeOpenCamera(nativeFd);
    activeCamera = pendingCamera;
    InputBackend.startVideoSource();
    cameraNotifyCallback(null);
  }
  private void cameraClose() {
    InputBackend.stopVideoSource();
    nativeCloseCamera();

    if(activeDeviceConnection != null){
      activeDeviceConnection.close();
      activeDeviceConnection = null;
    }

    if(activeDevice != null) {
      // Closing the selected device also clears usedCameraId, so a later attach or resume() does
      // not reopen it.
      if(usedCameraId != null && usedCameraId.equals(activeDevice.getDeviceName()))
        usedCameraId = null;
      Log.i(TAG, "UsbUvc closed "+activeDevice.getDeviceName());
      activeDevice = null;
      activeCamera = -1;
    }
  }

  private void handleAttach(UsbDevice device){
    String manufacturer = device.getManufacturerName();
    if(manufacturer != null && manufacturer.equals("Iristick"))
      return;

    synchronized (devices) {
      if(usbManager.hasPermission(device)){
        UvcDev udev = devices.get(device.getDeviceName());
        // A first-seen device with permission is registered, opened if it is the selected one, and
        // announced as a count change.
        if(udev == null){
          // brand new device
          Log.i(TAG, "UsbUvc attached "+device.getDeviceName());
          devices.put(device.getDeviceName(), new UvcDev(device, true));
          if(usedCameraId != null && usedCameraId.equals(device.getDeviceName()))
            InputManager.cameraHandler().post(() -> cameraOpen(device));
          InputBackend.onCameraCountChanged();
        } else if(!udev.hasPermission) {
          udev.hasPermission = true;
          if(usedCameraId != null && usedCameraId.equals(device.getDeviceName()))
            InputManager.cameraHandler().post(() -> cameraOpen(device));
        }
      }
      else {
        // Without permission, the device is listed once with hasPermission false, so it counts as
        // a camera before the user answers, and a permission request is posted. The grant
        // broadcast later re-enters handleAttach().
        if (permissionIntent != null) {
          if (!devices.containsKey(device.getDeviceName())) {
            devices.put(device.getDeviceName(), new UvcDev(device, false));
            InputBackend.onCameraCountChanged();
          }
          InputManager.cameraHandler().post(() -> {
            Log.i(TAG, "UsbUvc requesting permission for "+device.getDeviceName());
            usbManager.requestPermission(device, permissionIntent);
          });
        }
        else
          Log.e(TAG, "UsbUvc handleAttach permissionIntent == null - is activity set?");
      }
    }
  }

  private void handleRemove(UsbDevice device) {
    // Removing the open device closes it and posts the active-device-removed notice. The entry is
    // then dropped and a count change sent even if the name was not in the map.
    if(activeDevice != null && activeDevice.getDeviceName().equals(device.getDeviceName())){
      cameraClose();
      InputManager.cameraHandler().post(() -> InputBackend.onActiveDeviceRemoved());
    }
    synchronized (devices){
      Log.i(TAG, "UsbUvc removed "+device.getDeviceName());
      devices.remove(device.getDeviceName());
      InputBackend.onCameraCountChanged();
    }
  }

  @Override
  public void resume(){
    Log.i(TAG, "UsbUvc resume");
    // Only a remembered device that has permission is reopened, and the open is posted to the
    // camera handler.
    nativeStart();
    if(usedCameraId != null){
      synchronized (devices){
        UvcDev dev = devices.get(usedCameraId);
        if(dev != null && dev.hasPermission)
          InputManager.cameraHandler().post(() -> cameraOpen(dev.device));
      }
    }
  }

  @Override
  public void pause() {
    Log.i(TAG, "UsbUvc pause");
    closeCameraAndWait();

    nativeStop();
  }

  @Override
  public void destroy() {
    Log.i(TAG, "UsbUvc destroy");
    // Stops the periodic scan from rescheduling itself before the camera closes.
    InputManager.cameraHandler().removeCallbacks(updateDeviceList);
    closeCameraAndWait();
    // permissionIntent also marks the receiver as registered. Nulling it makes a second destroy()
    // skip unregistering and makes handleAttach() stop requesting permission.
    if(permissionIntent != null) {
      Context ctx = activity.get();
      if(ctx != null)
        ctx.unregisterReceiver(usbReceiver);
      permissionIntent = null;
    }
  }

  private void closeCameraAndWait() {
    // On the camera handler thread the close runs inline, because posting and then waiting there
    // would block forever.
    if (Looper.myLooper() == InputManager.cameraHandler().getLooper()) {
      cameraClose();
      return;
    }
    final CountDownLatch done = new CountDownLatch(1);
    InputManager.cameraHandler().post(() -> { cameraClose(); done.countDown(); });
    try {
      // Blocks until the posted close has run; on interruption it returns early with the interrupt
      // flag restored.
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public int getActiveCamera(){ return activeCamera; }
  @Override
  public int getCameraCount(){
    // Counts every registered device, including those still waiting for permission.
    synchronized (devices){ return devices.size(); }
  }

  /** Callback handler for camera open operation.
   *  @param err Error message when failed, otherwise NULL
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
    synchronized (devices){
      usedCameraId = null;
      // idx is a position in HashMap key iteration order, not attach order. For example, idx 1
      // with two devices picks whichever name iterates second.
      final Object[] ids = devices.keySet().toArray();
      for(int i=0;i<ids.length;++i)
        if(i == idx) { usedCameraId = (String)ids[i]; break; }
      String err = usedCameraId == null ? "Invalid camera requested" : null;
      // Re-selecting the active index, or an index past the list, takes the else branch. For the
      // active index, err is null, so the listener immediately reports success with the current
      // index.
      if(idx != activeCamera && err == null) {
        Log.i(TAG, "setActiveCamera() idx:" + idx + " id:" + usedCameraId);
        InputBackend.stopVideoSource();
        pendingCamera = idx;
        UvcDev dev = devices.get(usedCameraId);
        // Without permission nothing opens now; the listener stays pending until a grant lets
        // handleAttach() open the selected device.
        if(dev.hasPermission)
          InputManager.cameraHandler().post(() -> cameraOpen(dev.device));
      }
      else {
        Log.w(TAG, "setActiveCamera() idx:" + idx + " failed:" + err);
        cameraNotifyCallback(err);
      }
    }
  }

  @Override
  public void setCameraZoomLevel(float level){
  }

  @Override
  public boolean toggleTorch(boolean on){
    // Returns the opposite of the requested state, for example true when asked to turn the torch
    // off, and it never touches any hardware.
    return !on;
  }
  @Override
  public boolean isTorchActive(){ return false; }
  @Override
  public void reconfigureStream() {
  }
}
