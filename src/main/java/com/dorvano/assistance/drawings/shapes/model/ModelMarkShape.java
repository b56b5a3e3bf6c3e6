/*
 * Mark shape in the model family; its copy hook builds a fresh mark shape that keeps the same
 * uniqueID.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;

public class ModelMarkShape extends ModelShape {

    public ModelMarkShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected Shape newInstanceOfThisClass() {
        return new ModelMarkShape(uniqueID);
    }
}
