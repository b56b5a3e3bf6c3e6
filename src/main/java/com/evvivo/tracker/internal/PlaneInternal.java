/*
 * Represents a detected plane by its native handle: equality and hashing use only that handle, and
 * every property is read from native code on demand. getConvexHull asks native code for the hull
 * size, allocates a direct buffer of that size and lets native code fill it. getPlaneType maps a
 * native integer onto the PlaneType enum.
 */
package com.evvivo.tracker.internal;

import com.evvivo.common.util.ExtentF;
import com.evvivo.tracker.Plane;
import com.evvivo.tracker.PlaneType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;
import java.util.Objects;

final class PlaneInternal implements Plane {

    private final long nativeHandle;

    private PlaneInternal(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        // Two wrappers are equal when they hold the same handle, even if they are different Java
        // objects.
        if (o instanceof PlaneInternal) {
            final PlaneInternal otherPlane = (PlaneInternal) o;
            return this.nativeHandle == otherPlane.nativeHandle;
        }

        return false;
    }

    @Override
    public float getConfidence() {
        return nativeGetConfidence(nativeHandle);
    }

    @Override
    public FloatBuffer getConvexHull() {
        final int convexHullByteSize = nativeGetConvexHullByteSize(nativeHandle);

        // A direct buffer in native byte order lets native code write floats straight into it. A
        // byte size of 32 gives a FloatBuffer with a capacity of 8 floats, since each float takes
        // 4 bytes.
        final FloatBuffer buffer = ByteBuffer.allocateDirect(convexHullByteSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        nativeFillConvexHullBuffer(nativeHandle, buffer);
        return buffer;
    }

    @Override
    public ExtentF getExtentX() {
        return nativeGetExtentX(nativeHandle);
    }

    @Override
    public ExtentF getExtentY() {
        return nativeGetExtentY(nativeHandle);
    }

    @Override
    public float[] getModelViewProjectionMatrix() {
        return nativeGetModelViewProjectionMatrix(nativeHandle);
    }

    @Override
    public PlaneType getPlaneType() {
        final int nativePlaneType = nativeGetPlaneType(nativeHandle);
        // The native integer is used as an index into PlaneType.values(), so the enum's
        // declaration order must match the native numbering. A value outside that range throws
        // ArrayIndexOutOfBoundsException.
        return PlaneType.values()[nativePlaneType];
    }

    @Override
    public float[] getProjectionMatrix() {
        return nativeGetProjectionMatrix(nativeHandle);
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
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal planes always produce equal
        // hash codes.
        return Objects.hash(nativeHandle);
    }

    @Override
    public String toString() {
        // Makes three native calls. The default locale decides the decimal separator, so a
        // confidence of 0.5 may print as 0.500000 or as 0,500000.
        return String.format(Locale.getDefault(), "[id=%d type=%s confidence=%f]", getUniqueId(), getPlaneType(), getConfidence());
    }

    private native float nativeGetConfidence(final long nativeHandle);
    private native ExtentF nativeGetExtentX(final long nativeHandle);
    private native ExtentF nativeGetExtentY(final long nativeHandle);
    private native float[] nativeGetModelViewProjectionMatrix(final long nativeHandle);
    private native int nativeGetPlaneType(final long nativeHandle);
    private native float[] nativeGetProjectionMatrix(final long nativeHandle);
    private native long nativeGetUniqueId(final long nativeHandle);
    private native float[] nativeGetViewMatrix(final long nativeHandle);
    private native int nativeGetConvexHullByteSize(final long nativeHandle);
    private native void nativeFillConvexHullBuffer(final long nativeHandle, final FloatBuffer convexHullPolygonBuffer);
}
