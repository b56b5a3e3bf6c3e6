/*
 * Declares the row binding for one history entry and exposes the two TextViews of
 * R.layout.expert_home_history_row as public final fields. Every static inflate and bind factory
 * resolves to ViewDataBinding.inflateInternal or bind with that layout. When no component is
 * passed, DataBindingUtil.getDefaultComponent fills it in.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public abstract class ExpertHomeHistoryRowBinding extends ViewDataBinding {

        @NonNull
    public final TextView sessionCode;
        @NonNull
    public final TextView sessionDisplayName;

    /**
     * The subclass constructor passes in the views after mapping the layout; _localFieldCount goes
     * on to the superclass unchanged.
     */
    protected ExpertHomeHistoryRowBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView sessionCode, TextView sessionDisplayName) {
        super(_bindingComponent, _root, _localFieldCount);
        this.sessionCode = sessionCode;
        this.sessionDisplayName = sessionDisplayName;
    }

    @NonNull
    public static ExpertHomeHistoryRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertHomeHistoryRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        return ViewDataBinding.<ExpertHomeHistoryRowBinding>inflateInternal(inflater, R.layout.expert_home_history_row, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ExpertHomeHistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertHomeHistoryRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates with no parent and attachToRoot false, so the caller must add the returned root
        // view itself.
        return ViewDataBinding.<ExpertHomeHistoryRowBinding>inflateInternal(inflater, R.layout.expert_home_history_row, null, false, bindingComponent);
    }
    @NonNull
    public static ExpertHomeHistoryRowBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertHomeHistoryRowBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The cast holds only if view is the root of an expert_home_history_row layout.
        return (ExpertHomeHistoryRowBinding)bind(bindingComponent, view, R.layout.expert_home_history_row);
    }
}
