package com.evvivo.tracker;

/** Interface for image tracker. */
public interface ImageTracker {
    /** Returns whether extended tracking is active or not. */
    boolean isExtendedTrackingActive();

    /**
     * Sets the distance threshold which has to be exceeded in order to call
     * {@link com.evvivo.tracker.ImageTarget.OnDistanceBetweenTargetsListener#onDistanceBetweenTargetsChanged(int, ImageTarget, ImageTarget)}
     *
     * @param distanceChangedThreshold
     *            The threshold to set
     */
    void setDistanceChangedThreshold(int distanceChangedThreshold);

    /**
     * Activates ExtendedTracking for the given set of targets.
     *
     * @param instants
     *            The extended targets
     */
    void setExtendedTargets(String[] instants);

    /** Stops the ExtendedTracking. */
    void stopExtendedTracking();
}
