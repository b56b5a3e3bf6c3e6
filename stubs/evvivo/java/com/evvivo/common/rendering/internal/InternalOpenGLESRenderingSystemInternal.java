// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.rendering.internal;

import android.opengl.GLSurfaceView;

import com.evvivo.common.rendering.RenderSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SDK's own OpenGL ES rendering system. Here it keeps an id for its handle and the last surface
 * size; its GLSurfaceView belongs to the device's renderer, which this stand-in does not have.
 */
public class InternalOpenGLESRenderingSystemInternal {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private final List<RenderSettings.RenderingAPI> renderingAPIs;
    private final InternalRenderingAdapter adapter;
    private long nativeHandle;
    private int surfaceWidth;
    private int surfaceHeight;

    private final SurfaceChangedListener surfaceChangedListener = (width, height) -> {
        surfaceWidth = width;
        surfaceHeight = height;
    };

    public InternalOpenGLESRenderingSystemInternal(List<RenderSettings.RenderingAPI> renderingAPIs, InternalRenderingAdapter adapter, boolean unused) {
        if (renderingAPIs == null || adapter == null) {
            throw new IllegalArgumentException("Rendering APIs and adapter may not be null.");
        }
        this.renderingAPIs = renderingAPIs;
        this.adapter = adapter;
        this.nativeHandle = nextHandle.getAndIncrement();
    }

    public long getNativeHandle() { return nativeHandle; }

    public SurfaceChangedListener getSurfaceChangedListener() { return surfaceChangedListener; }

    public GLSurfaceView getGLSurfaceView() {
        throw new IllegalStateException("Internal rendering needs the device's OpenGL ES renderer ("
                + renderingAPIs + ", surface " + surfaceWidth + "x" + surfaceHeight + ").");
    }

    public void destroy() {
        nativeHandle = 0;
    }
}
