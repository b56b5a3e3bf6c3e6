// Stand-in for the outside library com.jackfelle.jfkit (geometry value types), written from the app's call sites.
package com.jackfelle.jfkit.data;

import java.util.Locale;

/** Immutable float geometry values: points, sizes, rectangles and edge insets. */
public final class Geometry {

    public static final Point POINT_ZERO = new Point(0, 0);
    public static final Size SIZE_ZERO = new Size(0, 0);
    public static final Rect RECT_ZERO = new Rect(POINT_ZERO, SIZE_ZERO);

    private Geometry() {
    }

    /** Insets of the four edges. */
    public static class EdgeInsets {

        private final float _bottom;
        private final float _left;
        private final float _right;
        private final float _top;

        /** The same inset for all four edges. */
        public EdgeInsets(float inset) {
            _bottom = inset;
            _left = inset;
            _right = inset;
            _top = inset;
        }

        public float getBottom() {
            return _bottom;
        }

        public float getLeft() {
            return _left;
        }

        public float getRight() {
            return _right;
        }

        public float getTop() {
            return _top;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof EdgeInsets)) {
                return false;
            }
            EdgeInsets other = (EdgeInsets) object;
            return Float.compare(_bottom, other._bottom) == 0 && Float.compare(_left, other._left) == 0
                    && Float.compare(_right, other._right) == 0 && Float.compare(_top, other._top) == 0;
        }

        @Override
        public int hashCode() {
            return ((Float.hashCode(_top) * 31 + Float.hashCode(_left)) * 31 + Float.hashCode(_bottom)) * 31 + Float.hashCode(_right);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{top = %f; left = %f; bottom = %f; right = %f}", _top, _left, _bottom, _right);
        }
    }

    public static class Point {

        private final float _x;
        private final float _y;

        public Point(float x, float y) {
            _x = x;
            _y = y;
        }

        public float getX() {
            return _x;
        }

        public float getY() {
            return _y;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Point)) {
                return false;
            }
            Point other = (Point) object;
            return Float.compare(_x, other._x) == 0 && Float.compare(_y, other._y) == 0;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(_x) * 31 + Float.hashCode(_y);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{x = %f; y = %f}", _x, _y);
        }
    }

    public static class Point3D {

        private final float _x;
        private final float _y;
        private final float _z;

        public Point3D(float x, float y, float z) {
            _x = x;
            _y = y;
            _z = z;
        }

        public float getX() {
            return _x;
        }

        public float getY() {
            return _y;
        }

        public float getZ() {
            return _z;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Point3D)) {
                return false;
            }
            Point3D other = (Point3D) object;
            return Float.compare(_x, other._x) == 0 && Float.compare(_y, other._y) == 0 && Float.compare(_z, other._z) == 0;
        }

        @Override
        public int hashCode() {
            return (Float.hashCode(_x) * 31 + Float.hashCode(_y)) * 31 + Float.hashCode(_z);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{x = %f; y = %f; z = %f}", _x, _y, _z);
        }
    }

    /** A rectangle given by its origin (top-left vertex) and its size. */
    public static class Rect {

        private final Point _origin;
        private final Size _size;

        public Rect(Point origin, Size size) {
            _origin = origin;
            _size = size;
        }

        /** The vertex opposite to the origin. */
        public Point getBottomRightVertex() {
            return new Point(_origin.getX() + _size.getWidth(), _origin.getY() + _size.getHeight());
        }

        public Point getCenter() {
            return new Point(_origin.getX() + _size.getWidth() / 2, _origin.getY() + _size.getHeight() / 2);
        }

        /** The common part of two rectangles, or null when they do not meet. */
        public static Rect getIntersection(Rect rect1, Rect rect2) {
            if (rect1 == null || rect2 == null) {
                return null;
            }
            float left = Math.max(rect1.getMinX(), rect2.getMinX());
            float top = Math.max(rect1.getMinY(), rect2.getMinY());
            float right = Math.min(rect1.getMaxX(), rect2.getMaxX());
            float bottom = Math.min(rect1.getMaxY(), rect2.getMaxY());
            if (left > right || top > bottom) {
                return null;
            }
            return new Rect(new Point(left, top), new Size(right - left, bottom - top));
        }

        public Point getOrigin() {
            return _origin;
        }

        public Size getSize() {
            return _size;
        }

        /** The rectangle moved in by dx on the left and right and by dy on the top and bottom (out for negative values). */
        public static Rect inset(Rect rect, float dx, float dy) {
            Point origin = rect.getOrigin();
            Size size = rect.getSize();
            return new Rect(new Point(origin.getX() + dx, origin.getY() + dy), new Size(size.getWidth() - 2 * dx, size.getHeight() - 2 * dy));
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Rect)) {
                return false;
            }
            Rect other = (Rect) object;
            return _origin.equals(other._origin) && _size.equals(other._size);
        }

        @Override
        public int hashCode() {
            return _origin.hashCode() * 31 + _size.hashCode();
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{origin = %s; size = %s}", _origin, _size);
        }

        private float getMaxX() {
            return Math.max(_origin.getX(), _origin.getX() + _size.getWidth());
        }

        private float getMaxY() {
            return Math.max(_origin.getY(), _origin.getY() + _size.getHeight());
        }

        private float getMinX() {
            return Math.min(_origin.getX(), _origin.getX() + _size.getWidth());
        }

        private float getMinY() {
            return Math.min(_origin.getY(), _origin.getY() + _size.getHeight());
        }
    }

    public static class Size {

        private final float _height;
        private final float _width;

        public Size(float width, float height) {
            _height = height;
            _width = width;
        }

        public float getHeight() {
            return _height;
        }

        public float getWidth() {
            return _width;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Size)) {
                return false;
            }
            Size other = (Size) object;
            return Float.compare(_width, other._width) == 0 && Float.compare(_height, other._height) == 0;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(_width) * 31 + Float.hashCode(_height);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "{width = %f; height = %f}", _width, _height);
        }
    }
}
