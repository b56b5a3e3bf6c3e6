/*
 * A point shape whose constructor sets the dot thickness to 8 instead of FlatPointShape's default
 * 4.
 */
package com.dorvano.assistance.drawings.shapes.flat;

public class FlatMarkShape extends FlatPointShape {
    public static final int THICKNESS = 8;

    public FlatMarkShape(String uniqueID) {
        super(uniqueID);

        setThickness(THICKNESS);
    }

    @Override
    protected FlatShape newInstanceOfThisClass() {
        return new FlatMarkShape(this.uniqueID);
    }
}
