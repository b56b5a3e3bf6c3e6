// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.tracker.internal;

import com.evvivo.tracker.TargetCollectionResource;

/** A target collection held by the SDK's native side, known by its handle. */
public abstract class TargetCollectionResourceInternal implements TargetCollectionResource {
    public abstract long getNativeHandle();
}
