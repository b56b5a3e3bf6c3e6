/*
 * Draws an ellipse inscribed in the shape's absolute bounding rectangle, shifted by the anchor
 * offset and converted to pixels. The drawing type picks a filled or an outlined ellipse, and a
 * type other than FILLED or STROKED draws nothing. Both cases paint a secondary-color layer first
 * and the primary-color layer over it, so the secondary color shows as a border of the border
 * width.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

public class FlatOvalShape extends FlatClosedShape {
    public FlatOvalShape(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected FlatShape newInstanceOfThisClass() {
        return new FlatOvalShape(this.uniqueID);
    }

    @Override
    protected void draw(Context context, Canvas canvas) {
        Geometry.Rect absoluteRect = absoluteRectWithOffset(getAbsoluteBoundingRect(), getAbsoluteAnchorOffset());

        Geometry.Point boundsOrigin = absoluteRect.getOrigin();
        Geometry.Size boundsSize = absoluteRect.getSize();

        float x = boundsOrigin.getX();
        float y = boundsOrigin.getY();
        float width = boundsSize.getWidth();
        float height = boundsSize.getHeight();

        float leftPx = Utilities.getPixelsFromPoints(context, x);
        float topPx = Utilities.getPixelsFromPoints(context, y);
        // Right and bottom edges are summed in points and converted afterwards, so the pixel frame
        // is the converted origin plus size.
        float rightPx = Utilities.getPixelsFromPoints(context, x + width);
        float bottomPx = Utilities.getPixelsFromPoints(context, y + height);

        float borderWidthPx = Utilities.getPixelsFromPoints(context, getBorderWidth());

        switch (getDrawingType()) {
            case FILLED: {
                {
                    // The secondary frame grows by the border width on every side: a 100 by 50 px
                    // frame with a 3 px border becomes 106 by 56 px, leaving a 3 px ring around
                    // the primary fill.
                    RectF frame = new RectF(leftPx - borderWidthPx, topPx - borderWidthPx, rightPx + borderWidthPx, bottomPx + borderWidthPx);

                    Paint paint = this.secondaryPaint.get(this);
                    paint.setColor(getPreparedSecondaryColor());
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawOval(frame, paint);
                }

                {
                    RectF frame = new RectF(leftPx, topPx, rightPx, bottomPx);

                    Paint paint = this.primaryPaint.get(this);
                    paint.setColor(getPreparedPrimaryColor());
                    paint.setStyle(Paint.Style.FILL);

                    canvas.drawOval(frame, paint);
                }

                break;
            }

            case STROKED: {
                // Only the stroked case reads the stroke thickness.
                float thicknessPx = Utilities.getPixelsFromPoints(context, getStrokeThickness());

                {
                    RectF frame = new RectF(leftPx, topPx, rightPx, bottomPx);

                    Paint paint = this.secondaryPaint.get(this);
                    paint.setColor(getPreparedSecondaryColor());
                    // Both strokes are centered on the same frame, so the extra twice-border width
                    // splits evenly: a 4 px line with a 1 px border shows 1 px of secondary color
                    // inside and 1 px outside.
                    paint.setStrokeWidth(thicknessPx + borderWidthPx * 2);
                    paint.setStyle(Paint.Style.STROKE);

                    canvas.drawOval(frame, paint);
                }

                {
                    RectF frame = new RectF(leftPx, topPx, rightPx, bottomPx);

                    Paint paint = this.primaryPaint.get(this);
                    paint.setColor(getPreparedPrimaryColor());
                    paint.setStrokeWidth(thicknessPx);
                    paint.setStyle(Paint.Style.STROKE);

                    canvas.drawOval(frame, paint);
                }

                break;
            }
        }
    }
}
