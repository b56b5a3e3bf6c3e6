/*
 * Base for shapes that occupy a rectangle, held both in absolute coordinates and relative to the
 * drawing bounds. Setting either rectangle stores it and derives the other through the inherited
 * conversion helpers, and a bounds change rederives the absolute rectangle from the relative one.
 * The anchor in each space is its rectangle's center. The class also holds a fill-or-stroke mode,
 * STROKED by default, and a stroke thickness of 4 by default, and changing either requests a
 * redraw.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

public abstract class FlatClosedShape extends FlatShape {

    // TYPE-ALIASES

    public enum DrawingType {FILLED, STROKED}

    // PRIVATE VARIABLES

    private Geometry.Rect absoluteBoundingRect = Geometry.RECT_ZERO;
    private DrawingType drawingType = DrawingType.STROKED;
    private Geometry.Rect relativeBoundingRect = Geometry.RECT_ZERO;
    private int strokeThickness = 4;

    // INITIALIZERS

    public FlatClosedShape(String uniqueID) {
        super(uniqueID);
    }

    // PUBLIC DYNAMIC PROPERTIES

    public DrawingType getDrawingType() {
        return drawingType;
    }

    public void setDrawingType(DrawingType drawingType) {
        if (this.drawingType == drawingType) {
            return;
        }
        this.drawingType = drawingType;

        notifyDelegateOnNeedsDisplay();
    }

    protected int getStrokeThickness() {
        return strokeThickness;
    }

    /**
     * Protected, so only subclasses set the thickness; an equal value is ignored without a redraw.
     */
    protected void setStrokeThickness(int strokeThickness) {
        if (this.strokeThickness == strokeThickness) {
            return;
        }
        this.strokeThickness = strokeThickness;

        notifyDelegateOnNeedsDisplay();
    }

    // PUBLIC EVALUATED PROPERTIES

    @Override
    public Geometry.Point getAbsoluteAnchor() {
        // The center of the rectangle, e.g. origin (10, 20) and size 40 by 60 give (30, 50).
        return absoluteBoundingRect.getCenter();
    }

    public Geometry.Rect getAbsoluteBoundingRect() {
        return absoluteBoundingRect;
    }

    public void setAbsoluteBoundingRect(Geometry.Rect absoluteBoundingRect) {
        setAbsoluteBoundingRect(absoluteBoundingRect, true);
    }

    /**
     * linkWithRelative is false when called from updateAbsoluteBoundingRect, which keeps the two
     * forms from updating each other in a loop.
     */
    private void setAbsoluteBoundingRect(Geometry.Rect absoluteBoundingRect, boolean linkWithRelative) {
        if (this.absoluteBoundingRect.equals(absoluteBoundingRect)) {
            return;
        }
        this.absoluteBoundingRect = absoluteBoundingRect;

        if (linkWithRelative) {
            updateRelativeBoundingRect();
        }

        notifyDelegateOnNeedsDisplay();
    }

    @Override
    public Geometry.Point getRelativeAnchor() {
        return relativeBoundingRect.getCenter();
    }

    public Geometry.Rect getRelativeBoundingRect() {
        return relativeBoundingRect;
    }

    public void setRelativeBoundingRect(Geometry.Rect relativeBoundingRect) {
        setRelativeBoundingRect(relativeBoundingRect, true);
    }

    /**
     * No redraw is requested here; the linked absolute update requests one if the absolute
     * rectangle changes.
     */
    private void setRelativeBoundingRect(Geometry.Rect relativeBoundingRect, boolean linkWithAbsolute) {
        if (this.relativeBoundingRect.equals(relativeBoundingRect)) {
            return;
        }
        this.relativeBoundingRect = relativeBoundingRect;

        if (linkWithAbsolute) {
            updateAbsoluteBoundingRect();
        }
    }

    // COPYING

    @Override
    protected void copyProperties(Shape shape) {
        super.copyProperties(shape);

        FlatClosedShape closedShape = Utilities.filterByType(shape, FlatClosedShape.class);

        if (closedShape == null) {
            return;
        }

        // Both rectangles are taken as they are, without setters, so nothing is rederived or
        // redrawn while copying.
        absoluteBoundingRect = closedShape.absoluteBoundingRect;
        drawingType = closedShape.drawingType;
        relativeBoundingRect = closedShape.relativeBoundingRect;
        strokeThickness = closedShape.strokeThickness;
    }

    // BOUNDS LISTENER

    @Override
    protected void drawingBoundsDidChange(Geometry.Rect oldBounds, Geometry.Rect newBounds) {
        super.drawingBoundsDidChange(oldBounds, newBounds);

        // The relative rectangle is kept and the absolute one recomputed, so the shape keeps its
        // place within the new bounds.
        updateAbsoluteBoundingRect();
    }

    // PRIVATE RECT LINKAGE

    private void updateAbsoluteBoundingRect() {
        setAbsoluteBoundingRect(absoluteFromRelativeRect(relativeBoundingRect), false);
    }

    private void updateRelativeBoundingRect() {
        setRelativeBoundingRect(relativeFromAbsoluteRect(absoluteBoundingRect), false);
    }
}
