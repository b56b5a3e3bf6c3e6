// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.rendering.internal;

/** Common type of the SDK's rendering systems; the project reaches no member through it. */
public interface RenderingSystemBase {
}
