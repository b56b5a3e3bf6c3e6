/*
 * Holds the typed view references for the fragment_user layout. These are ten views: name,
 * company, last-message and date texts, an operator image with container, initials and username,
 * an unread badge and the enclosing user element. The static inflate overloads create the view
 * tree and the bind overloads adopt an existing one. The overloads without a component supply
 * DataBindingUtil's default component to the deprecated ones, which call ViewDataBinding with
 * R.layout.fragment_user and cast the result.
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
import com.dorvano.client.layout.helpers.BadgeView;

/**
 * Abstract, so instances come only through inflate or bind, which return the concrete subclass for
 * this layout.
 */
public abstract class FragmentUserBinding extends ViewDataBinding {

    // Field
    @NonNull
    public final BadgeView badgeUnreadMessage;
    @NonNull
    public final android.widget.TextView company;
    @NonNull
    public final android.widget.TextView lastMessage;
    @NonNull
    public final android.widget.ImageView operatorImage;
    @NonNull
    public final android.widget.RelativeLayout operatorImageContainer;
    @NonNull
    public final android.widget.TextView operatorInitials;
    @NonNull
    public final android.widget.TextView operatorUsername;
    @NonNull
    public final android.widget.TextView userDateMessage;
    @NonNull
    public final android.widget.RelativeLayout userElement;
    @NonNull
    public final android.widget.TextView username;

    // Constructor
    protected FragmentUserBinding(@NonNull Object dataBindingComponent, @NonNull View root, int localFieldCount
        , @NonNull BadgeView badgeUnreadMessage
        , @NonNull android.widget.TextView company
        , @NonNull android.widget.TextView lastMessage
        , @NonNull android.widget.ImageView operatorImage
        , @NonNull android.widget.RelativeLayout operatorImageContainer
        , @NonNull android.widget.TextView operatorInitials
        , @NonNull android.widget.TextView operatorUsername
        , @NonNull android.widget.TextView userDateMessage
        , @NonNull android.widget.RelativeLayout userElement
        , @NonNull android.widget.TextView username
        ) {
        // localFieldCount is the number of observable fields the subclass watches.
        super(dataBindingComponent, root, localFieldCount);
    
        // The ten views are assigned once here in parameter order. Because several share the
        // TextView type, a subclass passing them out of order would compile and still bind the
        // wrong view.
        this.badgeUnreadMessage = badgeUnreadMessage;
        this.company = company;
        this.lastMessage = lastMessage;
        this.operatorImage = operatorImage;
        this.operatorImageContainer = operatorImageContainer;
        this.operatorInitials = operatorInitials;
        this.operatorUsername = operatorUsername;
        this.userDateMessage = userDateMessage;
        this.userElement = userElement;
        this.username = username;
    }

    // Method
    @NonNull
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    @Deprecated
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object dataBindingComponent) {
        // With attachToRoot true the tree is added to root. The cast assumes fragment_user yields
        // this binding type.
        return (FragmentUserBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_user, root, attachToRoot, dataBindingComponent);
    }
    
    @NonNull
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    @Deprecated
    public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object dataBindingComponent) {
        // No parent and attachToRoot false, so the caller must attach the returned root itself.
        return (FragmentUserBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_user, null, false, dataBindingComponent);
    }
    
    public static FragmentUserBinding bind(@NonNull View view) {
        // Uses the default DataBindingComponent, which may be null.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static FragmentUserBinding bind(@NonNull View view, @Nullable Object dataBindingComponent) {
        // The view must come from fragment_user, or the cast fails.
        return (FragmentUserBinding)bind(dataBindingComponent, view, R.layout.fragment_user);
    }

}
