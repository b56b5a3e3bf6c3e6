/*
 * Abstract base for model shapes that adds an optional Trackable, a native handle wrapper paired
 * with a 2D anchor point. Subclasses supply new instances, and this class carries the Trackable
 * across when properties are copied from another ModelShape.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.dorvano.utilities.NativeObjectWrapper;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

public abstract class ModelShape extends Shape {

    public ModelShape(String uniqueID) {
        super(uniqueID);
    }

    public static class Trackable extends NativeObjectWrapper {

        public final Geometry.Point anchor2D;

        public Trackable(Geometry.Point anchor2D, long handle, OnDeleteBlock onDeleteBlock) {
            super(handle, onDeleteBlock);
            this.anchor2D = anchor2D;
        }
    }


    public Trackable trackable;

    @Override
    protected void copyProperties(Shape shape) {

        // Only a ModelShape source contributes a Trackable; the reference is assigned, so both
        // shapes share one Trackable and its native handle.
        Utilities.ifLet(
                (ModelShape) Utilities.filterByType(shape, ModelShape.class),
                modelShape -> {
                    trackable = modelShape.trackable;
                }
        );
    }
}
