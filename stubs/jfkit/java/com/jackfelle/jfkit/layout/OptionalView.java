// Stand-in for the outside library com.jackfelle.jfkit (lazily created view), written from the app's call sites.
package com.jackfelle.jfkit.layout;

import android.content.Context;
import android.view.View;

/**
 * A view built on first request by its builder; when an id is given, the built view gets it.
 */
public class OptionalView<T extends View> {

    /** Builds the view for a context. */
    public interface Builder<T extends View> {
        T build(Context context);
    }

    private final Builder<T> _builder;
    private final int _viewId;
    private T _view;

    private OptionalView(Builder<T> builder, int viewId) {
        _builder = builder;
        _viewId = viewId;
    }

    public static <T extends View> OptionalView<T> newInstance(Builder<T> builder) {
        return new OptionalView<>(builder, View.NO_ID);
    }

    public static <T extends View> OptionalView<T> newInstance(Builder<T> builder, int viewId) {
        return new OptionalView<>(builder, viewId);
    }

    /** The view, built with the context if it does not exist yet. */
    public synchronized T get(Context context) {
        if (_view == null) {
            T view = _builder.build(context);
            if (view != null && _viewId != View.NO_ID) {
                view.setId(_viewId);
            }
            _view = view;
        }
        return _view;
    }

    /** The view if it was already built, else null. */
    public synchronized T opt() {
        return _view;
    }
}
