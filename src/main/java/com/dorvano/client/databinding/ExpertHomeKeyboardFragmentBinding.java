/*
 * Declares the keyboard screen binding: a start Button, an included numpad header, an included
 * numpad, and two bindable values, a keypad listener and a session code string. The getters read
 * the protected fields directly. The setters are abstract, so each subclass decides whether
 * setting a value marks the binding dirty and notifies observers. All static factories resolve to
 * ViewDataBinding.inflateInternal or bind with R.layout.expert_home_keyboard_fragment, using
 * DataBindingUtil.getDefaultComponent when no component is given.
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

public abstract class ExpertHomeKeyboardFragmentBinding extends ViewDataBinding {

        @NonNull
    public final Button btnStart;
        @NonNull
    public final ExpertNumpadHeaderBinding headerStartNewAssistance;
        @NonNull
    public final ExpertNumpadBinding homeOperatorSessionCodeKeyboard;
        @Bindable
    protected com.dorvano.client.layout.OnActyNumericKeypadListener mListener;
        @Bindable
    protected String mValueSessionCode;


    /**
     * The subclass passes the mapped views here, and the two included bindings arrive already
     * created.
     */
    protected ExpertHomeKeyboardFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button btnStart, ExpertNumpadHeaderBinding headerStartNewAssistance, ExpertNumpadBinding homeOperatorSessionCodeKeyboard) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnStart = btnStart;
        this.headerStartNewAssistance = headerStartNewAssistance;
        this.homeOperatorSessionCodeKeyboard = homeOperatorSessionCodeKeyboard;
    }

    //variable getters
    @androidx.annotation.Nullable public com.dorvano.client.layout.OnActyNumericKeypadListener getListener() {
            return mListener;
    }
    public abstract void setListener(@androidx.annotation.Nullable com.dorvano.client.layout.OnActyNumericKeypadListener Listener);

    @androidx.annotation.Nullable public String getValueSessionCode() {
            return mValueSessionCode;
    }
    public abstract void setValueSessionCode(@androidx.annotation.Nullable String ValueSessionCode);


    @NonNull
    public static ExpertHomeKeyboardFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the inflated root is added to root at once.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertHomeKeyboardFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        return ViewDataBinding.<ExpertHomeKeyboardFragmentBinding>inflateInternal(inflater, R.layout.expert_home_keyboard_fragment, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ExpertHomeKeyboardFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertHomeKeyboardFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // No parent and attachToRoot false: the returned root is detached and the caller must add
        // it.
        return ViewDataBinding.<ExpertHomeKeyboardFragmentBinding>inflateInternal(inflater, R.layout.expert_home_keyboard_fragment, null, false, bindingComponent);
    }
    @NonNull
    public static ExpertHomeKeyboardFragmentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ExpertHomeKeyboardFragmentBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // view must be the root of an expert_home_keyboard_fragment layout for the cast to hold.
        return (ExpertHomeKeyboardFragmentBinding)bind(bindingComponent, view, R.layout.expert_home_keyboard_fragment);
    }
}
