/*
 * Drives an instant tracker in native code through one handle, which setNativeHandle can replace;
 * until it is set, every native call receives 0. Each asynchronous operation comes as a pair of
 * overloads. The short overload passes a null Handler. The long overload validates its arguments,
 * optionally wraps the callbacks so results are re-posted onto the given Handler, and then hands
 * the handle and callbacks to a native method. The synchronous setters and canStartTracking
 * forward straight to native code.
 */
package com.evvivo.tracker.internal;

import android.os.Handler;

import com.evvivo.common.CompletionCallback;
import com.evvivo.common.ErrorCallback;
import com.evvivo.common.EvvivoError;
import com.evvivo.common.util.Vector2;
import com.evvivo.common.util.Vector3;
import com.evvivo.tracker.InstantTargetRestorationConfiguration;
import com.evvivo.tracker.InstantTracker;
import com.evvivo.tracker.InstantTrackingState;
import com.evvivo.tracker.TargetCollectionResource;

final class InstantTrackerInternal implements InstantTracker {

    /**
     * Unlike the target classes, this field is not final, because setNativeHandle can replace it
     * after construction; it is 0 until first set.
     */
    private long nativeHandle;

    /**
     * Gives other classes in this package access to the handle so they can read and replace it.
     */
    long getNativeHandle() {
        return nativeHandle;
    }

    void setNativeHandle(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public boolean canStartTracking() {
        return nativeCanStartTracking(nativeHandle);
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(final Vector2<Float> screenCoordinate, final ScenePickingCallback callback) {
        convertScreenCoordinateToPointCloudCoordinate(screenCoordinate, callback, null);
    }

    @Override
    public void convertScreenCoordinateToPointCloudCoordinate(final Vector2<Float> screenCoordinate, final ScenePickingCallback callback, final Handler callbackHandler) {
        // The checks run synchronously, so a bad call throws before any native work is started.
        if (screenCoordinate == null) {
            throw new IllegalArgumentException("Screen coordinate may not be null.");
        }

        if (callback == null) {
            throw new IllegalArgumentException("ScenePickingCallback may not be null.");
        }

        // Without a Handler, the caller's callback goes to native code unchanged and runs on
        // whichever thread invokes it. With a Handler, a wrapper posts each result as a Runnable,
        // so the callback runs on that Handler's thread.
        ScenePickingCallback internalCallback = callback;
        if (callbackHandler != null) {
            internalCallback = new ScenePickingCallback() {
                @Override
                public void onCompletion(boolean success, Vector3<Float> point) {
                    // The wrapper runs on the thread native code uses; it only schedules the
                    // callback and returns before the caller's code runs.
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The Runnable captures success and point, so the posted call sees the
                            // values from the native completion.
                            callback.onCompletion(success, point);
                        }
                    });
                }
            };
        }

        // Only the x and y values of the coordinate reach native code; the Vector2 itself is not
        // kept.
        nativeConvertScreenCoordinateToPointCloudCoordinate(nativeHandle, screenCoordinate.x, screenCoordinate.y, internalCallback);
    }

    @Override
    public void loadExistingInstantTarget(final TargetCollectionResource resource, final CompletionCallback completionCallback, final ErrorCallback errorCallback, final InstantTargetRestorationConfiguration configuration) {
        // Delegates with a null Handler, so the callbacks are delivered without re-posting.
        loadExistingInstantTarget(resource, completionCallback, errorCallback, configuration, null);
    }

    @Override
    public void loadExistingInstantTarget(final TargetCollectionResource resource, final CompletionCallback completionCallback, final ErrorCallback errorCallback, final InstantTargetRestorationConfiguration configuration, final Handler callbackHandler) {
        if (resource == null) {
            throw new IllegalArgumentException("TargetCollectionResource may not be null.");
        }

        // Only TargetCollectionResourceInternal is accepted, because its native handle is what
        // gets passed on; any other implementation throws ClassCastException.
        final TargetCollectionResourceInternal resourceInternal = (TargetCollectionResourceInternal) resource;

        // A null configuration falls back to a default InstantTargetRestorationConfiguration, so
        // the policy read below always comes from a non-null object.
        final InstantTargetRestorationConfiguration instantTargetRestorationConfiguration = configuration != null ? configuration : new InstantTargetRestorationConfiguration();

        // The completion and error callbacks are not null-checked; they are wrapped or passed on
        // as given.
        CompletionCallback internalCompletionCallback = completionCallback;
        ErrorCallback internalErrorCallback = errorCallback;

        if (callbackHandler != null) {
            internalCompletionCallback = new CompletionCallback() {
                @Override
                public void onCompletion() {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            completionCallback.onCompletion();
                        }
                    });
                }
            };

            internalErrorCallback = new ErrorCallback() {
                @Override
                public void onError(final EvvivoError evvivoError) {
                    // The error object is captured as final, so the posted Runnable delivers the
                    // same EvvivoError that native code reported.
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorCallback.onError(evvivoError);
                        }
                    });
                }
            };
        }

        // The policy crosses to native code as its enum ordinal, so the order of the policy
        // constants must match the numbering native code expects; reordering them changes the
        // value sent.
        nativeLoadExistingInstantTarget(nativeHandle, resourceInternal.getNativeHandle(), internalCompletionCallback, internalErrorCallback, instantTargetRestorationConfiguration.getPolicy().ordinal());
    }

    @Override
    public void requestCurrentPointCloud(final PointCloudCallback pointCloudCallback) {
        requestCurrentPointCloud(pointCloudCallback, null);
    }

    @Override
    public void requestCurrentPointCloud(final PointCloudCallback pointCloudCallback, final Handler callbackHandler) {
        if (pointCloudCallback == null) {
            throw new IllegalArgumentException("PointCloudCallback may not be null.");
        }

        // The same wrapping rule as for scene picking applies here: the point cloud array
        // reference is re-posted, not copied.
        PointCloudCallback internalPointCloudCallback = pointCloudCallback;
        if (callbackHandler != null) {
            internalPointCloudCallback = new PointCloudCallback() {
                @Override
                public void onCompletion(final Vector3<Float>[] pointCloud) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pointCloudCallback.onCompletion(pointCloud);
                        }
                    });
                }
            };
        }

        nativeRequestCurrentPointCloud(nativeHandle, internalPointCloudCallback);
    }

    @Override
    public void requestCurrentPointCloudNativePointer(final PointCloudNativeCallback pointCloudTransmissionCallback) {
        requestCurrentPointCloudNativePointer(pointCloudTransmissionCallback, null);
    }

    @Override
    public void requestCurrentPointCloudNativePointer(final PointCloudNativeCallback pointCloudTransmissionCallback, final Handler callbackHandler) {

        if (pointCloudTransmissionCallback == null) {
            throw new IllegalArgumentException("PointCloudNativeCallback may not be null.");
        }

        PointCloudNativeCallback internalPointCloudNativeCallback = pointCloudTransmissionCallback;
        if (callbackHandler != null) {
            internalPointCloudNativeCallback = new PointCloudNativeCallback() {
                @Override
                public void onCompletion(long nativePointCloudPointer, long pointCount) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pointCloudTransmissionCallback.onCompletion(nativePointCloudPointer, pointCount);
                        }
                    });
                }
            };
        }

        nativeRequestCurrentPointCloudNativePointer(nativeHandle, internalPointCloudNativeCallback);
    }

    @Override
    public void saveCurrentInstantTarget(final String name, final CompletionCallback completionCallback, final ErrorCallback errorCallback) {
        saveCurrentInstantTarget(name, completionCallback, errorCallback, null);
    }

    @Override
    public void saveCurrentInstantTarget(final String name, final CompletionCallback completionCallback, final ErrorCallback errorCallback, final Handler callbackHandler) {
        // A null or empty name is rejected with IllegalArgumentException before any native call; a
        // name made only of whitespace passes.
        if ((name == null) || name.isEmpty()) {
            throw new IllegalArgumentException("Provided url " + name + " is invalid.");
        }

        CompletionCallback internalCompletionCallback = completionCallback;
        ErrorCallback internalErrorCallback = errorCallback;

        if (callbackHandler != null) {
            internalCompletionCallback = new CompletionCallback() {
                @Override
                public void onCompletion() {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            completionCallback.onCompletion();
                        }
                    });
                }
            };
            internalErrorCallback = new ErrorCallback() {
                @Override
                public void onError(final EvvivoError evvivoError) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorCallback.onError(evvivoError);
                        }
                    });
                }
            };
        }

        // The name goes to native code as the given String, and the callbacks follow the same
        // wrapping rule as for loading.
        nativeSaveCurrentInstantTarget(nativeHandle, name, internalCompletionCallback, internalErrorCallback);
    }

    @Override
    public void setDeviceHeightAboveGround(float heightAboveGroundInMeters) {
        // The height is passed through in meters without any range check.
        nativeSetDeviceHeightAboveGround(nativeHandle, heightAboveGroundInMeters);
    }

    @Override
    public void setState(final InstantTrackingState newState) {
        // The state crosses as its getValue number, not its ordinal; a null state throws
        // NullPointerException here.
        nativeSetState(nativeHandle, newState.getValue());
    }

    @Override
    public void setTrackingPlaneOrientation(final float angleInDegrees) {
        // The angle is passed in degrees, unchanged.
        nativeSetTrackingPlaneOrientation(nativeHandle, angleInDegrees);
    }

    private native void nativeLoadExistingInstantTarget(final long nativeHandle, final long pathHandle, final CompletionCallback completionCallback, final ErrorCallback errorCallback, final int policy);
    private native void nativeSaveCurrentInstantTarget(final long nativeHandle, final String name, final CompletionCallback completionCallback, final ErrorCallback errorCallback);
    private native void nativeRequestCurrentPointCloud(final long nativeHandle, final InstantTracker.PointCloudCallback pointCloudTransmissionCallback);
    private native void nativeRequestCurrentPointCloudNativePointer(final long nativeHandle, final InstantTracker.PointCloudNativeCallback pointCloudTransmissionCallback);
    private native void nativeConvertScreenCoordinateToPointCloudCoordinate(final long nativeHandle, final float x, final float y, final InstantTracker.ScenePickingCallback sceneCallback);
    private native void nativeSetDeviceHeightAboveGround(final long nativeHandle, final float heightAboveGroundMeters);
    private native void nativeSetState(final long nativeHandle, final int value);
    private native void nativeSetTrackingPlaneOrientation(final long nativeHandle, final float angleInDegrees);
    private native boolean nativeCanStartTracking(final long nativeHandle);
}
