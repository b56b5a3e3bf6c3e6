/*
 * Draws an axis-aligned rectangle whose geometry is the inherited bounding rectangle, and the rect
 * accessors forward to the bounding-rect accessors. Drawing shifts the absolute rectangle by the
 * anchor offset, converts its edges to pixels, and paints a secondary-color layer under a
 * primary-color layer so the secondary color shows as a border; a drawing type other than FILLED
 * or STROKED draws nothing.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

public class FlatRectShape extends FlatClosedShape {
    public Geometry.Rect getAbsoluteRect() {
        return this.getAbsoluteBoundingRect();
    }

    public void setAbsoluteRect(Geometry.Rect absoluteRect) {
        this.setAbsoluteBoundingRect(absoluteRect);
    }

    public Geometry.Rect getRelativeRect() {
        return this.getRelativeBoundingRect();
    }

    public void setRelativeRect(Geometry.Rect relativeRect) {
        this.setRelativeBoundingRect(relativeRect);
    }

    public FlatRectShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected FlatShape newInstanceOfThisClass() {
        return new FlatRectShape(this.uniqueID);
    }

    @Override
    protected void draw(Context context, Canvas canvas) {
        Geometry.Rect absoluteRect = absoluteRectWithOffset(getAbsoluteRect(), getAbsoluteAnchorOffset());

        Geometry.Point boundsOrigin = absoluteRect.getOrigin();
        Geometry.Size boundsSize = absoluteRect.getSize();

        float x = boundsOrigin.getX();
        float y = boundsOrigin.getY();
        float width = boundsSize.getWidth();
        float height = boundsSize.getHeight();

        float leftPx = Utilities.getPixelsFromPoints(context, x);
        float topPx = Utilities.getPixelsFromPoints(context, y);
        float rightPx = Utilities.getPixelsFromPoints(context, x + width);
        float bottomPx = Utilities.getPixelsFromPoints(context, y + height);

        float borderWidthPx = Utilities.getPixelsFromPoints(context, getBorderWidth());

        switch (getDrawingType()) {
            case FILLED: {
                {
                    Paint paint = this.secondaryPaint.get(this);
                    paint.setColor(getPreparedSecondaryColor());
                    paint.setStyle(Paint.Style.FILL);

                    // The secondary rectangle extends by the border width on all four sides: a 40
                    // by 20 px rect with a 2 px border becomes 44 by 24 px behind the primary
                    // fill.
                    canvas.drawRect(leftPx - borderWidthPx, topPx - borderWidthPx, rightPx + borderWidthPx, bottomPx + borderWidthPx, paint);
                }

                {
                    Paint paint = this.primaryPaint.get(this);
                    paint.setColor(getPreparedPrimaryColor());
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawRect(leftPx, topPx, rightPx, bottomPx, paint);
                }

                break;
            }

            case STROKED: {
                float thicknessPx = Utilities.getPixelsFromPoints(context, getStrokeThickness());

                {
                    Paint paint = this.secondaryPaint.get(this);
                    paint.setColor(getPreparedSecondaryColor());
                    // Both outlines are centered on the same edges, so the wider secondary stroke
                    // sticks out by the border width inside and outside the primary one; with a 4
                    // px line and a 1 px border it is 6 px wide.
                    paint.setStrokeWidth(thicknessPx + borderWidthPx * 2);
                    paint.setStyle(Paint.Style.STROKE);

                    // Strokes straddle the edges, so half of each stroke lies outside the
                    // rectangle being drawn.
                    canvas.drawRect(leftPx, topPx, rightPx, bottomPx, paint);
                }

                {
                    Paint paint = this.primaryPaint.get(this);
                    paint.setColor(getPreparedPrimaryColor());
                    paint.setStrokeWidth(thicknessPx);
                    paint.setStyle(Paint.Style.STROKE);

                    canvas.drawRect(leftPx, topPx, rightPx, bottomPx, paint);
                }

                break;
            }
        }
    }
}
