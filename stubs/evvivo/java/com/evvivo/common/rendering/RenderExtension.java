// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.rendering;

import android.opengl.GLSurfaceView;

/** Renderer that the host's own GL loop drives when the SDK renders externally. */
public interface RenderExtension extends GLSurfaceView.Renderer {
    void onResume();

    void onPause();

    void useSeparatedRenderAndLogicUpdates();

    void onUpdate();
}
