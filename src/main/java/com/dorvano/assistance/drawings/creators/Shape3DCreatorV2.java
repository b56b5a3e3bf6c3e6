/*
 * Turns user drawing input into shapes for an AR session in one of two modes, chosen by
 * `isExpertModeActive`. In expert mode, flat shapes are created and finalized as in the base
 * class. Otherwise each blink, mark, text or finished flat shape is converted into a model shape.
 * The delegate builds the model's trackable, its color may be overridden through `InputManager`,
 * and the result is reported as a new shape. Text first waits for a 3D anchor from
 * `prepareAnchor3D`, then for the text itself. The anchor callback reaches the creator through a
 * weak reference.
 */
package com.dorvano.assistance.drawings.creators;

import com.dorvano.assistance.drawings.ShapeIDGenerator;
import com.dorvano.assistance.drawings.shapes.flat.FlatArrowShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatBlinkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatImageShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatLineShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatMarkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatTextShape;
import com.dorvano.assistance.drawings.shapes.model.ModelArrowShape;
import com.dorvano.assistance.drawings.shapes.model.ModelBlinkShape;
import com.dorvano.assistance.drawings.shapes.model.ModelImageShape;
import com.dorvano.assistance.drawings.shapes.model.ModelLineShape;
import com.dorvano.assistance.drawings.shapes.model.ModelMarkShape;
import com.dorvano.assistance.drawings.shapes.model.ModelShape;
import com.dorvano.assistance.drawings.shapes.model.ModelSymbolShape;
import com.dorvano.assistance.drawings.shapes.model.ModelTextShape;
import com.dorvano.logs.Logger;
import com.dorvano.video.InputManager;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class Shape3DCreatorV2 extends ShapeCreator<Shape3DCreatorV2.Delegate> {

    /**
     * Each `newModel...Trackable` factory may return null. In that case the `Utilities.ifLet`
     * block that would build and report the model shape is skipped.
     */
    public interface Delegate extends ShapeCreator.Delegate {

        ModelShape.Trackable newModelArrowTrackable(Shape3DCreatorV2 shape3DCreator, Geometry.Point head, Geometry.Point tail);

        ModelShape.Trackable newModelBlinkTrackable(Shape3DCreatorV2 shape3DCreator, Geometry.Point position, float size);

        ModelShape.Trackable newModelLineTrackable(Shape3DCreatorV2 shape3DCreator, List<Geometry.Point> points);

        ModelShape.Trackable newModelMarkTrackable(Shape3DCreatorV2 shape3DCreator, Geometry.Point position, float size);

        ModelShape.Trackable newModelImageTrackable(Shape3DCreatorV2 shape3DCreator, Geometry.Rect boundingRect, int modelID);

        ModelShape.Trackable newModelSymbolTrackable(Shape3DCreatorV2 shape3DCreator, Geometry.Point position, float size, int modelID);

        ModelShape.Trackable newModelTextTrackable(Shape3DCreatorV2 shape3DCreator, ModelShape.Trackable anchorTrackable, String text, Integer color);

        /**
         * Resolves a screen point into an anchor trackable for the given shape ID and hands it to
         * `successBlock`.
         */
        void prepareAnchor3D(Shape3DCreatorV2 shape3DCreator, String shapeID, Geometry.Point screenPoint, Blocks.SuccessBlock<ModelShape.Trackable> successBlock);

    }

    private interface RaycastSuccessBlock {

        void execute(Shape3DCreatorV2 shape3DCreator, ModelShape.Trackable anchorTrackable);

    }

    /**
     * Read at each create or finalize call, so changing it affects only later calls; `createText`
     * copies it when called.
     */
    public boolean isExpertModeActive;

    public Shape3DCreatorV2(Delegate delegate) {
        super(delegate);
    }

    private void finalizeArrowShape(FlatArrowShape arrowShape) {
        notifyDelegate(delegate -> Utilities.ifLet(delegate.newModelArrowTrackable(this, arrowShape.getAbsoluteHead(), arrowShape.getAbsoluteTail()), anchor3D -> {
            // The arrow keeps the flat shape's own primary color and its uniqueID, so the model
            // replaces the flat drawing under the same ID.
            overrideTrackableColor(anchor3D, arrowShape.getPrimaryColor());
            String uniqueID = arrowShape.uniqueID;
            Logger.logDebug(this, String.format(Locale.US, "Converted flat arrow to 3D arrow. [id = '%s']", uniqueID));
            ModelArrowShape arrow3D = new ModelArrowShape(uniqueID);
            arrow3D.trackable = anchor3D;
            notifyDelegateOnShapeCreated(arrow3D);
        }));
    }

    @Override
    public void createBlink(Geometry.Point position) {
        if (isExpertModeActive) {
            FlatBlinkShape blinkShape = newBlink(position);
            notifyDelegateOnShapeCreated(blinkShape);
        } else {
            // The size 28 is passed straight to the delegate's blink factory. The color comes from
            // the delegate's primary color, not from any flat shape.
            notifyDelegate(delegate -> Utilities.ifLet(delegate.newModelBlinkTrackable(this, position, 28), trackable -> {
                overrideTrackableColor(trackable, delegate.getPrimaryColor(Shape3DCreatorV2.this));
                // Non-expert blinks use the fixed `BLINK_SHAPE_ID`, while expert-mode blinks get
                // their ID from `newBlink`.
                String uniqueID = ShapeIDGenerator.BLINK_SHAPE_ID;
                Logger.logDebug(this, String.format(Locale.US, "Drawn 3D blink. [id = '%s'; position = '%s']", uniqueID, position));
                ModelBlinkShape blink3D = new ModelBlinkShape(uniqueID);
                blink3D.trackable = trackable;
                notifyDelegateOnShapeCreated(blink3D);
            }));
        }
    }

    private void finalizeImageShape(FlatImageShape imageShape) {
        // The image's tag is passed as the model ID. The delegate's primary color is applied only
        // when the flat image is color filtered.
        notifyDelegate(delegate -> Utilities.ifLet(delegate.newModelImageTrackable(this, imageShape.getAbsoluteBoundingRect(), imageShape.tag), anchor3D -> {
            if (imageShape.isColorFiltered()) {
                overrideTrackableColor(anchor3D, delegate.getPrimaryColor(Shape3DCreatorV2.this));
            }
            String uniqueID = imageShape.uniqueID;
            Logger.logDebug(this, String.format(Locale.US, "Converted flat image to 3D image. [id = '%s']", uniqueID));
            ModelImageShape image3D = new ModelImageShape(uniqueID);
            image3D.trackable = anchor3D;
            notifyDelegateOnShapeCreated(image3D);
        }));
    }

    private void finalizeLineShape(FlatLineShape lineShape) {
        // The line's absolute points are passed as they are, and the flat line's own color is
        // kept.
        notifyDelegate(delegate -> Utilities.ifLet(delegate.newModelLineTrackable(this, lineShape.getAbsolutePoints()), anchor3D -> {
            overrideTrackableColor(anchor3D, lineShape.getPrimaryColor());
            String uniqueID = lineShape.uniqueID;
            Logger.logDebug(this, String.format(Locale.US, "Converted flat line to 3D line. [id = '%s']", uniqueID));
            ModelLineShape line3D = new ModelLineShape(uniqueID);
            line3D.trackable = anchor3D;
            notifyDelegateOnShapeCreated(line3D);
        }));
    }

    @Override
    public void createMark(Geometry.Point position) {
        if (isExpertModeActive) {
            FlatMarkShape markShape = newMark(position);
            notifyDelegateOnShapeCreated(markShape);
        } else {
            // The same as the blink path, with size 18 and the fixed `MARK_SHAPE_ID`.
            notifyDelegate(delegate -> Utilities.ifLet(delegate.newModelMarkTrackable(this, position, 18), trackable -> {
                overrideTrackableColor(trackable, delegate.getPrimaryColor(Shape3DCreatorV2.this));
                String uniqueID = ShapeIDGenerator.MARK_SHAPE_ID;
                Logger.logDebug(this, String.format(Locale.US, "Drawn 3D mark. [id = '%s'; position = '%s']", uniqueID, position));
                ModelMarkShape mark3D = new ModelMarkShape(uniqueID);
                mark3D.trackable = trackable;
                notifyDelegateOnShapeCreated(mark3D);
            }));
        }
    }

    private void finalizeSymbolShape(FlatImageShape symbolShape) {
        notifyDelegate(delegate -> {
            Geometry.Rect boundingRect = symbolShape.getAbsoluteBoundingRect();
            int symbolType = symbolShape.tag;
            // The symbol is anchored at the horizontal centre of its rect, at origin y plus
            // height. For example, origin (10, 20) with size 40x30 gives size 30 and anchor (30,
            // 50).
            float size = boundingRect.getSize().getHeight();
            Geometry.Point anchorPosition = new Geometry.Point(boundingRect.getCenter().getX(), boundingRect.getOrigin().getY() + size);
            Utilities.ifLet(delegate.newModelSymbolTrackable(this, anchorPosition, size, symbolType), anchor3D -> {
                if (symbolShape.isColorFiltered()) {
                    // Unlike images, a filtered symbol keeps the flat shape's own primary color
                    // rather than the delegate's.
                    overrideTrackableColor(anchor3D, symbolShape.getPrimaryColor());
                }
                String uniqueID = symbolShape.uniqueID;
                Logger.logDebug(this, String.format(Locale.US, "Converted flat symbol to 3D symbol. [id = '%s']", uniqueID));
                ModelSymbolShape symbol3D = new ModelSymbolShape(uniqueID, symbolType);
                symbol3D.trackable = anchor3D;
                notifyDelegateOnShapeCreated(symbol3D);
            });
        });
    }

    @Override
    public void createText(Geometry.Point position) {
        // Copied so that the mode in effect when the tap happened decides the branch, even if the
        // field changes while waiting for the anchor or the text.
        boolean isExpertModeActive = this.isExpertModeActive;
        // Generated once and shared by both branches, so the flat or model text carries the ID
        // used when preparing the anchor.
        String shapeID = ShapeIDGenerator.newShapeID();
        // The anchor is prepared in both modes, but `anchorTrackable` is read only in the
        // non-expert branch.
        prepareAnchor3D(shapeID, position, (shape3DCreator, anchorTrackable) -> {
            shape3DCreator.requestText((shapeCreator, text) -> {
                if (isExpertModeActive) {
                    // `newText` is given the pre-generated ID so it matches the one sent to
                    // `prepareAnchor3D`.
                    FlatTextShape textShape = shapeCreator.newText(position, shapeID);
                    Logger.logDebug(this, String.format(Locale.US, "Drawn flat text. [id = '%s'; position = '%s'; text = '%s']", shapeID, position, text));
                    textShape.setText(text);
                    shapeCreator.notifyDelegateOnShapeCreated(textShape);
                } else {
                    // The cast is needed because the callback's `shapeCreator` is not typed as
                    // `Shape3DCreatorV2` here. The text color is the delegate's current primary
                    // color.
                    shapeCreator.notifyDelegate(delegate -> Utilities.ifLet(delegate.newModelTextTrackable((Shape3DCreatorV2) shapeCreator, anchorTrackable, text, delegate.getPrimaryColor(shapeCreator)), trackable -> {
                        Logger.logDebug(this, String.format(Locale.US, "Drawn 3D text. [id = '%s'; position = '%s'; text = '%s']", shapeID, position, text));
                        ModelTextShape textShape = new ModelTextShape(shapeID);
                        textShape.trackable = trackable;
                        shapeCreator.notifyDelegateOnShapeCreated(textShape);
                    }));
                }
            });
        });
    }

    @Override
    protected void finalizeFlatShape(FlatShape flatShape) {
        // The temporary preview is removed in every mode, before any conversion.
        notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(this, flatShape));
        if (isExpertModeActive) {
            super.finalizeFlatShape(flatShape);
        } else {
            // Only arrows, images and lines are converted. Any other flat type finishes here with
            // only its preview removed.
            if (flatShape instanceof FlatArrowShape) {
                finalizeArrowShape((FlatArrowShape) flatShape);
            } else if (flatShape instanceof FlatImageShape) {
                FlatImageShape imageShape = (FlatImageShape) flatShape;
                // Images flagged as symbols take the symbol path, with its own anchor point and
                // size.
                if (imageShape.isSymbol) {
                    finalizeSymbolShape(imageShape);
                } else {
                    finalizeImageShape(imageShape);
                }
            } else if (flatShape instanceof FlatLineShape) {
                finalizeLineShape((FlatLineShape) flatShape);
            }
        }
    }

    /**
     * A null color leaves the trackable's color as it is.
     */
    private void overrideTrackableColor(ModelShape.Trackable trackable, Integer color) {
        if (color != null) {
            InputManager.overrideTrackableColor(trackable.identifier, color);
        }
    }

    /**
     * The same weak-reference wrapping as the V1 raycast, returning an anchor trackable instead of
     * a 3D point.
     */
    private void prepareAnchor3D(String shapeID, Geometry.Point position, RaycastSuccessBlock successBlock) {
        notifyDelegate(delegate -> {
            WeakReference<Shape3DCreatorV2> weakReference = new WeakReference<>(Shape3DCreatorV2.this);
            delegate.prepareAnchor3D(Shape3DCreatorV2.this, shapeID, position, anchorTrackable -> Utilities.unwrapObjectAndExecuteBlock(weakReference, shape3DCreator -> successBlock.execute(shape3DCreator, anchorTrackable)));
        });
    }

}
