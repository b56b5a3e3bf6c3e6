package com.evvivo.tracker;

/**
 * A generic tracking target, that can be an image, an instant target, or a simple plane.
 */
public interface Target {
    /**
     * @deprecated Use only if you are familiar with camera matrix setup in OpenGL ES environment. Returns the model view
     *             projection matrix.
     */
    @Deprecated
    float[] getModelViewProjectionMatrix();

    /**
     * @deprecated Use only if you are familiar with camera matrix setup in OpenGL ES environment. Returns the projection
     *             matrix.
     */
    @Deprecated
    float[] getProjectionMatrix();

    /**
     * Returns the view matrix that can be used to transform geometry from origin to its location in current view.
     */
    float[] getViewMatrix();

}
