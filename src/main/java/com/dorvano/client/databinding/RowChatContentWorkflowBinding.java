/*
 * Gives typed access to a row_chat_content_workflow tree: its views, plus the two nested bindings
 * of the metadata layout, as final fields. The Impl constructor fills these fields from the slots
 * that mapBindings found. The static inflate methods create the view tree and this binding
 * together, with or without a parent. bind wraps a tree that is already inflated. The overloads
 * without a component pass DataBindingUtil's default component, so every path ends in
 * inflateInternal or the base bind with the same layout id.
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
 * Content of a workflow chat message: metadata, icon, title and state text. The fake metadata
 * is invisible and only reserves its space.
 */
public abstract class RowChatContentWorkflowBinding extends ViewDataBinding {

    @NonNull
    public final RowChatContentMetadataBinding contentMetadata;
    @NonNull
    public final android.view.View divider;
    /**
     * A second, separate binding of the same metadata layout. Setting up contentMetadata does not
     * touch this one, and the reverse is also true.
     */
    @NonNull
    public final RowChatContentMetadataBinding fakeContentMetadata;
    @NonNull
    public final android.widget.ImageView imageView;
    @NonNull
    public final android.widget.TextView textLabel;
    @NonNull
    public final android.widget.TextView titleLabel;

    /**
     * _localFieldCount is the number of observable local fields the subclass tracks. The Impl
     * passes 2, one for each included metadata layout.
     */
    protected RowChatContentWorkflowBinding(Object _bindingComponent, View _root, int _localFieldCount
        , RowChatContentMetadataBinding contentMetadata, android.view.View divider, RowChatContentMetadataBinding fakeContentMetadata, android.widget.ImageView imageView, android.widget.TextView textLabel, android.widget.TextView titleLabel) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentMetadata = contentMetadata;
        this.divider = divider;
        this.fakeContentMetadata = fakeContentMetadata;
        this.imageView = imageView;
        this.textLabel = textLabel;
        this.titleLabel = titleLabel;
    }

    @NonNull
    public static RowChatContentWorkflowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static RowChatContentWorkflowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // Every inflate overload ends here, with this layout's id. The component can be null.
        return ViewDataBinding.<RowChatContentWorkflowBinding>inflateInternal(inflater, R.layout.row_chat_content_workflow, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static RowChatContentWorkflowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static RowChatContentWorkflowBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent, so the top view gets no layout parameters from a container.
        // The caller must add the view to a parent itself.
        return ViewDataBinding.<RowChatContentWorkflowBinding>inflateInternal(inflater, R.layout.row_chat_content_workflow, null, false, bindingComponent);
    }

    public static RowChatContentWorkflowBinding bind(@NonNull View view) {
        // Uses the same default component as the inflate overloads without a component.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static RowChatContentWorkflowBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a row_chat_content_workflow layout.
        return (RowChatContentWorkflowBinding)bind(bindingComponent, view, R.layout.row_chat_content_workflow);
    }
}
