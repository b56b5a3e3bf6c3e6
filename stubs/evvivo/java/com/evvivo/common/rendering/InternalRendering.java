// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.rendering;

/**
 * Marker for the SDK drawing into its own GLSurfaceView. It declares no method, so a lambda can
 * never be taken for it (that one is ExternalRendering).
 */
public interface InternalRendering {
}
