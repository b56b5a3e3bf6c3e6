/*
 * Hosts the drawing surface: touches go to a gesture recognizer, whose tap and scroll callbacks
 * map the active tool onto begin, resize, extend and end calls of a shape creator. The creators
 * report finished, temporary and live-pointer shapes back through their delegate callbacks; these
 * are stored in the shape manager and flat ones are forwarded to this view's delegate. Which
 * creator is used follows isARActive and isARv2Supported. The 3D creators' positions are converted
 * from view points into video-frame points before the delegate builds model trackables. The
 * manager asks for redraws, onDraw paints flat shapes, and a tracking toast can be shown under the
 * activity toolbar.
 */
package com.dorvano.client.dependencies.webrtc.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.dorvano.assistance.drawings.ShapeManager;
import com.dorvano.assistance.drawings.Tool;
import com.dorvano.assistance.drawings.creators.Shape2DCreator;
import com.dorvano.assistance.drawings.creators.Shape3DCreatorV1;
import com.dorvano.assistance.drawings.creators.Shape3DCreatorV2;
import com.dorvano.assistance.drawings.creators.ShapeCreator;
import com.dorvano.assistance.drawings.shapes.Shape;
import com.dorvano.assistance.drawings.shapes.flat.FlatLivePointerShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatPointShape;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.model.ModelShape;
import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppView;
import com.dorvano.utilities.GestureRecognizer;
import com.dorvano.utilities.Handlers;
import com.dorvano.video.InputManager;
import com.dorvano.video.StaticToast;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Geometry.Point;
import com.jackfelle.jfkit.data.Geometry.Point3D;
import com.jackfelle.jfkit.data.Geometry.Rect;
import com.jackfelle.jfkit.data.Geometry.Size;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.layout.Views;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.dorvano.utilities.Handlers.runOnMainHandler;
import static com.jackfelle.jfkit.utilities.Utilities.ifLet;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObject;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObjectAndExecuteBlock;

/*Canvas where drawings are rendered and to which gestures are attached*/
public class BoardView
        extends AppView
        implements GestureRecognizer.Delegate, Shape2DCreator.Delegate, Shape3DCreatorV1.Delegate, Shape3DCreatorV2.Delegate, ShapeCreator.Delegate, ShapeManager.Delegate, View.OnTouchListener {
    /**
     * Highest value a number shape may show; createNumberShape refuses to draw once
     * currentNumberShapeValue exceeds it, matching the nine values 1 to 9 handed to the
     * ShapeManager in initialize.
     */
    private static final int COUNT_DIGITS = 9;

    /**
     * Callbacks this view needs from its owner: forwarding and clearing shapes, AR raycasts and
     * anchors, building 3D trackables from frame-space positions, and the colors new shapes are
     * drawn with.
     */
    public interface Delegate {
        void clearShape(BoardView sender, String uniqueID);

        void onLivePointerActiveChanged(BoardView sender, boolean isLivePointerActive);

        void onSendShape(BoardView sender, FlatShape shape);

        /**
         * Asynchronous; the view wraps the completion so that success is re-posted to the main
         * handler and failure is logged and shown as an alert.
         */
        void raycastPoint(BoardView sender, String shapeUniqueID, Point position, Blocks.Completion<Point3D> completion);

        ModelShape.Trackable newModelArrowTrackable(BoardView sender, Point startPosition, Point endPosition);
        ModelShape.Trackable newModelBlinkTrackable(BoardView sender, Point position, float rotationDegrees);
        ModelShape.Trackable newModelImageTrackable(BoardView sender, Rect rect, int drawableID);
        ModelShape.Trackable newModelLineTrackable(BoardView sender, List<Point> positions);
        ModelShape.Trackable newModelMarkTrackable(BoardView sender, Point position, float rotationDegrees);
        ModelShape.Trackable newModelSymbolTrackable(
                BoardView sender,
                Point position,
                float rotationDegrees,
                int drawableID
        );
        ModelShape.Trackable newModelTextTrackable(
                BoardView sender,
                ModelShape.Trackable trackable,
                String text,
                @ColorInt Integer textColor
        );

        /**
         * Asynchronous like raycastPoint; the view passes either the raw view position (expert
         * mode) or the position converted into video-frame points.
         */
        void prepareAnchor3D(
                BoardView sender,
                String uniqueID,
                Point position,
                Blocks.Completion<ModelShape.Trackable> completion
        );

        /**
         * May return null; the value is handed unchanged to the shape creators through
         * getPrimaryColor and getSecondaryColor.
         */
        @ColorInt Integer getShapePrimaryColor(BoardView sender);
        @ColorInt Integer getShapeSecondaryColor(BoardView sender);
    }

    /**
     * Held weakly, so once the owner is collected getDelegate returns null and every forwarding
     * method below silently does nothing.
     */
    private WeakReference<Delegate> delegate;

    private GestureRecognizer gestureRecognizer;
    private Shape2DCreator shape2DCreator;
    private Shape3DCreatorV1 shape3DCreatorV1;
    private Shape3DCreatorV2 shape3DCreatorV2;
    private ShapeManager shapeManager;

    /**
     * Tool chosen by the user; null means no drawing tool, in which case scrolls drive the live
     * pointer and taps are ignored.
     */
    private Tool activeTool;

    /**
     * Public flags read on each gesture: the first two pick the shape creator in getShapeCreator,
     * the last two gate blink and live-pointer creation.
     */
    public boolean isARActive;
    public boolean isARv2Supported;
    public boolean isBlinkShapeSupported;
    public boolean isLivePointerShapeSupported;

    private boolean _expertModeActive;

    /**
     * Value the next number shape shows; kept in step with the shape manager through
     * onCurrentNumberShapeValueChanged and never below 1.
     */
    private int currentNumberShapeValue = 1;

    /**
     * Last AR view-projection matrix, pushed to every flat shape whenever it changes and served to
     * the V1 creator on request.
     */
    private float[] arViewProjectionMatrix;

    /**
     * Starts as the zero rect and is replaced with the view's bounds in initialize and on every
     * layout; the stream conversions treat a zero width or height as "not laid out yet".
     */
    private Rect _drawingBounds = Geometry.RECT_ZERO;

    /**
     * Tool captured at scroll start for the gesture in progress; scroll and scroll-end use it
     * instead of the current tool, so changing the tool mid-gesture does not change which shape is
     * resized or ended. Null means the gesture drives the live pointer.
     */
    private Tool temporaryShapeTool;

    /**
     * The single tracking toast currently on screen, or null; createTrackingNotification replaces
     * it and hideTrackingNotification clears it.
     */
    private StaticToast trackingToast = null;

    /**
     * All four constructors defer to initialize so the creators, manager and touch listener exist
     * before any setter is called.
     */
    public BoardView(Context context) {
        super(context);
        initialize(context, this);
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BoardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, this);
    }

    public Tool getActiveTool() {
        return activeTool;
    }

    public void setActiveTool(Tool activeTool) {
        this.activeTool = activeTool;
    }

    public float[] getARViewProjectionMatrix() {
        return arViewProjectionMatrix;
    }

    /**
     * Each change re-applies the matrix to all flat shapes; when Utilities.areObjectsEqual reports
     * the same matrix the walk over the shapes is skipped.
     */
    public void setARViewProjectionMatrix(float[] arViewProjectionMatrix) {
        if (Utilities.areObjectsEqual(this.arViewProjectionMatrix, arViewProjectionMatrix)) {
            return;
        }

        this.arViewProjectionMatrix = arViewProjectionMatrix;

        applyARViewProjectionMatrixToAllShapes();
    }

    public boolean isExpertModeActive() {
        return _expertModeActive;
    }

    /**
     * Only the V2 creator is told about expert mode; the flag also changes onDraw, onShapeAdded
     * and prepareAnchor3D here.
     */
    public void setExpertModeActive(boolean expertModeActive) {
        if (_expertModeActive == expertModeActive) {
            return;
        }

        _expertModeActive = expertModeActive;

        shape3DCreatorV2.isExpertModeActive = expertModeActive;
    }

    public boolean isLivePointerActive() {
        return shapeManager.isLivePointerActive();
    }

    /**
     * Picks the creator per call, so toggling isARActive or isARv2Supported takes effect on the
     * next gesture: not AR gives the 2D creator, AR with v2 gives V2, AR without v2 gives V1. A
     * shape begun under one creator is ended on whichever is current at scroll end.
     */
    private ShapeCreator<?> getShapeCreator() {
        if (!isARActive) {
            return shape2DCreator;
        } else if (isARv2Supported) {
            return shape3DCreatorV2;
        } else {
            return shape3DCreatorV1;
        }
    }

    /**
     * Returns null when the delegate is gone, leaving the creator to handle a missing color.
     */
    @ColorInt
    protected Integer getShapePrimaryColor() {
        final Delegate delegate = getDelegate();
        return delegate == null ? null : delegate.getShapePrimaryColor(this);
    }

    @ColorInt
    protected Integer getShapeSecondaryColor() {
        final Delegate delegate = getDelegate();
        return delegate == null ? null : delegate.getShapeSecondaryColor(this);
    }

    public Rect getDrawingBounds() {
        return _drawingBounds;
    }

    /**
     * Unchanged bounds return early; otherwise every flat shape in the manager gets the new bounds
     * so it can lay itself out against the current view size. Non-flat shapes are skipped.
     */
    private void setDrawingBounds(Rect drawingBounds) {
        if (_drawingBounds.equals(drawingBounds)) {
            return;
        }

        _drawingBounds = drawingBounds;

        shapeManager.forEachShape((shape, isGlobalShape) -> {
            Utilities.ifLet(
                    Utilities.filterByType(shape, FlatShape.class),
                    flatShape -> flatShape.setDrawingBounds(drawingBounds)
            );
        });
    }

    public Delegate getDelegate() {
        return unwrapObject(delegate);
    }

    /**
     * Stored as a weak reference, so the caller must keep its own strong reference for the
     * callbacks to keep arriving.
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = Utilities.weakWrapObject(delegate);
    }

    /**
     * Static so it can be shared by all constructors; it wires the recognizer and creators to this
     * instance as their delegate before the view starts receiving touches.
     */
    private static void initialize(Context context, BoardView instance) {
        // MARK: - Dependencies

        final GestureRecognizer gestureRecognizer = new GestureRecognizer(context);
        gestureRecognizer.setDelegate(instance);

        final Shape2DCreator shape2DCreator = new Shape2DCreator(instance);

        instance.gestureRecognizer = gestureRecognizer;
        instance.shape2DCreator = shape2DCreator;
        instance.shape3DCreatorV1 = new Shape3DCreatorV1(instance);
        instance.shape3DCreatorV2 = new Shape3DCreatorV2(instance);
        // The manager is seeded with the values 1 to 9, the same range COUNT_DIGITS allows for
        // number shapes.
        instance.shapeManager = new ShapeManager(instance, Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9));

        // MARK: - View

        instance.setOnTouchListener(instance);

        // MARK: Misc

        instance.updateDrawingBounds();
    }

    public void addRemoteShape(Shape shape) {
        shapeManager.addRemoteShape(shape);
    }

    /**
     * Reads the matrix once and hands the same array to every flat shape; model shapes are left
     * alone.
     */
    private void applyARViewProjectionMatrixToAllShapes() {
        final float[] viewProjectionMatrix = getARViewProjectionMatrix();

        shapeManager.forEachShape((shape, isGlobalShape) -> {
            Utilities.ifLet(
                    Utilities.filterByType(shape, FlatShape.class),
                    flatShape -> flatShape.setARViewProjectionMatrix(viewProjectionMatrix)
            );
        });
    }

    /**
     * Goes to the creator selected now, so shapes begun under another creator are not reached by
     * this call.
     */
    public void cancelShapes() {
        getShapeCreator().cancelShapes();
    }

    public void clearShapes() {
        shapeManager.removeAllShapes();
    }

    public void removeShape(String uniqueID) {
        shapeManager.removeShape(uniqueID);
    }

    public String undoLastShape() {
        return shapeManager.undoLastShape();
    }

    /**
     * Called from initialize and onLayout; the bounds come from Views.getViewBounds for this view.
     */
    private void updateDrawingBounds() {
        setDrawingBounds(Views.getViewBounds(this));
    }

    /**
     * Draws the flat shapes; with expert mode active in AR v2 only the global shapes are drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In AR v2 with expert mode only global shapes are painted; in every other mode local and
        // global shapes are both drawn.
        final boolean shouldOnlyShowGlobalShapes =
                isARActive &&
                        isARv2Supported &&
                        isExpertModeActive();
        final Context context = getContext();
        final Rect drawingBounds = getDrawingBounds();

        shapeManager.forEachShape(
                (shape, isGlobalShape) -> {
                    // Returning from the lambda skips just this shape, not the rest of the walk.
                    if (!isGlobalShape && shouldOnlyShowGlobalShapes) {
                        return;
                    }

                    // Only FlatShapes should be displayed

                    Utilities.ifLet(
                            Utilities.filterByType(shape, FlatShape.class),
                            flatShape -> flatShape.drawIfNeeded(
                                    context,
                                    canvas,
                                    drawingBounds
                            )
                    );
                }
        );
    }

    /**
     * Called whenever the layout changes.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Keeps the drawing bounds, and through setDrawingBounds every flat shape, in step with
        // the new size after each layout pass.
        updateDrawingBounds();
    }

    /**
     * Scales a vertical length from view points to video-frame points by frame height over bounds
     * height. Example: bounds 300 points high, frame 600 points high, a length of 10 becomes 10 ×
     * 600 / 300 = 20.
     */
    private float getHeightInStreamDrawingBounds(float height) {
        final Size drawingBoundsSize = getDrawingBounds().getSize();
        final float drawingBoundsHeight = drawingBoundsSize.getHeight();

        // Before layout the height is zero; the value is returned unscaled instead of dividing by
        // zero.
        if (drawingBoundsHeight == 0) {
            return height;
        }

        // The frame height comes from InputManager in pixels and is turned into points so both
        // sides of the ratio share one unit.
        final float inputSourceHeight = Utilities.getPointsFromPixels(getContext(), InputManager.getFrameHeight());

        return height * inputSourceHeight / drawingBoundsHeight;
    }

    public Point getMotionEventPosition(MotionEvent event) {
        return getMotionEventPosition(event.getX(), event.getY());
    }

    /**
     * Touch coordinates arrive in pixels; every shape position in this view is expressed in
     * points, so each gesture handler goes through here first.
     */
    public Point getMotionEventPosition(float x, float y) {
        final Context context = getContext();
        final float pointsX = Utilities.getPointsFromPixels(context, x);
        final float pointsY = Utilities.getPointsFromPixels(context, y);

        return new Point(pointsX, pointsY);
    }

    /**
     * Maps a view point onto the video frame by scaling each axis separately, so a view whose
     * aspect ratio differs from the frame stretches the point. Example: bounds 400 × 300, frame
     * 800 × 600 points, point (100, 150) becomes (200, 300).
     */
    private Point getPointInStreamDrawingBounds(Point point) {
        final Size drawingBoundsSize = getDrawingBounds().getSize();
        final float drawingBoundsWidth = drawingBoundsSize.getWidth();
        final float drawingBoundsHeight = drawingBoundsSize.getHeight();

        // With no layout yet the conversion cannot be done, so the origin is returned rather than
        // dividing by zero.
        if (drawingBoundsWidth == 0 || drawingBoundsHeight == 0) {
            return Geometry.POINT_ZERO;
        }

        final Context context = getContext();
        final float inputSourceWidth = Utilities.getPointsFromPixels(context, InputManager.getFrameWidth());
        final float inputSourceHeight = Utilities.getPointsFromPixels(context, InputManager.getFrameHeight());
        final float pointX = point.getX();
        final float pointY = point.getY();
        final float convertedPointX = pointX * inputSourceWidth / drawingBoundsWidth;
        final float convertedPointY = pointY * inputSourceHeight / drawingBoundsHeight;

        return new Point(convertedPointX, convertedPointY);
    }

    /**
     * Same per-axis scaling as getPointInStreamDrawingBounds, applied to origin and size alike; a
     * zero-sized bounds yields the zero rect.
     */
    private Rect getRectInStreamDrawingBounds(Rect rect) {
        final Size drawingBoundsSize = getDrawingBounds().getSize();
        final float drawingBoundsWidth = drawingBoundsSize.getWidth();
        final float drawingBoundsHeight = drawingBoundsSize.getHeight();

        if (drawingBoundsWidth == 0 || drawingBoundsHeight == 0) {
            return Geometry.RECT_ZERO;
        }

        final Context context = getContext();
        final float inputSourceWidth = Utilities.getPointsFromPixels(context, InputManager.getFrameWidth());
        final float inputSourceHeight = Utilities.getPointsFromPixels(context, InputManager.getFrameHeight());
        final Point rectOrigin = rect.getOrigin();
        final float rectOriginX = rectOrigin.getX();
        final float rectOriginY = rectOrigin.getY();
        final Size rectSize = rect.getSize();
        final float rectWidth = rectSize.getWidth();
        final float rectHeight = rectSize.getHeight();
        // Example: bounds 400 × 300, frame 800 × 600 points, rect at (10, 20) sized 50 × 30
        // becomes (20, 40) sized 100 × 60.
        final float convertedRectOriginX = rectOriginX * inputSourceWidth / drawingBoundsWidth;
        final float convertedRectOriginY = rectOriginY * inputSourceHeight / drawingBoundsHeight;
        final float convertedRectWidth = rectWidth * inputSourceWidth / drawingBoundsWidth;
        final float convertedRectHeight = rectHeight * inputSourceHeight / drawingBoundsHeight;

        return new Rect(
                new Point(convertedRectOriginX, convertedRectOriginY),
                new Size(convertedRectWidth, convertedRectHeight)
        );
    }

    /**
     * A double tap places a blink only while some tool is selected, whatever that tool is, and
     * only if blinks are supported.
     */
    @Override
    public void onDoubleTapRecognized(GestureRecognizer sender, MotionEvent event) {
        if (getActiveTool() == null) {
            return;
        }

        final Point position = getMotionEventPosition(event);

        createBlinkShapeIfSupported(position);
    }

    @Override
    public void onScaleEndRecognized(GestureRecognizer sender, MotionEvent event) {
        //Unused
    }

    @Override
    public void onScaleRecognized(GestureRecognizer sender, MotionEvent event, float scaleFactor) {
        //Unused
    }

    @Override
    public void onScaleStartRecognized(GestureRecognizer sender, MotionEvent event) {
        //Unused
    }

    /**
     * Finishes the gesture begun in onScrollStartRecognized; the branch is chosen from the tool
     * captured then, not from the tool current now.
     */
    @Override
    public void onScrollEndRecognized(GestureRecognizer sender, MotionEvent event) {
        // No captured tool means the gesture was routed to the live pointer, which always lives on
        // the 2D creator.
        if (temporaryShapeTool == null) {
            shape2DCreator.endLivePointer();
        } else {
            final Point position = getMotionEventPosition(event);

            // Tools grouped here mirror the groups in onScrollStartRecognized: alarm images and
            // spinning arrows end as images, digit marks and the other symbols end as symbols.
            switch (temporaryShapeTool) {
                case ALARM_CIRCLE_BOOTS:
                case ALARM_CIRCLE_EAR_PROTECTION:
                case ALARM_CIRCLE_EYE_PROTECTION:
                case ALARM_CIRCLE_GLOVES:
                case ALARM_RECT_HARMFUL:
                case ALARM_RECT_TOXIC:
                case ALARM_TRIANGLE_DANGER_1:
                case ALARM_TRIANGLE_DANGER_2:
                case ALARM_TRIANGLE_FALLING:
                case ALARM_TRIANGLE_FLAMMABLE:
                case ALARM_TRIANGLE_HIGH_VOLTAGE:
                case ALARM_TRIANGLE_HOT_SURFACE:
                case ALARM_TRIANGLE_TRIPPING:
                case ARROW_SPINNING_CLOCKWISE:
                case ARROW_SPINNING_COUNTERCLOCKWISE:
                    getShapeCreator().endImage(position);

                    break;
                case ARROW_STRAIGHT:
                    getShapeCreator().endArrow(position);

                    break;
                case PENCIL:
                    getShapeCreator().endLine(position);

                    break;
                case SHAPES_DIGIT_MARK:
                case SHAPES_QUESTION_MARK:
                case SHAPES_V:
                case SHAPES_X:
                    getShapeCreator().endSymbol(position);

                    break;
                case SHAPES_OVAL:
                    getShapeCreator().endOval(position);

                    break;
                case SHAPES_RECT:
                    getShapeCreator().endRect(position);

                    break;
            }

            // Cleared so the next scroll gesture starts fresh and the following gesture's events
            // cannot reach this shape.
            temporaryShapeTool = null;
        }
    }

    /* called if the finger is moved while being held down */
    @Override
    public void onScrollRecognized(GestureRecognizer sender, MotionEvent previousEvent, MotionEvent event, float distanceX, float distanceY) {
        final Point position = getMotionEventPosition(event);

        // Each move either drags the live pointer or grows the shape begun at scroll start; the
        // pencil extends its line with each point instead of resizing.
        if (temporaryShapeTool == null) {
            shape2DCreator.moveLivePointer(position);
        } else {
            switch (temporaryShapeTool) {
                case ALARM_CIRCLE_BOOTS:
                case ALARM_CIRCLE_EAR_PROTECTION:
                case ALARM_CIRCLE_EYE_PROTECTION:
                case ALARM_CIRCLE_GLOVES:
                case ALARM_RECT_HARMFUL:
                case ALARM_RECT_TOXIC:
                case ALARM_TRIANGLE_DANGER_1:
                case ALARM_TRIANGLE_DANGER_2:
                case ALARM_TRIANGLE_FALLING:
                case ALARM_TRIANGLE_FLAMMABLE:
                case ALARM_TRIANGLE_HIGH_VOLTAGE:
                case ALARM_TRIANGLE_HOT_SURFACE:
                case ALARM_TRIANGLE_TRIPPING:
                case ARROW_SPINNING_CLOCKWISE:
                case ARROW_SPINNING_COUNTERCLOCKWISE:
                    getShapeCreator().resizeImage(position);

                    break;
                case ARROW_STRAIGHT:
                    getShapeCreator().resizeArrow(position);

                    break;
                case PENCIL:
                    getShapeCreator().extendLine(position);

                    break;
                case SHAPES_DIGIT_MARK:
                case SHAPES_QUESTION_MARK:
                case SHAPES_V:
                case SHAPES_X:
                    getShapeCreator().resizeSymbol(position);

                    break;
                case SHAPES_OVAL:
                    getShapeCreator().resizeOval(position);

                    break;
                case SHAPES_RECT:
                    getShapeCreator().resizeRect(position);

                    break;
            }
        }
    }

    /**
     * Starts a gesture: without a tool it begins a live pointer if supported, otherwise it begins
     * the shape for the tool and records the tool so later scroll events know what to resize.
     */
    @Override
    public void onScrollStartRecognized(GestureRecognizer sender, MotionEvent event) {
        final Point position = getMotionEventPosition(event);
        Tool activeTool = getActiveTool();

        // Live pointers are created only by the 2D creator, even while AR is active.
        if (activeTool == null) {
            createLivePointerShapeIfSupported(position);

            temporaryShapeTool = null;
        } else {
            switch (activeTool) {
                case ALARM_CIRCLE_BOOTS:
                case ALARM_CIRCLE_EAR_PROTECTION:
                case ALARM_CIRCLE_EYE_PROTECTION:
                case ALARM_CIRCLE_GLOVES:
                case ALARM_RECT_HARMFUL:
                case ALARM_RECT_TOXIC:
                case ALARM_TRIANGLE_DANGER_1:
                case ALARM_TRIANGLE_DANGER_2:
                case ALARM_TRIANGLE_FALLING:
                case ALARM_TRIANGLE_FLAMMABLE:
                case ALARM_TRIANGLE_HIGH_VOLTAGE:
                case ALARM_TRIANGLE_HOT_SURFACE:
                case ALARM_TRIANGLE_TRIPPING:
                case ARROW_SPINNING_CLOCKWISE:
                case ARROW_SPINNING_COUNTERCLOCKWISE:
                    createImageShape(position, false);

                    break;
                case ARROW_STRAIGHT:
                    createArrowShape(position);

                    break;
                case PENCIL:
                    getShapeCreator().beginLine(position);

                    break;
                case SHAPES_DIGIT_MARK:
                    createNumberShape(position, false);

                    break;
                case SHAPES_QUESTION_MARK:
                case SHAPES_V:
                case SHAPES_X:
                    createSymbolShape(position, false);

                    break;
                case SHAPES_OVAL:
                    getShapeCreator().beginOval(position);

                    break;
                case SHAPES_RECT:
                    getShapeCreator().beginRect(position);

                    break;
                default:
                    // Tools without a drawn shape don't track the scroll
                    activeTool = null;

                    break;
            }

            // Holds null for tools that draw nothing on scroll, so the rest of that gesture is
            // handled on the live-pointer path.
            temporaryShapeTool = activeTool;
        }
    }

    /**
     * A tap places a shape in one step: images, numbers and symbols are begun and ended at the tap
     * point, the pencil leaves a mark and the text tool asks for text. Tools without a case here,
     * such as straight arrows, ovals and rects, ignore taps.
     */
    @Override
    public void onSingleTapRecognized(GestureRecognizer sender, MotionEvent event) {
        final Tool activeTool = getActiveTool();

        if (activeTool == null) {
            return;
        }

        final Point position = getMotionEventPosition(event);

        switch (activeTool) {
            case ALARM_CIRCLE_BOOTS:
            case ALARM_CIRCLE_EAR_PROTECTION:
            case ALARM_CIRCLE_EYE_PROTECTION:
            case ALARM_CIRCLE_GLOVES:
            case ALARM_RECT_HARMFUL:
            case ALARM_RECT_TOXIC:
            case ALARM_TRIANGLE_DANGER_1:
            case ALARM_TRIANGLE_DANGER_2:
            case ALARM_TRIANGLE_FALLING:
            case ALARM_TRIANGLE_FLAMMABLE:
            case ALARM_TRIANGLE_HIGH_VOLTAGE:
            case ALARM_TRIANGLE_HOT_SURFACE:
            case ALARM_TRIANGLE_TRIPPING:
            case ARROW_SPINNING_CLOCKWISE:
            case ARROW_SPINNING_COUNTERCLOCKWISE:
                createImageShape(position, true);

                break;
            case BLINK:
                createBlinkShapeIfSupported(position);

                break;
            case PENCIL:
                getShapeCreator().createMark(position);

                break;
            case SHAPES_DIGIT_MARK:
                createNumberShape(position, true);

                break;
            case SHAPES_QUESTION_MARK:
            case SHAPES_V:
            case SHAPES_X:
                createSymbolShape(position, true);

                break;
            case TEXT:
                getShapeCreator().createText(position);

                break;
        }
    }

    /**
     * Layout indicators are stored as local shapes with the flag false, unlike finished shapes
     * from onShapeCreated, and are not sent to the delegate.
     */
    @Override
    public void onLayoutIndicatorShapeCreated(Shape2DCreator sender, FlatPointShape shape) {
        shapeManager.addLocalShape(shape, false);
    }

    /**
     * The pointer is stored locally and immediately forwarded, and every later move is forwarded
     * again so the receiver follows it.
     */
    @Override
    public void onLivePointerShapeAdded(Shape2DCreator sender, FlatLivePointerShape shape) {
        shapeManager.addLocalShape(shape, false);

        sendShape(shape);
    }

    @Override
    public void onLivePointerShapeMoved(Shape2DCreator sender, FlatLivePointerShape shape) {
        sendShape(shape);
    }

    /**
     * The pointer is removed here by its ID and the delegate is told to clear the same ID on its
     * side.
     */
    @Override
    public void onLivePointerShapeRemoved(Shape2DCreator sender, FlatLivePointerShape shape) {
        final String shapeUniqueID = shape.uniqueID;

        removeShape(shapeUniqueID);

        unwrapObjectAndExecuteBlock(delegate, delegate -> delegate.clearShape(this, shapeUniqueID));
    }

    @Override
    public float[] getARViewProjectionMatrix(Shape3DCreatorV1 sender) {
        return getARViewProjectionMatrix();
    }

    /**
     * Bridges the V1 creator's callback to the private raycastPoint, re-posting the resulting
     * point to the main handler before the creator sees it.
     */
    @Override
    public void raycastPoint(
            Shape3DCreatorV1 sender,
            String shapeUniqueID,
            Point position,
            Blocks.SuccessBlock<Point3D> completion
    ) {
        raycastPoint(
                shapeUniqueID,
                position,
                point3D -> Handlers.runOnMainHandler(() -> completion.execute(point3D))
        );
    }

    @Override
    public ModelShape.Trackable newModelArrowTrackable(
            Shape3DCreatorV2 sender,
            Point startPosition,
            Point endPosition
    ) {
        // Converts both arrow ends into video-frame points before the delegate builds the
        // trackable; without a delegate the result is whatever ifLet yields for a missing value.
        return ifLet(
                getDelegate(),
                (Utilities.IfLetGetBlock<Delegate, ModelShape.Trackable>) delegate -> delegate.newModelArrowTrackable(
                        this,
                        getPointInStreamDrawingBounds(startPosition),
                        getPointInStreamDrawingBounds(endPosition)
                )
        );
    }

    @Override
    public ModelShape.Trackable newModelBlinkTrackable(
            Shape3DCreatorV2 sender,
            Point position,
            float rotationDegrees
    ) {
        return ifLet(
                getDelegate(),
                (Utilities.IfLetGetBlock<Delegate, ModelShape.Trackable>) delegate -> delegate.newModelBlinkTrackable(
                        this,
                        getPointInStreamDrawingBounds(position),
                        getHeightInStreamDrawingBounds(rotationDegrees)
                )
        );
    }

    @Override
    public ModelShape.Trackable newModelImageTrackable(
            Shape3DCreatorV2 sender,
            Rect rect,
            int drawableID
    ) {
        return ifLet(
                getDelegate(),
                (Utilities.IfLetGetBlock<Delegate, ModelShape.Trackable>) delegate -> delegate.newModelImageTrackable(
                        this,
                        getRectInStreamDrawingBounds(rect),
                        drawableID
                )
        );
    }

    /**
     * Each point of the line is converted into video-frame points in order, into a new list of the
     * same size, before the delegate builds the trackable.
     */
    @Override
    public ModelShape.Trackable newModelLineTrackable(
            Shape3DCreatorV2 sender,
            List<Point> points
    ) {
        return ifLet(
                getDelegate(),
                delegate -> {
                    final List<Point> convertedPoints = new ArrayList<>(points.size());

                    for (Point point : points) {
                        convertedPoints.add(getPointInStreamDrawingBounds(point));
                    }

                    return delegate.newModelLineTrackable(this, convertedPoints);
                }
        );
    }

    @Override
    public ModelShape.Trackable newModelMarkTrackable(
            Shape3DCreatorV2 sender,
            Point position,
            float rotationDegrees
    ) {
        return ifLet(
                getDelegate(),
                (Utilities.IfLetGetBlock<Delegate, ModelShape.Trackable>) delegate -> delegate.newModelMarkTrackable(
                        this,
                        getPointInStreamDrawingBounds(position),
                        getHeightInStreamDrawingBounds(rotationDegrees)
                )
        );
    }

    @Override
    public ModelShape.Trackable newModelSymbolTrackable(
            Shape3DCreatorV2 sender,
            Point position,
            float rotationDegrees,
            int drawableID
    ) {
        return ifLet(
                getDelegate(),
                (Utilities.IfLetGetBlock<Delegate, ModelShape.Trackable>) delegate -> delegate.newModelSymbolTrackable(
                        this,
                        getPointInStreamDrawingBounds(position),
                        getHeightInStreamDrawingBounds(rotationDegrees),
                        drawableID
                )
        );
    }

    /**
     * Unlike the other trackable factories, nothing is converted here: the prototype trackable,
     * text and color are passed straight through.
     */
    @Override
    public ModelShape.Trackable newModelTextTrackable(
            Shape3DCreatorV2 sender,
            ModelShape.Trackable prototypeTrackable,
            String text,
            @ColorInt Integer textColor
    ) {
        return ifLet(
                getDelegate(),
                (Utilities.IfLetGetBlock<Delegate, ModelShape.Trackable>) delegate -> delegate.newModelTextTrackable(
                        this,
                        prototypeTrackable,
                        text,
                        textColor
                )
        );
    }

    /**
     * Bridges the V2 creator's callback to the private prepareAnchor3D, re-posting the trackable
     * to the main handler.
     */
    @Override
    public void prepareAnchor3D(
            Shape3DCreatorV2 sender,
            String shapeUniqueID,
            Point position,
            Blocks.SuccessBlock<ModelShape.Trackable> completion
    ) {
        prepareAnchor3D(
                shapeUniqueID,
                position,
                trackable -> Handlers.runOnMainHandler(() -> completion.execute(trackable))
        );
    }

    @Override
    public Rect getDrawingBounds(ShapeCreator<?> sender) {
        return getDrawingBounds();
    }

    @Override
    public Integer getPrimaryColor(ShapeCreator<?> sender) {
        return getShapePrimaryColor();
    }

    @Override
    public Integer getSecondaryColor(ShapeCreator<?> sender) {
        return getShapeSecondaryColor();
    }

    /**
     * Finished shapes from any creator are stored as local shapes with the flag true; only flat
     * shapes are forwarded to the delegate, model shapes stay on this device.
     */
    @Override
    public void onShapeCreated(ShapeCreator<?> sender, Shape shape) {
        shapeManager.addLocalShape(shape, true);

        Utilities.ifLet(
                Utilities.filterByType(shape, FlatShape.class),
                this::sendShape
        );
    }

    /**
     * Temporary shapes are in-progress previews and are kept apart from finished shapes; none of
     * them is sent to the delegate.
     */
    @Override
    public void onTemporaryShapeAdded(ShapeCreator<?> sender, FlatShape shape) {
        shapeManager.addTemporaryShape(shape);
    }

    @Override
    public void onTemporaryShapeRemoved(ShapeCreator<?> sender, FlatShape shape) {
        shapeManager.removeTemporaryShape(shape.uniqueID);
    }

    /**
     * Shows a one-field form; the completion runs only when OK is pressed with text that is not
     * empty after trimming, so cancelling or entering blanks never calls it.
     */
    @Override
    public void requestText(ShapeCreator<?> sender, Blocks.SuccessBlock<String> completion) {
        final Context context = getContext();

        DialogManager.presentForm(
                context.getString(R.string.assistance_drawing_tool_text_dialog_title),
                null,
                Collections.singletonList((Dialogs.FormFieldConfigurator) textField -> {
                }),
                new Dialogs.FormButton(context.getString(R.string.general_ok), textFields -> {
                    // Reads the single field configured above; the form has exactly one.
                    final String text = textFields[0].getText().toString().trim();

                    if (!Strings.isNullOrEmptyString(text)) {
                        completion.execute(text);
                    }
                }),
                null,
                new Dialogs.FormButton(context.getString(R.string.general_cancel))
        );
    }

    @Override
    public Rect getDrawingBounds(ShapeManager sender) {
        return getDrawingBounds();
    }

    @Override
    public MediaPlayer newBlinkShapeMediaPlayer(ShapeManager sender) {
        // A fresh player is created on each request from the bundled blink sound.
        return MediaPlayer.create(getContext(), R.raw.blink);
    }

    @Override
    public void onCurrentNumberShapeValueChanged(ShapeManager sender, int newValue, int oldValue) {
        // Clamped to at least 1 so a reset or underflow in the manager never yields a zero or
        // negative number shape. Example: a new value of 0 stores 1.
        currentNumberShapeValue = Math.max(1, newValue);
    }

    @Override
    public void onLivePointerActiveChanged(ShapeManager sender, boolean isLivePointerActive) {
        unwrapObjectAndExecuteBlock(
                delegate,
                delegate -> delegate.onLivePointerActiveChanged(this, isLivePointerActive)
        );
    }

    @Override
    public void onRectNeedsDisplay(ShapeManager sender, Rect rect) {
        // The rect is not used; the whole view is invalidated, and postInvalidate allows the call
        // from any thread.
        postInvalidate();
    }

    /**
     * In expert mode every flat shape added to the manager is also forwarded to the delegate;
     * outside expert mode only the paths that call sendShape directly forward shapes.
     */
    @Override
    public void onShapeAdded(ShapeManager sender, Shape shape) {
        if (!isExpertModeActive()) {
            return;
        }

        Utilities.ifLet(
                Utilities.filterByType(shape, FlatShape.class),
                this::sendShape
        );
    }

    @Override
    public void onShapeRemoved(ShapeManager sender, Shape shape) {
        //Unused
    }

    @Override
    public void onTemporaryShapeAdded(ShapeManager sender, Shape shape) {
        //Unused
    }

    @Override
    public void onTemporaryShapeRemoved(ShapeManager sender, Shape shape) {
        //Unused
    }

    /**
     * Touches go to the gesture recognizer except while the zoom tool is active with no shape
     * being tracked; returning false then leaves the event to other handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final Tool activeTool = getActiveTool();

        if (activeTool == Tool.META_ZOOM && temporaryShapeTool == null) {//No shape is tracked
            return false;
        }

        return gestureRecognizer.onTouch(view, event);
    }

    private TextView createTrackingNotification() {
        final Activity activity = getActivity();

        if (activity == null) {
            return null;
        }

        final View toolbar = activity.findViewById(R.id.toolbar);

        if (toolbar == null) {
            return null;
        }

        final int margin = 15;

        // The toast sits just under the toolbar, 15 units below its height; without an activity or
        // a toolbar no toast is created and callers get null. A toast already shown is removed
        // first, since only the newest one is kept.
        hideTrackingNotification();
        trackingToast = new StaticToast(activity, toolbar.getHeight() + margin);
        return trackingToast.view();
    }

    /**
     * Does nothing while any tracking toast is showing, so an already visible countdown or lost
     * message is not replaced.
     */
    public void showTrackingLostNotification() {
        if (trackingToast != null) {
            return;
        }

        final TextView text = createTrackingNotification();

        if (text != null) {
            text.setText(R.string.ar_tracking_lost);
        }
    }

    /**
     * Always replaces any current toast, then refreshes a seconds countdown on the main handler
     * every 500 units of the handler's delay until the toast is hidden.
     */
    public void showTrackingInitNotification(long trackingInitCooldownTime) {
        final TextView text = createTrackingNotification();

        if (text == null) {
            return;
        }

        final Context context = getContext();
        final String baseFormat = context.getString(R.string.assistance_ar_tracking_calibration_evvivo_smart);

        Handlers.runOnMainHandler(
                new Runnable() {
                    @Override
                    public void run() {
                        if (trackingToast == null) {
                            return;
                        }

                        // Remaining time is rounded to whole seconds and clamped at zero. Example:
                        // a cooldown 3400 ms ahead shows 3; once passed it shows 0 instead of a
                        // negative value.
                        final int timeRemaining = Math.max(
                                0,
                                Math.round((trackingInitCooldownTime - SystemClock.uptimeMillis()) / 1000f)//Format in seconds
                        );
                        final String timeRemainingString = Integer.toString(timeRemaining);

                        text.setText(String.format(Locale.getDefault(), baseFormat, timeRemainingString));

                        // The runnable re-posts itself; the null check above is what ends the loop
                        // once hideTrackingNotification or a newer toast clears the field.
                        Handlers.postOnMainHandler(this, 500);
                    }
                }
        );
    }

    /**
     * Safe to call repeatedly; clearing the field also stops the countdown runnable on its next
     * tick.
     */
    public void hideTrackingNotification() {
        if (trackingToast == null) {
            return;
        }

        trackingToast.remove();
        trackingToast = null;
    }

    /**
     * In expert mode the raw view position is sent; otherwise it is converted to video-frame
     * points first. Failure is logged and an alert is shown on the main thread, and the success
     * completion is then not called.
     */
    private void prepareAnchor3D(
            String shapeUniqueID,
            Point position,
            Blocks.SuccessBlock<ModelShape.Trackable> completion
    ) {
        unwrapObjectAndExecuteBlock(
                delegate,
                delegate -> {
                    final String tag = Logger.tagForObject(this);
                    final Point correctedPosition = isExpertModeActive() ? position : getPointInStreamDrawingBounds(position);

                    delegate.prepareAnchor3D(
                            this,
                            shapeUniqueID,
                            correctedPosition,
                            new Blocks.Completion<>(completion, error -> {
                                // The tag is taken before the asynchronous call so the log line
                                // names this view even though it runs later.
                                Logger.logError(tag, "Failed to prepare anchor3D.", error);

                                runOnMainHandler(() -> {
                                    final Context context = getContext();

                                    DialogManager.presentAlert(
                                            context.getString(R.string.general_error),
                                            context.getString(R.string.ar_immersion_failed),
                                            null,
                                            new Dialogs.Button(context.getString(R.string.general_ok)),
                                            null,
                                            4000,
                                            DialogManager.DEFAULT_ERROR_PRIORITY
                                    );
                                });
                            })
                    );
                }
        );
    }

    /**
     * Unlike prepareAnchor3D the position is passed without conversion; on failure the same
     * log-and-alert path runs and the success completion is not called.
     */
    private void raycastPoint(
            String shapeUniqueID,
            Point position,
            Blocks.SuccessBlock<Point3D> completion
    ) {
        unwrapObjectAndExecuteBlock(
                delegate,
                delegate -> {
                    final String tag = Logger.tagForObject(this);

                    delegate.raycastPoint(
                            this,
                            shapeUniqueID,
                            position,
                            new Blocks.Completion<>(completion, error -> {
                                Logger.logError(tag, "Failed to raycast point.", error);

                                runOnMainHandler(() -> {
                                    final Context context = getContext();

                                    DialogManager.presentAlert(
                                            context.getString(R.string.general_error),
                                            context.getString(R.string.ar_immersion_failed),
                                            null,
                                            new Dialogs.Button(context.getString(R.string.general_ok)),
                                            null,
                                            4000,
                                            DialogManager.DEFAULT_ERROR_PRIORITY
                                    );
                                });
                            })
                    );
                }
        );
    }

    /**
     * Single exit for shapes leaving the view; with no delegate the shape is dropped.
     */
    private void sendShape(FlatShape shape) {
        unwrapObjectAndExecuteBlock(
                delegate,
                delegate -> delegate.onSendShape(
                        this,
                        shape
                )
        );
    }

    /**
     * The arrow is begun only if its drawable loads; otherwise the scroll gesture carries on with
     * no shape being drawn.
     */
    private void createArrowShape(Point position) {
        final Drawable drawable = AppResources.getDrawable(
                getContext(),
                R.drawable.assistance_drawing_arrow_straight,
                true
        );

        if (drawable != null) {
            getShapeCreator().beginArrow(position, drawable);
        }
    }

    private void createBlinkShapeIfSupported(Point position) {
        if (isBlinkShapeSupported) {
            getShapeCreator().createBlink(position);
        }
    }

    /**
     * Resolves the drawable for the current tool; a tool without an image or a drawable that fails
     * to load leaves no shape.
     */
    private void createImageShape(Point position, boolean isAnimated) {
        final Integer drawableID = getImageShapeDrawableIDForCurrentTool();

        if (drawableID == null) {
            return;
        }

        final Drawable drawable = AppResources.getDrawable(getContext(), drawableID, true);

        if (drawable != null) {
            createImageShape(position, drawableID, drawable, isAnimated);
        }
    }

    /**
     * The color-filter flag is computed from the current tool: alarm images keep their own colors,
     * spinning arrows are filtered.
     */
    private void createImageShape(Point position, int drawableID, Drawable drawable, boolean isAnimated) {
        final ShapeCreator<?> shapeCreator = getShapeCreator();

        shapeCreator.beginImage(
                position,
                drawableID,
                drawable,
                isImageShapeForCurrentToolColorFiltered()
        );

        // For taps the image is ended at once at the same point; for scrolls it stays open for
        // resizeImage and endImage.
        if (isAnimated) {
            shapeCreator.endImage(position);
        }
    }

    private void createLivePointerShapeIfSupported(Point position) {
        if (isLivePointerShapeSupported) {
            shape2DCreator.beginLivePointer(position);
        }
    }

    /**
     * The drawable is built from the current value as text, not from a resource; beyond
     * COUNT_DIGITS no shape is made. Example: with the value at 10 the call returns without
     * drawing.
     */
    private void createNumberShape(Point position, boolean isAnimated) {
        if (this.currentNumberShapeValue > COUNT_DIGITS) {
            return;
        }

        final Drawable drawable = TextDrawableFactory.getTextDrawable(
                String.valueOf(this.currentNumberShapeValue)
        );
        if (drawable != null) {
            createSymbolShape(position, this.currentNumberShapeValue, drawable, isAnimated);
        }
    }

    /**
     * Same lookup and load as createImageShape, but the shape is begun as a symbol, which takes no
     * color-filter flag.
     */
    private void createSymbolShape(Point position, boolean isAnimated) {
        final Integer drawableID = getImageShapeDrawableIDForCurrentTool();

        if (drawableID == null) {
            return;
        }

        final Drawable drawable = AppResources.getDrawable(getContext(), drawableID, true);

        if (drawable != null) {
            createSymbolShape(position, drawableID, drawable, isAnimated);
        }
    }

    /**
     * Tapped symbols end immediately at the tap point; scrolled symbols stay open for resizeSymbol
     * and endSymbol.
     */
    private void createSymbolShape(Point position, int drawableID, Drawable drawable, boolean isAnimated) {
        final ShapeCreator<?> shapeCreator = getShapeCreator();

        shapeCreator.beginSymbol(position, drawableID, drawable);

        if (isAnimated) {
            shapeCreator.endSymbol(position);
        }
    }

    /**
     * Returns null for tools with no image, including the digit mark, whose drawable is generated
     * instead.
     */
    @DrawableRes
    private Integer getImageShapeDrawableIDForCurrentTool() {
        final Tool activeTool = getActiveTool();

        if (activeTool == null) {
            return null;
        }

        switch (activeTool) {
            case ALARM_CIRCLE_BOOTS:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_boots_on_image;
            case ALARM_CIRCLE_EAR_PROTECTION:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_ear_protection_on_image;
            case ALARM_CIRCLE_EYE_PROTECTION:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_eye_protection_on_image;
            case ALARM_CIRCLE_GLOVES:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_circle_gloves_on_image;
            case ALARM_RECT_HARMFUL:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_harmful_on_image;
            case ALARM_RECT_TOXIC:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_rect_toxic_on_image;
            case ALARM_TRIANGLE_DANGER_1:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_1_on_image;
            case ALARM_TRIANGLE_DANGER_2:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_danger_2_on_image;
            case ALARM_TRIANGLE_FALLING:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_falling_on_image;
            case ALARM_TRIANGLE_FLAMMABLE:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_flammable_on_image;
            case ALARM_TRIANGLE_HIGH_VOLTAGE:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_high_voltage_on_image;
            case ALARM_TRIANGLE_HOT_SURFACE:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_hot_surface_on_image;
            case ALARM_TRIANGLE_TRIPPING:
                return R.drawable.assistance_toolbar_button_drawing_tool_alarm_triangle_tripping_on_image;
            case ARROW_SPINNING_CLOCKWISE:
                return R.drawable.assistance_drawing_arrow_spinning_clockwise;
            case ARROW_SPINNING_COUNTERCLOCKWISE:
                return R.drawable.assistance_drawing_arrow_spinning_counterclockwise;
            case SHAPES_QUESTION_MARK:
                return R.drawable.assistance_toolbar_button_drawing_tool_shape_question_mark_on_image;
            case SHAPES_V:
                return R.drawable.assistance_toolbar_button_drawing_tool_shape_v_on_image;
            case SHAPES_X:
                return R.drawable.assistance_toolbar_button_drawing_tool_shape_x_on_image;
            default:
                return null;
        }
    }

    /**
     * Only the thirteen alarm tools are drawn unfiltered; every other tool, including one with no
     * image, yields true, while no tool yields false.
     */
    private boolean isImageShapeForCurrentToolColorFiltered() {
        final Tool activeTool = getActiveTool();

        if (activeTool == null) {
            return false;
        }

        switch (activeTool) {
            case ALARM_CIRCLE_BOOTS:
            case ALARM_CIRCLE_EAR_PROTECTION:
            case ALARM_CIRCLE_EYE_PROTECTION:
            case ALARM_CIRCLE_GLOVES:
            case ALARM_RECT_HARMFUL:
            case ALARM_RECT_TOXIC:
            case ALARM_TRIANGLE_DANGER_1:
            case ALARM_TRIANGLE_DANGER_2:
            case ALARM_TRIANGLE_FALLING:
            case ALARM_TRIANGLE_FLAMMABLE:
            case ALARM_TRIANGLE_HIGH_VOLTAGE:
            case ALARM_TRIANGLE_HOT_SURFACE:
            case ALARM_TRIANGLE_TRIPPING:
                return false;
            default:
                return true;
        }
    }
}
