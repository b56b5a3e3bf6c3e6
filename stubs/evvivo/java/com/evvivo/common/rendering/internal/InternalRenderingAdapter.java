// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.rendering.internal;

import com.evvivo.common.rendering.InternalRendering;

/** Wraps the host's InternalRendering for the internal rendering system. */
public class InternalRenderingAdapter {
    private final InternalRendering internalRendering;

    public InternalRenderingAdapter(InternalRendering internalRendering) {
        this.internalRendering = internalRendering;
    }

}
