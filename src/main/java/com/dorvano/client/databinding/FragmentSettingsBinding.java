/*
 * Holds the typed view references for the fragment_settings layout. These are fifteen views,
 * grouped as the server host label and field, two RadioGroups each with a pair of RadioButtons and
 * a label, a save button, a title, a background logo, a container and an activity indicator. The
 * static inflate overloads create the view tree and the bind overloads adopt an existing one. The
 * overloads without a component pass DataBindingUtil's default component to the deprecated ones,
 * which call ViewDataBinding with R.layout.fragment_settings and cast the result. Callers read and
 * wire these fields directly, because the binding has no variables.
 */
package com.dorvano.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;
import com.dorvano.client.layout.ActivityIndicatorView;

/**
 * Each field is final and marked non-null, set once by the constructor from the views a subclass
 * supplies.
 */
public abstract class FragmentSettingsBinding extends ViewDataBinding {

    // Field
    @NonNull
    public final ActivityIndicatorView activityIndicatorView;
    @NonNull
    public final RadioGroup arcoreButtons;
    @NonNull
    public final RadioButton arcoreDisabledButton;
    @NonNull
    public final RadioButton arcoreEnabledButton;
    @NonNull
    public final android.widget.TextView arcoreLabel;
    @NonNull
    public final android.widget.ImageView backgroundLogo;
    @NonNull
    public final android.widget.RelativeLayout container;
    @NonNull
    public final RadioButton privacyAllowedButton;
    @NonNull
    public final RadioGroup privacyButtons;
    @NonNull
    public final RadioButton privacyDeniedButton;
    @NonNull
    public final android.widget.TextView privacyLabel;
    @NonNull
    public final android.widget.Button saveButton;
    @NonNull
    public final EditText serverHostField;
    @NonNull
    public final android.widget.TextView serverHostLabel;
    @NonNull
    public final android.widget.TextView titleLabel;

    // Constructor
    protected FragmentSettingsBinding(@NonNull Object dataBindingComponent, @NonNull View root, int localFieldCount
        , @NonNull ActivityIndicatorView activityIndicatorView
        , @NonNull RadioGroup arcoreButtons
        , @NonNull RadioButton arcoreDisabledButton
        , @NonNull RadioButton arcoreEnabledButton
        , @NonNull android.widget.TextView arcoreLabel
        , @NonNull android.widget.ImageView backgroundLogo
        , @NonNull android.widget.RelativeLayout container
        , @NonNull RadioButton privacyAllowedButton
        , @NonNull RadioGroup privacyButtons
        , @NonNull RadioButton privacyDeniedButton
        , @NonNull android.widget.TextView privacyLabel
        , @NonNull android.widget.Button saveButton
        , @NonNull EditText serverHostField
        , @NonNull android.widget.TextView serverHostLabel
        , @NonNull android.widget.TextView titleLabel
        ) {
        // localFieldCount is the number of observable fields watched. FragmentSettingsBindingImpl
        // passes 0.
        super(dataBindingComponent, root, localFieldCount);
    
        // Assigns the fifteen views in parameter order. A subclass that swaps two arguments of the
        // same type, such as the RadioButtons, would compile and still bind the wrong view.
        this.activityIndicatorView = activityIndicatorView;
        this.arcoreButtons = arcoreButtons;
        this.arcoreDisabledButton = arcoreDisabledButton;
        this.arcoreEnabledButton = arcoreEnabledButton;
        this.arcoreLabel = arcoreLabel;
        this.backgroundLogo = backgroundLogo;
        this.container = container;
        this.privacyAllowedButton = privacyAllowedButton;
        this.privacyButtons = privacyButtons;
        this.privacyDeniedButton = privacyDeniedButton;
        this.privacyLabel = privacyLabel;
        this.saveButton = saveButton;
        this.serverHostField = serverHostField;
        this.serverHostLabel = serverHostLabel;
        this.titleLabel = titleLabel;
    }

    // Method
    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent, which may be null.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    @Deprecated
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object dataBindingComponent) {
        // With attachToRoot true the inflated tree is added to root. The cast assumes this layout
        // yields this binding type.
        return (FragmentSettingsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_settings, root, attachToRoot, dataBindingComponent);
    }
    
    @NonNull
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    
    @NonNull
    @Deprecated
    public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object dataBindingComponent) {
        // Inflates with no parent and attachToRoot false, so the caller attaches the returned
        // root.
        return (FragmentSettingsBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_settings, null, false, dataBindingComponent);
    }
    
    public static FragmentSettingsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    
    @Deprecated
    public static FragmentSettingsBinding bind(@NonNull View view, @Nullable Object dataBindingComponent) {
        // Adopts a view that was already inflated from fragment_settings. A view from another
        // layout would break the cast.
        return (FragmentSettingsBinding)bind(dataBindingComponent, view, R.layout.fragment_settings);
    }

}
