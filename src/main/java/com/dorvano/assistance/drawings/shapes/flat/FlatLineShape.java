/*
 * Keeps a polyline as two point lists, absolute and relative, and draws it as a bordered stroke.
 * Each public setter stores a read-only copy of its list and recomputes the other list, and a
 * change of drawing bounds rebuilds the absolute list from the relative one. Drawing needs two or
 * more points: it shifts each absolute point by the anchor offset, converts to pixels, and strokes
 * the same path twice, first wide in the secondary color, then narrower in the primary color.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlatLineShape extends FlatShape {
    /**
     * Stroke width in points; changing it only requests a redraw.
     */
    private int thickness = 4;

    /**
     * Both lists start as the immutable empty list, so the getters, the equality checks and draw
     * work before any points are set.
     */
    private List<Geometry.Point> absolutePoints = Collections.<Geometry.Point>emptyList();
    private List<Geometry.Point> relativePoints = Collections.<Geometry.Point>emptyList();

    public FlatLineShape(String uniqueID) {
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
        // The anchor is the first absolute point, with Geometry.POINT_ZERO substituted when that
        // lookup yields null.
        return Utilities.replaceIfNull(Utilities.getFirstListItem(this.absolutePoints), Geometry.POINT_ZERO);
    }

    public List<Geometry.Point> getAbsolutePoints() {
        return this.absolutePoints;
    }

    public void setAbsolutePoints(List<Geometry.Point> points) {
        setAbsolutePoints(points, true);
    }

    /**
     * The flag stops the two setters from recomputing each other endlessly: the public setter
     * passes true so the relative list is rebuilt, while updateAbsolutePoints passes false since
     * it derived these points from the relative list.
     */
    private void setAbsolutePoints(List<Geometry.Point> points, boolean shouldUpdate) {
        List<Geometry.Point> updatedPoints;
        if (points.size() == 0) {
            updatedPoints = Collections.emptyList();
        } else {
            // The copy keeps later changes to the caller's list out of this shape, and the
            // read-only wrapper is what the getter hands out.
            updatedPoints = Collections.unmodifiableList(new ArrayList<>(points));
        }

        if (this.absolutePoints.equals(updatedPoints)) {
            return;
        }

        this.absolutePoints = updatedPoints;

        if (shouldUpdate) {
            updateRelativePoints();
        }

        notifyDelegateOnNeedsDisplay();
    }

    @Override
    public Geometry.Point getRelativeAnchor() {
        return Utilities.replaceIfNull(Utilities.getFirstListItem(this.relativePoints), Geometry.POINT_ZERO);
    }

    public List<Geometry.Point> getRelativePoints() {
        return this.relativePoints;
    }

    public void setRelativePoints(List<Geometry.Point> points) {
        setRelativePoints(points, true);
    }

    /**
     * Stores the relative list without a redraw notification of its own; with the flag set,
     * rebuilding the absolute list notifies if that list changes.
     */
    private void setRelativePoints(List<Geometry.Point> points, boolean shouldUpdate) {
        List<Geometry.Point> updatedPoints;
        if (points.size() == 0) {
            updatedPoints = Collections.emptyList();
        } else {
            updatedPoints = Collections.unmodifiableList(new ArrayList<>(points));
        }

        if (this.relativePoints.equals(updatedPoints)) {
            return;
        }

        this.relativePoints = updatedPoints;

        if (shouldUpdate) {
            updateAbsolutePoints();
        }
    }

    @Override
    protected void copyProperties(Shape source) {
        super.copyProperties(source);

        FlatLineShape classSource = Utilities.filterByType(source, FlatLineShape.class);
        if (classSource == null) {
            return;
        }

        // The lists are shared rather than copied; both are unmodifiable, so neither shape can
        // change the other's lists through them.
        this.absolutePoints = classSource.absolutePoints;
        this.relativePoints = classSource.relativePoints;
        this.thickness = classSource.thickness;
    }

    @Override
    protected FlatShape newInstanceOfThisClass() {
        return new FlatLineShape(this.uniqueID);
    }

    @Override
    protected Paint preparePaint() {
        Paint paint = super.preparePaint();

        // Round caps and joins round off the ends and corners of the path; STROKE style outlines
        // the path instead of filling it.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        return paint;
    }

    @Override
    protected void drawingBoundsDidChange(Geometry.Rect oldBounds, Geometry.Rect newBounds) {
        super.drawingBoundsDidChange(oldBounds, newBounds);

        // The relative list is the source here; the absolute list is recomputed to follow the new
        // bounds.
        updateAbsolutePoints();
    }

    private void updateAbsolutePoints() {
        List<Geometry.Point> relativePoints = this.relativePoints;
        List<Geometry.Point> absolutePoints = new ArrayList<>(relativePoints.size());

        for (Geometry.Point point : relativePoints) {
            absolutePoints.add(absoluteFromRelativePoint(point));
        }

        setAbsolutePoints(absolutePoints, false);
    }

    private void updateRelativePoints() {
        List<Geometry.Point> absolutePoints = this.absolutePoints;
        List<Geometry.Point> relativePoints = new ArrayList<>(absolutePoints.size());

        for (Geometry.Point point : absolutePoints) {
            relativePoints.add(relativeFromAbsolutePoint(point));
        }

        setRelativePoints(relativePoints, false);
    }

    @Override
    protected void draw(Context context, Canvas canvas) {
        List<Geometry.Point> absolutePoints = this.absolutePoints;
        int pointsCount = absolutePoints.size();
        // A single point or none forms no segment, so nothing is drawn.
        if (pointsCount < 2) {
            return;
        }

        Geometry.Size anchorOffset = getAbsoluteAnchorOffset();

        Path linePath = new Path();
        {
            Geometry.Point startPoint = absolutePointWithOffset(absolutePoints.get(0), anchorOffset);
            linePath.moveTo(Utilities.getPixelsFromPoints(context, startPoint.getX()), Utilities.getPixelsFromPoints(context, startPoint.getY()));

            for (int i = 1; i < pointsCount; i++) {
                Geometry.Point point = absolutePointWithOffset(absolutePoints.get(i), anchorOffset);
                linePath.lineTo(Utilities.getPixelsFromPoints(context, point.getX()), Utilities.getPixelsFromPoints(context, point.getY()));
            }
        }

        float thicknessPx = Utilities.getPixelsFromPoints(context, this.thickness);
        float borderWidthPx = Utilities.getPixelsFromPoints(context, getBorderWidth());

        {
            Paint paint = this.secondaryPaint.get(this);
            paint.setColor(getPreparedSecondaryColor());
            // Example: thickness 4 px and border 1 px give a 6 px secondary stroke; the 4 px
            // primary stroke drawn next leaves 1 px of secondary color showing on each side.
            paint.setStrokeWidth(thicknessPx + borderWidthPx * 2);

            canvas.drawPath(linePath, paint);
        }

        {
            Paint paint = this.primaryPaint.get(this);
            paint.setColor(getPreparedPrimaryColor());
            paint.setStrokeWidth(thicknessPx);

            canvas.drawPath(linePath, paint);
        }
    }
}
