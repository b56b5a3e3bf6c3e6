package com.evvivo.tracker;

import java.util.HashMap;

/**
 * Configuration object class for ImageTracker configuration.
 */
public final class ImageTrackerConfiguration {

    /** Defines whether the image recognition range is extended. */
    public enum ImageRecognitionRangeExtension {
        /** Recognition range is extended. */
        ON,
        /** Recognition range is not extended. */
        OFF,
        /**
         * Decides based on the number of targets.
         */
        AUTO;
    }

    /**
     * AUTO leaves the range decision to the number of targets.
     */
    private ImageRecognitionRangeExtension imageRecognitionRangeExtension = ImageRecognitionRangeExtension.AUTO;
    /**
     * Default of 1 tracks one target at a time; the setter rejects anything below 1.
     */
    private int maximumNumberOfConcurrentlyTrackableTargets = 1;
    /**
     * Default threshold of 10; the setter accepts 0 and above.
     */
    private int distanceChangedThreshold = 10;
    /**
     * Stays null until set, so callers of getExtendedTargets must handle null as well as an empty
     * array.
     */
    private String[] extendedTargets;
    /**
     * Starts as an empty map, and the setter rejects null, so getPhysicalTargetImageHeights never
     * returns null.
     */
    private HashMap<String, Integer> physicalTargetImageHeights = new HashMap<String, Integer>();
    private TrackerEfficiencyMode trackerEfficiencyMode = TrackerEfficiencyMode.HighAccuracy;

    public ImageTrackerConfiguration() {
    }

    /**
     * Returns the distance threshold which has to be exceeded in order to call
     * {@link com.evvivo.tracker.ImageTarget.OnDistanceBetweenTargetsListener}
     */
    public int getDistanceChangedThreshold() {
        return distanceChangedThreshold;
    }

    /** Returns an array of names of rigid targets that should be tracked with extended tracking. */
    public String[] getExtendedTargets() {
        // Returns the stored array itself, so changes made by the caller write through to this
        // configuration.
        return extendedTargets;
    }

    /** Returns the {@link com.evvivo.tracker.ImageTrackerConfiguration.ImageRecognitionRangeExtension}. */
    public ImageRecognitionRangeExtension getImageRecognitionRangeExtension() {
        return imageRecognitionRangeExtension;
    }

    /** Returns the maximal number of targets that are trackable at the same time. */
    public int getMaximumNumberOfConcurrentlyTrackableTargets() {
        return maximumNumberOfConcurrentlyTrackableTargets;
    }

    public HashMap<String, Integer> getPhysicalTargetImageHeights() {
        // Returns the live map; entries put by the caller change this configuration directly.
        return physicalTargetImageHeights;
    }

    /**
     * Returns the {@link com.evvivo.tracker.TrackerEfficiencyMode}
     */
    public TrackerEfficiencyMode getTrackerEfficiencyMode() {
        return trackerEfficiencyMode;
    }

    /**
     * Sets the distance the user has to move until further distance updates are received. Only applied when a
     * {@link com.evvivo.tracker.ImageTarget.OnDistanceBetweenTargetsListener} is used.
     *
     * @param distanceChangedThreshold
     *            The threshold to set
     */
    public void setDistanceChangedThreshold(int distanceChangedThreshold) {
        // Zero is allowed and means any distance change exceeds the threshold; only negative
        // values throw.
        if (distanceChangedThreshold < 0) {
            throw new IllegalArgumentException("distanceChangedThreshold has to be greater or equal than 0.");
        }
        this.distanceChangedThreshold = distanceChangedThreshold;
    }

    /**
     * Sets the targets that should be tracked with extended tracking.
     *
     * @param extendedTargets
     *            an array of names of rigid targets that should be tracked with extended tracking.
     */
    public void setExtendedTargets(String[] extendedTargets) {
        // Null is accepted and leaves no extended targets configured.
        this.extendedTargets = extendedTargets;
    }

    /**
     * Set value to enable or disable ImageRecognitionRangeExtension.
     */
    public void setImageRecognitionRangeExtension(ImageRecognitionRangeExtension imageRecognitionRangeExtension) {
        if (imageRecognitionRangeExtension == null) {
            throw new IllegalArgumentException("imageRecognitionRangeExtension may not be null");
        }
        this.imageRecognitionRangeExtension = imageRecognitionRangeExtension;
    }

    /**
     * Sets the maximum number of targets that should be tracked simultaneously.
     *
     * @param maximumNumberOfConcurrentlyTrackableTargets
     *            Targets to track in parallel
     */
    public void setMaximumNumberOfConcurrentlyTrackableTargets(int maximumNumberOfConcurrentlyTrackableTargets) {
        // Zero and negative values throw, so at least one target is always trackable.
        if (maximumNumberOfConcurrentlyTrackableTargets < 1) {
            throw new IllegalArgumentException("MaximumNumberOfConcurrentlyTrackableTargets has to be at least 1.");
        }
        this.maximumNumberOfConcurrentlyTrackableTargets = maximumNumberOfConcurrentlyTrackableTargets;
    }

    public void setPhysicalTargetImageHeights(HashMap<String, Integer> physicalTargetImageHeights) {
        if (physicalTargetImageHeights == null) {
            throw new IllegalArgumentException("physicalTargetImageHeights may not be null");
        }
        // The caller's map is stored without copying, so later changes to it are seen here.
        this.physicalTargetImageHeights = physicalTargetImageHeights;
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
