/*
 * Keeps one shared, string-keyed registry of native model wrappers for the whole process.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.utilities.NativeObjectWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Models {

    /**
     * Single get and put calls are synchronized, but iterating any of its views requires
     * synchronizing on the map itself.
     */
    public static final Map<String, Model> models =
            Collections.synchronizedMap(new HashMap<>());

    public static class Model extends NativeObjectWrapper {

        public Model(long handle, OnDeleteBlock onDeleteBlock) {
            super(handle, onDeleteBlock);
        }
    }
}
