/*
 * Declares the binding type for the session-code keyboard layout, which exposes no views, only a
 * bindable keypad listener that subclasses set. The parent session-code binding hands its own
 * listener to this binding through setListener during its executeBindings. All static factories
 * end in inflateInternal or bind with the layout fragment_home_customer_session_code_keyboard,
 * passing the default component when none is given.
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
import com.dorvano.client.layout.OnActyNumericKeypadListener;

public abstract class FragmentHomeCustomerSessionCodeKeyboardBinding extends ViewDataBinding {
    @Bindable
    protected OnActyNumericKeypadListener mListener;
    /**
     * With no view fields, the constructor only passes the count of observed fields on to the base
     * class.
     */
    protected FragmentHomeCustomerSessionCodeKeyboardBinding(Object _bindingComponent, View _root, int _localFieldCount
    ) {
        super(_bindingComponent, _root, _localFieldCount);
    }
    /**
     * Abstract so the subclass can store the listener and schedule its own rebind.
     */
    public abstract void setListener(@Nullable OnActyNumericKeypadListener listener);
    @Nullable
    public OnActyNumericKeypadListener getListener() {
        return mListener;
    }
    @NonNull
    public static FragmentHomeCustomerSessionCodeKeyboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeKeyboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, the parent only supplies layout params and the inflated view is
        // not added to it.
        return ViewDataBinding.<FragmentHomeCustomerSessionCodeKeyboardBinding>inflateInternal(inflater, R.layout.fragment_home_customer_session_code_keyboard, root, attachToRoot, component);
    }
    @NonNull
    public static FragmentHomeCustomerSessionCodeKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeKeyboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent and no attach, so the root's layout params from the XML are not
        // applied.
        return ViewDataBinding.<FragmentHomeCustomerSessionCodeKeyboardBinding>inflateInternal(inflater, R.layout.fragment_home_customer_session_code_keyboard, null, false, component);
    }
    @NonNull
    public static FragmentHomeCustomerSessionCodeKeyboardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeKeyboardBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the view being the root of the keyboard layout.
        return (FragmentHomeCustomerSessionCodeKeyboardBinding)bind(component, view, R.layout.fragment_home_customer_session_code_keyboard);
    }
}
