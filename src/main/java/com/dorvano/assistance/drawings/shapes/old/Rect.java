/*
 * Axis-aligned rectangle stored as an origin Point plus a Size.
 */
package com.dorvano.assistance.drawings.shapes.old;

public class Rect extends Shape {

    public Rect() {
        origin = new Point();
        size = new Size();
    }

    public Rect(Point origin, Size size) {
        this.origin = origin;
        this.size = size;
    }

    public Rect(float x, float y, float width, float height) {
        this.origin = new Point(x, y);
        this.size = new Size(width, height);
    }

    /**
     * Shallow copy: origin and size objects are shared with other, and color is not copied.
     */
    public Rect(Rect other) {
        this.origin = other.origin;
        this.size = other.size;
    }

    public Point origin;
    public Size size;
}
