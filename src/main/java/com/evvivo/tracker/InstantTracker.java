package com.evvivo.tracker;

import android.os.Handler;

import com.evvivo.common.CompletionCallback;
import com.evvivo.common.ErrorCallback;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;

/**
 * Interface for instant tracker.
 */
public interface InstantTracker {

    /**
     * Returns whether tracking can be started.
     *
     * @return True if state can be started.
     */
    boolean canStartTracking();

    /**
     * Changes the state associated to the InstantTracker.
     *
     * @param state
     *            The state to change to.
     */
    void setState(InstantTrackingState state);

    /**
     * @param screenPoint
     *            The point on screen (usually taken from the event of MotionEvent)
     * @param iCallback
     *            Callback to receive the results of the call.
     */
    void convertScreenCoordinateToPointCloudCoordinate(Vector2<Float> screenPoint, ScenePickingCallback iCallback);

    /**
     * @param screenPoint
     *            The point on screen (usually taken from the event of MotionEvent)
     * @param iCallback
     *            Callback to receive the results of the call.
     * @param callbackHandler
     *            Handler to receive the results of the call.
     */
    void convertScreenCoordinateToPointCloudCoordinate(Vector2<Float> screenPoint, ScenePickingCallback iCallback,
            final Handler callbackHandler);

    /**
     * @param currentPointCloudCallback
     *            Callback to receive the results of the call.
     */
    void requestCurrentPointCloud(PointCloudCallback currentPointCloudCallback);

    /**
     * @param currentPointCloudCallback
     *            callback to receive the result of the call.
     * @param callbackHandler
     *            handler to receive the results of the call.
     */
    void requestCurrentPointCloud(PointCloudCallback currentPointCloudCallback,
            final Handler callbackHandler);

    /**
     * @param currentPointCloudCallback
     *            callback to receive a pointer to the native point cloud
     */
    void requestCurrentPointCloudNativePointer(PointCloudNativeCallback currentPointCloudCallback);

    /**
     * @param currentPointCloudCallback
     *            callback to receive a pointer to the native point cloud
     * @param callbackHandler
     *            handler used to call the callback
     */
    void requestCurrentPointCloudNativePointer(PointCloudNativeCallback currentPointCloudCallback,
            final Handler callbackHandler);

    /**
     * Set the user's initial height above the tracking plane.
     *
     * @param deviceHeight
     *            The height value to set.
     */
    void setDeviceHeightAboveGround(float deviceHeight);

    /**
     * The orientation of the plane to detect.
     *
     * @param orientationAngle
     *            The orientation to set.
     */
    void setTrackingPlaneOrientation(float orientationAngle);

    /**
     * Receives the point cloud as an array of 3D points.
     */
    public interface PointCloudCallback {
        void onCompletion(Vector3<Float>[] points);
    }

    /**
     * Receives the point cloud as a raw native handle with a size hint instead of Java objects;
     * its memory is not managed by Java.
     */
    public interface PointCloudNativeCallback {
        void onCompletion(final long nativePointCloud, final long nSizeHint);
    }

    /**
     * When success is false, pointCloudCoordinate should not be relied on.
     */
    public interface ScenePickingCallback {
        void onCompletion(final boolean success, final Vector3<Float> pointCloudCoordinate);
    }

    /**
     * Save the current instant target.
     * 
     * @param completionCallback
     *            invoked to signal completion.
     * @param errorCallback
     *            invoked to signal an error.
     * @param name
     *            string identifier of the saved target.
     */
    void saveCurrentInstantTarget(String name, CompletionCallback completionCallback, ErrorCallback errorCallback);

    /**
     * Save the current instant target.
     * 
     * @param completionCallback
     *            invoked to signal completion.
     * @param errorCallback
     *            invoked to signal an error.
     * @param callbackHandler
     *            handler used to call the callbacks.
     * @param name
     *            string identifier of the saved target.
     */
    void saveCurrentInstantTarget(String name, CompletionCallback completionCallback, ErrorCallback errorCallback,
            final Handler callbackHandler);

    /**
     * Load a previously saved instant target.
     * 
     * @param completionCallback
     *            invoked to signal completion.
     * @param errorCallback
     *            invoked to signal an error.
     * @param targetCollection
     *            contains the saved instant target.
     * @param config
     *            use this configuration to set if you want the target to expand or not.
     */
    void loadExistingInstantTarget(TargetCollectionResource targetCollection, CompletionCallback completionCallback,
            ErrorCallback errorCallback, InstantTargetRestorationConfiguration config);

    /**
     * Load a previously saved instant target.
     * 
     * @param completionCallback
     *            invoked to signal completion.
     * @param errorCallback
     *            invoked to signal an error.
     * @param callbackHandler
     *            handler used to call the callbacks.
     * @param targetCollection
     *            contains the saved instant target.
     * @param configuration
     *            use this configuration to set if you want the target to expand or not.
     */
    void loadExistingInstantTarget(TargetCollectionResource targetCollection, CompletionCallback completionCallback,
            ErrorCallback errorCallback, InstantTargetRestorationConfiguration configuration,
            final Handler callbackHandler);
}
