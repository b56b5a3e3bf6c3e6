package com.evvivo.tracker;

import com.evvivo.common.EvvivoError;

/** Listener that informs about the result of target collection resource loading. */
public interface TargetCollectionResourceLoadingCallback {
    /** Called if the loading is done */
    void onFinish();

    /**
     * Called whenever an error is encountered during target collection resource loading.
     *
     * @param error
     *            The occurred error description.
     */
    void onError(EvvivoError error);
}
