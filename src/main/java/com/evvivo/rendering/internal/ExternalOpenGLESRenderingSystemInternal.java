/*
 * Wraps a native external OpenGL ES rendering system, identified by a handle created in the
 * constructor, and forwards update, draw and configuration calls to it. The render extension is
 * what the host's GL loop drives: each onDrawFrame runs update then draw, unless separated updates
 * were requested, in which case the host must call onUpdate itself. Surface size changes go to the
 * listener supplied at construction.
 */
package com.evvivo.rendering.internal;

import com.evvivo.common.rendering.RenderExtension;
import com.evvivo.common.rendering.RenderSettings;
import com.evvivo.common.rendering.internal.SurfaceChangedListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implementation of {@link ExternalRenderingSystem}.
 */
public final class ExternalOpenGLESRenderingSystemInternal implements ExternalRenderingSystem {
    /**
     * Set once in the constructor and passed to every native call; destroy frees the native side
     * but leaves this value in place.
     */
    private long nativeHandle;

    private SurfaceChangedListener surfaceChangedListener;

    private RenderExtension renderExtension = new RenderExtension() {
        // Starts false so a plain onDrawFrame both updates and draws.
        private boolean separatedUpdatesEnabled = false;

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {

        }

        // Once switched on it cannot be switched off; from then on update happens only through
        // onUpdate.
        @Override
        public void useSeparatedRenderAndLogicUpdates() {
            separatedUpdatesEnabled = true;
        }

        @Override
        public void onDrawFrame(GL10 gl) {

            if (!separatedUpdatesEnabled) {

                update();

            }

            draw();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // Uses the listener from the constructor; in the SDK wrapper it forwards the new size
            // to the native SDK.
            surfaceChangedListener.surfaceChanged(width, height);
        }

        @Override
        public void onUpdate() {
            update();
        }


    };

    public ExternalOpenGLESRenderingSystemInternal(RenderSettings.RenderingAPI renderingAPI, SurfaceChangedListener surfaceChangedListener) {
        // Passes the enum ordinal, so the native side depends on the declaration order of
        // RenderingAPI constants.
        this.nativeHandle = createNative(renderingAPI.ordinal());
        this.surfaceChangedListener = surfaceChangedListener;
    }

    @Override
    public void update() {
        nativeUpdate(nativeHandle);
    }

    @Override
    public void setCameraFrameTextureId(int textureId) {
        nativeSetCameraFrameRenderingTargetTextureId(nativeHandle, textureId);
    }

    @Override
    public void setRenderDestination(RenderSettings.ExternalOpenGLESRenderDestination destination) {
        // Also passed by ordinal, so reordering the destination constants changes what native code
        // receives.
        nativeSetRenderDestination(nativeHandle, destination.ordinal());
    }

    @Override
    public void draw() {
        nativeDraw(nativeHandle);
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void destroy() {
        destroyNative(nativeHandle);
    }

    public RenderExtension getRenderExtension() {
        return renderExtension;
    }

    private native long createNative(int renderingAPI);

    private native void destroyNative(long nativeHandle);

    private native void nativeUpdate(long handle);

    private native void nativeSetCameraFrameRenderingTargetTextureId(long handle, int textureId);

    private native void nativeSetRenderDestination(long handle, int renderDestination);

    private native void nativeDraw(long handle);

}
