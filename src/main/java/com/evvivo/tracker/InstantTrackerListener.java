package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/** Main Tracker callback to notify about instant targets. */
public interface InstantTrackerListener {
    /**
     * Triggers when a plane has been recognized.
     *
     * @param instantTracker
     *            Instant tracker
     * @param plane
     *            Plane that is being tracked
     */
    void onPlaneRecognized(InstantTracker instantTracker, Plane plane);

    /**
     * Triggers when a plane is lost.
     *
     * @param instantTracker
     *            Instant tracker
     * @param plane
     *            Plane that is getting lost
     */
    void onPlaneLost(InstantTracker instantTracker, Plane plane);

    /**
     * Triggers when a plane is tracked.
     *
     * @param instantTracker
     *            Instant tracker
     * @param plane
     *            Plane that is being tracked
     */
    void onPlaneTracked(InstantTracker instantTracker, Plane plane);

    /**
     * Triggers when a state of the instant tracker changed.
     *
     * @param instantTracker
     *            Instant tracker
     * @param newState
     *            Instant tracker state
     */
    void onStateChanged(InstantTracker instantTracker, InstantTrackingState newState);

    /**
     * Triggers when a state of the instant tracker fails to change.
     *
     * @param instantTracker
     *            Instant tracker
     * @param currentState
     *            Instant tracker state
     * @param errorMessage
     *            error message
     */
    void onStateChangeFailed(InstantTracker instantTracker, InstantTrackingState currentState,
            EvvivoError errorMessage);

    /**
     * Triggers when tracking of an {@link InstantTarget} has started.
     *
     * @param instantTracker
     *            Instant tracker
     * @param instantTarget
     *            Instant target that is being tracked
     */
    void onTrackingStarted(InstantTracker instantTracker, InstantTarget instantTarget);

    /**
     * Triggers when tracking of an {@link InstantTarget} has stopped.
     * 
     * @param instantTracker
     *            Instant tracker
     */
    void onTrackingStopped(InstantTracker instantTracker);

    /**
     * Triggers when an {@link InstantTarget} is tracked.
     *
     * @param instantTracker
     *            Instant tracker
     * @param instantTarget
     *            Instant target that is being tracked
     */
    void onTracked(InstantTracker instantTracker, InstantTarget instantTarget);

    /**
     * Triggers when the initialization pose changes.
     *
     * @param instantTracker
     *            Instant tracker
     * @param initializationPose
     *            The pose used to initialize the instant target.
     */
    void onInitializationPoseChanged(InstantTracker instantTracker, InitializationPose initializationPose);
}
