/*
 * Declares the binding type for the customer session-code screen. It holds the start button and
 * two nested bindings for included layouts, plus a bindable listener and session-code string that
 * subclasses set. Every static factory ends in inflateInternal or bind with the layout
 * fragment_home_customer_session_code. The overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent().
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;
import com.dorvano.client.layout.OnActyNumericKeypadListener;

public abstract class FragmentHomeCustomerSessionCodeBinding extends ViewDataBinding {
    @NonNull
    public final Button btnStart0;
    @NonNull
    public final HeaderCustomerSessionCodeStartNewAssistanceBinding headerStartNewAssistance;
    @NonNull
    public final FragmentHomeCustomerSessionCodeKeyboardBinding homeOperatorSessionCodeKeyboard;
    /**
     * Read by getListener and written through the subclass's setListener.
     */
    @Bindable
    protected OnActyNumericKeypadListener mListener;
    @Bindable
    protected String mValueSessionCode;
    /**
     * _localFieldCount is the number of observed fields the subclass tracks; the view references
     * are stored once and are final.
     */
    protected FragmentHomeCustomerSessionCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
        Button btnStart0, HeaderCustomerSessionCodeStartNewAssistanceBinding headerStartNewAssistance,
        FragmentHomeCustomerSessionCodeKeyboardBinding homeOperatorSessionCodeKeyboard) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnStart0 = btnStart0;
        this.headerStartNewAssistance = headerStartNewAssistance;
        this.homeOperatorSessionCodeKeyboard = homeOperatorSessionCodeKeyboard;
    }
    /**
     * Abstract so the subclass can mark its own dirty bits and request a rebind after storing the
     * listener.
     */
    public abstract void setListener(@Nullable OnActyNumericKeypadListener listener);
    @Nullable
    public OnActyNumericKeypadListener getListener() {
        return mListener;
    }
    public abstract void setValueSessionCode(@Nullable String ValueSessionCode);
    @Nullable
    public String getValueSessionCode() {
        return mValueSessionCode;
    }
    @NonNull
    public static FragmentHomeCustomerSessionCodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses whatever default component was set on DataBindingUtil.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, the parent only supplies layout params and the inflated view is
        // not added to it.
        return ViewDataBinding.<FragmentHomeCustomerSessionCodeBinding>inflateInternal(inflater, R.layout.fragment_home_customer_session_code, root, attachToRoot, component);
    }
    @NonNull
    public static FragmentHomeCustomerSessionCodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent, so the root's layout params from the XML are not applied.
        return ViewDataBinding.<FragmentHomeCustomerSessionCodeBinding>inflateInternal(inflater, R.layout.fragment_home_customer_session_code, null, false, component);
    }
    @NonNull
    public static FragmentHomeCustomerSessionCodeBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds a view tree already inflated from this layout; the cast relies on the view being
        // that layout's root.
        return (FragmentHomeCustomerSessionCodeBinding)bind(component, view, R.layout.fragment_home_customer_session_code);
    }
}
