/*
 * Declares the views and string variables of the header_customer_session_code_start_new_assistance
 * layout, plus the static factories that create its binding. inflate builds the view tree from the
 * layout resource and returns its binding; bind wraps a view already inflated from that layout.
 * The three strings are stored here with plain getters, but their setters are abstract so the
 * implementation can store the value and also schedule the views to update. Reading a getter never
 * touches the views. Overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent().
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
 * Header of the customer session code screen: title, description and the formatted code typed
 * so far.
 */
public abstract class HeaderCustomerSessionCodeStartNewAssistanceBinding extends ViewDataBinding {

    /**
     * Receives mStringTypeDescription as its text when the implementation binds.
     */
    @NonNull
    public final android.widget.TextView content;
    /**
     * The implementation only sets this field's text from mValueViewSessionCode; nothing in these
     * files copies typed text back into that variable.
     */
    @NonNull
    public final android.widget.EditText editTextHomeOperatorSessioncode;
    /**
     * Receives mStringTypeSessionCode as its text.
     */
    @NonNull
    public final android.widget.TextView typeSessionCode;
    /**
     * Shown as the description under the title.
     */
    @Bindable
    protected String mStringTypeDescription;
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

    /**
     * The views are final and set once here, so callers can use them as soon as inflate or bind
     * returns. _localFieldCount is the number of observable fields watched; the implementation
     * passes 0.
     */
    protected HeaderCustomerSessionCodeStartNewAssistanceBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView content, android.widget.EditText editTextHomeOperatorSessioncode, android.widget.TextView typeSessionCode) {
        super(_bindingComponent, _root, _localFieldCount);
        this.content = content;
        this.editTextHomeOperatorSessioncode = editTextHomeOperatorSessioncode;
        this.typeSessionCode = typeSessionCode;
    }

    //variable getters
    @Nullable
    public String getStringTypeDescription() {
        return mStringTypeDescription;
    }

    /**
     * Call this rather than writing the field, so that the description view is scheduled to
     * update.
     */
    public abstract void setStringTypeDescription(@Nullable String StringTypeDescription);

    @Nullable
    public String getStringTypeSessionCode() {
        return mStringTypeSessionCode;
    }

    /**
     * Same contract as the description setter, for the title view.
     */
    public abstract void setStringTypeSessionCode(@Nullable String StringTypeSessionCode);

    @Nullable
    public String getValueViewSessionCode() {
        return mValueViewSessionCode;
    }

    /**
     * Same contract, for the code field; the new value replaces whatever text the field holds when
     * the rebind runs.
     */
    public abstract void setValueViewSessionCode(@Nullable String ValueViewSessionCode);

    /**
     * With attachToRoot false, root only supplies layout parameters and the returned view is not
     * added to it.
     */
    @NonNull
    public static HeaderCustomerSessionCodeStartNewAssistanceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @NonNull
    @Deprecated
    public static HeaderCustomerSessionCodeStartNewAssistanceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The layout resource is fixed, so this binding type always pairs with this one layout.
        return ViewDataBinding.<HeaderCustomerSessionCodeStartNewAssistanceBinding>inflateInternal(inflater, R.layout.header_customer_session_code_start_new_assistance, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static HeaderCustomerSessionCodeStartNewAssistanceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #inflate(LayoutInflater)}
     */
    @NonNull
    @Deprecated
    public static HeaderCustomerSessionCodeStartNewAssistanceBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates with no parent and no attachment; the caller must add the root view to a
        // hierarchy.
        return ViewDataBinding.<HeaderCustomerSessionCodeStartNewAssistanceBinding>inflateInternal(inflater, R.layout.header_customer_session_code_start_new_assistance, null, false, bindingComponent);
    }

    /**
     * For a view already inflated from this layout. It returns a binding for that view instead of
     * inflating a new tree.
     */
    public static HeaderCustomerSessionCodeStartNewAssistanceBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * @deprecated use {@link #bind(View)}
     */
    @Deprecated
    public static HeaderCustomerSessionCodeStartNewAssistanceBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The view must be the root of a header_customer_session_code_start_new_assistance layout.
        return (HeaderCustomerSessionCodeStartNewAssistanceBinding)bind(bindingComponent, view, R.layout.header_customer_session_code_start_new_assistance);
    }
}
