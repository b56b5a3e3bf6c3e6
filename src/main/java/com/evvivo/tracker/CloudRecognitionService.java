package com.evvivo.tracker;

/** Cloud recognition service interface */
public interface CloudRecognitionService {
    /** Returns true if the cloud recognition service is initialized */
    boolean isInitialized();

    /**
     * Client token used to initialize the cloud recognition service.
     *
     * @return The client token.
     */
    String getClientToken();

    /**
     * The cloud target collection id.
     *
     * @return The id of the cloud target collection.
     */
    String getTargetCollectionId();

    /**
     * Requests a single recognition step. The listener receives the response of the cloud or an error.
     *
     * @param cloudRecognitionServiceListener
     *            The CloudRecognitionServiceListener which receives the response or an error.
     */
    void recognize(CloudRecognitionServiceListener cloudRecognitionServiceListener);

    /**
     * Starts a continuous recognition with a specified recognition interval. The API continuously takes
     * recognitions from consecutive camera frames and sends them to the cloud. The specified recognition interval
     * determines how often this process should be repeated, in seconds.
     *
     * @param interval
     *            Number of seconds between two consecutive recognition processes.
     * @param continuousCloudRecognitionServiceInterruptionListener
     *            ContinuousCloudRecognitionServiceInterruptionListener which notifies when the continuous recognition
     *            gets interrupted.
     * @param cloudRecognitionServiceListener
     *            The CloudRecognitionServiceListener which receives the response or an error.
     */
    void startContinuousRecognition(final double interval,
            final ContinuousCloudRecognitionServiceInterruptionListener continuousCloudRecognitionServiceInterruptionListener,
            final CloudRecognitionServiceListener cloudRecognitionServiceListener);

    /**
     * Stops an ongoing continuous recognition process.
     */
    void stopContinuousRecognition();
}
