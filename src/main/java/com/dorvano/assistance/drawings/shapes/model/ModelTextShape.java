/*
 * Text shape in the model family; its copy hook builds a fresh text shape that keeps the same
 * uniqueID.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;

public class ModelTextShape extends ModelShape {

    public ModelTextShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected Shape newInstanceOfThisClass() {
        return new ModelTextShape(uniqueID);
    }
}
