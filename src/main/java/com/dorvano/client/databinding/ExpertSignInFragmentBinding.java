/*
 * Declares the ten views of the expert sign-in layout as public final fields, one bindable
 * listener, and factories that inflate or bind that layout. The constructor only stores what the
 * concrete subclass passes in. The subclass also implements setListener and forwards clicks on the
 * two recovery controls to the listener. Inflation and binding both resolve the layout id through
 * ViewDataBinding, which builds the matching subclass.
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

/**
 * Binding for the expert sign-in screen. The listener receives the password recovery taps.
 */
public abstract class ExpertSignInFragmentBinding extends ViewDataBinding {

    @NonNull
    public final com.dorvano.client.layout.ActivityIndicatorView activityIndicatorView;
    @NonNull
    public final android.widget.Button btnRecoverPsw;
    @NonNull
    public final android.widget.EditText emailField;
    @NonNull
    public final android.widget.LinearLayout mainBox;
    @NonNull
    public final android.widget.TextView pageTitle;
    @NonNull
    public final android.widget.EditText passwordField;
    @NonNull
    public final android.widget.TextView retrievePasswordButton;
    @NonNull
    public final android.widget.Button signInButton;
    @NonNull
    public final android.widget.TextView tvEmail;
    @NonNull
    public final android.widget.TextView tvPassword;
    /**
     * The subclass reads this field on every click, so replacing it takes effect at the next tap
     * without a rebind.
     */
    @Bindable
    protected com.dorvano.client.layout.OnActyLoginFragmentsListener mListener;

    protected ExpertSignInFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.dorvano.client.layout.ActivityIndicatorView activityIndicatorView, android.widget.Button btnRecoverPsw, android.widget.EditText emailField, android.widget.LinearLayout mainBox, android.widget.TextView pageTitle, android.widget.EditText passwordField, android.widget.TextView retrievePasswordButton, android.widget.Button signInButton, android.widget.TextView tvEmail, android.widget.TextView tvPassword) {
        // The local field count comes from the subclass, which passes zero.
        super(_bindingComponent, _root, _localFieldCount);
        this.activityIndicatorView = activityIndicatorView;
        this.btnRecoverPsw = btnRecoverPsw;
        this.emailField = emailField;
        this.mainBox = mainBox;
        this.pageTitle = pageTitle;
        this.passwordField = passwordField;
        this.retrievePasswordButton = retrievePasswordButton;
        this.signInButton = signInButton;
        this.tvEmail = tvEmail;
        this.tvPassword = tvPassword;
    }

    //variable getters
    @Nullable
    public com.dorvano.client.layout.OnActyLoginFragmentsListener getListener() {
        // This is null until setListener is called; until then the subclass drops clicks.
        return mListener;
    }

    /**
     * Stores the listener, fires a property change for it and schedules a rebind.
     */
    public abstract void setListener(@Nullable com.dorvano.client.layout.OnActyLoginFragmentsListener Listener);

    @NonNull
    public static ExpertSignInFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Falls back to the default component set on DataBindingUtil; this app's component
        // interface has no getters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static ExpertSignInFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // With attachToRoot true, the inflated view is added to root, and the returned binding
        // still refers to the layout's own root view.
        return ViewDataBinding.<ExpertSignInFragmentBinding>inflateInternal(inflater, R.layout.expert_sign_in_fragment, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ExpertSignInFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static ExpertSignInFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates without a parent, so the caller must add binding.getRoot() to a container
        // itself.
        return ViewDataBinding.<ExpertSignInFragmentBinding>inflateInternal(inflater, R.layout.expert_sign_in_fragment, null, false, bindingComponent);
    }

    public static ExpertSignInFragmentBinding bind(@NonNull View view) {
        // Use this when the views already exist; the binding takes them from the view tree instead
        // of inflating new ones.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static ExpertSignInFragmentBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a expert_sign_in_fragment layout.
        return (ExpertSignInFragmentBinding)bind(bindingComponent, view, R.layout.expert_sign_in_fragment);
    }
}
