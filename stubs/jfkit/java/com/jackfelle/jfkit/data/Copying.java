// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

/** An object that can make a copy of itself. */
public interface Copying<T> {
    T copy();
}
