package com.evvivo.tracker;

/**
 * Callback interface for notification of the SMART status
 */
public interface IsPlatformAssistedTrackingAvailableCallback {
    /**
     * Callback function when SMART Availability has changed
     *
     * @param availability
     *            , the new SMART Availability status
     */
    void onAvailabilityChanged(SmartAvailability availability);
}
