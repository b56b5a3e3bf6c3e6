/*
 * A shape that carries a width and a height as public floats, both zero by default.
 */
package com.dorvano.assistance.drawings.shapes.old;

public class Size extends Shape {
    public float width;
    public float height;

    public Size() {
        this.width = 0.0f;
        this.height = 0.0f;
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
