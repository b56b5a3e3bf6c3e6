package com.evvivo.tracker;

import com.evvivo.common.util.ExtentF;

import java.nio.FloatBuffer;

/**
 * This interface describes a simple plane.
 */
public interface Plane extends Target {
    /**
     * Returns the confidence in the recognized plane.
     */
    float getConfidence();

    /** Returns the ConvexHull of the detected plane. */
    FloatBuffer getConvexHull();

    /** Returns the extent of the detected plane along its local x axis. */
    ExtentF getExtentX();

    /** Returns the extent of the detected plane along its local y axis. */
    ExtentF getExtentY();

    /** Returns the PlaneType associated with the detected plane. */
    PlaneType getPlaneType();

    /** Returns the unique ID of the plane. */
    long getUniqueId();
}
