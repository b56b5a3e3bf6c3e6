package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/**
 * Listener that informs about the result of the cloud recognition service initialization.
 */
public interface CloudRecognitionServiceInitializationCallback {
    /**
     * Called if the initialization is done
     */
    void onInitialized();

    /**
     * Called whenever an error is encountered during cloud recognition service initialization.
     *
     * @param error
     *            The occurred error description.
     */
    void onError(EvvivoError error);
}
