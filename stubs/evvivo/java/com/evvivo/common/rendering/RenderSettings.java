// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.rendering;

public final class RenderSettings {
    private RenderSettings() {}

    public enum RenderingAPI { OPENGL_ES_3, OPENGL_ES_2 }

    public enum ExternalOpenGLESRenderDestination { DEFAULT, TEXTURE }
}
