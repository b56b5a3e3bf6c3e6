/*
 * Builds 2D overlay shapes for a flat, screen-space drawing and reports each finished shape to the
 * delegate. Blinks, marks and text are handed on at once, or after `requestText` returns the text.
 * A single live pointer is tracked in `livePointer`, so it must be started with `beginLivePointer`
 * before `moveLivePointer` or `endLivePointer` affect anything. `createLayoutIndicators` lays out
 * a fixed pattern of point shapes. A finished flat shape has its temporary preview removed through
 * the delegate before the base class finalizes it.
 */
package com.dorvano.assistance.drawings.creators;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.dorvano.assistance.drawings.ShapeIDGenerator;
import com.dorvano.assistance.drawings.shapes.flat.FlatLivePointerShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatPointShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatTextShape;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Locale;

public class Shape2DCreator extends ShapeCreator<Shape2DCreator.Delegate> {

    /**
     * Adds callbacks for the layout indicator and for the live pointer's add, move and remove
     * steps, on top of the shared creator callbacks.
     */
    public interface Delegate extends ShapeCreator.Delegate {

        void onLayoutIndicatorShapeCreated(Shape2DCreator shape2DCreator, FlatPointShape indicator);

        void onLivePointerShapeAdded(Shape2DCreator shape2DCreator, FlatLivePointerShape pointer);

        void onLivePointerShapeMoved(Shape2DCreator shape2DCreator, FlatLivePointerShape pointer);

        void onLivePointerShapeRemoved(Shape2DCreator shape2DCreator, FlatLivePointerShape pointer);

    }

    /**
     * Added to the y coordinate of every live pointer position, so touch (100, 200) places the
     * pointer at (100, 155).
     */
    private static final float LIVE_POINTER_OFFSET = -45;

    /**
     * The only active live pointer, or null when none is being drawn.
     */
    private FlatLivePointerShape livePointer;

    public Shape2DCreator(Delegate delegate) {
        super(delegate);
    }

    @Override
    public void createBlink(Geometry.Point position) {
        notifyDelegateOnShapeCreated(newBlink(position));
    }

    /**
     * Each indicator gets a fresh ID and goes to the delegate through the indicator callback, not
     * the general shape-created one.
     */
    private void createLayoutIndicator(Geometry.Point position, @ColorInt int color) {
        String uniqueID = ShapeIDGenerator.newShapeID();
        Logger.logDebug(this, String.format(Locale.US, "Drawn flat layout indicator. [id = '%s'; position = '%s']", uniqueID, position));
        FlatPointShape indicator = prepareFlatShape(new FlatPointShape(uniqueID));
        indicator.setPrimaryColor(color);
        indicator.setRelativePosition(position);
        notifyDelegate(delegate -> delegate.onLayoutIndicatorShapeCreated(this, indicator));
    }

    /**
     * A 3 by 3 cyan grid at 0, 50 and 100 on each axis, plus four magenta points at the centres of
     * its cells (25 and 75).
     */
    public void createLayoutIndicators() {
        createLayoutIndicator(new Geometry.Point(0, 0), Color.CYAN);
        createLayoutIndicator(new Geometry.Point(0, 50), Color.CYAN);
        createLayoutIndicator(new Geometry.Point(0, 100), Color.CYAN);

        createLayoutIndicator(new Geometry.Point(50, 0), Color.CYAN);
        createLayoutIndicator(new Geometry.Point(50, 50), Color.CYAN);
        createLayoutIndicator(new Geometry.Point(50, 100), Color.CYAN);

        createLayoutIndicator(new Geometry.Point(100, 0), Color.CYAN);
        createLayoutIndicator(new Geometry.Point(100, 50), Color.CYAN);
        createLayoutIndicator(new Geometry.Point(100, 100), Color.CYAN);

        createLayoutIndicator(new Geometry.Point(25, 25), Color.MAGENTA);
        createLayoutIndicator(new Geometry.Point(25, 75), Color.MAGENTA);

        createLayoutIndicator(new Geometry.Point(75, 25), Color.MAGENTA);
        createLayoutIndicator(new Geometry.Point(75, 75), Color.MAGENTA);
    }

    private Geometry.Point applyOffsetToLivePointerPosition(Geometry.Point position) {
        return new Geometry.Point(position.getX(), position.getY() + LIVE_POINTER_OFFSET);
    }

    /**
     * The pointer always uses the fixed `LIVEPOINTER_SHAPE_ID`, so any pointer already active is
     * ended first. The delegate therefore sees a remove before the new add for the same ID.
     */
    public void beginLivePointer(Geometry.Point position) {
        if (livePointer != null) {
            endLivePointer();
        }

        String uniqueID = ShapeIDGenerator.LIVEPOINTER_SHAPE_ID;
        Logger.logDebug(this, String.format(Locale.US, "Began drawing of flat live pointer. [id = '%s'; position = '%s']", uniqueID, position));
        FlatLivePointerShape pointer = prepareFlatShape(new FlatLivePointerShape(uniqueID));
        pointer.setAbsolutePosition(applyOffsetToLivePointerPosition(position));
        // Stored before the delegate is notified, so later `moveLivePointer` and `endLivePointer`
        // calls made from the callback find this pointer.
        this.livePointer = pointer;

        notifyDelegate(delegate -> delegate.onLivePointerShapeAdded(this, pointer));
    }

    public void endLivePointer() {
        Utilities.ifLet(livePointer, pointer -> {
            // Cleared before the delegate is told, so an `endLivePointer` call made from the
            // removal callback finds no pointer to remove again.
            livePointer = null;
            Logger.logDebug(this, String.format(Locale.US, "Ended drawing of flat live pointer. [id = '%s']", pointer.uniqueID));
            notifyDelegate(delegate -> delegate.onLivePointerShapeRemoved(this, pointer));
        });
    }

    public void moveLivePointer(Geometry.Point position) {
        Utilities.ifLet(livePointer, pointer -> {
            // The same offset as in `beginLivePointer` is applied, so moves and the start position
            // stay consistent.
            pointer.setAbsolutePosition(applyOffsetToLivePointerPosition(position));
            notifyDelegate(delegate -> delegate.onLivePointerShapeMoved(this, pointer));
        });
    }

    @Override
    public void createMark(Geometry.Point position) {
        notifyDelegateOnShapeCreated(newMark(position));
    }

    @Override
    public void createText(Geometry.Point position) {
        // The text shape is only built once text arrives. It is built through the `shapeCreator`
        // passed to the callback, not through `this`.
        requestText((shapeCreator, text) -> {
            FlatTextShape textShape = shapeCreator.newText(position);
            Logger.logDebug(this, String.format(Locale.US, "Drawn flat text. [id = '%s'; position = '%s'; text = '%s']", textShape.uniqueID, position, text));
            textShape.setText(text);
            shapeCreator.notifyDelegateOnShapeCreated(textShape);
        });
    }

    @Override
    protected void finalizeFlatShape(FlatShape flatShape) {
        // The delegate drops the temporary preview before the base class finalizes the shape, so
        // the preview and the final shape are not shown together.
        notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(this, flatShape));
        super.finalizeFlatShape(flatShape);
    }

}
