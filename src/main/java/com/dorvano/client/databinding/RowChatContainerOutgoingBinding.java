/*
 * Declares the container view of the row_chat_container_outgoing layout and the static factories
 * that create its binding. inflate builds the tree from the layout resource, and bind wraps a view
 * already built from it. The layout declares no variables, so the only member is container, a
 * FrameLayout that the binding leaves empty. Overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent().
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
 * Chat row frame for outgoing messages; the content is added to container.
 */
public abstract class RowChatContainerOutgoingBinding extends ViewDataBinding {

    /**
     * Final and assigned once in the constructor, so it is ready when inflate or bind returns.
     */
    @NonNull
    public final android.widget.FrameLayout container;

    protected RowChatContainerOutgoingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.FrameLayout container) {
        super(_bindingComponent, _root, _localFieldCount);
        this.container = container;
    }

    /**
     * With attachToRoot false, root only supplies layout parameters, and the row view is returned
     * unattached.
     */
    @NonNull
    public static RowChatContainerOutgoingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static RowChatContainerOutgoingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Always inflates row_chat_container_outgoing, whatever the caller passes.
        return ViewDataBinding.<RowChatContainerOutgoingBinding>inflateInternal(inflater, R.layout.row_chat_container_outgoing, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static RowChatContainerOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static RowChatContainerOutgoingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent; the caller places the returned root view.
        return ViewDataBinding.<RowChatContainerOutgoingBinding>inflateInternal(inflater, R.layout.row_chat_container_outgoing, null, false, bindingComponent);
    }

    /**
     * Wraps an already inflated view of this layout; no new views are created.
     */
    public static RowChatContainerOutgoingBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static RowChatContainerOutgoingBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a row_chat_container_outgoing layout.
        return (RowChatContainerOutgoingBinding)bind(bindingComponent, view, R.layout.row_chat_container_outgoing);
    }
}
