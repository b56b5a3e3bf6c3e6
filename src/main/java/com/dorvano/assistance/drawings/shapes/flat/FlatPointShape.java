/*
 * Draws a dot at one position held in absolute and relative coordinates that are kept in step:
 * each public setter stores its value and recomputes the other, and a change of drawing bounds
 * rebuilds the absolute position from the relative one. The dot is a filled secondary-color circle
 * with the primary-color circle drawn over it, so the secondary color forms a ring.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

public class FlatPointShape extends FlatShape {
    /**
     * Default dot radius in points; FlatMarkShape replaces it in its constructor.
     */
    public static final int THICKNESS = 4;

    /**
     * Used as the circle's radius, not its diameter.
     */
    private int thickness = THICKNESS;

    private Geometry.Point absolutePosition = Geometry.POINT_ZERO;
    private Geometry.Point relativePosition = Geometry.POINT_ZERO;

    public FlatPointShape(String uniqueID) {
        super(uniqueID);
    }

    public int getThickness() {
        return this.thickness;
    }

    public void setThickness(int thickness) {
        if (this.thickness == thickness) {
            return;
        }

        this.thickness = thickness;

        notifyDelegateOnNeedsDisplay();
    }

    @Override
    public Geometry.Point getAbsoluteAnchor() {
        return this.absolutePosition;
    }

    public Geometry.Point getAbsolutePosition() {
        return this.absolutePosition;
    }

    public void setAbsolutePosition(Geometry.Point position) {
        setAbsolutePosition(position, true);
    }

    /**
     * The flag stops the two setters from calling each other in a loop: updateAbsolutePosition
     * passes false because it already derived this value from the relative one. A position equal
     * to the current one returns with no redraw.
     */
    private void setAbsolutePosition(Geometry.Point position, boolean shouldUpdate) {
        if (this.absolutePosition.equals(position)) {
            return;
        }

        this.absolutePosition = position;

        if (shouldUpdate) {
            updateRelativePosition();
        }

        notifyDelegateOnNeedsDisplay();
    }

    @Override
    public Geometry.Point getRelativeAnchor() {
        return this.relativePosition;
    }

    public Geometry.Point getRelativePosition() {
        return this.relativePosition;
    }

    public void setRelativePosition(Geometry.Point relativePosition) {
        setRelativePosition(relativePosition, true);
    }

    /**
     * Stores the relative value without a redraw notification of its own; when the flag is set,
     * recomputing the absolute position sends the notification if that value changed.
     */
    private void setRelativePosition(Geometry.Point relativePosition, boolean shouldUpdate) {
        if (this.relativePosition.equals(relativePosition)) {
            return;
        }

        this.relativePosition = relativePosition;

        if (shouldUpdate) {
            updateAbsolutePosition();
        }
    }

    @Override
    protected FlatShape newInstanceOfThisClass() {
        return new FlatPointShape(this.uniqueID);
    }

    @Override
    protected void copyProperties(Shape source) {
        super.copyProperties(source);

        FlatPointShape classSource = Utilities.filterByType(source, FlatPointShape.class);
        if (classSource == null) {
            return;
        }

        this.absolutePosition = classSource.absolutePosition;
        this.relativePosition = classSource.relativePosition;
        this.thickness = classSource.thickness;
    }

    @Override
    protected Paint preparePaint() {
        Paint paint = super.preparePaint();

        // FILL style makes drawCircle paint solid discs.
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }

    @Override
    protected void drawingBoundsDidChange(Geometry.Rect oldBounds, Geometry.Rect newBounds) {
        super.drawingBoundsDidChange(oldBounds, newBounds);

        // The relative position is the source on a bounds change, so the absolute value is
        // recomputed for the new bounds.
        updateAbsolutePosition();
    }

    private void updateAbsolutePosition() {
        Geometry.Point position = absoluteFromRelativePoint(this.relativePosition);
        setAbsolutePosition(position, false);
    }

    private void updateRelativePosition() {
        Geometry.Point position = relativeFromAbsolutePoint(this.absolutePosition);
        setRelativePosition(position, false);
    }

    @Override
    protected void draw(Context context, Canvas canvas) {
        Geometry.Point absolutePosition = absolutePointWithOffset(this.absolutePosition, this.getAbsoluteAnchorOffset());
        float positionX = Utilities.getPixelsFromPoints(context, absolutePosition.getX());
        float positionY = Utilities.getPixelsFromPoints(context, absolutePosition.getY());

        float thicknessPx = Utilities.getPixelsFromPoints(context, this.thickness);
        float borderWidthPx = Utilities.getPixelsFromPoints(context, getBorderWidth());

        {
            Paint paint = this.secondaryPaint.get(this);
            paint.setColor(getPreparedSecondaryColor());

            // Example: thickness 4 px and border 1 px give a 5 px secondary radius under a 4 px
            // primary radius, a 1 px ring; the border is added once here because it widens a
            // radius, not a centered stroke.
            canvas.drawCircle(positionX, positionY, thicknessPx + borderWidthPx, paint);
        }

        {
            Paint paint = this.primaryPaint.get(this);
            paint.setColor(getPreparedPrimaryColor());

            canvas.drawCircle(positionX, positionY, thicknessPx, paint);
        }
    }
}
