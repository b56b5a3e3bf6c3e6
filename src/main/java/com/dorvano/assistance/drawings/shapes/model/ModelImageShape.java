/*
 * Image shape in the model family; its copy hook builds a fresh image shape that keeps the same
 * uniqueID.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;

public class ModelImageShape extends ModelShape {

    public ModelImageShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected Shape newInstanceOfThisClass() {
        return new ModelImageShape(uniqueID);
    }

}
