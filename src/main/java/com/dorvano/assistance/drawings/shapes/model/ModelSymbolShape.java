/*
 * Symbol shape in the model family that carries a fixed integer tag; its copy hook keeps both
 * uniqueID and tag.
 */
package com.dorvano.assistance.drawings.shapes.model;

import com.dorvano.assistance.drawings.shapes.Shape;

public class ModelSymbolShape extends ModelShape {

    public final int tag;

    public ModelSymbolShape(String uniqueID, int tag) {
        super(uniqueID);
        this.tag = tag;
    }

    @Override
    protected Shape newInstanceOfThisClass() {
        return new ModelSymbolShape(uniqueID, tag);
    }
}
