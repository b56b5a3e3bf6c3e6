// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

/** An object that can compare itself with another one beyond equals(), member by member. */
public interface DeepEquality {
    boolean deeplyEquals(Object object);
}
