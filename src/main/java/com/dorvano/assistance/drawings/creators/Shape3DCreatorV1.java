/*
 * Places flat shapes in an AR scene by asking the delegate to raycast each screen point to a 3D
 * point. A shape is reported as created only after its raycast success callback has set the 3D
 * anchor. Raycast callbacks reach the creator through a weak reference, so a pending raycast does
 * not hold the creator. Every prepared shape is also given the delegate's AR view projection
 * matrix.
 */
package com.dorvano.assistance.drawings.creators;

import com.dorvano.assistance.drawings.shapes.flat.FlatBlinkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatMarkShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatTextShape;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class Shape3DCreatorV1 extends ShapeCreator<Shape3DCreatorV1.Delegate> {

    public interface Delegate extends ShapeCreator.Delegate {

        float[] getARViewProjectionMatrix(Shape3DCreatorV1 shape3DCreator);

        /**
         * Resolves a screen point for the given shape into a 3D point and passes it to
         * `successBlock`.
         */
        void raycastPoint(Shape3DCreatorV1 shape3DCreator, String shapeID, Geometry.Point screenPoint, Blocks.SuccessBlock<Geometry.Point3D> successBlock);

    }

    /**
     * Success callback that receives the creator recovered from the weak reference, so lambdas
     * never capture `this` directly.
     */
    private interface RaycastSuccessBlock {

        void execute(Shape3DCreatorV1 shape3DCreator, Geometry.Point3D raycastPoint);

    }

    public Shape3DCreatorV1(Delegate delegate) {
        super(delegate);
    }

    @Override
    public void createBlink(Geometry.Point position) {
        FlatBlinkShape blinkShape = newBlink(position);
        raycastPoint(blinkShape.uniqueID, position, (shape3DCreator, raycastPoint) -> {
            blinkShape.setARAnchor(raycastPoint);
            shape3DCreator.notifyDelegateOnShapeCreated(blinkShape);
        });
    }

    @Override
    public void createMark(Geometry.Point position) {
        FlatMarkShape markShape = newMark(position);
        raycastPoint(markShape.uniqueID, position, (shape3DCreator, raycastPoint) -> {
            markShape.setARAnchor(raycastPoint);
            shape3DCreator.notifyDelegateOnShapeCreated(markShape);
        });
    }

    @Override
    public void createText(Geometry.Point position) {
        // The raycast runs before text is requested, so the anchor is fixed at the tapped point.
        // The shape is anchored and reported only after the text arrives.
        FlatTextShape textShape = newText(position);
        raycastPoint(textShape.uniqueID, position, (shape3DCreator, raycastPoint) -> {
            shape3DCreator.requestText((shapeCreator, text) -> {
                Logger.logDebug(this, String.format(Locale.US, "Drawn flat text. [id = '%s'; position = '%s'; text = '%s']", textShape.uniqueID, position, text));
                textShape.setARAnchor(raycastPoint);
                textShape.setText(text);
                shapeCreator.notifyDelegateOnShapeCreated(textShape);
            });
        });
    }

    /**
     * A lambda cannot call `super` on the `shape3DCreator` reference it is given, so this private
     * helper exposes the base finalization.
     */
    private void callSuperFinalizeShape(FlatShape flatShape) {
        super.finalizeFlatShape(flatShape);
    }

    @Override
    protected void finalizeFlatShape(FlatShape flatShape) {
        notifyDelegate(delegate -> delegate.onTemporaryShapeRemoved(this, flatShape));
        // The shape's absolute anchor is raycast, and base finalization waits until the 3D anchor
        // is set.
        raycastPoint(flatShape.uniqueID, flatShape.getAbsoluteAnchor(), (shape3DCreator, raycastPoint) -> {
            flatShape.setARAnchor(raycastPoint);
            shape3DCreator.callSuperFinalizeShape(flatShape);
        });
    }

    @Override
    protected <T extends FlatShape> T prepareFlatShape(T flatShape) {
        T shape = super.prepareFlatShape(flatShape);
        // The matrix is read from the delegate at preparation time, so each shape keeps the
        // projection that was current when it was created.
        notifyDelegate(delegate -> {
            shape.setARViewProjectionMatrix(delegate.getARViewProjectionMatrix(Shape3DCreatorV1.this));
        });
        return shape;
    }

    /**
     * Wraps the delegate raycast so that the success block gets the creator from the weak
     * reference rather than a captured strong `this`.
     */
    private void raycastPoint(String shapeID, Geometry.Point position, RaycastSuccessBlock successBlock) {
        notifyDelegate(delegate -> {
            WeakReference<Shape3DCreatorV1> weakReference = new WeakReference<>(Shape3DCreatorV1.this);
            delegate.raycastPoint(Shape3DCreatorV1.this, shapeID, position, raycastPoint -> Utilities.unwrapObjectAndExecuteBlock(weakReference, shape3DCreator -> successBlock.execute(shape3DCreator, raycastPoint)));
        });
    }

}
