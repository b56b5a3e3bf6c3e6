/*
 * Contract for an externally driven renderer: per-frame update and draw plus camera-texture and
 * render-destination settings.
 */
package com.evvivo.rendering.internal;

import com.evvivo.common.rendering.RenderSettings;

public interface ExternalRenderingSystem extends RenderingSystemBase {

    void update();

    void setCameraFrameTextureId(int textureId);

    void setRenderDestination(RenderSettings.ExternalOpenGLESRenderDestination renderDestination);

    void draw();

}
