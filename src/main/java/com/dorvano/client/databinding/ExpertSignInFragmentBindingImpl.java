/*
 * Fills the sign-in binding's eleven slots from the inflated tree: slots 0 to 2 by binding tag,
 * and slots 3 to 10 by view id through sViewsWithIds. Two generated click listeners, with source
 * ids 1 and 2, are created in the constructor and attached on the first binding pass. Every click
 * they deliver becomes a call to onRecoverPassword on whatever listener is set at that moment.
 * Setting the listener only stores it and schedules a rebind that attaches nothing new.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

/**
 * Binds expert_sign_in_fragment: both password recovery controls (slots 1 and 2) call the
 * listener's onRecoverPassword; the other views are found by their ids.
 */
public class ExpertSignInFragmentBindingImpl extends ExpertSignInFragmentBinding implements com.dorvano.client.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Views that carry only an id are placed by this table. For example, R.id.sign_in_button
        // lands in slot 9, which the constructor passes on as signInButton.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.main_box, 3);
        sViewsWithIds.put(R.id.pageTitle, 4);
        sViewsWithIds.put(R.id.tv_email, 5);
        sViewsWithIds.put(R.id.email_field, 6);
        sViewsWithIds.put(R.id.tv_password, 7);
        sViewsWithIds.put(R.id.password_field, 8);
        sViewsWithIds.put(R.id.sign_in_button, 9);
        sViewsWithIds.put(R.id.activity_indicator_view, 10);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // listeners
    @NonNull
    private final android.view.View.OnClickListener mCallback32;
    @NonNull
    private final android.view.View.OnClickListener mCallback33;

    public ExpertSignInFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are eleven slots, indexes 0 to 10, matching the highest slot in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ExpertSignInFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the base constructor's order, not slot order: slot 1 becomes
        // retrievePasswordButton and slot 2 becomes btnRecoverPsw.
        super(bindingComponent, root, 0
            , (com.dorvano.client.layout.ActivityIndicatorView) bindings[10]
            , (android.widget.Button) bindings[2]
            , (android.widget.EditText) bindings[6]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.EditText) bindings[8]
            , (android.widget.TextView) bindings[1]
            , (android.widget.Button) bindings[9]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[7]
            );
        // Only the tag-found views have their binding tags cleared; the id-found views keep
        // whatever tags they had.
        this.btnRecoverPsw.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.retrievePasswordButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback32 = new com.dorvano.client.generated.callback.OnClickListener(this, 1);
        // mCallback32 gets source id 1 and mCallback33 gets id 2. executeBindings attaches 32 to
        // retrievePasswordButton and 33 to btnRecoverPsw.
        mCallback33 = new com.dorvano.client.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the full-rebind bit only; this is the bit that attaches the two click
                // listeners.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the listener's variable id; other ids return false and leave the binding unchanged.
        if (2 == variableId) {
            setListener((com.dorvano.client.layout.OnActyLoginFragmentsListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setListener(@Nullable com.dorvano.client.layout.OnActyLoginFragmentsListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
                // Sets a bit that executeBindings never tests, so that pass only clears the flags.
                // The new listener is still used, because each click reads mListener.
                mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Resets the flags under the lock, so a setter running during the pass keeps its bit
            // for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The click listeners are attached once; each click reads mListener itself.
        if ((dirtyFlags & 0x2L) != 0) {

            this.btnRecoverPsw.setOnClickListener(mCallback33);
            this.retrievePasswordButton.setOnClickListener(mCallback32);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        com.dorvano.client.layout.OnActyLoginFragmentsListener listener = mListener;

        // Both sources (1 and 2) ask for the password recovery screen.
        if ((listener) != (null)) {
            // sourceId is ignored, so both controls behave the same, and the clicked view is not
            // passed on.
            listener.onRecoverPassword();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): listener
        flag 1 (0x2L): null
    flag mapping end*/
}
