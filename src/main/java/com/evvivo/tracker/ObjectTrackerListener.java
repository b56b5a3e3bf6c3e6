package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/**
 * Main Tracker callback to notify about important events.
 */
public interface ObjectTrackerListener {
    /**
     * Triggers when a new rigid target was recognized.
     */
    void onObjectRecognized(ObjectTracker objectTracker, ObjectTarget objectTarget);

    /**
     * Triggers when recognized or extended target was tracked.
     */
    void onObjectTracked(ObjectTracker objectTracker, ObjectTarget objectTarget);

    /**
     * Triggers when recognized or extended target is lost, that is the target cannot be tracked anymore.
     */
    void onObjectLost(ObjectTracker objectTracker, ObjectTarget objectTarget);

    /**
     * Triggers when the extended tracking quality of a target has changed.
     */
    void onExtendedTrackingQualityChanged(ObjectTracker objectTracker, ObjectTarget objectTarget, int oldState, int newState);

    /**
     * Triggers when loading of all archives associated with a Tracker is done.
     * 
     * @param objectTracker
     *            Tracker
     */
    void onTargetsLoaded(ObjectTracker objectTracker);

    /**
     * Triggers when at least one recognized or extended target failed to load.
     * 
     * @param objectTracker
     *            Tracker
     * @param error
     *            Error
     */
    void onErrorLoadingTargets(ObjectTracker objectTracker, EvvivoError error);
}
