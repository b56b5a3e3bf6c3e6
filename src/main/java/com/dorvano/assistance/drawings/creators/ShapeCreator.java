/*
 * Builds flat drawing shapes from pointer gestures and reports them to a weakly held delegate.
 * Arrows, images, lines, ovals, rects and symbols follow a begin, then resize or extend, then end
 * or cancel sequence. Begin creates the shape with a fresh ID, styles it from the delegate through
 * prepareFlatShape, stores it in a per-kind field and reports it as temporary. Later calls reshape
 * the stored shape; end applies the last point, clears the field and reports the shape as created
 * through finalizeFlatShape, while cancel clears it and reports the temporary shape removed.
 * Beginning a kind again cancels the one in progress, so each kind has at most one at a time.
 * Blinks, marks and text are not tracked: subclasses build them with the protected factory
 * methods, and text content comes from the delegate through requestText.
 */
package com.dorvano.assistance.drawings.creators;

import static com.jackfelle.jfkit.data.Geometry.POINT_ZERO;
import static com.jackfelle.jfkit.data.Geometry.Rect.inset;
import static com.jackfelle.jfkit.data.Geometry.SIZE_ZERO;
import static com.jackfelle.jfkit.utilities.Utilities.ifLet;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.assistance.drawings.ShapeIDGenerator;
import com.dorvano.assistance.drawings.shapes.Shape;
import com.dorvano.assistance.drawings.shapes.flat.FlatArrowShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatBlinkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatImageShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatLineShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatMarkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatOvalShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatRectShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatTextShape;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.data.Blocks.BlockWithObject;
import com.jackfelle.jfkit.data.Blocks.SuccessBlock;
import com.jackfelle.jfkit.data.Geometry.Point;
import com.jackfelle.jfkit.data.Geometry.Rect;
import com.jackfelle.jfkit.data.Geometry.Size;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class ShapeCreator<DelegateType extends ShapeCreator.Delegate> extends AppObject {

    // MARK: Instance variables

    private final WeakReference<DelegateType> delegate;
    /**
     * Shapes being drawn, one per kind; null when none of that kind is in progress. The begin
     * method sets each, and end or cancel resets it.
     */
    private FlatArrowShape arrow;
    private FlatImageShape image;
    private FlatLineShape line;
    private FlatOvalShape oval;
    private FlatRectShape rect;
    private FlatImageShape symbol;

    /**
     * Points where the matching image, oval, rect or symbol gesture began; sizes are measured from
     * these. They are not reset on end or cancel, so they only mean something while the matching
     * shape field is non-null.
     */
    private Point imageAnchor = POINT_ZERO;
    private Point ovalAnchor = POINT_ZERO;
    private Point rectAnchor = POINT_ZERO;
    private Point symbolAnchor = POINT_ZERO;

    // MARK: +-----------------+
    // MARK: | Delegate Object |
    // MARK: +-----------------+

    public ShapeCreator(DelegateType delegate) {
        super(false);
        // Held weakly, so the creator does not keep its delegate alive; every callback goes
        // through notifyDelegate and is skipped once the reference is cleared.
        this.delegate = new WeakReference<DelegateType>(delegate);
    }

    /**
     * Returns null once the delegate has been garbage collected.
     */
    public DelegateType getDelegate() {
        return delegate.get();
    }

    // MARK: +--------------------+
    // MARK: | Internal Interface |
    // MARK: +--------------------+

    protected interface TextRequestSuccessBlock<T extends ShapeCreator<?>> {
        /**
         * Receives the creator itself rather than a captured reference, so the callback can act on
         * a creator that is still alive without having kept it alive.
         */
        void execute(T object, String text);
    }

    // MARK: +--------+
    // MARK: | Arrows |
    // MARK: +--------+

    public void beginArrow(@NonNull Point anchor, @NonNull Drawable arrowHead) {
        // Cancelling first makes the delegate get onTemporaryShapeRemoved for the old arrow before
        // onTemporaryShapeAdded for the new one.
        if (arrow != null) {
            cancelArrow();
        }

        String shapeID = ShapeIDGenerator.newShapeID();
        String message =
            String.format(Locale.US, "Began drawing of flat arrow. [id = '%s'; head = '%s']",
                shapeID, anchor);
        Logger.logDebug(this, message);

        // A local variable named like the field; the field only receives the shape after it is
        // fully set up.
        FlatArrowShape arrow = new FlatArrowShape(shapeID, arrowHead, 45.0F);

        prepareFlatShape(arrow);
        // Head and tail start at the same point, giving a zero-length arrow; resizeArrow then
        // moves only the tail.
        arrow.setAbsoluteHead(anchor);
        arrow.setAbsoluteTail(anchor);

        ShapeCreator.this.arrow = arrow;
        notifyDelegate(delegate -> delegate.onTemporaryShapeAdded(ShapeCreator.this, arrow));
    }

    public void cancelArrow() {
        // The lambda parameter shadows the field, so the block keeps the arrow after the field is
        // set to null and can still log it and report it.
        ifLet(arrow, arrow -> {
            // Cleared before the delegate is notified, so a delegate that calls back into the
            // creator sees no arrow in progress.
            ShapeCreator.this.arrow = null;
            String message =
                String.format(Locale.US, "Canceled drawing of flat arrow. [id = '%s']",
                        arrow.uniqueID);
            Logger.logDebug(ShapeCreator.this, message);
            notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(ShapeCreator.this, arrow));
        });
    }

    public void endArrow(@NonNull Point focalPoint) {
        ifLet(arrow, arrow -> {
            // The final point is applied before the field is cleared, because resizeArrow reads
            // the field. The end path reports onShapeCreated, not onTemporaryShapeRemoved.
            resizeArrow(focalPoint);
            ShapeCreator.this.arrow = null;
            String message =
                String.format(Locale.US, "Ended drawing of flat arrow. [id = '%s'; tail = '%s']",
                        arrow.uniqueID, focalPoint);
            Logger.logDebug(ShapeCreator.this, message);
            finalizeFlatShape(arrow);
        });
    }

    public void resizeArrow(@NonNull Point focalPoint) {
        ifLet(arrow, arrow -> arrow.setAbsoluteTail(focalPoint));
    }

    // MARK: +--------+
    // MARK: | Blinks |
    // MARK: +--------+

    protected FlatBlinkShape newBlink(Point position) {
        // Every blink gets the same fixed ID from ShapeIDGenerator, unlike the begin methods,
        // which each request a new one.
        String shapeID = ShapeIDGenerator.BLINK_SHAPE_ID;
        String message =
            String.format(Locale.US, "Drawn flat blink. [id = '%s'; position = '%s']",
                shapeID, position);
        Logger.logDebug(this, message);

        // Not stored in a field and not reported here; the subclass's createBlink decides what to
        // do with the returned shape.
        FlatBlinkShape blink = new FlatBlinkShape(shapeID);
        prepareFlatShape(blink);
        blink.setAbsolutePosition(position);

        return blink;
    }

    public abstract void createBlink(@NonNull Point position);

    // MARK: +--------+
    // MARK: | Images |
    // MARK: +--------+

    public void beginImage(@NonNull Point focalPoint, int tag, @NonNull Drawable drawable,
        boolean isColorFiltered) {
        // Same replace-then-begin order as arrows: the previous image is reported removed before
        // the new one is added.
        if (image != null) {
            cancelImage();
        }

        String shapeID = ShapeIDGenerator.newShapeID();
        String message =
            String.format(Locale.US, "Began drawing of flat image. [id = '%s'; anchor = '%s']",
                    shapeID, focalPoint);
        Logger.logDebug(this, message);

        FlatImageShape image = new FlatImageShape(shapeID);

        prepareFlatShape(image);
        // Starts as a zero-size rect at the touch point; resizeImage grows it around imageAnchor.
        image.setAbsoluteBoundingRect(new Rect(focalPoint, SIZE_ZERO));
        image.setColorFiltered(isColorFiltered);
        image.setDrawable(drawable);
        // The caller's tag is copied onto the shape unchanged.
        image.tag = tag;

        ShapeCreator.this.image = image;
        imageAnchor = focalPoint;
        notifyDelegate(delegate -> delegate.onTemporaryShapeAdded(ShapeCreator.this, image));
    }

    public void cancelImage() {
        ifLet(image, image -> {
            ShapeCreator.this.image = null;
            String message =
                String.format(Locale.US, "Canceled drawing of flat image. [id = '%s']",
                        image.uniqueID);
            Logger.logDebug(ShapeCreator.this, message);
            notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(ShapeCreator.this, image));
        });
    }

    public void endImage(@NonNull Point focalPoint) {
        ifLet(image, image -> {
            // Resizing to the final point must run while the image field is still set, since
            // resizeImage reads it.
            resizeImage(focalPoint);
            ShapeCreator.this.image = null;
            String message =
                String.format(Locale.US, "Ended drawing of flat image. [id = '%s'; vertex = '%s']",
                    image.uniqueID, focalPoint);
            Logger.logDebug(ShapeCreator.this, message);
            finalizeFlatShape(image);
        });
    }

    /**
     * Computes a rect centred on anchorPoint that keeps initialSize's aspect ratio and never comes
     * out smaller than initialSize. Image and symbol resizing both use it.
     */
    private Rect getImageShapeBoundingRect(Rect currentBoundingRect, Point focalPoint,
        Point anchorPoint, Size initialSize) {
        Rect boundingRect;

        float width = initialSize.getWidth();
        float height = initialSize.getHeight();

        // A zero dimension would make the ratio below zero or infinite, so the current rect is
        // returned unchanged.
        if (Float.compare(width, 0) == 0 || Float.compare(height, 0) == 0) {
            boundingRect = currentBoundingRect;
        } else {
            float x = anchorPoint.getX();
            float y = anchorPoint.getY();
            double selectionLineLength =
                Math.sqrt(Math.pow(x - focalPoint.getX(), 2) + Math.pow(y - focalPoint.getY(), 2));
            double ratio = width / height;
            // The result depends only on the drag distance and the drawable's width/height ratio,
            // never on the drag direction, so the rect grows the same way whichever way the
            // pointer moves. Example: a 100x50 drawable gives ratio 2; a drag of length 10 gives
            // sqrt((100 * 4) / 5) ≈ 8.94.
            double constraintLineLength =
                Math.sqrt((Math.pow(selectionLineLength, 2) * Math.pow(ratio, 2))
                    / (1 + Math.pow(ratio, 2)));
            // Continuing the example with the anchor at (0, 0): the derived point is (8.94,
            // -4.47). newCenteredShapeBoundingRect then takes max(8.94, 100 / 2) = 50 and
            // max(4.47, 50 / 2) = 25, so short drags stay clamped to the drawable's own size.
            boundingRect =
                newCenteredShapeBoundingRect(new Point((float) (x + constraintLineLength),
                (float) (y - constraintLineLength / ratio)), anchorPoint, initialSize);
        }

        return boundingRect;
    }

    public void resizeImage(@NonNull Point focalPoint) {
        ifLet(image, image -> {
            // The drawable's pixel size is converted to points with the shared app context. This
            // puts it in the same units as the focal and anchor points used for the rect.
            Context context = AppRoot.getSharedContext();
            Size size = Utilities.getDrawableSize(image.getDrawable());
            float width = Utilities.getPointsFromPixels(context, size.getWidth());
            float height = Utilities.getPointsFromPixels(context, size.getHeight());
            image.setAbsoluteBoundingRect(
                getImageShapeBoundingRect(image.getAbsoluteBoundingRect(), focalPoint, imageAnchor,
                    new Size(width, height)));
        });
    }

    // MARK: +-------+
    // MARK: | Lines |
    // MARK: +-------+

    public void beginLine(@NonNull Point anchor) {
        // A second beginLine replaces the line in progress, reporting its removal first.
        if (line != null) {
            cancelLine();
        }

        String shapeID = ShapeIDGenerator.newShapeID();
        String message =
            String.format(Locale.US, "Began drawing of flat line. [id = '%s'; origin = '%s']",
                shapeID, anchor);
        Logger.logDebug(this, message);

        FlatLineShape line = new FlatLineShape(shapeID);

        prepareFlatShape(line);
        // The line starts with one point. singletonList is immutable, which is why extendLine
        // builds a new list instead of appending in place.
        line.setAbsolutePoints(Collections.singletonList(anchor));

        ShapeCreator.this.line = line;
        notifyDelegate(delegate -> delegate.onTemporaryShapeAdded(ShapeCreator.this, line));
    }

    public void cancelLine() {
        ifLet(line, line -> {
            ShapeCreator.this.line = null;
            String message =
                String.format(Locale.US, "Canceled drawing of flat line. [id = '%s']",
                        line.uniqueID);
            Logger.logDebug(ShapeCreator.this, message);
            notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(ShapeCreator.this, line));
        });
    }

    public void endLine(@NonNull Point focalPoint) {
        ifLet(line, line -> {
            // The end point is appended even when it equals the last point already added, so the
            // finished line can hold repeated points.
            extendLine(focalPoint);
            ShapeCreator.this.line = null;
            String message =
                String.format(Locale.US, "Ended drawing of flat line. [id = '%s'; end = '%s']",
                        line.uniqueID, focalPoint);
            Logger.logDebug(ShapeCreator.this, message);
            finalizeFlatShape(line);
        });
    }

    public void extendLine(@NonNull Point focalPoint) {
        ifLet(line, line -> {
            // The points are copied into a new ArrayList, the focal point is added and the list is
            // set back. The list the shape returns is never changed in place. Each call copies
            // every point, so the cost grows with the line's length.
            List<Point> linePoints = new ArrayList<>(line.getAbsolutePoints());
            linePoints.add(focalPoint);
            line.setAbsolutePoints(linePoints);
        });
    }

    // MARK: +-------+
    // MARK: | Marks |
    // MARK: +-------+

    protected FlatMarkShape newMark(Point position) {
        // Like blinks, every mark shares one fixed ID instead of a new one per shape.
        String shapeID = ShapeIDGenerator.MARK_SHAPE_ID;
        String message =
            String.format(Locale.US, "Drawn flat mark. [id = '%s'; position = '%s']",
                shapeID, position);
        Logger.logDebug(this, message);

        FlatMarkShape mark = new FlatMarkShape(shapeID);
        prepareFlatShape(mark);
        mark.setAbsolutePosition(position);

        return mark;
    }

    public abstract void createMark(@NonNull Point position);

    // MARK: +-----------------------------+
    // MARK: | Observable Shape Modifiers  |
    // MARK: +-----------------------------+

    protected void notifyDelegateOnShapeCreated(Shape createdShape) {
        // The single path by which onShapeCreated reaches the delegate. finalizeFlatShape uses it,
        // and subclasses can use it for the shapes they build themselves.
        notifyDelegate(delegate -> delegate.onShapeCreated(ShapeCreator.this, createdShape));
    }

    // MARK: +-------+
    // MARK: | Ovals |
    // MARK: +-------+

    public void beginOval(@NonNull Point focalPoint) {
        if (oval != null) {
            cancelOval();
        }

        String shapeID = ShapeIDGenerator.newShapeID();
        String message =
            String.format(Locale.US, "Began drawing of flat oval. [id = '%s'; anchor = '%s']",
                    shapeID, focalPoint);
        Logger.logDebug(this, message);

        FlatOvalShape oval = new FlatOvalShape(shapeID);

        prepareFlatShape(oval);
        // Starts as a zero-size rect at the touch point, which also becomes ovalAnchor.
        oval.setAbsoluteBoundingRect(new Rect(focalPoint, SIZE_ZERO));

        ShapeCreator.this.oval = oval;
        ovalAnchor = focalPoint;
        notifyDelegate(delegate -> delegate.onTemporaryShapeAdded(ShapeCreator.this, oval));
    }

    public void cancelOval() {
        ifLet(oval, oval -> {
            ShapeCreator.this.oval = null;
            String message =
                String.format(Locale.US, "Canceled drawing of flat oval. [id = '%s']",
                        oval.uniqueID);
            Logger.logDebug(ShapeCreator.this, message);
            notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(ShapeCreator.this, oval));
        });
    }

    public void endOval(@NonNull Point focalPoint) {
        ifLet(oval, oval -> {
            resizeOval(focalPoint);
            ShapeCreator.this.oval = null;
            String message =
                String.format(Locale.US, "Ended drawing of flat oval. [id = '%s'; vertex = '%s']",
                        oval.uniqueID, focalPoint);
            Logger.logDebug(ShapeCreator.this, message);
            finalizeFlatShape(oval);
        });
    }

    public void resizeOval(@NonNull Point focalPoint) {
        // With SIZE_ZERO as the minimum, the oval is centred on the anchor, and the focal point
        // sets the half-width and half-height. Example: anchor (10, 10) and focal (13, 14) give
        // half extents 3 and 4, so the rect is 6 by 8 around (10, 10).
        ifLet(oval, oval -> oval.setAbsoluteBoundingRect(newCenteredShapeBoundingRect(focalPoint,
            ovalAnchor, SIZE_ZERO)));
    }

    // MARK: +-----------+
    // MARK: | Rectangle |
    // MARK: +-----------+

    public void beginRect(@NonNull Point focalPoint) {
        if (rect != null) {
            cancelRect();
        }

        String shapeID = ShapeIDGenerator.newShapeID();
        String message =
            String.format(Locale.US, "Began drawing of flat rect. [id = '%s'; anchor = '%s']",
                    shapeID, focalPoint);
        Logger.logDebug(this, message);

        FlatRectShape rect = new FlatRectShape(shapeID);

        prepareFlatShape(rect);
        // Starts as a zero-size rect at the touch point; resizeRect spans it from rectAnchor to
        // the pointer.
        rect.setAbsoluteBoundingRect(new Rect(focalPoint, SIZE_ZERO));

        ShapeCreator.this.rect = rect;
        rectAnchor = focalPoint;
        notifyDelegate(delegate -> delegate.onTemporaryShapeAdded(ShapeCreator.this, rect));
    }

    public void cancelRect() {
        ifLet(rect, rect -> {
            ShapeCreator.this.rect = null;
            String message =
                String.format(Locale.US, "Canceled drawing of flat rect. [id = '%s']",
                        rect.uniqueID);
            Logger.logDebug(ShapeCreator.this, message);
            notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(ShapeCreator.this, rect));
        });
    }

    public void endRect(@NonNull Point focalPoint) {
        ifLet(rect, rect -> {
            // The final corner is applied while the rect field is still set, since resizeRect
            // reads it.
            resizeRect(focalPoint);
            ShapeCreator.this.rect = null;
            String message =
                String.format(Locale.US, "Ended drawing of flat rect. [id = '%s'; vertex = '%s']",
                        rect.uniqueID, focalPoint);
            Logger.logDebug(ShapeCreator.this, message);
            finalizeFlatShape(rect);
        });
    }

    public void resizeRect(@NonNull Point focalPoint) {
        ifLet(rect, rect -> {
            float focalX = focalPoint.getX();
            float focalY = focalPoint.getY();
            float anchorX = rectAnchor.getX();
            float anchorY = rectAnchor.getY();
            // The origin takes the smaller coordinate on each axis, and the size takes the
            // absolute difference, so dragging in any direction gives a positive size. Example:
            // anchor (10, 20) and focal (4, 25) give origin (4, 20) and size 6 by 5. Unlike ovals,
            // the anchor here is a corner, not the centre.
            float x = Float.compare(focalX, anchorX) == -1 ? focalX : anchorX;
            float y = Float.compare(focalY, anchorY) == -1 ? focalY : anchorY;
            float width = Math.abs(focalX - anchorX);
            float height = Math.abs(focalY - anchorY);
            rect.setAbsoluteBoundingRect(new Rect(new Point(x, y), new Size(width, height)));
        });
    }

    // MARK: +---------+
    // MARK: | Symbols |
    // MARK: +---------+

    public void beginSymbol(@NonNull Point focalPoint, int tag, @NonNull Drawable drawable) {
        if (symbol != null) {
            cancelSymbol();
        }

        String shapeID = ShapeIDGenerator.newShapeID();
        String message =
            String.format(Locale.US, "Began drawing of flat symbol. [id = '%s'; anchor = '%s']",
                shapeID, focalPoint);
        Logger.logDebug(this, message);

        FlatImageShape symbol = new FlatImageShape(shapeID);

        prepareFlatShape(symbol);
        symbol.setAbsoluteBoundingRect(new Rect(focalPoint, SIZE_ZERO));
        // Symbols are always colour filtered and flagged isSymbol, while images take
        // isColorFiltered from the caller. Otherwise both are FlatImageShape instances sized by
        // the same helper.
        symbol.setColorFiltered(true);
        symbol.setDrawable(drawable);
        symbol.isSymbol = true;
        symbol.tag = tag;

        ShapeCreator.this.symbol = symbol;
        symbolAnchor = focalPoint;
        notifyDelegate(delegate -> delegate.onTemporaryShapeAdded(ShapeCreator.this, symbol));
    }

    public void cancelSymbol() {
        ifLet(symbol, symbol -> {
            ShapeCreator.this.symbol = null;
            String message =
                String.format(Locale.US, "Canceled drawing of flat symbol. [id = '%s']",
                        symbol.uniqueID);
            Logger.logDebug(ShapeCreator.this, message);
            notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(ShapeCreator.this, symbol));
        });
    }

    public void endSymbol(@NonNull Point focalPoint) {
        ifLet(symbol, symbol -> {
            // Applies the final point before the field is cleared, as the other end methods do.
            resizeSymbol(focalPoint);
            ShapeCreator.this.symbol = null;
            String message =
                String.format(Locale.US, "Ended drawing of flat symbol. [id = '%s'; vertex = '%s']",
                    symbol.uniqueID, focalPoint);
            Logger.logDebug(ShapeCreator.this, message);
            finalizeFlatShape(symbol);
        });
    }

    public void resizeSymbol(@NonNull Point focalPoint) {
        ifLet(symbol, symbol -> {
            Context context = AppRoot.getSharedContext();
            // Same pixel-to-point conversion as resizeImage, measured from symbolAnchor.
            Size size = Utilities.getDrawableSize(symbol.getDrawable());
            float width = Utilities.getPointsFromPixels(context, size.getWidth());
            float height = Utilities.getPointsFromPixels(context, size.getHeight());
            symbol.setAbsoluteBoundingRect(
                getImageShapeBoundingRect(symbol.getAbsoluteBoundingRect(), focalPoint, symbolAnchor,
                    new Size(width, height)));
        });
    }

    // MARK: +------+
    // MARK: | Text |
    // MARK: +------+

    protected FlatTextShape newText(Point position) {
        // Gets a new ID for each text shape. The two-argument overload lets a subclass supply an
        // existing ID instead.
        return newText(position, ShapeIDGenerator.newShapeID());
    }

    protected FlatTextShape newText(Point position, String uniqueID) {
        FlatTextShape text = new FlatTextShape(uniqueID);

        prepareFlatShape(text);
        text.setAbsolutePosition(position);

        // Overrides the delegate's secondary colour set by prepareFlatShape: the text carries the
        // delegate's primary colour as its secondary one, and its primary colour is null.
        text.setSecondaryColor(text.getPrimaryColor());
        text.setPrimaryColor(null);

        return text;
    }

    public abstract void createText(@NonNull Point position);

    /**
     * Asks the delegate for text and calls block with it. Nothing happens if the delegate is
     * already gone.
     */
    protected void requestText(TextRequestSuccessBlock<ShapeCreator<DelegateType>> block) {
        notifyDelegate(object -> {
            // The success callback captures only a weak reference. A delegate that holds on to the
            // callback does not keep the creator alive, and the block is skipped if the creator
            // has been collected by the time text arrives.
            WeakReference<ShapeCreator<DelegateType>> weakReference = new WeakReference<>(this);

            object.requestText(this, text ->
                Utilities.unwrapObjectAndExecuteBlock(weakReference,
                    receiver -> block.execute(receiver, text)));
        });
    }

    // MARK: +----------------+
    // MARK: | Canceling Draw |
    // MARK: +----------------+

    public void cancelShapes() {
        // Each cancel call reports a removal only for a shape in progress. Blinks, marks and text
        // are never stored, so nothing here touches them.
        cancelArrow();
        cancelImage();
        cancelLine();
        cancelOval();
        cancelRect();
        cancelSymbol();
    }

    // MARK: +---------------------------+
    // MARK: | *INTERNAL* Helper Methods |
    // MARK: +---------------------------+

    /**
     * This method is always called once a flat shape has been fully drawn. Its main purpose is
     * to notify the delegate of the newly created shape, but it may also do any last minute
     * preparations before notifying the delegate.
     *
     * @param createdShape The shape to notify the delegate of.
     */
    protected void finalizeFlatShape(FlatShape createdShape) {
        // Subclasses can override this to adjust the shape before it is reported.
        notifyDelegateOnShapeCreated(createdShape);
    }

    /**
     * Builds a rect centred on anchor by insetting a zero-size rect there by negative amounts. The
     * half-width and half-height are the focal point's distance from the anchor on each axis, but
     * never less than half of defaultSize.
     */
    private Rect newCenteredShapeBoundingRect(@NonNull Point focalPoint, @NonNull Point anchor,
                                              @NonNull Size defaultSize) {
        float anchorX = anchor.getX();
        float anchorY = anchor.getY();
        float focalX = focalPoint.getX();
        float focalY = focalPoint.getY();

        float width = Math.max(Math.abs(anchorX - focalX), defaultSize.getWidth() / 2);
        float height = Math.max(Math.abs(anchorY - focalY), defaultSize.getHeight() / 2);

        return inset(new Rect(new Point(anchorX, anchorY), SIZE_ZERO), -width, -height);
    }

    protected void notifyDelegate(BlockWithObject<DelegateType> observationBlock) {
        // The block runs with the delegate only while the weak reference still holds it, so every
        // notification in this class is dropped once the delegate is collected.
        Utilities.unwrapObjectAndExecuteBlock(delegate, observationBlock);
    }

    protected <T extends FlatShape> T prepareFlatShape(@NonNull T shape) {
        // Drawing bounds and both colours are copied from the delegate once, when the shape is
        // created. Changing them on the delegate later does not affect shapes already begun.
        notifyDelegate(delegate -> {
            shape.setDrawingBounds(delegate.getDrawingBounds(ShapeCreator.this));
            shape.setPrimaryColor(delegate.getPrimaryColor(ShapeCreator.this));
            shape.setSecondaryColor(delegate.getSecondaryColor(ShapeCreator.this));
        });

        return shape;
    }

    // MARK: +----------------+
    // MARK: | Delegate Class |
    // MARK: +----------------+

    public interface Delegate {

        /**
         * Called when a begin method stores a new in-progress shape.
         */
        void onTemporaryShapeAdded(@NonNull ShapeCreator<?> shapeCreator,
                                   @NonNull FlatShape newShape);

        /**
         * Called on cancel, including the automatic cancel when a kind is begun again. It is not
         * called when a shape is ended.
         */
        void onTemporaryShapeRemoved(@NonNull ShapeCreator<?> shapeCreator,
                                     @NonNull FlatShape newShape);

        /**
         * Called through finalizeFlatShape when an end method completes, and by subclasses through
         * notifyDelegateOnShapeCreated.
         */
        void onShapeCreated(@NonNull ShapeCreator<?> shapeCreator, @NonNull Shape shape);

        /**
         * Nullable values here are passed straight to the shape's setters by prepareFlatShape.
         */
        @Nullable
        Rect getDrawingBounds(@NonNull ShapeCreator<?> shapeCreator);

        @Nullable
        Integer getPrimaryColor(@NonNull ShapeCreator<?> shapeCreator);

        @Nullable
        Integer getSecondaryColor(@NonNull ShapeCreator<?> shapeCreator);

        /**
         * The delegate calls successBlock with the text; requestText in this class wraps that
         * block so it forwards the text only to a creator that still exists.
         */
        void requestText(@NonNull ShapeCreator<?> shapeCreator, SuccessBlock<String> successBlock);
    }
}
