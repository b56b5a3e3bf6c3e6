// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

/**
 * A mutable holder, used to reach an object from a block made before the object exists.
 */
public class Hook<T> {

    private volatile T _value;

    public Hook() {
    }

    public Hook(T value) {
        _value = value;
    }

    public T get() {
        return _value;
    }

    public void set(T value) {
        _value = value;
    }
}
