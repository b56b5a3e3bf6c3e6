/*
 * Binds the password-recovery layout. It keeps an email string and a listener, and mirrors the
 * email into the EditText in both directions. It also turns a button click into a listener call.
 * Setters store a value, set a bit in mDirtyFlags under the object's lock and ask for a rebind;
 * executeBindings later takes and clears those bits and updates only the views they cover. Text
 * typed into the field comes back through the inverse listener into setEmail, and the click
 * handler reads the listener and email at click time.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public class ExpertSignInPasswordRecoveryFragmentBindingImpl extends ExpertSignInPasswordRecoveryFragmentBinding implements com.dorvano.client.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Views found by id go into these slots of the bindings array: the title at 3 and the
        // activity indicator at 4; mapBindings fills the other slots.
        sViewsWithIds.put(R.id.pageTitle, 3);
        sViewsWithIds.put(R.id.activity_indicator_view, 4);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // listeners
    @NonNull
    private final android.view.View.OnClickListener mCallback19;

    public ExpertSignInPasswordRecoveryFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots, indices 0 to 4, cover every index used by the casts in the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ExpertSignInPasswordRecoveryFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means nothing observable is watched, which is why onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
            , (com.dorvano.client.layout.ActivityIndicatorView) bindings[4]
            , (android.widget.Button) bindings[2]
            , (android.widget.EditText) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Once the views are located, their binding tags are cleared.
        this.btnRecoverPsw.setTag(null);
        this.emailField.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback19 = new com.dorvano.client.generated.callback.OnClickListener(this, 1);
        // Replaces the all-ones starting flag value with just the initial-bind bit 0x4, so the
        // first executeBindings attaches the listeners and sets the text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x4 alone still makes executeBindings run both
                // branches, since 0x4 lies inside both masks 0x4 and 0x5.
                mDirtyFlags = 0x4L;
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
        // Ids 1 and 2 are the same property ids the two setters pass to notifyPropertyChanged; any
        // other id returns false and changes nothing.
        if (1 == variableId) {
            setEmail((String) variable);
        }
        else if (2 == variableId) {
            setListener((com.dorvano.client.layout.OnActyLoginFragmentsListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setEmail(@Nullable String Email) {
        this.mEmail = Email;
        synchronized(this) {
            // Bit 0x1 makes the next executeBindings push the email into the field through mask
            // 0x5.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setListener(@Nullable com.dorvano.client.layout.OnActyLoginFragmentsListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // Bit 0x2 is in neither mask in executeBindings, so a new listener updates no view; it
            // is read only when the button is clicked.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is never a change to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags in one locked step means a setter that runs during the
            // bind sets fresh bits for the next pass instead of having them wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String email = mEmail;
        com.dorvano.client.layout.OnActyLoginFragmentsListener listener = mListener;

        // Runs only after an initial or full invalidation, so the click listener and text watcher
        // are attached once rather than on every email change.
        if ((dirtyFlags & 0x4L) != 0) {

            this.btnRecoverPsw.setOnClickListener(mCallback19);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.emailField, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, emailFieldandroidTextAttrChanged);
        }
        // Example: setEmail alone leaves flags 0x1; 0x1 & 0x4 is 0, so the wiring is skipped, but
        // 0x1 & 0x5 is 1, so the text is set.
        if ((dirtyFlags & 0x5L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.emailField, email);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        com.dorvano.client.layout.OnActyLoginFragmentsListener listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = (listener) != (null);
        // email
        java.lang.String email = mEmail;

        // With no listener set, the click does nothing; otherwise the email passed is whatever the
        // field last reported through setEmail.
        if (listenerJavaLangObjectNull) {

            listener.onSendRecoverPassword(email, true);
        }
    }
    // Inverse Binding Event Handlers
    private InverseBindingListener emailFieldandroidTextAttrChanged = new InverseBindingListener() {
        // Reads the field's current text and stores it via setEmail, which also sets bit 0x1 and
        // notifies property 1 so observers of the email see typed input.
        @Override
        public void onChange() {
            // Inverse of email
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(emailField);
            // localize variables for thread safety
            // email
            java.lang.String email = mEmail;

            setEmail(callbackArg_0);
        }
    };
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): email
        flag 1 (0x2L): listener
        flag 2 (0x4L): null
    flag mapping end*/
}
