package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.Matrix;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * Base class for shapes drawn on a flat surface, optionally anchored in augmented reality space.
 */
public abstract class FlatShape extends Shape {
	/**
	 * Default <code>borderWidth</code>.
	 */
	public static final int BORDER_WIDTH = 1;

	/**
	 * The anchor of this shape in augmented reality space.
	 *
	 * @see Geometry.Point3D
	 */
	private Geometry.Point3D arAnchor;
	/**
	 * The projection of <code>arAnchor</code> from <strong>3D</strong> space onto the <strong>2D</strong> drawing surface, in points.
	 *
	 * @see #arAnchor
	 * @see #arViewProjectionMatrix
	 */
	private Geometry.Point arAnchorProjection;

	/**
	 * The view-projection matrix used to project <code>arAnchor</code> onto the drawing surface.
	 *
	 * @see Geometry.Point3D
	 */
	private float[] arViewProjectionMatrix;

	/**
	 * The <code>Rect</code> that {@link #draw draw} will treat as its marker for bounds.
	 * Subclasses of <code>FlatShape</code> must honor this <code>Rect</code> and draw within this boundary.
	 */
	private Geometry.Rect drawingBounds;

	/**
	 * <code>borderWidth</code>
	 *
	 * @see #getBorderWidth
	 * @see #setBorderWidth
	 */
	private int borderWidth = BORDER_WIDTH;

	/**
	 * The {@link WeakReference} to a {@link Delegate}.
	 */
	private WeakReference<Delegate> delegate;

	/**
	 * The primary {@link Paint} for drawing.
	 */
	protected final ParameterizedLazy<Paint, FlatShape> primaryPaint;

	/**
	 * <code>primaryColor</code>
	 *
	 * @see #getPrimaryColor
	 * @see #setPrimaryColor
	 */
	private Integer primaryColor;

	/**
	 * The secondary {@link Paint} for drawing.
	 */
	protected final ParameterizedLazy<Paint, FlatShape> secondaryPaint;

	/**
	 * <code>secondaryColor</code>
	 *
	 * @see #getSecondaryColor
	 * @see #setSecondaryColor
	 */
	private Integer secondaryColor;

	/**
	 * Initializes with defaults.
	 */
	public FlatShape(String uniqueID) {
		super(uniqueID);

		// Paints are created lazily on first use and are then reused, so a subclass override of
		// preparePrimaryPaint or prepareSecondaryPaint runs once per instance, not once per draw.
		primaryPaint = ParameterizedLazy.newInstance(FlatShape::preparePrimaryPaint);
		secondaryPaint = ParameterizedLazy.newInstance(FlatShape::prepareSecondaryPaint);

		// Starts at RECT_ZERO rather than null, so setDrawingBounds can call equals on the old
		// value and the relative conversions never see a null rect.
		drawingBounds = Geometry.RECT_ZERO;
	}

	/**
	 * <code>borderWidth</code>
	 *
	 * @see #setBorderWidth
	 */
	public int getBorderWidth() {
		return borderWidth;
	}

	/**
	 * Sets <code>borderWidth</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param borderWidth <code>borderWidth</code>
	 * @see #getBorderWidth
	 */
	public void setBorderWidth(int borderWidth) {
		// Skipping equal values keeps redundant repaint requests from reaching the delegate.
		if (borderWidth == this.borderWidth) {
			return;
		}

		this.borderWidth = borderWidth;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * Returns {@link #getPrimaryColor} or a non-<code>null</code> default.
	 */
	protected Integer getPreparedPrimaryColor() {
		// A null primaryColor means "use the default"; it draws as white.
		return Utilities.replaceIfNull(getPrimaryColor(), Color.WHITE);
	}

	/**
	 * Returns {@link #getSecondaryColor} or a non-<code>null</code> default.
	 */
	protected Integer getPreparedSecondaryColor() {
		// A null secondaryColor means "use the default"; it draws as black.
		return Utilities.replaceIfNull(getSecondaryColor(), Color.BLACK);
	}

	/**
	 * <code>primaryColor</code>
	 *
	 * @see #setPrimaryColor
	 */
	public Integer getPrimaryColor() {
		return primaryColor;
	}

	/**
	 * Sets <code>primaryColor</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param primaryColor <code>primaryColor</code>
	 * @see #getPrimaryColor
	 */
	public void setPrimaryColor(Integer primaryColor) {
		if (Utilities.areObjectsEqual(this.primaryColor, primaryColor)) {
			return;
		}

		this.primaryColor = primaryColor;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * <code>secondaryColor</code>
	 *
	 * @see #setSecondaryColor
	 */
	public Integer getSecondaryColor() {
		return secondaryColor;
	}

	/**
	 * Sets <code>secondaryColor</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param secondaryColor <code>secondaryColor</code>
	 * @see #getSecondaryColor
	 */
	public void setSecondaryColor(Integer secondaryColor) {
		if (Utilities.areObjectsEqual(this.secondaryColor, secondaryColor)) {
			return;
		}

		this.secondaryColor = secondaryColor;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * Whether this shape has no AR anchor. That is, the returned value is the inverse of <code>isShape3D</code>. If <code>true</code>, then this shape is drawn whenever its bounds intersect the canvas bounds.
	 *
	 * @see #isShape3D
	 */
	public boolean isShape2D() {
		return getARAnchor() == null;
	}

	/**
	 * Whether this shape has an AR anchor. That is, the returned value is the inverse of <code>isShape2D</code>. If <code>true</code>, then this shape will only be drawn when its <code>getARAnchor</code> has a non-<code>null</code> projection onto the drawing surface.
	 *
	 * @see #isShape2D
	 */
	public boolean isShape3D() {
		return !isShape2D();
	}

	/**
	 * The absolute anchor point of this shape. The base implementation returns {@link Geometry#POINT_ZERO}.
	 */
	public Geometry.Point getAbsoluteAnchor() {
		return Geometry.POINT_ZERO;
	}

	/**
	 * The difference between the projection of this shape's <code>getARAnchor</code> and the value of <code>getAbsoluteAnchor</code>.
	 * Returns {@link Geometry#SIZE_ZERO} when there is no AR anchor.
	 */
	public Geometry.Size getAbsoluteAnchorOffset() {
		if (getARAnchor() == null) {
			return Geometry.SIZE_ZERO;
		}

		Geometry.Point absoluteAnchor = getAbsoluteAnchor();
		// An anchor can be set while the matrix is still null, which leaves the projection null;
		// it then counts as the origin, so the offset becomes the negated absolute anchor.
		Geometry.Point arAnchorProjection = Utilities.replaceIfNull(getARAnchorProjection(), Geometry.POINT_ZERO);

		// Example: a projection of (120, 80) and an absolute anchor of (100, 50) give an offset of
		// (20, 30).
		return new Geometry.Size(arAnchorProjection.getX() - absoluteAnchor.getX(), arAnchorProjection.getY() - absoluteAnchor.getY());
	}

	/**
	 * Alias for <code>getDrawingBounds</code> because in the base implementation, they are the same thing.
	 */
	public Geometry.Rect getBounds() {
		return getDrawingBounds();
	}

	/**
	 * @see #setARAnchor
	 */
	public Geometry.Point3D getARAnchor() {
		return arAnchor;
	}

	/**
	 * @param arAnchor New <code>arAnchor</code>.
	 */
	public void setARAnchor(Geometry.Point3D arAnchor) {
		// The projection is recomputed only when the anchor actually changes; a repaint follows
		// only if the projection differs.
		if (Utilities.areObjectsEqual(arAnchor, this.arAnchor)) {
			return;
		}

		this.arAnchor = arAnchor;
		updateARAnchorProjection();
	}

	/**
	 * @see #setARViewProjectionMatrix
	 */
	public float[] getARViewProjectionMatrix() {
		return arViewProjectionMatrix;
	}

	/**
	 * @param arViewProjectionMatrix The new <code>arViewProjectionMatrix</code> value.
	 * @see #getARViewProjectionMatrix
	 */
	public void setARViewProjectionMatrix(float[] arViewProjectionMatrix) {
		// Arrays compare by reference here, so refilling the same array in place is treated as
		// unchanged and the projection goes stale; pass a new array for each frame.
		if (Utilities.areObjectsEqual(arViewProjectionMatrix, this.arViewProjectionMatrix)) {
			return;
		}

		this.arViewProjectionMatrix = arViewProjectionMatrix;
		updateARAnchorProjection();
	}

	/**
	 * @see #drawingBounds
	 */
	@SuppressWarnings("JavadocReference")
	public Geometry.Rect getDrawingBounds() {
		return drawingBounds;
	}

	/**
	 * @param drawingBounds The new <code>drawingBounds</code> value.
	 * @see #drawingBounds
	 */
	@SuppressWarnings("JavadocReference")
	public void setDrawingBounds(@SuppressWarnings("SameParameterValue") Geometry.Rect drawingBounds) {
		Geometry.Rect oldBounds = this.drawingBounds;
		// oldBounds is never null because the field starts at RECT_ZERO, but a null argument would
		// be stored and make the next call throw.
		if (oldBounds.equals(drawingBounds)) {
			return;
		}

		this.drawingBounds = drawingBounds;
		// The field is assigned before the hook runs, so overrides that read getDrawingBounds
		// already see the new value.
		drawingBoundsDidChange(drawingBounds, oldBounds);
	}

	public Geometry.Point getRelativeAnchor() {
		return Geometry.POINT_ZERO;
	}

	/**
	 * @see #setDelegate
	 */
	public Delegate getDelegate() {
		// The delegate is held weakly so a shape never keeps its owner alive; this returns null
		// once the owner has been collected.
		return Utilities.unwrapObject(delegate);
	}

	/**
	 * @param delegate New <code>delegate</code> value.
	 * @see #getDelegate
	 */
	public void setDelegate(Delegate delegate) {
		this.delegate = Utilities.weakWrapObject(delegate);
	}

	@Override
	protected void copyProperties(Shape shape) {
		// Anything that is not a FlatShape is ignored, so copying from an unrelated Shape leaves
		// every field unchanged.
		FlatShape flatShape = Utilities.filterByType(shape, FlatShape.class);
		if (flatShape == null) {
			return;
		}

		// Values are assigned directly, so both shapes share the matrix array and the other
		// objects. The delegate is not copied and no repaint is sent.
		this.arAnchor = flatShape.arAnchor;
		this.arAnchorProjection = flatShape.arAnchorProjection;
		this.arViewProjectionMatrix = flatShape.arViewProjectionMatrix;
		this.borderWidth = flatShape.borderWidth;
		this.drawingBounds = flatShape.drawingBounds;
		this.primaryColor = flatShape.primaryColor;
		this.secondaryColor = flatShape.secondaryColor;
	}

	/**
	 * A hook for performing operations when {@link #drawingBounds} changed. By default, this calls {@link #notifyDelegateOnRectNeedsDisplay} for the old and new bounds.
	 *
	 * @param newBounds New value of <code>drawingBounds</code>.
	 * @param oldBounds Old value of <code>drawingBounds</code>.
	 */
	protected void drawingBoundsDidChange(Geometry.Rect newBounds, Geometry.Rect oldBounds) {
		// Both rects are invalidated, so the area the shape left is cleared as well as the area it
		// now covers.
		notifyDelegateOnRectNeedsDisplay(oldBounds);
		notifyDelegateOnRectNeedsDisplay(newBounds);
	}

	/**
	 * Returns a new anti-aliased {@link Paint}.
	 */
	protected Paint preparePaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		return paint;
	}

	/**
	 * Returns the original value of {@link #preparePaint}.
	 *
	 * @see #primaryPaint
	 */
	protected Paint preparePrimaryPaint() {
		return preparePaint();
	}

	/**
	 * Returns the original value of {@link #preparePaint}.
	 *
	 * @see #secondaryPaint
	 */
	protected Paint prepareSecondaryPaint() {
		return preparePaint();
	}

	/**
	 * Updates {@link #arAnchorProjection}. To <code>null</code>, if <code>arAnchor</code> or <code>arViewProjectionMatrix</code> is <code>null</code>. Otherwise, projects <code>arAnchor</code> with the matrix, divides by <code>w</code> and converts the result from pixels to points.
	 */
	private void updateARAnchorProjection() {
		Geometry.Point3D arAnchor = this.arAnchor;
		float[] arViewProjectionMatrix = this.arViewProjectionMatrix;

		if (arAnchor == null || arViewProjectionMatrix == null) {
			setARAnchorProjection(null);
			return;
		}

		// w = 1 turns the anchor into a homogeneous point, so the translation in the matrix
		// applies.
		final float[] homogeneousVector = {arAnchor.getX(), arAnchor.getY(), arAnchor.getZ(), 1.0f};
		final float[] windowVector = new float[4];
		// Matrix.multiplyMV expects the 4x4 matrix in column-major order.
		Matrix.multiplyMV(windowVector, 0, arViewProjectionMatrix, 0, homogeneousVector, 0);
		// Dividing by w is the perspective divide. If w is 0 the result is infinite or NaN, and a
		// point behind the camera can project to a mirrored position.
		final float w = windowVector[3];
		final Context context = AppRoot.getSharedContext();
		// The result is converted from pixels to points, so every shape coordinate stays in
		// points; drawing converts back to pixels.
		final float x = Utilities.getPointsFromPixels(context, windowVector[0] / w);
		final float y = Utilities.getPointsFromPixels(context, windowVector[1] / w);
		setARAnchorProjection(new Geometry.Point(x, y));
	}

	/**
	 * @param arAnchorProjection The new <code>arAnchorProjection</code> value. Triggers {@link #notifyDelegateOnNeedsDisplay} if the value is different.
	 * @see #arAnchorProjection
	 */
	@SuppressWarnings("JavadocReference")
	private void setARAnchorProjection(Geometry.Point arAnchorProjection) {
		if (Utilities.areObjectsEqual(arAnchorProjection, this.arAnchorProjection)) {
			return;
		}

		this.arAnchorProjection = arAnchorProjection;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * @see #arAnchorProjection
	 */
	@SuppressWarnings("JavaDocReference")
	public Geometry.Point getARAnchorProjection() {
		return arAnchorProjection;
	}

	/**
	 * Draws this shape if its {@link #getBounds bounds} intersect <code>canvasBounds</code> and it is either 2D or has a projected AR anchor.
	 *
	 * @param canvasBounds The rect defining a bound for drawing.
	 * @see #getBounds
	 */
	public void drawIfNeeded(Context context, Canvas canvas, Geometry.Rect canvasBounds) {
		// Shapes whose bounds miss the canvas are skipped before any anchor checks.
		Geometry.Rect intersection = Geometry.Rect.getIntersection(getBounds(), canvasBounds);
		if (intersection == null) {
			return;
		}

		// A 3D shape whose projection is still null (no matrix yet) is not drawn at all, rather
		// than drawn at the origin.
		if (this.isShape2D() || this.getARAnchorProjection() != null) {
			this.draw(context, canvas);
		}
	}

	/**
	 * Draws this shape on the given {@link Canvas}.
	 *
	 * @param canvas The canvas to draw on.
	 */
	protected abstract void draw(Context context, Canvas canvas);

	/**
	 * Triggers {@link #notifyDelegateOnRectNeedsDisplay} with {@link #getBounds}.
	 */
	protected void notifyDelegateOnNeedsDisplay() {
		notifyDelegateOnRectNeedsDisplay(getBounds());
	}

	/**
	 * Triggers {@link Delegate#onRectNeedsDisplay} with <code>this</code> and <code>rect</code> to {@link #getDelegate}, if possible.
	 *
	 * @param rect The rect that needs to refresh.
	 */
	protected void notifyDelegateOnRectNeedsDisplay(Geometry.Rect rect) {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			delegate.onRectNeedsDisplay(this, rect);
		}
	}

	/**
	 * Converts a relative point, expressed in percentages of <code>bounds</code>, to an absolute point. A zero-sized dimension of <code>bounds</code> maps to its origin.
	 *
	 * @param point  A relative point in terms of <code>0.0</code> to <code>100.0</code>.
	 * @param bounds The rect the point is relative to.
	 * @return An absolute point.
	 */
	public static Geometry.Point absoluteFromRelativePoint(Geometry.Point point, Geometry.Rect bounds) {
		Geometry.Point boundsOrigin = bounds.getOrigin();

		Geometry.Size boundsSize = bounds.getSize();
		float width = boundsSize.getWidth();
		float height = boundsSize.getHeight();

		// Float.compare treats -0.0 as different from 0.0, so only a positive zero width takes the
		// guard.
		float absoluteXDifference =
				Float.compare(width, 0.0f) == 0 ?
				0 :
				point.getX() / 100.0f * width;
		float absoluteX = boundsOrigin.getX() + absoluteXDifference;

		float absoluteYDifference =
				Float.compare(height, 0.0f) == 0 ?
				0 :
				point.getY() / 100.0f * height;
		float absoluteY = boundsOrigin.getY() + absoluteYDifference;

		Geometry.Point absolutePoint = new Geometry.Point(absoluteX, absoluteY);

		return absolutePoint;
	}

	/**
	 * Converts a <code>rect</code> from relative to absolute, using {@link #absoluteFromRelativeSize} and {@link #absoluteFromRelativePoint}, within the passed bounds.
	 *
	 * @param rect       Relative rect.
	 * @param boundsRect The absolute bounds in which the <code>rect</code> exists.
	 */
	public static Geometry.Rect absoluteFromRelativeRect(Geometry.Rect rect, Geometry.Rect boundsRect) {
		Geometry.Point absoluteOrigin = absoluteFromRelativePoint(rect.getOrigin(), boundsRect);
		Geometry.Size absoluteSize = absoluteFromRelativeSize(rect.getSize(), boundsRect);
		Geometry.Rect absoluteRect = new Geometry.Rect(absoluteOrigin, absoluteSize);

		return absoluteRect;
	}

	/**
	 * Converts a relative size, expressed in percentages of <code>boundsRect</code>, to an absolute size.
	 *
	 * @param size The relative size.
	 * @return The absolute size.
	 */
	public static Geometry.Size absoluteFromRelativeSize(Geometry.Size size, Geometry.Rect boundsRect) {
		// The size is treated as a relative point and the bounds origin is subtracted, leaving
		// only the scaled width and height. For example, a size of (50, 25) in bounds of size
		// 200x100 gives 100x25.
		Geometry.Point absoluteEnd = absoluteFromRelativePoint(new Geometry.Point(size.getWidth(), size.getHeight()), boundsRect);
		Geometry.Point absoluteStart = boundsRect.getOrigin();
		Geometry.Size absoluteSize = new Geometry.Size(absoluteEnd.getX() - absoluteStart.getX(), absoluteEnd.getY() - absoluteStart.getY());

		return absoluteSize;
	}

	/**
	 * Converts an absolute point to a point relative to the given bounds, in percentages. A zero-sized dimension of <code>bounds</code> maps to <code>0</code>.
	 *
	 * @param point  An absolute point.
	 * @param bounds The bounds in which <code>point</code> exists.
	 * @return A relative point.
	 */
	public static Geometry.Point relativeFromAbsolutePoint(Geometry.Point point, Geometry.Rect bounds) {
		Geometry.Point boundsOrigin = bounds.getOrigin();

		Geometry.Size boundsSize = bounds.getSize();
		float width = boundsSize.getWidth();
		float height = boundsSize.getHeight();

		float xDifference = point.getX() - boundsOrigin.getX();
		float relativeX = Float.compare(width, 0.0f) == 0 ?
				                  0 :
				                  xDifference * 100.0f / width;

		float yDifference = point.getY() - boundsOrigin.getY();
		float relativeY = Float.compare(height, 0.0f) == 0 ?
				                  0 :
				                  yDifference * 100.0f / height;

		Geometry.Point relativePoint = new Geometry.Point(relativeX, relativeY);

		return relativePoint;
	}

	/**
	 * Converts a <code>rect</code> from absolute to relative, using {@link #relativeFromAbsoluteSize} and {@link #relativeFromAbsolutePoint}, within the passed bounds.
	 *
	 * @param rect   Absolute rect.
	 * @param bounds The bounds in which the <code>rect</code> exists.
	 */
	protected static Geometry.Rect relativeFromAbsoluteRect(Geometry.Rect rect, Geometry.Rect bounds) {
		Geometry.Point relativeOrigin = relativeFromAbsolutePoint(rect.getOrigin(), bounds);
		Geometry.Size relativeSize = relativeFromAbsoluteSize(rect.getSize(), bounds);
		Geometry.Rect relativeRect = new Geometry.Rect(relativeOrigin, relativeSize);

		return relativeRect;
	}

	/**
	 * Converts an absolute size to a size relative to the given bounds, in percentages.
	 *
	 * @param size An absolute size.
	 * @return A relative size.
	 */
	public static Geometry.Size relativeFromAbsoluteSize(Geometry.Size size, Geometry.Rect bounds) {
		Geometry.Point boundsOrigin = bounds.getOrigin();
		// The origin is added here because relativeFromAbsolutePoint subtracts it again, leaving
		// just size * 100 / boundsSize.
		float absoluteWidth = boundsOrigin.getX() + size.getWidth();
		float absoluteHeight = boundsOrigin.getY() + size.getHeight();

		Geometry.Point absolutePoint = relativeFromAbsolutePoint(new Geometry.Point(absoluteWidth, absoluteHeight), bounds);
		Geometry.Size relativeSize = new Geometry.Size(absolutePoint.getX(), absolutePoint.getY());

		return relativeSize;
	}

	/**
	 * Calls {@link #absoluteFromRelativePoint} with {@link #getDrawingBounds} as bounds.
	 *
	 * @param point A relative point.
	 * @return An absolute point.
	 */
	protected Geometry.Point absoluteFromRelativePoint(Geometry.Point point) {
		return absoluteFromRelativePoint(point, this.getDrawingBounds());
	}

	/**
	 * Calls {@link #absoluteFromRelativeRect} with {@link #getDrawingBounds} as <code>boundsRect</code>.
	 *
	 * @param rect A relative rect.
	 * @return An absolute rect.
	 */
	protected Geometry.Rect absoluteFromRelativeRect(Geometry.Rect rect) {
		return absoluteFromRelativeRect(rect, this.getDrawingBounds());
	}

	/**
	 * Calls {@link #absoluteFromRelativeSize} with {@link #getDrawingBounds} as <code>boundsRect</code>.
	 *
	 * @param size A relative size.
	 * @return An absolute size.
	 */
	@SuppressWarnings("unused")
	protected Geometry.Size absoluteFromRelativeSize(Geometry.Size size) {
		return absoluteFromRelativeSize(size, this.getDrawingBounds());
	}

	/**
	 * Performs component-wise addition on <code>origin</code> and <code>offset</code>.
	 *
	 * @param origin A point to be adjusted by <code>offset</code>.
	 * @param offset An offset to adjust <code>origin</code>.
	 */
	protected Geometry.Point absolutePointWithOffset(Geometry.Point origin, Geometry.Size offset) {
		// This only translates; the size in absoluteRectWithOffset is unchanged.
		return new Geometry.Point(origin.getX() + offset.getWidth(), origin.getY() + offset.getHeight());
	}

	/**
	 * Performs component-wise addition on <code>rect</code> and <code>offset</code>. The <code>size</code> of <code>rect</code> is left intact.
	 *
	 * @param rect   A rect to be adjusted by <code>offset</code>.
	 * @param offset An offset to adjust <code>rect</code>.
	 */
	protected Geometry.Rect absoluteRectWithOffset(Geometry.Rect rect, Geometry.Size offset) {
		return new Geometry.Rect(absolutePointWithOffset(rect.getOrigin(), offset), rect.getSize());
	}

	/**
	 * Calls {@link #relativeFromAbsolutePoint} with {@link #getDrawingBounds} as bounds.
	 *
	 * @param point An absolute point.
	 * @return A relative point.
	 */
	protected Geometry.Point relativeFromAbsolutePoint(Geometry.Point point) {
		return relativeFromAbsolutePoint(point, this.getDrawingBounds());
	}

	/**
	 * Calls {@link #relativeFromAbsoluteRect} with {@link #getDrawingBounds} as bounds.
	 *
	 * @param rect An absolute rect.
	 * @return A relative rect.
	 */
	protected Geometry.Rect relativeFromAbsoluteRect(Geometry.Rect rect) {
		return relativeFromAbsoluteRect(rect, this.getDrawingBounds());
	}

	/**
	 * Calls {@link #relativeFromAbsoluteSize} with {@link #getDrawingBounds} as bounds.
	 *
	 * @param size An absolute size.
	 * @return A relative size.
	 */
	@SuppressWarnings("unused")
	protected Geometry.Size relativeFromAbsoluteSize(Geometry.Size size) {
		return relativeFromAbsoluteSize(size, this.getDrawingBounds());
	}

	/**
	 * Provides a conduit from a {@link FlatShape} to its owner.
	 */
	public interface Delegate {
		/**
		 * Invoked by {@link #notifyDelegateOnRectNeedsDisplay}.
		 *
		 * @param rectNeedsDisplay The rect of <code>shape</code> that needs to refresh.
		 */
		void onRectNeedsDisplay(FlatShape shape, Geometry.Rect rectNeedsDisplay);
	}
}
