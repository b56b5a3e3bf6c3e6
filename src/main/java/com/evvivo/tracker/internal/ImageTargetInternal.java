/*
 * Exposes a tracked image target by forwarding each query to native code with the stored handle,
 * so every getter returns what native code reports at call time. Rect results are allocated in
 * Java and handed to native calls to fill. The distance listener is kept both in a Java field and
 * on the native side.
 */
package com.evvivo.tracker.internal;

import android.graphics.Rect;

import com.evvivo.common.util.Vector2;
import com.evvivo.tracker.ImageTarget;

final class ImageTargetInternal implements ImageTarget {

    private final long nativeHandle;
    /**
     * Holds the last listener passed to setOnDistanceBetweenTargetsListener. It is null until one
     * is set, and the getter returns it without a native call.
     */
    private OnDistanceBetweenTargetsListener distanceListener;

    private ImageTargetInternal(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public float getDistanceToImageTarget(final ImageTarget target) {
        // The other target must be an ImageTargetInternal, because only its native handle is
        // passed on. Any other ImageTarget implementation throws ClassCastException, and null
        // throws NullPointerException on the field read.
        final ImageTargetInternal targetInternal = (ImageTargetInternal) target;
        return nativeGetDistanceToImageTarget(nativeHandle, targetInternal.nativeHandle);
    }

    @Override
    public int getDistanceToTarget() {
        return nativeGetDistanceToTarget(nativeHandle);
    }

    /**
     * Warning: This method will be removed from the public interface.
     */
    @Override
    @Deprecated
    public float[] getModelViewProjectionMatrix() {
        return nativeGetModelViewProjectionMatrix(nativeHandle);
    }

    @Override
    public String getName() {
        return nativeGetName(nativeHandle);
    }

    @Override
    public ImageTarget.OnDistanceBetweenTargetsListener getOnDistanceBetweenTargetsListener() {
        return distanceListener;
    }

    @Override
    public int getPhysicalTargetImageHeight() {
        return nativeGetPhysicalTargetImageHeight(nativeHandle);
    }

    /**
     * Warning: This method will be removed from the public interface.
     */
    @Override
    @Deprecated
    public float[] getProjectionMatrix() {
        return nativeGetProjectionMatrix(nativeHandle);
    }

    @Override
    public Rect getTargetAreaInCameraFrame() {
        // A new Rect is created on each call and given to the native call to fill, so callers may
        // keep the returned object.
        final Rect rect = new Rect();
        nativeGetTargetAreaInCameraFrame(nativeHandle, rect);
        return rect;
    }

    @Override
    public Rect getTargetAreaInScreenSpace(final float[] glCameraWindowCoordinates) {
        final Rect rect = new Rect();
        // The coordinate array goes to native code as given, with no null or length check here.
        nativeGetTargetAreaInScreenSpace(nativeHandle, rect, glCameraWindowCoordinates);
        return rect;
    }

    @Override
    public Vector2<Float> getTargetScale() {
        return nativeGetTargetScale(nativeHandle);
    }

    @Override
    public long getUniqueId() {
        return nativeGetUniqueId(nativeHandle);
    }

    @Override
    public float[] getViewMatrix() {
        return nativeGetViewMatrix(nativeHandle);
    }

    @Override
    public void setOnDistanceBetweenTargetsListener(ImageTarget.OnDistanceBetweenTargetsListener listener) {
        this.distanceListener = listener;
        // Both the field and the native side are updated, so the getter returns the same listener
        // that native code was given.
        nativeSetOnDistanceBetweenTargetsListener(nativeHandle, listener);
    }

    private native float nativeGetDistanceToImageTarget(final long nativeHandle, final long target);
    private native int nativeGetDistanceToTarget(final long nativeHandle);
    private native float[] nativeGetModelViewProjectionMatrix(final long nativeHandle);
    private native String nativeGetName(final long nativeHandle);
    private native int nativeGetPhysicalTargetImageHeight(final long nativeHandle);
    private native float[] nativeGetProjectionMatrix(final long nativeHandle);
    private native void nativeGetTargetAreaInCameraFrame(final long nativeHandle, final Rect rect);
    private native void nativeGetTargetAreaInScreenSpace(final long nativeHandle, final Rect rect, final float[] glCameraWindowCoordinates);
    private native Vector2<Float> nativeGetTargetScale(final long nativeHandle);
    private native long nativeGetUniqueId(final long nativeHandle);
    private native float[] nativeGetViewMatrix(final long nativeHandle);
    private native void nativeSetOnDistanceBetweenTargetsListener(final long nativeHandle, ImageTarget.OnDistanceBetweenTargetsListener listener);
}
