/*
 * Declares the header binding's two views and two bindable strings, plus the factory methods that
 * inflate or bind the expert_numpad_header layout. The concrete subclass implements the setters
 * and pushes the strings into the views; the getters here only return the stored values. All the
 * factories end in ViewDataBinding, which creates the subclass registered for this layout id.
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
 * Header of the expert keypad screens: a title and the formatted session code typed so far.
 */
public abstract class ExpertNumpadHeaderBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.EditText editTextHomeOperatorSessioncode;
    @NonNull
    public final android.widget.TextView typeSessionCode;
    /**
     * Shown as the title above the code.
     */
    @Bindable
    protected String mStringTypeSessionCode;
    /**
     * The formatted code shown in the field.
     */
    @Bindable
    protected String mValueViewSessionCode;

    protected ExpertNumpadHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.EditText editTextHomeOperatorSessioncode, android.widget.TextView typeSessionCode) {
        // The local field count is passed through as given; the subclass passes zero.
        super(_bindingComponent, _root, _localFieldCount);
        this.editTextHomeOperatorSessioncode = editTextHomeOperatorSessioncode;
        this.typeSessionCode = typeSessionCode;
    }

    //variable getters
    @Nullable
    public String getStringTypeSessionCode() {
        // Returns the last value set, even before it has been bound to the view.
        return mStringTypeSessionCode;
    }

    public abstract void setStringTypeSessionCode(@Nullable String StringTypeSessionCode);

    @Nullable
    public String getValueViewSessionCode() {
        return mValueViewSessionCode;
    }

    /**
     * The subclass stores the value, marks it dirty and requests a rebind, so the view updates on
     * the next binding pass rather than at once.
     */
    public abstract void setValueViewSessionCode(@Nullable String ValueViewSessionCode);

    @NonNull
    public static ExpertNumpadHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the component registered through DataBindingUtil.setDefaultComponent, or null if
        // none was set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static ExpertNumpadHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // When root is given but attachToRoot is false, root only supplies layout parameters for
        // the inflated view.
        return ViewDataBinding.<ExpertNumpadHeaderBinding>inflateInternal(inflater, R.layout.expert_numpad_header, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ExpertNumpadHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static ExpertNumpadHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // There is no parent, so the layout's root attributes that need a parent are not applied.
        return ViewDataBinding.<ExpertNumpadHeaderBinding>inflateInternal(inflater, R.layout.expert_numpad_header, null, false, bindingComponent);
    }

    public static ExpertNumpadHeaderBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static ExpertNumpadHeaderBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a expert_numpad_header layout.
        return (ExpertNumpadHeaderBinding)bind(bindingComponent, view, R.layout.expert_numpad_header);
    }
}
