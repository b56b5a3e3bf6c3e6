/*
 * Declares the numpad binding, which exposes no views and carries one bindable value, the keypad
 * listener. The getter reads the protected field, and setListener is abstract.
 * ExpertHomeKeyboardFragmentBindingImpl calls setListener to pass its own listener down. The
 * static factories resolve to ViewDataBinding.inflateInternal or bind with R.layout.expert_numpad,
 * taking DataBindingUtil.getDefaultComponent when no component is given.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public abstract class ExpertNumpadBinding extends ViewDataBinding {

        @Bindable
    protected com.dorvano.client.layout.OnActyNumericKeypadListener mListener;


    /**
     * Takes no views, so no part of the numpad layout is reachable as a field of this class.
     */
    protected ExpertNumpadBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    //variable getters
    @androidx.annotation.Nullable public com.dorvano.client.layout.OnActyNumericKeypadListener getListener() {
            return mListener;
    }
    public abstract void setListener(@androidx.annotation.Nullable com.dorvano.client.layout.OnActyNumericKeypadListener Listener);


    @NonNull
    public static ExpertNumpadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component; the @Deprecated overload does the inflation.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertNumpadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        return ViewDataBinding.<ExpertNumpadBinding>inflateInternal(inflater, R.layout.expert_numpad, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ExpertNumpadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertNumpadBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Parent null and attachToRoot false: the caller must attach the returned root.
        return ViewDataBinding.<ExpertNumpadBinding>inflateInternal(inflater, R.layout.expert_numpad, null, false, bindingComponent);
    }
    @NonNull
    public static ExpertNumpadBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertNumpadBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The cast assumes view is the root of an expert_numpad layout.
        return (ExpertNumpadBinding)bind(bindingComponent, view, R.layout.expert_numpad);
    }
}
