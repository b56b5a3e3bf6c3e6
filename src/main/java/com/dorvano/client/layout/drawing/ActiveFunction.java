/*
 * Lists the modes a drawing surface can be in, including none.
 */
package com.dorvano.client.layout.drawing;

public enum ActiveFunction {
  NONE,
  DRAW,
  ZOOM,
  BLINK
}
