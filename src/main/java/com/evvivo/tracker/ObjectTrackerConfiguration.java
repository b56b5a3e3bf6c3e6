package com.evvivo.tracker;

/**
 * Configuration object class for ObjectTracker configuration.
 */
public final class ObjectTrackerConfiguration {

    /**
     * HighAccuracy is the default, and the setter rejects null.
     */
    private TrackerEfficiencyMode trackerEfficiencyMode = TrackerEfficiencyMode.HighAccuracy;
    /**
     * Default of 1 simultaneous target.
     */
    private int maximumNumberOfConcurrentlyTrackableTargets = 1;

    /**
     * Null until set; callers of the getter must handle null.
     */
    private String[] extendedTargets;

    public ObjectTrackerConfiguration() {
    }

    /**
     * Returns an array of names of rigid targets that should be tracked with extended tracking.
     */
    public String[] getExtendedTargets() {
        return extendedTargets;
    }

    /**
     * Returns the maximal number of targets that are trackable at the same time.
     */
    public int getMaximumNumberOfConcurrentlyTrackableTargets() {
        return maximumNumberOfConcurrentlyTrackableTargets;
    }

    /**
     * Returns the {@link com.evvivo.tracker.TrackerEfficiencyMode}
     */
    public TrackerEfficiencyMode getTrackerEfficiencyMode() {
        return trackerEfficiencyMode;
    }


    /**
     * Sets the targets that should be tracked with extended tracking.
     *
     * @param extendedTargets
     *            an array of names of rigid targets that should be tracked with extended tracking.
     */
    public void setExtendedTargets(String[] extendedTargets) {
        this.extendedTargets = extendedTargets;
    }

    /**
     * Sets the maximum number of targets that should be tracked simultaneously.
     *
     * @param maximumNumberOfConcurrentlyTrackableTargets
     *            Targets to track in parallel
     */
    public void setMaximumNumberOfConcurrentlyTrackableTargets(int maximumNumberOfConcurrentlyTrackableTargets) {
        // Unlike ImageTrackerConfiguration, no lower bound is checked here, so 0 or negative
        // values are stored as given.
        this.maximumNumberOfConcurrentlyTrackableTargets = maximumNumberOfConcurrentlyTrackableTargets;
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

}
