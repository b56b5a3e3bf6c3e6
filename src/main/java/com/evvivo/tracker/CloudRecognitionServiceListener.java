package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/**
 * Receives the results of cloud recognitions.
 */
public interface CloudRecognitionServiceListener {
    /**
     * This is called after a recognition has been processed.
     *
     * @param cloudRecognitionServiceResponse
     *            The response of the server to the recognition.
     */
    void onResponse(CloudRecognitionServiceResponse cloudRecognitionServiceResponse);

    /**
     * Informs about an error during cloud recognition.
     *
     * @param error
     *            The occurred error description.
     */
    void onError(EvvivoError error);
}
