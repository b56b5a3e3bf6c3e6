/*
 * Declares the container view of the row_chat_container_incoming layout and the static factories
 * that create its binding. inflate builds the view tree from the layout resource, and bind wraps a
 * view already built from it. The layout declares no variables, so the binding only exposes
 * container, a FrameLayout that the binding itself leaves empty. Overloads without a component
 * argument pass DataBindingUtil.getDefaultComponent().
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
 * Chat row frame for incoming messages; the content is added to container.
 */
public abstract class RowChatContainerIncomingBinding extends ViewDataBinding {

    /**
     * Final and set once in the constructor, so it can be used as soon as inflate or bind returns.
     */
    @NonNull
    public final android.widget.FrameLayout container;

    protected RowChatContainerIncomingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.FrameLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
    }

    /**
     * With attachToRoot false, the row view is not added to root, and root only supplies layout
     * parameters.
     */
    @NonNull
    public static RowChatContainerIncomingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static RowChatContainerIncomingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Always inflates row_chat_container_incoming, whatever the caller passes.
        return ViewDataBinding.<RowChatContainerIncomingBinding>inflateInternal(inflater, R.layout.row_chat_container_incoming, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static RowChatContainerIncomingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static RowChatContainerIncomingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent; the caller must add the returned root view itself.
        return ViewDataBinding.<RowChatContainerIncomingBinding>inflateInternal(inflater, R.layout.row_chat_container_incoming, null, false, bindingComponent);
    }

    /**
     * Wraps a view already inflated from this layout instead of inflating a new row.
     */
    public static RowChatContainerIncomingBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static RowChatContainerIncomingBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a row_chat_container_incoming layout.
        return (RowChatContainerIncomingBinding)bind(bindingComponent, view, R.layout.row_chat_container_incoming);
    }
}
