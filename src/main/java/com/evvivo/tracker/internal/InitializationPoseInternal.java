/*
 * Provides the matrices of an initialization pose by passing its three native handles to native
 * code on each call.
 */
package com.evvivo.tracker.internal;

import com.evvivo.tracker.InitializationPose;

final class InitializationPoseInternal implements InitializationPose {

    /**
     * This first handle is the only one the view matrix query uses.
     */
    private final long nativeHandle1;

    private final long nativeHandle2;

    private final long nativeHandle3;

    private InitializationPoseInternal(final long nativeHandle1, final long nativeHandle2, final long nativeHandle3) {
        this.nativeHandle1 = nativeHandle1;
        this.nativeHandle2 = nativeHandle2;
        this.nativeHandle3 = nativeHandle3;
    }

    @Override
    public float[] getModelViewProjectionMatrix() {
        // The model-view-projection and projection queries both need all three handles.
        return nativeGetModelViewProjectionMatrix(nativeHandle1, nativeHandle2, nativeHandle3);
    }

    @Override
    public float[] getProjectionMatrix() {
        return nativeGetProjectionMatrix(nativeHandle1, nativeHandle2, nativeHandle3);
    }

    @Override
    public float[] getViewMatrix() {
        // Only the first handle is passed here; the view matrix query takes no other.
        return nativeGetViewMatrix(nativeHandle1);
    }

    private native float[] nativeGetModelViewProjectionMatrix(final long nativeHandle1, final long nativeHandle2, final long nativeHandle3);
    private native float[] nativeGetProjectionMatrix(final long nativeHandle1, final long nativeHandle2, final long nativeHandle3);
    private native float[] nativeGetViewMatrix(final long nativeHandle);
}
