/*
 * Line shape in the model family; its copy hook builds a fresh line shape that keeps the same
 * uniqueID.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;

public class ModelLineShape extends ModelShape {

    public ModelLineShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected Shape newInstanceOfThisClass() {
        return new ModelLineShape(uniqueID);
    }

}
