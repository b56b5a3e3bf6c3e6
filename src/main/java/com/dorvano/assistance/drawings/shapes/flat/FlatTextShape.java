package com.dorvano.assistance.drawings.shapes.flat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dorvano.assistance.drawings.shapes.Shape;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

/**
 * Draws a string.
 */
public class FlatTextShape extends FlatShape {
	/**
	 * Default <code>fontSize</code>.
	 */
	public static final int FONT_SIZE = 16;

	/**
	 * {@link Paint} for drawing the background of this {@link Shape}.
	 */
	private final ParameterizedLazy<Paint, FlatTextShape> backgroundPaint;
	/**
	 * <code>backgroundColor</code>.
	 * <p>
	 * Falls back to black when <code>null</code>.
	 *
	 * @see #getBackgroundColor
	 * @see #setBackgroundColor
	 */
	private Integer backgroundColor;

	/**
	 * <code>fontSize</code>.
	 */
	private int fontSize;
	/**
	 * <code>padding</code>.
	 */
	private Geometry.EdgeInsets padding;
	/**
	 * <code>text</code>.
	 */
	private String text;
	/**
	 * <code>typeface</code>.
	 *
	 * @see #getTypeface
	 * @see #setTypeface
	 */
	private Typeface typeface;
	/**
	 * <code>absolutePosition</code>.
	 * <p>
	 * Defaults to {@link Geometry#POINT_ZERO}.
	 */
	private Geometry.Point absolutePosition;
	/**
	 * <code>relativePosition</code>.
	 * <p>
	 * Defaults to {@link Geometry#POINT_ZERO}.
	 */
	private Geometry.Point relativePosition;

	/**
	 * Sets <code>uniqueID</code> and defaults <code>absolutePosition</code> and <code>relativePosition</code> to {@link Geometry#POINT_ZERO}.
	 */
	public FlatTextShape(String uniqueID) {
		super(uniqueID);
		this.backgroundPaint = ParameterizedLazy.newInstance(FlatTextShape::prepareBackgroundPaint);

		this.fontSize = FlatTextShape.FONT_SIZE;
		// The default padding is 5 points on every edge. Padding must not be null, because
		// setPadding and draw dereference it.
		this.padding = new Geometry.EdgeInsets(5.0f);
		// The text starts empty; setText compares null-safely, so null may be passed in.
		this.text = "";
		this.absolutePosition = Geometry.POINT_ZERO;
		this.relativePosition = Geometry.POINT_ZERO;
	}

	/**
	 * <code>backgroundColor</code>.
	 *
	 * @see #setBackgroundColor
	 */
	@SuppressWarnings("unused")
	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets <code>backgroundColor</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param backgroundColor New value for <code>backgroundColor</code>, or <code>null</code> to fall back to black.
	 * @see #getBackgroundColor
	 */
	public void setBackgroundColor(Integer backgroundColor) {
		if (Utilities.areObjectsEqual(this.backgroundColor, backgroundColor)) {
			return;
		}

		this.backgroundColor = backgroundColor;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * <code>fontSize</code>.
	 *
	 * @see #setFontSize
	 */
	@SuppressWarnings("unused")
	public int getFontSize() {
		return fontSize;
	}

	/**
	 * Sets <code>fontSize</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param fontSize New value for <code>fontSize</code>.
	 * @see #getFontSize
	 */
	public void setFontSize(int fontSize) {
		if (this.fontSize == fontSize) {
			return;
		}

		this.fontSize = fontSize;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * <code>padding</code>.
	 *
	 * @see #setPadding
	 */
	@SuppressWarnings("unused")
	public Geometry.EdgeInsets getPadding() {
		return padding;
	}

	/**
	 * Sets <code>padding</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param padding New value for <code>padding</code>.
	 * @see #getPadding
	 */
	@SuppressWarnings("unused")
	public void setPadding(Geometry.EdgeInsets padding) {
		if (this.padding.equals(padding)) {
			return;
		}

		this.padding = padding;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * Returns {@link #getBackgroundColor} or a non-<code>null</code> default.
	 */
	private Integer getPreparedBackgroundColor() {
		// A null backgroundColor draws as black.
		return Utilities.replaceIfNull(getBackgroundColor(), Color.BLACK);
	}

	/**
	 * <code>text</code>.
	 */
	@SuppressWarnings("unused")
	public String getText() {
		return text;
	}

	/**
	 * Sets <code>text</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param text New value for <code>text</code>.
	 */
	public void setText(String text) {
		if (Utilities.areObjectsEqual(this.text, text)) {
			return;
		}

		this.text = text;
		notifyDelegateOnNeedsDisplay();
	}

	/**
	 * <code>typeface</code>.
	 */
	@SuppressWarnings({
			"unused",
			"WeakerAccess"
	})
	public Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Sets <code>typeface</code> and triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param typeface A {@link Typeface} to draw {@link #text}.
	 * @see #getTypeface
	 */
	@SuppressWarnings("unused")
	public void setTypeface(Typeface typeface) {
		if (Utilities.areObjectsEqual(this.typeface, typeface)) {
			return;
		}

		this.typeface = typeface;
		notifyDelegateOnNeedsDisplay();
	}

	@Override
	public Geometry.Point getAbsoluteAnchor() {
		return absolutePosition;
	}

	/**
	 * @see #setAbsolutePosition
	 */
	@SuppressWarnings("unused")
	public Geometry.Point getAbsolutePosition() {
		return absolutePosition;
	}

	/**
	 * Invokes {@link #setAbsolutePosition(Geometry.Point, boolean) <code>setAbsolutePosition</code> (<code>absolutePosition</code>, <code>true</code>)}.
	 *
	 * @param absolutePosition New value for <code>absolutePosition</code>.
	 * @see #getAbsolutePosition
	 */
	public void setAbsolutePosition(Geometry.Point absolutePosition) {
		this.setAbsolutePosition(absolutePosition, true);
	}

	/**
	 * Sets <code>absolutePosition</code> and optionally converts it to a {@link #relativePosition <code>relativePosition</code>}. Triggers {@link #notifyDelegateOnNeedsDisplay}.
	 *
	 * @param absolutePosition New value for <code>absolutePosition</code>.
	 * @param shouldUpdateRelativePosition Whether <code>relativePosition</code> should be recalculated.
	 * @see #getAbsolutePosition
	 */
	private void setAbsolutePosition(Geometry.Point absolutePosition, boolean shouldUpdateRelativePosition) {
		// The equality check also breaks the update loop: the recomputed relative position feeds
		// back into this method with shouldUpdateRelativePosition false.
		if (this.absolutePosition.equals(absolutePosition)) {
			return;
		}

		this.absolutePosition = absolutePosition;

		if (shouldUpdateRelativePosition) {
			this.updateRelativePosition();
		}

		notifyDelegateOnNeedsDisplay();
	}

	@Override
	public Geometry.Point getRelativeAnchor() {
		return relativePosition;
	}

	/**
	 * @see #setRelativePosition
	 */
	@SuppressWarnings("WeakerAccess")
	public Geometry.Point getRelativePosition() {
		return relativePosition;
	}

	/**
	 * Invokes {@link #setRelativePosition(Geometry.Point, boolean) <code>setRelativePosition</code> (<code>relativePosition</code>, <code>true</code>)}.
	 *
	 * @param relativePosition New value for <code>relativePosition</code>.
	 * @see #getRelativePosition
	 */
	public void setRelativePosition(Geometry.Point relativePosition) {
		this.setRelativePosition(relativePosition, true);
	}

	/**
	 * Sets <code>relativePosition</code> and optionally converts it to an {@link #absolutePosition <code>absolutePosition</code>}.
	 *
	 * @see #getRelativePosition
	 */
	public void setRelativePosition(Geometry.Point relativePosition, boolean shouldUpdateAbsolutePosition) {
		// The two-argument form sends no repaint when it changes only the relative value; a
		// repaint comes only from the absolute update it triggers.
		if (this.relativePosition.equals(relativePosition)) {
			return;
		}

		this.relativePosition = relativePosition;

		if (shouldUpdateAbsolutePosition) {
			this.updateAbsolutePosition();
		}
	}

	/**
	 * Returns <code>new FlatTextShape(uniqueID)</code>.
	 */
	@Override
	protected FlatShape newInstanceOfThisClass() {
		return new FlatTextShape(this.uniqueID);
	}

	@Override
	protected void copyProperties(Shape shape) {
		// The superclass copies its fields first; this class then adds its own, and only when the
		// source is also a FlatTextShape.
		super.copyProperties(shape);

		FlatTextShape textShape = Utilities.filterByType(shape, FlatTextShape.class);
		if (textShape == null) {
			return;
		}

		this.absolutePosition = textShape.absolutePosition;
		this.backgroundColor = textShape.backgroundColor;
		this.fontSize = textShape.fontSize;
		this.padding = textShape.padding;
		this.relativePosition = textShape.relativePosition;
		this.text = textShape.text;
		this.typeface = textShape.typeface;
	}

	/**
	 * Returns a {@link Paint.Style#FILL <code>Paint.Style.FILL</code>} paint for the background.
	 */
	private Paint prepareBackgroundPaint() {
		Paint paint = this.preparePaint();
		paint.setStyle(Paint.Style.FILL);

		return paint;
	}

	/**
	 * Sets the text alignment to {@link Paint.Align#LEFT <code>Paint.Align.LEFT</code>}.
	 */
	@Override
	protected Paint preparePrimaryPaint() {
		Paint paint = super.preparePrimaryPaint();
		paint.setTextAlign(Paint.Align.LEFT);

		return paint;
	}

	@Override
	protected Paint prepareSecondaryPaint() {
		Paint paint = super.prepareSecondaryPaint();
		paint.setStyle(Paint.Style.STROKE);

		return paint;
	}

	@Override
	protected void drawingBoundsDidChange(Geometry.Rect newBounds, Geometry.Rect oldBounds) {
		super.drawingBoundsDidChange(newBounds, oldBounds);

		// Relative position stays fixed when the bounds change, so the absolute position follows
		// the new bounds.
		this.updateAbsolutePosition();
	}

	/**
	 * Invokes {@link #absoluteFromRelativePoint} on <code>relativePosition</code> and assigns the result to <code>absolutePosition</code>. Triggers {@link #notifyDelegateOnNeedsDisplay} if it changed.
	 */
	private void updateAbsolutePosition() {
		this.setAbsolutePosition(this.absoluteFromRelativePoint(this.relativePosition), false);
	}

	/**
	 * Invokes {@link #relativeFromAbsolutePoint} on <code>absolutePosition</code> and assigns the result to <code>relativePosition</code>.
	 */
	private void updateRelativePosition() {
		// This can make relativePosition NaN or infinite if the bounds are non-finite. With
		// zero-sized bounds it becomes 0.
		this.setRelativePosition(this.relativeFromAbsolutePoint(this.absolutePosition), false);
	}

	/**
	 * Draws {@link #text} in {@link #fontSize} and {@link #typeface}, centered on <code>absolutePosition</code> shifted by {@link #getAbsoluteAnchorOffset}, over a padded background with a border.
	 */
	@Override
	protected void draw(Context context, Canvas canvas) {
		String text = this.getText();
		// Empty text draws nothing, not even the background or border.
		if (Strings.isEmptyString(text)) {
			return;
		}

		Paint primaryPaint = this.primaryPaint.get(this);
		primaryPaint.setColor(getPreparedPrimaryColor());
		primaryPaint.setTextSize(Utilities.getPixelsFromFontSize(context, this.fontSize));
		primaryPaint.setTypeface(this.typeface);

		Rect textRect = new Rect();
		// getTextBounds gives the ink rect relative to the baseline, so top is usually negative
		// and left can be nonzero.
		primaryPaint.getTextBounds(text, 0, text.length(), textRect);

		Geometry.Point centerAbsolutePosition = absolutePointWithOffset(absolutePosition, getAbsoluteAnchorOffset());

		float x = Utilities.getPixelsFromPoints(context, centerAbsolutePosition.getX());
		float y = Utilities.getPixelsFromPoints(context, centerAbsolutePosition.getY());

		// Subtracting left and bottom aligns the ink box center on (x, y) instead of the baseline
		// origin. Example: width 40, left 2, x 100 give finalX = 78.
		float finalX = x - (float) textRect.width() / 2.0f - textRect.left;
		float finalY = y + (float) textRect.height() / 2.0f - textRect.bottom;

		// The rect is rounded to whole pixels, so the background can sit up to half a pixel off
		// the text.
		textRect.offset(Math.round(finalX), Math.round(finalY));

		Geometry.EdgeInsets padding = this.getPadding();

		textRect.bottom += Utilities.getPixelsFromPoints(context, padding.getBottom());
		textRect.left -= Utilities.getPixelsFromPoints(context, padding.getLeft());
		textRect.right += Utilities.getPixelsFromPoints(context, padding.getRight());
		textRect.top -= Utilities.getPixelsFromPoints(context, padding.getTop());

		float borderWidth = Utilities.getPixelsFromPoints(context, this.getBorderWidth());

		// The background fill covers the inner half of the stroke, hence the doubled width.
		Paint secondaryPaint = this.secondaryPaint.get(this);
		secondaryPaint.setColor(getPreparedSecondaryColor());
		secondaryPaint.setStrokeWidth(2.0f * borderWidth);
		// The border must be drawn before the fill; reversing the order would show the full
		// doubled stroke over the background.
		canvas.drawRect(textRect, secondaryPaint);

		Paint backgroundPaint = this.backgroundPaint.get(this);
		backgroundPaint.setColor(getPreparedBackgroundColor());
		canvas.drawRect(textRect, backgroundPaint);

		// The text is drawn last so it sits on top of the background, using the unrounded baseline
		// position.
		canvas.drawText(text, finalX, finalY, primaryPaint);
	}
}
