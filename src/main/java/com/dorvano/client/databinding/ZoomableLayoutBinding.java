/*
 * Gives typed access to the zoomable_layout tree through two final fields, the container
 * FrameLayout and the gesture view. The Impl fills both from the slots that mapBindings found. The
 * inflate overloads build the tree, with or without a parent. bind adopts a tree that is already
 * inflated. The overloads without a component use DataBindingUtil's default component, so every
 * path reaches inflateInternal or the base bind with the zoomable_layout id.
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
 * Content of a zoomable layout: the zoomed container and the view that receives the gestures.
 */
public abstract class ZoomableLayoutBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.FrameLayout containerView;
    @NonNull
    public final android.view.View gestureView;

    /**
     * _localFieldCount is passed by the Impl as 0, since nothing in the layout is observed.
     */
    protected ZoomableLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.FrameLayout containerView, android.view.View gestureView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.containerView = containerView;
        this.gestureView = gestureView;
    }

    @NonNull
    public static ZoomableLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the tree is added to root. A non-null root also supplies the top
        // view's layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static ZoomableLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        return ViewDataBinding.<ZoomableLayoutBinding>inflateInternal(inflater, R.layout.zoomable_layout, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ZoomableLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static ZoomableLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Without a parent, the top view gets no layout parameters, and the caller must add it to
        // a container.
        return ViewDataBinding.<ZoomableLayoutBinding>inflateInternal(inflater, R.layout.zoomable_layout, null, false, bindingComponent);
    }

    public static ZoomableLayoutBinding bind(@NonNull View view) {
        // Uses the same default component as the inflate overloads without a component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static ZoomableLayoutBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a zoomable_layout layout.
        return (ZoomableLayoutBinding)bind(bindingComponent, view, R.layout.zoomable_layout);
    }
}
