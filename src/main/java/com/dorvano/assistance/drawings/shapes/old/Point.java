/*
 * Mutable 2D float point with an optional color, also used as a vector for in-place addition,
 * length and distance.
 */
package com.dorvano.assistance.drawings.shapes.old;

public class Point extends Shape {
    public float x;
    public float y;

    public Point() {
        this.x = 0.0f;
        this.y = 0.0f;
    }


    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point(float x, float y, Integer color) {
        this.x = x;
        this.y = y;
        this.color = color;
    }

    public Point(Point other) {
        this.x = other.x;
        this.y = other.y;
        this.color = other.color;
    }


    /**
     * Changes this point in place and leaves p as it was; (1,2) plus (3,4) becomes (4,6).
     */
    public void add(Point p) {
        this.x += p.x;
        this.y += p.y;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Euclidean length from the origin, computed in double precision; (3,4) gives 5.0.
     */
    public double norm() {
        return Math.sqrt(x*x + y*y);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }

    /**
     * Each squared difference is narrowed to float before summing; from (0,0) to (3,4) gives 5.0.
     */
    public float distanceTo(Point pos) {
        return (float)Math.sqrt((float)Math.pow(pos.x - x, 2.0)
                +(float)Math.pow(pos.y - y, 2.0));
    }

}
