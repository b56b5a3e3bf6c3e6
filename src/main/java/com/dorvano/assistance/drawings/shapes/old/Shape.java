/*
 * Root of the legacy shapes, holding a boxed color that can be null.
 */
package com.dorvano.assistance.drawings.shapes.old;

public abstract class Shape {
    public Integer color;
}
