/*
 * Draws an image stretched and rotated to span from a head point to a tail point. Each end is held
 * twice, in absolute coordinates and relative to the drawing bounds; each public setter stores one
 * form and derives the other through the inherited conversion helpers, and a bounds change
 * rederives both absolute ends from the relative ones. Only absolute changes request a redraw, so
 * a relative change reaches the screen through the absolute update it triggers. The head is the
 * anchor in both spaces.
 */
package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

import static com.jackfelle.jfkit.utilities.Utilities.filterByType;
import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static java.lang.Math.round;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;

public class FlatArrowShape extends FlatShape {

    // PRIVATE VARIABLES

    private Geometry.Point absoluteHead = Geometry.POINT_ZERO;
    private Geometry.Point absoluteTail = Geometry.POINT_ZERO;
    /**
     * Degrees subtracted from the head-to-tail angle before the canvas is rotated in draw.
     */
    private float compensationAngle;
    /**
     * draw sets this drawable's bounds and color filter on every call, so it carries per-draw
     * state.
     */
    private Drawable drawable;
    private Geometry.Point relativeHead = Geometry.POINT_ZERO;
    private Geometry.Point relativeTail = Geometry.POINT_ZERO;

    // INITIALIZERS

    public FlatArrowShape(String uniqueID, Drawable drawable, float compensationAngle) {
        super(uniqueID);

        this.compensationAngle = compensationAngle;
        this.drawable = drawable;
    }

    // PUBLIC EVALUATED PROPERTIES

    public float getCompensationAngle() {
        return compensationAngle;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public Geometry.Point getAbsoluteAnchor() {
        return absoluteHead;
    }

    // PUBLIC DYNAMIC PROPERTIES

    public Geometry.Point getAbsoluteHead() {
        return absoluteHead;
    }

    public void setAbsoluteHead(Geometry.Point absoluteHead) {
        setAbsoluteHead(absoluteHead, true);
    }

    /**
     * linkWithRelative is false when called from updateAbsoluteHead, so the two forms never update
     * each other in a loop; the equality check also skips the redraw when nothing changed.
     */
    private void setAbsoluteHead(Geometry.Point absoluteHead, boolean linkWithRelative) {
        if (this.absoluteHead.equals(absoluteHead)) {
            return;
        }
        this.absoluteHead = absoluteHead;

        if (linkWithRelative) {
            updateRelativeHead();
        }

        notifyDelegateOnNeedsDisplay();
    }

    // PUBLIC DYNAMIC PROPERTIES

    public Geometry.Point getAbsoluteTail() {
        return absoluteTail;
    }

    public void setAbsoluteTail(Geometry.Point absoluteTail) {
        setAbsoluteTail(absoluteTail, true);
    }

    private void setAbsoluteTail(Geometry.Point absoluteTail, boolean linkWithRelative) {
        if (this.absoluteTail.equals(absoluteTail)) {
            return;
        }
        this.absoluteTail = absoluteTail;

        if (linkWithRelative) {
            updateRelativeTail();
        }

        notifyDelegateOnNeedsDisplay();
    }

    @Override
    public Geometry.Point getRelativeAnchor() {
        return relativeHead;
    }

    public Geometry.Point getRelativeHead() {
        return relativeHead;
    }

    // PUBLIC DYNAMIC PROPERTIES

    public void setRelativeHead(Geometry.Point relativeHead) {
        setRelativeHead(relativeHead, true);
    }

    /**
     * No redraw is requested here; when linked, the absolute update requests one if the absolute
     * point moves, and when not linked, as from updateRelativeHead, nothing more happens.
     */
    private void setRelativeHead(Geometry.Point relativeHead, boolean linkWithAbsolute) {
        if (this.relativeHead.equals(relativeHead)) {
            return;
        }
        this.relativeHead = relativeHead;

        if (linkWithAbsolute) {
            updateAbsoluteHead();
        }
    }

    public Geometry.Point getRelativeTail() {
        return relativeTail;
    }

    public void setRelativeTail(Geometry.Point relativeTail) {
        setRelativeTail(relativeTail, true);
    }

    private void setRelativeTail(Geometry.Point relativeTail, boolean linkWithAbsolute) {
        if (this.relativeTail.equals(relativeTail)) {
            return;
        }
        this.relativeTail = relativeTail;

        if (linkWithAbsolute) {
            updateAbsoluteTail();
        }
    }

    // COPYING

    @Override
    protected FlatShape newInstanceOfThisClass() {
        // mutate() is called so the color filter and bounds that draw sets on this drawable do not
        // spread to other drawables sharing its state.
        return new FlatArrowShape(uniqueID, drawable.mutate(), compensationAngle);
    }

    @Override
    protected void copyProperties(Shape shape) {
        super.copyProperties(shape);

        FlatArrowShape arrowShape = filterByType(shape, FlatArrowShape.class);

        // When filterByType yields null, only the inherited properties are copied.
        if (arrowShape == null) {
            return;
        }

        // Fields are assigned directly rather than through the setters, so copying neither relinks
        // the two forms nor requests a redraw.
        absoluteHead = arrowShape.absoluteHead;
        absoluteTail = arrowShape.absoluteTail;
        compensationAngle = arrowShape.compensationAngle;
        drawable = arrowShape.drawable.mutate();
        relativeHead = arrowShape.relativeHead;
        relativeTail = arrowShape.relativeTail;
    }

    // BOUNDS LISTENER

    @Override
    protected void drawingBoundsDidChange(Geometry.Rect oldBounds, Geometry.Rect newBounds) {
        super.drawingBoundsDidChange(oldBounds, newBounds);

        // The relative ends are kept and the absolute ends recomputed from them, so the arrow
        // keeps its place within the new bounds.
        updateAbsoluteHead();
        updateAbsoluteTail();
    }

    // PRIVATE POINT LINKAGE

    private void updateAbsoluteHead() {
        setAbsoluteHead(absoluteFromRelativePoint(relativeHead), false);
    }

    private void updateAbsoluteTail() {
        setAbsoluteTail(absoluteFromRelativePoint(relativeTail), false);
    }

    private void updateRelativeHead() {
        setRelativeHead(relativeFromAbsolutePoint(absoluteHead), false);
    }

    private void updateRelativeTail() {
        setRelativeTail(relativeFromAbsolutePoint(absoluteTail), false);
    }

    // PROTECTED OVERRIDABLE METHODS

    @Override
    protected void draw(Context context, Canvas canvas) {
        Drawable drawable = this.drawable;

        // Both ends are shifted by the anchor offset in points, then converted to pixels for the
        // canvas.
        Geometry.Size offset = getAbsoluteAnchorOffset();
        Geometry.Point rawHead = absolutePointWithOffset(absoluteHead, offset);
        float headX = Utilities.getPixelsFromPoints(context, rawHead.getX());
        float headY = Utilities.getPixelsFromPoints(context, rawHead.getY());

        Geometry.Point rawTail = absolutePointWithOffset(absoluteTail, offset);
        float tailX = Utilities.getPixelsFromPoints(context, rawTail.getX());
        float tailY = Utilities.getPixelsFromPoints(context, rawTail.getY());

        double dx = tailX - headX;
        double dy = tailY - headY;
        double ab = sqrt(pow(dx, 2) + pow(dy, 2));
        // Width-to-height ratio of the image; it relies on a positive intrinsic height.
        double width_height = drawable.getIntrinsicWidth() / (double) drawable.getIntrinsicHeight();
        // Example: with a ratio of 2 and a distance ab of 10, w = sqrt(100 * 4 / (1 + 4)) ≈ 8.94, and
        // the height is w / 2 ≈ 4.47.
        double w = sqrt(pow(ab, 2) * pow(width_height, 2) / (1 + pow(width_height, 2)));
        // atan2 takes dx first, so the angle is measured from the positive y axis: a tail straight
        // below the head gives 0 degrees and one straight to its right gives 90, before
        // compensationAngle is subtracted.
        float angle = (float) toDegrees(atan2(dx, dy)) - compensationAngle;

        canvas.save();
        canvas.rotate(-angle, headX, headY);
        // The box is w by w / ratio starting at the head, so its diagonal equals ab; in the
        // example above sqrt(8.94² + 4.47²) = sqrt(80 + 20) = 10.
        drawable.setBounds(round(headX), round(headY), (int) round(headX + w), (int) round(headY + w / width_height));
        // MULTIPLY tints the image with the prepared primary color, set on every draw so color
        // changes appear.
        drawable.setColorFilter(getPreparedPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
