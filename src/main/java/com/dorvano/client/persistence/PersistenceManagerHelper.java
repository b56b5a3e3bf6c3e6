/*
 * Builds a snapshot of seven layout colours from the skin theme that AppSkin stores, falling back
 * one colour at a time to the app's colour resources. Each call to getCustomLayoutAttributes reads
 * the theme again and creates a new object, so a changed skin shows on the next call. Callers must
 * handle null when no theme is stored.
 */
package com.dorvano.client.persistence;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.application.AppSkin;
import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.utilities.Utilities;

/**
 * Reads the layout colours of the stored company skin.
 */
public final class PersistenceManagerHelper {

    /* Nested Types */

    public static class CustomLayoutAttributes {
        /**
         * All fields are final ARGB ints resolved once in the constructor, so the object does not
         * follow later skin changes.
         */
        @ColorInt public final int backgroundColor;
        @ColorInt public final int buttonBackgroundColor;
        @ColorInt public final int buttonTextColor;
        @ColorInt public final int statusBarBackgroundColor;
        @ColorInt public final int textColor;
        @ColorInt public final int titleTextColor;
        @ColorInt public final int topBarBackgroundColor;

        CustomLayoutAttributes(@NonNull Context context, @NonNull AppSkin.Theme theme) {
            this.backgroundColor = color(context, theme.getBackgroundColor(), R.color.background);
            this.buttonBackgroundColor = color(context, theme.getButtonBackgroundColor(), R.color.button_background);
            this.buttonTextColor = color(context, theme.getButtonTextColor(), R.color.button_text);
            this.statusBarBackgroundColor = color(context, theme.getStatusBarBackgroundColor(), R.color.status_bar_background);
            this.textColor = color(context, theme.getTextColor(), R.color.text);
            this.titleTextColor = color(context, theme.getTitleTextColor(), R.color.title_text);
            this.topBarBackgroundColor = color(context, theme.getTopBarBackgroundColor(), R.color.top_bar_background);
        }

        /**
         * A colour the skin leaves out is the bundled one.
         */
        @ColorInt
        private static int color(@NonNull Context context, @Nullable Integer skinColor, @ColorRes int defaultColorResID) {
            // The skin value is a nullable Integer; the result is unboxed to an int, so either
            // source yields a plain colour.
            return Utilities.replaceIfNull(skinColor, () -> AppResources.getColor(context, defaultColorResID));
        }
    }

    private PersistenceManagerHelper() {
    }

    /**
     * Null while no skin theme is stored.
     */
    @Nullable
    public static CustomLayoutAttributes getCustomLayoutAttributes() {
        final AppSkin.Theme theme = AppSkin.getTheme();
        if (theme == null) {
            return null;
        }

        // Uses the app-wide shared context, not a caller's, so the fallback colours resolve
        // against that context's resources.
        return new CustomLayoutAttributes(AppRoot.getSharedContext(), theme);
    }
}
