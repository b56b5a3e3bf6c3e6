// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.startup;

import com.evvivo.common.camera.CameraSettings;

/**
 * Settings read by the SDK when it starts: licence key, origin and camera choices.
 */
public abstract class StartupConfiguration {
    protected String origin;
    private String licenseKey;
    private boolean camera2Enabled = true;
    private CameraSettings.Camera2SupportLevel minCamera2SupportLevel = CameraSettings.Camera2SupportLevel.FULL;
    private CameraSettings.CameraPosition cameraPosition = CameraSettings.CameraPosition.DEFAULT;
    private CameraSettings.CameraResolution cameraResolution = CameraSettings.CameraResolution.SD_640x480;
    private CameraSettings.CameraFocusMode cameraFocusMode = CameraSettings.CameraFocusMode.CONTINUOUS;
    private float cameraManualFocusDistance = -1.0f;

    protected StartupConfiguration() {
        origin = getDefaultOrigin();
    }

    public abstract String getDefaultOrigin();

    public abstract boolean isValidOrigin();

    public String getLicenseKey() { return licenseKey; }

    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }

    public boolean isCamera2Enabled() { return camera2Enabled; }

    public void setCamera2Enabled(boolean camera2Enabled) { this.camera2Enabled = camera2Enabled; }

    public CameraSettings.Camera2SupportLevel getMinCamera2SupportLevel() { return minCamera2SupportLevel; }

    public CameraSettings.CameraPosition getCameraPosition() { return cameraPosition; }

    public void setCameraPosition(CameraSettings.CameraPosition cameraPosition) { this.cameraPosition = cameraPosition; }

    public CameraSettings.CameraResolution getCameraResolution() { return cameraResolution; }

    public void setCameraResolution(CameraSettings.CameraResolution cameraResolution) { this.cameraResolution = cameraResolution; }

    public CameraSettings.CameraFocusMode getCameraFocusMode() { return cameraFocusMode; }

    public float getCameraManualFocusDistance() { return cameraManualFocusDistance; }
}
