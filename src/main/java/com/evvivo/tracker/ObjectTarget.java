package com.evvivo.tracker;

import com.evvivo.common.util.Vector3;

/**
 * This interface describes an object target.
 */
public interface ObjectTarget extends Target {
    /** Returns the object target name. */
    String getName();

    /** Returns the target scale vector. */
    Vector3<Float> getTargetScale();

    /** Returns the unique ID of the object target. */
    long getUniqueId();
}
