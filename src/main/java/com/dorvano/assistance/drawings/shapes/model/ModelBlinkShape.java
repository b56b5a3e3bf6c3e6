/*
 * Blink shape in the model family; its copy hook builds a fresh blink shape that keeps the same
 * uniqueID.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;

public class ModelBlinkShape extends ModelShape {

    public ModelBlinkShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected Shape newInstanceOfThisClass() {
        return new ModelBlinkShape(uniqueID);
    }
}
