/*
 * Mutable line segment between two Points, with a marker flag and the inherited color; most
 * constructors keep the Point objects they are given rather than copying them.
 */
package com.dorvano.assistance.drawings.shapes.old;

public class Line extends Shape {
    public Point origin;
    public Point end;

    public boolean markerLine;

    public Line() {
        origin = new Point();
        end = new Point();
    }


    public Line(Point p1, Point p2) {
        this.origin = p1;
        this.end = p2;
    }

    public Line(float x1, float y1, float x2, float y2) {
        this.origin = new Point(x1,y1);
        this.end = new Point(x2,y2);
    }

    /**
     * Shallow copy: origin and end are the same Point objects as in other, so moving one line's
     * endpoint also moves the other's.
     */
    public Line(Line other) {
        this.origin = other.origin;
        this.end = other.end;
        this.markerLine = other.markerLine;
        this.color = other.color;
    }

    /**
     * Returns the live endpoint objects in origin, end order, not copies.
     */
    public Point[] getBounds() {
        return new Point[]{origin, end};
    }

    public void setMarkerLine(boolean markerLine) {
        this.markerLine = markerLine;
    }

    public boolean isMarkerLine() {
        return markerLine;
    }

    @Override
    public String toString() {
        return "[" + origin + "-" + end + "]";
    }
}
