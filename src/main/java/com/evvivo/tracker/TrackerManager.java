package com.evvivo.tracker;

/** Main entry point in order to create and destroy tracker objects. */
public interface TrackerManager {

    /**
     * Create a cloud recognition service with the given configuration. The event of the initialization, either positive or
     * negative, is reported through the callback.
     *
     * @param clientToken
     *            Client token issued for accessing the target collection
     * @param targetCollectionId
     *            Cloud database (storage ID)
     * @param cloudRecognitionServiceInitializationCallback
     *            Object to report initialization event/errors
     * @param configuration
     *            Configuration for the service
     * @deprecated Use {@link #createCloudRecognitionService(String, String, String,
     * CloudRecognitionServiceInitializationCallback, CloudRecognitionServiceConfiguration)} instead
     * @return The initialized service.
     */
    @Deprecated
    CloudRecognitionService createCloudRecognitionService(String clientToken, String targetCollectionId,
            CloudRecognitionServiceInitializationCallback cloudRecognitionServiceInitializationCallback,
            CloudRecognitionServiceConfiguration configuration);

    /**
     * Create a cloud recognition service with the given configuration. The event of the initialization, either positive or
     * negative, is reported through the callback.
     *
     * @param serverURL
     *            URL of the server for recognition
     * @param clientToken
     *            Client token issued for accessing the target collection
     * @param targetCollectionId
     *            Cloud database (storage ID)
     * @param cloudRecognitionServiceInitializationCallback
     *            Object to report initialization event/errors
     * @param configuration
     *            Configuration for the service
     * @return The initialized service.
     */
    CloudRecognitionService createCloudRecognitionService(String serverURL, String clientToken, String targetCollectionId,
            CloudRecognitionServiceInitializationCallback cloudRecognitionServiceInitializationCallback,
            CloudRecognitionServiceConfiguration configuration);
    /**
     * Creates an {@link ImageTracker} that uses the given cloud recognition service to look up targets.
     *
     * @param cloudRecognitionService
     *            The CloudRecognitionService that this tracker uses in order to lookup potential targets when image recognition is used.
     * @param imageTrackerListener
     *            The corresponding ImageTrackerListener
     * @param imageTrackerConfiguration
     *            The ImageTrackerConfiguration to use
     * @return The created tracker object.
     */
    ImageTracker createImageTracker(CloudRecognitionService cloudRecognitionService, ImageTrackerListener imageTrackerListener,
            ImageTrackerConfiguration imageTrackerConfiguration);

    /**
     * Creates an {@link ImageTracker} for the targets of the given target collection resource.
     *
     * @param targetCollectionResource
     *            The TargetCollectionResource which contains the description of targets.
     * @param imageTrackerListener
     *            The corresponding ImageTrackerListener
     * @param imageTrackerConfiguration
     *            The ImageTrackerConfiguration to use
     * @return The created tracker object.
     */
    ImageTracker createImageTracker(TargetCollectionResource targetCollectionResource, ImageTrackerListener imageTrackerListener,
            ImageTrackerConfiguration imageTrackerConfiguration);
    /**
     * Creates an InstantTracker.
     *
     * @param instantTrackerListener
     *            The corresponding InstantTrackerListener
     * @param instantTrackerConfiguration
     *            The InstantTrackerConfiguration to use
     * @return The created tracker object.
     */
    InstantTracker createInstantTracker(InstantTrackerListener instantTrackerListener,
            InstantTrackerConfiguration instantTrackerConfiguration);

    /**
     * Creates an ObjectTracker for the targets of the given target collection resource.
     * 
     * @param targetCollectionResource
     *            The TargetCollectionResource which contains the descriptions of the targets.
     * @param objectTrackerListener
     *            The corresponding ObjectTrackerListener
     * @param objectTrackerConfiguration
     *            The ObjectTrackerConfiguration to use
     * @return The created tracker object.
     */
    ObjectTracker createObjectTracker(TargetCollectionResource targetCollectionResource, ObjectTrackerListener objectTrackerListener,
            ObjectTrackerConfiguration objectTrackerConfiguration);

    /**
     * Destructor for CloudRecognitionServices.
     *
     * @param service
     *            The service to destroy.
     */
    void destroyCloudRecognitionService(CloudRecognitionService service);

    /**
     * Destructor for ImageTrackers.
     *
     * @param imageTracker
     *            The tracker to destroy.
     */
    void destroyImageTracker(ImageTracker imageTracker);

    /** Destructor for InstantTrackers. */
    void destroyInstantTracker(InstantTracker instantTracker);

    /** Destructor for ObjectTrackers */
    void destroyObjectTracker(ObjectTracker objectTracker);

    /**
     * Creates a TargetCollectionResource object from the given URL.
     *
     * @param url
     *            The URL of the target collection
     * @return The created TargetCollectionResource
     */
    TargetCollectionResource createTargetCollectionResource(String url);

    /**
     * Creates a TargetCollectionResource object from the given URL.
     *
     * This method provides the resource with a callback for loading purposes.
     * 
     * @param url
     *            The URL of the target collection
     * @param callback
     *            The callback handles the loading result of the created resource.
     * @return The created TargetCollectionResource
     * @deprecated Use {@link #createTargetCollectionResource(String)} instead. Use {@link TargetCollectionResource#load(TargetCollectionResourceLoadingCallback)} instead.
     */
    @Deprecated
    TargetCollectionResource createTargetCollectionResource(String url, TargetCollectionResourceLoadingCallback callback);

    /** Destructor for targetCollectionResources. */
    void destroyTargetCollectionResource(TargetCollectionResource targetCollectionResource);

    /**
     * Asks the SDK whether platform assisted tracking (SMART) is available on the platform.
     *
     * @param availabilityCallback
     *            Receives the result of the query
     */
    void isPlatformAssistedTrackingSupported(final IsPlatformAssistedTrackingAvailableCallback availabilityCallback);
}
