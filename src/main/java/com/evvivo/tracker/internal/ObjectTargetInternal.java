/*
 * Exposes a tracked object target by querying native code with the stored handle on every call, so
 * its matrices, name, scale and id reflect the native state at call time rather than a cached
 * copy.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.util.Vector3;
import com.evvivo.tracker.ObjectTarget;

final class ObjectTargetInternal implements ObjectTarget {

    private final long nativeHandle;

    private ObjectTargetInternal(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public float[] getModelViewProjectionMatrix() {
        return nativeGetModelViewProjectionMatrix(nativeHandle);
    }

    @Override
    public String getName() {
        return nativeGetName(nativeHandle);
    }

    @Override
    public float[] getProjectionMatrix() {
        return nativeGetProjectionMatrix(nativeHandle);
    }

    @Override
    public Vector3<Float> getTargetScale() {
        // The scale comes back as a three-component vector, unlike the two-component scale of
        // image targets.
        return nativeGetTargetScale(nativeHandle);
    }

    /**
     * The id is read from native code on each call; this class does not build equals or hashCode
     * on it.
     */
    @Override
    public long getUniqueId() {
        return nativeGetUniqueId(nativeHandle);
    }

    @Override
    public float[] getViewMatrix() {
        return nativeGetViewMatrix(nativeHandle);
    }

    private native float[] nativeGetModelViewProjectionMatrix(final long nativeHandle);
    private native String nativeGetName(final long nativeHandle);
    private native float[] nativeGetProjectionMatrix(final long nativeHandle);
    private native Vector3<Float> nativeGetTargetScale(final long nativeHandle);
    private native long nativeGetUniqueId(final long nativeHandle);
    private native float[] nativeGetViewMatrix(final long nativeHandle);
}
