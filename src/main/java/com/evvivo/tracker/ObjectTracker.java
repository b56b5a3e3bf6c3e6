package com.evvivo.tracker;

/**
 * Interface for object tracker.
 */
public interface ObjectTracker {
    /**
     * Activates ExtendedTracking for the given set of targets.
     *
     * @param instants
     *            The extended targets
     */
    void setExtendedTargets(String[] instants);

    /**
     * Stops the ExtendedTracking.
     */
    void stopExtendedTracking();
}
