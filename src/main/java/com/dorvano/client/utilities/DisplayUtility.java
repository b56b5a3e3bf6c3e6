/*
 * Converts density-independent pixels to whole device pixels for a given context, through the
 * platform's display metrics.
 */
package com.dorvano.client.utilities;

import android.content.Context;
import android.util.TypedValue;

/**
 * Conversions between density-independent pixels and pixels.
 */
public final class DisplayUtility {

    private DisplayUtility() {
    }

    /**
     * Converts a value in dp to pixels with the context's display metrics, rounded to the nearest
     * pixel.
     */
    public static int dp2px(Context context, int dp) {
        final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        // Rounds to the nearest pixel, so 16 dp at density 2.0 gives 32, and 1 dp at density 1.5
        // gives 1.5, which rounds to 2.
        return Math.round(px);
    }
}
