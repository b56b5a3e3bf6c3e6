/*
 * Draws a crosshair marker at one position kept in both absolute and relative coordinates. A
 * public position setter updates its own value and recomputes the other, and a change of drawing
 * bounds rebuilds the absolute position from the relative one. Drawing strokes four arms that run
 * from the inner radius to the outer radius around the offset position, once wide in the secondary
 * color and once narrow in the primary color on top.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

public class FlatLivePointerShape extends FlatShape {
    /**
     * Radii are in points from the center: the arms cover the band between innerRadius and
     * outerRadius, so with 10 and 30 each arm is 20 long and a 20-wide gap stays open across the
     * center.
     */
    private int innerRadius = 10;
    private int outerRadius = 30;
    private int thickness = 4;

    private Geometry.Point absolutePosition = Geometry.POINT_ZERO;
    private Geometry.Point relativePosition = Geometry.POINT_ZERO;

    public FlatLivePointerShape(String uniqueID) {
        super(uniqueID);
    }

    public int getInnerRadius() {
        return this.innerRadius;
    }

    public void setInnerRadius(int radius) {
        if (this.innerRadius == radius) {
            return;
        }

        this.innerRadius = radius;

        notifyDelegateOnNeedsDisplay();
    }

    public int getOuterRadius() {
        return this.outerRadius;
    }

    public void setOuterRadius(int outerRadius) {
        if (this.outerRadius == outerRadius) {
            return;
        }

        this.outerRadius = outerRadius;

        notifyDelegateOnNeedsDisplay();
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
     * updateAbsolutePosition passes false so the absolute value it derived does not trigger a
     * recompute of the relative value it came from; an equal position returns before notifying.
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
     * Stores the relative value without a redraw notification of its own; with the flag set, the
     * absolute position is recomputed and its setter notifies if that position changed.
     */
    public void setRelativePosition(Geometry.Point relativePosition, boolean shouldUpdate) {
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
        return new FlatLivePointerShape(this.uniqueID);
    }

    @Override
    protected void copyProperties(Shape source) {
        super.copyProperties(source);

        FlatLivePointerShape classSource = Utilities.filterByType(source, FlatLivePointerShape.class);
        if (classSource == null) {
            return;
        }

        // Positions are assigned directly, so both shapes hold the same Point objects.
        this.absolutePosition = classSource.absolutePosition;
        this.innerRadius = classSource.innerRadius;
        this.outerRadius = classSource.outerRadius;
        this.relativePosition = classSource.relativePosition;
        this.thickness = classSource.thickness;
    }

    @Override
    protected Paint preparePaint() {
        Paint paint = super.preparePaint();

        // Round caps give each arm rounded ends; STROKE style is needed because the arms are open
        // line segments.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        return paint;
    }

    @Override
    protected void drawingBoundsDidChange(Geometry.Rect oldBounds, Geometry.Rect newBounds) {
        super.drawingBoundsDidChange(oldBounds, newBounds);

        // Recomputes the absolute position from the stored relative one so the pointer follows the
        // new bounds.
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

    /**
     * Each arm is its own subpath: moveTo starts it without joining it to the previous arm.
     */
    private void addLineToPath(Path path, float startX, float startY, float endX, float endY) {
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
    }

    @Override
    protected void draw(Context context, Canvas canvas) {
        // The anchor offset is applied in points, before each coordinate is converted to pixels.
        Geometry.Point absolutePosition = absolutePointWithOffset(this.getAbsolutePosition(), this.getAbsoluteAnchorOffset());
        float positionX = Utilities.getPixelsFromPoints(context, absolutePosition.getX());
        float positionY = Utilities.getPixelsFromPoints(context, absolutePosition.getY());

        float innerRadiusPx = Utilities.getPixelsFromPoints(context, this.innerRadius);
        float outerRadiusPx = Utilities.getPixelsFromPoints(context, this.outerRadius);

        Path drawingPath = new Path();

        // Draw the + shape.
        this.addLineToPath(drawingPath, positionX + innerRadiusPx, positionY, positionX + outerRadiusPx, positionY);
        this.addLineToPath(drawingPath, positionX - innerRadiusPx, positionY, positionX - outerRadiusPx, positionY);
        this.addLineToPath(drawingPath, positionX, positionY + innerRadiusPx, positionX, positionY + outerRadiusPx);
        // Together the four calls give right, left, down and up arms, since canvas y grows
        // downward.
        this.addLineToPath(drawingPath, positionX, positionY - innerRadiusPx, positionX, positionY - outerRadiusPx);

        float borderWidthPx = Utilities.getPixelsFromPoints(context, this.getBorderWidth());
        float thicknessPx = Utilities.getPixelsFromPoints(context, this.thickness);

        {
            Paint paint = this.secondaryPaint.get(this);
            paint.setColor(getPreparedSecondaryColor());
            // Example: border 2 px and thickness 4 px give an 8 px secondary stroke under a 4 px
            // primary one, a 2 px outline on each side, and the round caps carry it around the arm
            // ends too.
            paint.setStrokeWidth(borderWidthPx * 2 + thicknessPx);

            canvas.drawPath(drawingPath, paint);
        }

        {
            Paint paint = this.primaryPaint.get(this);
            paint.setColor(getPreparedPrimaryColor());
            paint.setStrokeWidth(thicknessPx);

            canvas.drawPath(drawingPath, paint);
        }
    }
}
