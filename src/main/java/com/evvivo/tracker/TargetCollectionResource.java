package com.evvivo.tracker;

/**
 * Target collection resource interface.
 *
 * This interface represents a target collection that has been put in the hands of the SDK
 * so it can be used for recognition or tracking.
 */
public interface TargetCollectionResource {
    /**
     * Cancels the loading of this target collection resource.
     */
    void cancel();

    /**
     * Gets the url of the target collection.
     *
     * @return The targe collection url.
     */
    String getURL();

    /**
     * Indicates if the resource is loading.
     *
     * @return True if the target collection is currently loading.
     */
    boolean isLoading();

    /**
     * Loads the target collection resource.
     *
     * @param callback
     *            Provides the callback methods that are used to report the loading result.
     */
    void load(TargetCollectionResourceLoadingCallback callback);
}
