// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

/** A copyable object that can also make a mutable copy of itself. */
public interface MutableCopying<T> extends Copying<T> {
    T mutableCopy();
}
