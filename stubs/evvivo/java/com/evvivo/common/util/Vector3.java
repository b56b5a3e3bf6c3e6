// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.util;

public class Vector3<T> {
    public T x;
    public T y;
    public T z;

    public Vector3(T x, T y, T z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
