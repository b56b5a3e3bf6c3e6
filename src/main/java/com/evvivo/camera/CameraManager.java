/*
 * Declares the camera controls of one SDK instance: flashlight, zoom, focus and exposure points,
 * camera position, texture id and field-of-view notifications. It also has one camera listener
 * slot, which has both a getter and a setter.
 */
package com.evvivo.camera;

import com.evvivo.common.camera.CameraSettings;

/**
 * Camera controls for a running SDK instance, obtained from EvvivoSDK.getCameraManager.
 */
public interface CameraManager {

    void disableCameraFlashLight();

    void enableCameraFlashLight();

    CameraSettings.CameraPosition getCameraPosition();

    float getCurrentZoomLevel();

    CameraSettings.CameraFocusMode getFocusMode();

    /**
     * Returns the listener last given to setListener, which is null until one is set.
     */
    CameraManagerListener getListener();

    float getManualFocusDistance();

    float getMaxZoomLevel();

    float getRenderingCorrectedFov();

    boolean isCameraFlashLightEnabled();

    boolean isExposurePointOfInterestSupported();

    boolean isFocusPointOfInterestSupported();

    boolean isManualFocusAvailable();

    void setCameraPosition( CameraSettings.CameraPosition value);

    void setExposurePointOfInterest(float x, float y);

    void setFocusMode( CameraSettings.CameraFocusMode value);

    void setFocusPointOfInterest(float x, float y);

    void setListener( CameraManagerListener value);

    void setManualFocusDistance(float value);

    void setRenderingCorrectedFovChangedListener( FovChangedListener listener);

    void setTextureId(int value);

    void setZoomLevel(float value);

    /**
     * Callback passed to setRenderingCorrectedFovChangedListener; unlike the camera listener, the
     * interface has no getter for it.
     */
    interface FovChangedListener {
        void onFovChanged(float value);
    }
}
