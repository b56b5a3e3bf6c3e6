package com.evvivo.tracker;

/**
 * Configuration object class for instant tracker configuration.
 */
public final class InstantTrackerConfiguration {

    /**
     * Constant which defines the tracking plane orientation to be horizontal.
     */
    final static public float TRACKING_PLANE_ORIENTATION_HORIZONTAL = 0.0f;
    /**
     * Constant which defines the tracking plane orientation to be vertical.
     */
    final static public float TRACKING_PLANE_ORIENTATION_VERTICAL = 90.0f;

    /**
     * Default height of 1.4 above the tracking plane; the setter accepts any value, including zero
     * or negative.
     */
    private float deviceHeightAboveGround = 1.4f;
    /**
     * Angle in degrees: 0 is horizontal and 90 is vertical; other values are stored unchecked.
     */
    private float trackingPlaneOrientation = TRACKING_PLANE_ORIENTATION_HORIZONTAL;
    /**
     * SMART is on by default.
     */
    private boolean smartEnabled = true;
    private TrackerEfficiencyMode trackerEfficiencyMode = TrackerEfficiencyMode.HighAccuracy;
    /**
     * A default plane detection configuration exists even while detection is disabled, so the
     * getter never returns null initially.
     */
    private PlaneDetectionConfiguration planeDetectionConfiguration = new PlaneDetectionConfiguration();
    /**
     * Detection stays off until enablePlaneDetection is called; there is no method here to turn it
     * off again.
     */
    private boolean planeDetectionEnabled = false;

    public InstantTrackerConfiguration() {
    }

    /**
     * Enables plane detection.
     *
     * @param planeDetectionConfiguration the plane detection configuration to use; a default configuration is used
     *                                    when null
     */
    public void enablePlaneDetection(PlaneDetectionConfiguration planeDetectionConfiguration) {
        // Enabling always sets the flag, even when null is passed.
        this.planeDetectionEnabled = true;
        // Null is replaced by a fresh default configuration rather than stored, so the field never
        // becomes null through this path.
        this.planeDetectionConfiguration = (planeDetectionConfiguration == null) ? new PlaneDetectionConfiguration() : planeDetectionConfiguration;
    }

    /**
     * Returns the device height above ground value.
     *
     * @return The device height above ground.
     */
    public float getDeviceHeightAboveGround() {
        return deviceHeightAboveGround;
    }

    /**
     * Returns the plane detection configuration currently set.
     */
    public PlaneDetectionConfiguration getPlaneDetectionConfiguration() {
        return planeDetectionConfiguration;
    }

    /**
     * Returns the TrackerEfficiencyMode.
     *
     * @return The TrackerEfficiencyMode.
     */
    public TrackerEfficiencyMode getTrackerEfficiencyMode() {
        return trackerEfficiencyMode;
    }

    /**
     * Returns the tracking plane orientation value.
     *
     * @return The tracking plane orientation.
     */
    public float getTrackingPlaneOrientation() {
        return trackingPlaneOrientation;
    }

    /**
     * Plane detection is enabled
     *
     * @return true if plane detection is enabled.
     */
    public boolean isPlaneDetectionEnabled() {
        return planeDetectionEnabled;
    }

    /**
     * Returns true is SMART is enabled and false if not.
     *
     * @return true if SMART is enabled.
     */
    public boolean isSMARTEnabled() {
        return smartEnabled;
    }

    /**
     * Sets the initial height of the device above the ground.
     *
     * @param deviceHeight
     *            The device height to set.
     */
    public void setDeviceHeightAboveGround(float deviceHeight) {
        this.deviceHeightAboveGround = deviceHeight;
    }

    /**
     * Sets the SMART related setting.
     *
     * @param isEnabled
     *            Defines if SMART is enabled.
     */
    public void setSMARTEnabled(boolean isEnabled) {
        this.smartEnabled = isEnabled;
    }

    /**
     * Sets the tracker efficiency mode.
     *
     * @param trackerEfficiencyMode
     *            either EnergyEfficiency or HighAccuracy
     */
    public void setTrackerEfficiencyMode(TrackerEfficiencyMode trackerEfficiencyMode) {
        if (trackerEfficiencyMode == null) {
            throw new IllegalArgumentException("trackerEfficiencyMode may not be null");
        }
        this.trackerEfficiencyMode = trackerEfficiencyMode;
    }

    /**
     * Sets the tracking plane orientation value.
     *
     * @param orientationAngle
     *            The tracking plane orientation to set.
     */
    public void setTrackingPlaneOrientation(float orientationAngle) {
        // Stored without range checks; 0 and 90 are the named constants.
        this.trackingPlaneOrientation = orientationAngle;
    }

}
