// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.rendering;

import com.evvivo.common.rendering.RenderExtension;

/** Receives the render extension that the host's own GL loop then drives. */
@FunctionalInterface
public interface ExternalRendering {
    void onRenderExtensionCreated(RenderExtension renderExtension);
}
