/*
 * Declares the views of the row_chat_content_metadata layout, two labels and a status image, and
 * the static factories that create its binding. inflate builds the tree from the layout resource,
 * and bind wraps a view already built from it. The layout declares no variables, so callers set
 * the label texts and the image directly on these fields. Overloads without a component argument
 * pass DataBindingUtil.getDefaultComponent().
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
 * Sender, date and delivery status line of a chat message.
 */
public abstract class RowChatContentMetadataBinding extends ViewDataBinding {

    /**
     * Holds the message date text; callers set it directly.
     */
    @NonNull
    public final android.widget.TextView dateLabel;
    /**
     * Holds the sender's name; callers set it directly.
     */
    @NonNull
    public final android.widget.TextView peerNameLabel;
    /**
     * Shows the delivery status; callers choose its image.
     */
    @NonNull
    public final android.widget.ImageView statusImage;

    /**
     * The three views are final and set once here. _localFieldCount counts observed fields, of
     * which this layout has none.
     */
    protected RowChatContentMetadataBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView dateLabel, android.widget.TextView peerNameLabel, android.widget.ImageView statusImage) {
        super(_bindingComponent, _root, _localFieldCount);
        this.dateLabel = dateLabel;
        this.peerNameLabel = peerNameLabel;
        this.statusImage = statusImage;
    }

    /**
     * With attachToRoot false, root only supplies layout parameters, and the returned view is not
     * added to it.
     */
    @NonNull
    public static RowChatContentMetadataBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static RowChatContentMetadataBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The layout resource is fixed to row_chat_content_metadata.
        return ViewDataBinding.<RowChatContentMetadataBinding>inflateInternal(inflater, R.layout.row_chat_content_metadata, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static RowChatContentMetadataBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static RowChatContentMetadataBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent, leaving the root view for the caller to attach.
        return ViewDataBinding.<RowChatContentMetadataBinding>inflateInternal(inflater, R.layout.row_chat_content_metadata, null, false, bindingComponent);
    }

    /**
     * For a view already inflated from this layout; it returns a binding over that view.
     */
    public static RowChatContentMetadataBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static RowChatContentMetadataBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a row_chat_content_metadata layout.
        return (RowChatContentMetadataBinding)bind(bindingComponent, view, R.layout.row_chat_content_metadata);
    }
}
