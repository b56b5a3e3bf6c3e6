package com.evvivo.tracker;

import android.graphics.Rect;

import com.evvivo.common.util.Vector2;

/**
 * This interface describes an image target, which was recognized either by Cloud or Offline API
 */
public interface ImageTarget extends Target {
    /** Interface that is used when listening for changes in the distance between two image targets. */
    interface OnDistanceBetweenTargetsListener {
        /**
         * Notifies the distance change between two targets that have an enabled onDistanceBetweenTargets set.
         *
         * @param distance
         *            The distance
         * @param imageTarget
         *            The first image target
         * @param otherImageTarget
         *            The second image target
         */
        public void onDistanceBetweenTargetsChanged(int distance, ImageTarget imageTarget, ImageTarget otherImageTarget);
    }

    /**
     * Returns the distance to the specified image target.
     *
     * @param otherImageTarget
     *            The target to which the distance should be returned.
     */
    float getDistanceToImageTarget(ImageTarget otherImageTarget);

    /** Returns the distance to the target. */
    int getDistanceToTarget();

    /** Returns the image target name. */
    String getName();

    /** Returns the OnDistanceBetweenTargetsListener that is registered on this target. */
    OnDistanceBetweenTargetsListener getOnDistanceBetweenTargetsListener();

    /** Returns the image's reported physical height. */
    int getPhysicalTargetImageHeight();

    /** Returns the area of the current image described in camera frame coordinates. */
    Rect getTargetAreaInCameraFrame();

    /**
     * Returns the area of the current image described in screen space coordinates.
     *
     * @param viewport
     *            The current viewport
     */
    Rect getTargetAreaInScreenSpace(float[] viewport);

    /** Returns the target scale vector. */
    Vector2<Float> getTargetScale();

    /** Returns the unique ID of the image target. */
    long getUniqueId();

    /**
     * Sets a listener which listens for distance changes between visible targets. For that the distanceChangedThreshold
     * from the {@link ImageTrackerConfiguration} is used.
     *
     * @param onDistanceBetweenTargetsListener
     *            The listener to set
     */
    void setOnDistanceBetweenTargetsListener(
            OnDistanceBetweenTargetsListener onDistanceBetweenTargetsListener);

}
