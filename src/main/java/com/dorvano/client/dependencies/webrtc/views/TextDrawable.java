/*
 * Draws a short text centred inside a circular ring. Both are sized from the smaller side of the
 * current bounds at every draw, so one instance scales to any bounds. Alpha and colour filter
 * always go to both paints together.
 */
package com.dorvano.client.dependencies.webrtc.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A short text (a number on the drawing board) in a ring, both drawn in one colour and scaled to
 * the bounds. White by default, so a multiplying colour filter paints it in that colour.
 */
public class TextDrawable extends Drawable {

    /**
     * Ring stroke width and text size, as fractions of the smaller bound side.
     */
    private static final float RING_WIDTH_RATIO = 0.08f;
    private static final float TEXT_SIZE_RATIO = 0.6f;

    private final String _text;
    private final int _intrinsicSize;
    private final Paint _ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDrawable(final String text, final int color, final int intrinsicSize) {
        _text = text;
        _intrinsicSize = intrinsicSize;

        _ringPaint.setColor(color);
        _ringPaint.setStyle(Paint.Style.STROKE);

        _textPaint.setColor(color);
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public String getText() {
        return _text;
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();
        final float size = Math.min(bounds.width(), bounds.height());
        // Empty or inverted bounds draw nothing.
        if (size <= 0) return;

        final float ringWidth = size * RING_WIDTH_RATIO;
        _ringPaint.setStrokeWidth(ringWidth);
        // A stroke is centred on its path, so the radius loses half the stroke width to keep the
        // ring inside the bounds. Size 100 gives a stroke of 8 and a radius of 46, whose outer
        // edge lands at 50.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), (size - ringWidth) / 2, _ringPaint);

        // Size 100 gives 60 px text. With, say, an ascent of -56 and a descent of 14, the baseline
        // computed below ends (14 - 56) / 2 = -21, that is 21 px under the centre.
        _textPaint.setTextSize(size * TEXT_SIZE_RATIO);
        // The baseline is moved down by half the glyph height, so the text is centred vertically.
        final float baseline = bounds.exactCenterY() - (_textPaint.descent() + _textPaint.ascent()) / 2;
        canvas.drawText(_text, bounds.exactCenterX(), baseline, _textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The same value for width and height, so the drawable is square when shown at its
        // intrinsic size.
        return _intrinsicSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return _intrinsicSize;
    }

    @Override
    public void setAlpha(final int alpha) {
        // Alpha and filter apply to ring and text alike, and invalidateSelf asks the drawable's
        // callback to redraw.
        _ringPaint.setAlpha(alpha);
        _textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        _ringPaint.setColorFilter(colorFilter);
        _textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Pixels outside the ring and glyphs are left untouched, so the drawable is never reported
        // as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
