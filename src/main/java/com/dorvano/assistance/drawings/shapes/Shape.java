/*
 * Base for drawing shapes that carry a fixed identifier and can be copied: copy first tries clone
 * and, if cloning is refused, builds a fresh instance and copies properties onto it.
 */
package com.dorvano.assistance.drawings.shapes;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Copying;

public abstract class Shape extends AppObject implements Copying {

    // PUBLIC CONSTANTS

    public final String uniqueID;

    // INITIALIZERS

    public Shape(String uniqueID) {
        super(false);
        this.uniqueID = uniqueID;
    }

    // COPYING

    @Override
    public Shape copy() {
        try {
            return (Shape) super.clone();
        } catch (CloneNotSupportedException e) {
            // Falls back to a manual copy when cloning is not supported.
            Shape shape = newInstanceOfThisClass();
            shape.copyProperties(this);
            return shape;
        }
    }

    /**
     * Overrides call the superclass version first, then copy their own fields from sender.
     */
    protected abstract void copyProperties(Shape sender);

    protected abstract Shape newInstanceOfThisClass();
}
