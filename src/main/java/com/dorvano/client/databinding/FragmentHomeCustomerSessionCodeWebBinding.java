/*
 * Holds the typed view references for the fragment_home_customer_session_code_web layout: a
 * WebView and an ActivityIndicatorView. The static inflate overloads build a new view tree,
 * optionally inside a parent, and the bind overloads adopt an existing one. The overloads without
 * a component supply DataBindingUtil's default component and call the deprecated ones, which pass
 * this layout id to ViewDataBinding and cast the result to this type.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;
import com.dorvano.client.layout.ActivityIndicatorView;

/**
 * Subclasses supply the two views, and a subclass constructor assigns them exactly once.
 */
public abstract class FragmentHomeCustomerSessionCodeWebBinding extends ViewDataBinding {

    // Field
    @NonNull
    public final ActivityIndicatorView activityIndicatorView;
    @NonNull
    public final WebView webView;

    // Constructor
    protected FragmentHomeCustomerSessionCodeWebBinding(@NonNull Object dataBindingComponent, @NonNull View root, int localFieldCount
        , @NonNull ActivityIndicatorView activityIndicatorView
        , @NonNull WebView webView
        ) {
        // localFieldCount is the number of observable fields the subclass watches. The concrete
        // binding passes 0.
        super(dataBindingComponent, root, localFieldCount);
    
        this.activityIndicatorView = activityIndicatorView;
        this.webView = webView;
    }

    // Method
    @NonNull
    public static FragmentHomeCustomerSessionCodeWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent, which may be null when the app sets none.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object dataBindingComponent) {
        // The cast depends on this layout id producing a binding of this type. With attachToRoot
        // true the new tree is added to root.
        return (FragmentHomeCustomerSessionCodeWebBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_home_customer_session_code_web, root, attachToRoot, dataBindingComponent);
    }
    
    @NonNull
    public static FragmentHomeCustomerSessionCodeWebBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    @Deprecated
    public static FragmentHomeCustomerSessionCodeWebBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object dataBindingComponent) {
        // Passes a null parent and attachToRoot false, so the inflated tree is not added to any
        // ViewGroup.
        return (FragmentHomeCustomerSessionCodeWebBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_home_customer_session_code_web, null, false, dataBindingComponent);
    }
    
    public static FragmentHomeCustomerSessionCodeWebBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static FragmentHomeCustomerSessionCodeWebBinding bind(@NonNull View view, @Nullable Object dataBindingComponent) {
        // Adopts an already inflated view. The view must come from this layout for the cast to
        // hold.
        return (FragmentHomeCustomerSessionCodeWebBinding)bind(dataBindingComponent, view, R.layout.fragment_home_customer_session_code_web);
    }

}
