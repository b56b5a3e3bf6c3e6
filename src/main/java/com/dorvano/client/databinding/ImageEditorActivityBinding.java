/*
 * Declares the three views of the image_editor_activity layout and the static factories that
 * create its binding. inflate builds the tree from the layout resource, and bind wraps a view
 * already built from it. The layout declares no variables, so the binding only gives typed access
 * to the zoomable container, the board view and the frame meant for the HUD. Overloads without a
 * component argument pass DataBindingUtil.getDefaultComponent().
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

/**
 * Binding for the image editor: the zoomable image, the drawing board above it and the HUD.
 */
public abstract class ImageEditorActivityBinding extends ViewDataBinding {

    /**
     * Typed as BoardView. The layout must use that class for this id, or the cast in the
     * implementation's constructor fails.
     */
    @NonNull
    public final com.dorvano.client.dependencies.webrtc.views.BoardView boardView;
    /**
     * The binding only holds this frame and never adds anything to it.
     */
    @NonNull
    public final android.widget.FrameLayout hudFragmentContainer;
    @NonNull
    public final com.dorvano.client.dependencies.webrtc.views.ZoomableLayout zoomableViewContainer;

    /**
     * Assigned once, so the fields are ready as soon as inflate or bind returns. _localFieldCount
     * is 0 because nothing is observed.
     */
    protected ImageEditorActivityBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.dorvano.client.dependencies.webrtc.views.BoardView boardView, android.widget.FrameLayout hudFragmentContainer, com.dorvano.client.dependencies.webrtc.views.ZoomableLayout zoomableViewContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.boardView = boardView;
        this.hudFragmentContainer = hudFragmentContainer;
        this.zoomableViewContainer = zoomableViewContainer;
    }

    @NonNull
    public static ImageEditorActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static ImageEditorActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // root supplies the layout parameters, and attachToRoot decides whether the inflated view
        // is added to it.
        return ViewDataBinding.<ImageEditorActivityBinding>inflateInternal(inflater, R.layout.image_editor_activity, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ImageEditorActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static ImageEditorActivityBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent, leaving the root view detached for the caller to place.
        return ViewDataBinding.<ImageEditorActivityBinding>inflateInternal(inflater, R.layout.image_editor_activity, null, false, bindingComponent);
    }

    /**
     * For a view already inflated from this layout. It builds no new views.
     */
    public static ImageEditorActivityBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static ImageEditorActivityBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a image_editor_activity layout.
        return (ImageEditorActivityBinding)bind(bindingComponent, view, R.layout.image_editor_activity);
    }
}
