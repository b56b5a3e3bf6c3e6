/*
 * Gives typed access to the toolbar_preview_container layout, whose only exposed view is the
 * container FrameLayout. The Impl constructor fills that field from the slot that mapBindings
 * found. The inflate overloads create the tree, with or without a parent. bind adopts a tree that
 * is already inflated. The overloads without a component use DataBindingUtil's default component.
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
 * Frame of a preview shown in the assistance toolbar; the preview view is added to container.
 */
public abstract class ToolbarPreviewContainerBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.FrameLayout container;

    /**
     * _localFieldCount comes from the Impl, which passes 0 because this layout observes nothing.
     */
    protected ToolbarPreviewContainerBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.FrameLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
    }

    @NonNull
    public static ToolbarPreviewContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the new tree is added to root. A non-null root also supplies the
        // top view's layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static ToolbarPreviewContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Every inflate overload ends here, with the toolbar_preview_container layout id.
        return ViewDataBinding.<ToolbarPreviewContainerBinding>inflateInternal(inflater, R.layout.toolbar_preview_container, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ToolbarPreviewContainerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static ToolbarPreviewContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Without a parent, the top view gets no layout parameters, and the caller must attach the
        // view itself.
        return ViewDataBinding.<ToolbarPreviewContainerBinding>inflateInternal(inflater, R.layout.toolbar_preview_container, null, false, bindingComponent);
    }

    public static ToolbarPreviewContainerBinding bind(@NonNull View view) {
        // Uses the same default component as the inflate overloads without a component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static ToolbarPreviewContainerBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a toolbar_preview_container layout.
        return (ToolbarPreviewContainerBinding)bind(bindingComponent, view, R.layout.toolbar_preview_container);
    }
}
