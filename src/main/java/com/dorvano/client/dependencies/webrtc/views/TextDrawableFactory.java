/*
 * Creates the text drawables for numbered shapes and builds a state-dependent button image from
 * two of them. Both are sized to 48dp on the current screen.
 */
package com.dorvano.client.dependencies.webrtc.views;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds the text drawables of the numbered drawing shapes and of their toolbar button.
 */
public final class TextDrawableFactory {

    /** Same size as the drawing tool images: 48dp. */
    private static final int INTRINSIC_SIZE_DP = 48;

    /** Colour of the button image while pressed, selected or focused. */
    private static final int HIGHLIGHTED_COLOR = 0xFFFF6F00;

    private TextDrawableFactory() {
    }

    /**
     * White, so a shape's colour filter paints it. Null for an empty text.
     */
    public static TextDrawable getTextDrawable(final String text) {
        return getTextDrawable(text, Color.WHITE);
    }

    public static TextDrawable getTextDrawable(final String text, final int color) {
        // Null and empty texts give no drawable, so callers must accept null.
        if ((text == null) || text.isEmpty()) return null;

        return new TextDrawable(text, color, getIntrinsicSize());
    }

    /**
     * Button image: highlighted while pressed, selected or focused, white otherwise.
     */
    public static Drawable makeSelector(final String text) {
        final StateListDrawable selector = new StateListDrawable();
        final Drawable highlighted = getTextDrawable(text, HIGHLIGHTED_COLOR);

        // A StateListDrawable uses the first entry whose states match, so the catch-all empty
        // state set must be added last; added first, it would win every time. With an empty text,
        // every entry holds null.
        selector.addState(new int[] { android.R.attr.state_pressed }, highlighted);
        selector.addState(new int[] { android.R.attr.state_selected }, highlighted);
        selector.addState(new int[] { android.R.attr.state_focused }, highlighted);
        selector.addState(new int[] {}, getTextDrawable(text, Color.WHITE));

        return selector;
    }

    private static int getIntrinsicSize() {
        // Converted with the system display density, so no Context is needed: at density 2.75,
        // 48dp becomes 132 px.
        return Math.round(INTRINSIC_SIZE_DP * Resources.getSystem().getDisplayMetrics().density);
    }
}
