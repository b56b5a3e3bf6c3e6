// Stand-in for the outside library com.jackfelle.jfkit (view helpers), written from the app's call sites.
package com.jackfelle.jfkit.layout;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.utilities.Utilities;

/** Static View helpers. */
public final class Views {

    private Views() {
    }

    /** The view's bounds in its own coordinates, in points (dp): origin zero, size of the view. */
    public static Geometry.Rect getViewBounds(View view) {
        return new Geometry.Rect(Geometry.POINT_ZERO,
                new Geometry.Size(Utilities.getPointsFromPixels(view.getContext(), view.getWidth()),
                        Utilities.getPointsFromPixels(view.getContext(), view.getHeight())));
    }

    /** View.GONE for true, View.VISIBLE for false. */
    public static int getViewVisibilityFromGoneBoolean(boolean gone) {
        return gone ? View.GONE : View.VISIBLE;
    }

    /** Detaches the view from its parent; false when it had no parent group (or is null). */
    public static boolean removeViewFromParent(View view) {
        if (view == null) {
            return false;
        }
        ViewParent parent = view.getParent();
        if (!(parent instanceof ViewGroup)) {
            return false;
        }
        ((ViewGroup) parent).removeView(view);
        return true;
    }
}
