/*
 * Declares the four views of the recovery layout, two bindable variables (the e-mail text and the
 * listener), and factories that inflate or bind that layout. The getters return whatever the
 * concrete subclass's setters last stored; this class itself never reads the views. Both inflate
 * paths and both bind paths end in ViewDataBinding with the recovery layout id.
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
 * Binding for the expert password recovery screen: the e-mail field is two-way bound to email.
 */
public abstract class ExpertSignInPasswordRecoveryFragmentBinding extends ViewDataBinding {

    @NonNull
    public final com.dorvano.client.layout.ActivityIndicatorView activityIndicatorView;
    @NonNull
    public final android.widget.Button btnRecoverPsw;
    @NonNull
    public final android.widget.EditText emailField;
    @NonNull
    public final android.widget.TextView pageTitle;
    /**
     * Holds the text last set through setEmail; it is null until then.
     */
    @Bindable
    protected String mEmail;
    /**
     * This is the same listener type as the sign-in binding uses, so one listener object can be
     * handed to both screens.
     */
    @Bindable
    protected com.dorvano.client.layout.OnActyLoginFragmentsListener mListener;

    protected ExpertSignInPasswordRecoveryFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.dorvano.client.layout.ActivityIndicatorView activityIndicatorView, android.widget.Button btnRecoverPsw, android.widget.EditText emailField, android.widget.TextView pageTitle) {
        // The local field count is forwarded as the subclass gives it.
        super(_bindingComponent, _root, _localFieldCount);
        this.activityIndicatorView = activityIndicatorView;
        this.btnRecoverPsw = btnRecoverPsw;
        this.emailField = emailField;
        this.pageTitle = pageTitle;
    }

    //variable getters
    @Nullable
    public String getEmail() {
        // Returns the stored value, which may differ from what the field shows until a binding
        // pass runs.
        return mEmail;
    }

    public abstract void setEmail(@Nullable String Email);

    @Nullable
    public com.dorvano.client.layout.OnActyLoginFragmentsListener getListener() {
        return mListener;
    }

    public abstract void setListener(@Nullable com.dorvano.client.layout.OnActyLoginFragmentsListener Listener);

    @NonNull
    public static ExpertSignInPasswordRecoveryFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // A null component is allowed; this app's DataBindingComponent has no adapter getters to
        // supply.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static ExpertSignInPasswordRecoveryFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The parent, when given, supplies layout parameters even if attachToRoot is false.
        return ViewDataBinding.<ExpertSignInPasswordRecoveryFragmentBinding>inflateInternal(inflater, R.layout.expert_sign_in_password_recovery_fragment, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ExpertSignInPasswordRecoveryFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static ExpertSignInPasswordRecoveryFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // No parent is used, so the caller must attach the result to a container.
        return ViewDataBinding.<ExpertSignInPasswordRecoveryFragmentBinding>inflateInternal(inflater, R.layout.expert_sign_in_password_recovery_fragment, null, false, bindingComponent);
    }

    public static ExpertSignInPasswordRecoveryFragmentBinding bind(@NonNull View view) {
        // Builds a binding over views that already exist instead of inflating new ones.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static ExpertSignInPasswordRecoveryFragmentBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a expert_sign_in_password_recovery_fragment layout.
        return (ExpertSignInPasswordRecoveryFragmentBinding)bind(bindingComponent, view, R.layout.expert_sign_in_password_recovery_fragment);
    }
}
