package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/** Main Tracker callback to notify about important events. */
public interface ImageTrackerListener {
    /**
     * Triggers when a new rigid target was recognized.
     *
     * @param imageTracker
     *            Tracker that recognized a new rigid target
     * @param imageTarget
     *            Image target that was recognized
     */
    void onImageRecognized(ImageTracker imageTracker, ImageTarget imageTarget);

    /**
     * Triggers when recognized or extended target was tracked.
     *
     * @param imageTracker
     *            Tracker that tracked the target
     * @param imageTarget
     *            Image target that was tracked
     */
    void onImageTracked(ImageTracker imageTracker, ImageTarget imageTarget);

    /**
     * Triggers when recognized or extended target is lost, i.e. cannot locate the target anymore.
     *
     * @param imageTracker
     *            Tracker that lost the target
     * @param imageTarget
     *            Image target that was lost
     */
    void onImageLost(ImageTracker imageTracker, ImageTarget imageTarget);

    /**
     * Triggers when the extended tracking quality of a target has changed.
     *
     * @param imageTracker
     *            Tracker that tracks the target
     * @param imageTarget
     *            Image target for which extended tracking quality has changed
     * @param oldState
     *            Previous extended tracking quality for the image target
     * @param newState
     *            Current extended tracking quality for the image target
     */
    void onExtendedTrackingQualityChanged(ImageTracker imageTracker, ImageTarget imageTarget, int oldState, int newState);

    /**
     * Triggers when loading of all archives associated with a Tracker is done.
     *
     * @param imageTracker
     *            Tracker that finished loading targets
     */
    void onTargetsLoaded(ImageTracker imageTracker);

    /**
     * Triggers when at least one recognized or extended target failed to load.
     *
     * @param imageTracker
     *            Tracker that failed loading targets
     * @param error
     *            Error with description
     */
    void onErrorLoadingTargets(ImageTracker imageTracker, EvvivoError error);
}
