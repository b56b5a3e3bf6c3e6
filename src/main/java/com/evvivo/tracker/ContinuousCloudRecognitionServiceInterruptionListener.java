package com.evvivo.tracker;

/**
 * Interface which notifies whether the continuous recognition is getting interrupted or not.
 */
public interface ContinuousCloudRecognitionServiceInterruptionListener {
    /**
     * Called when a continuous recognition gets interrupted.
     *
     * @param secondsUntilPickup - The number of seconds until the cloud recognition is continued again.
     */
    void onInterruption(int secondsUntilPickup);
}
