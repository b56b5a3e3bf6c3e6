/*
 * Arrow shape in the model family; its copy hook builds a fresh arrow that keeps the same
 * uniqueID.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;

public class ModelArrowShape extends ModelShape {

    public ModelArrowShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected Shape newInstanceOfThisClass() {
        return new ModelArrowShape(uniqueID);
    }

}
