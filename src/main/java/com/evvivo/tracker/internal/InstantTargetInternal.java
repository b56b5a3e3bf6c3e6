/*
 * Provides the matrices of an instant target by handing its three stored native handles to native
 * code whenever a matrix is requested.
 */
package com.evvivo.tracker.internal;

import com.evvivo.tracker.InstantTarget;

final class InstantTargetInternal implements InstantTarget {

    private final long nativeHandle1;

    private final long nativeHandle2;

    private final long nativeHandle3;

    /**
     * Stores the three handles as given; none is checked or combined.
     */
    private InstantTargetInternal(final long nativeHandle1, final long nativeHandle2, final long nativeHandle3) {
        this.nativeHandle1 = nativeHandle1;
        this.nativeHandle2 = nativeHandle2;
        this.nativeHandle3 = nativeHandle3;
    }

    @Override
    public float[] getModelViewProjectionMatrix() {
        return nativeGetModelViewProjectionMatrix(nativeHandle1, nativeHandle2, nativeHandle3);
    }

    @Override
    public float[] getProjectionMatrix() {
        return nativeGetProjectionMatrix(nativeHandle1, nativeHandle2, nativeHandle3);
    }

    @Override
    public float[] getViewMatrix() {
        // The view matrix comes from the first handle alone, while the other two matrices need all
        // three.
        return nativeGetViewMatrix(nativeHandle1);
    }

    private native float[] nativeGetModelViewProjectionMatrix(final long nativeHandle1, final long nativeHandle2, final long nativeHandle3);
    private native float[] nativeGetProjectionMatrix(final long nativeHandle1, final long nativeHandle2, final long nativeHandle3);
    private native float[] nativeGetViewMatrix(final long nativeHandle);
}
