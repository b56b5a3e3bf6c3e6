/*
 * Stands in for a disabled Iristick backend. It reports no cameras, never turns the torch on, does
 * nothing on lifecycle calls, and newARInstance() always throws.
 */
package com.dorvano.video.backend;

import android.app.Application;

import com.dorvano.video.InputBackend;
import com.dorvano.video.InputManager;

@SuppressWarnings({"EmptyMethod"})
public class IristickBackend extends InputBackend {
  public static void sdkInit(Application app){}
  public static InputBackend newARInstance(){
    throw new RuntimeException("Iristick is disabled");
  }

  @Override
  public int getCameraCount(){ return 0; }
  @Override
  public void setCameraZoomLevel(float level){}
  public void setCameraYOffset(float offset){}
  @Override
  public boolean isTorchActive(){ return false; }
  @Override
  public boolean toggleTorch(boolean on){ return false; }
  @Override
  public void init(){}
  @Override
  public void setActiveCamera(int idx, InputManager.CameraChangeListener cb){
    // Camera selection always fails at once, with index -1 and a message, so the caller's listener
    // is still invoked.
    cb.onCameraChange(-1, "Iristick is inactive");
  }
  @Override
  public void reconfigureStream(){}

  @Override
  public void resume(){}
  @Override
  public void pause() {}
  @Override
  public void destroy() {}
  @Override
  public int getActiveCamera(){ return -1; }
}
