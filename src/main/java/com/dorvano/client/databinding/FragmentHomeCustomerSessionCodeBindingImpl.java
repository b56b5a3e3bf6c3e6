/*
 * Binds the customer session-code layout, whose root holds a start button and two included
 * layouts, each with its own nested binding. Invalidation, pending-binding checks, lifecycle owner
 * and binding execution are all passed down to the two nested bindings. The listener set here is
 * forwarded to the keyboard binding during executeBindings and is also called when the start
 * button is clicked. mDirtyFlags is guarded by the object's lock: setters and child changes set
 * bits, and executeBindings takes and clears them.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class FragmentHomeCustomerSessionCodeBindingImpl extends FragmentHomeCustomerSessionCodeBinding implements com.dorvano.client.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        // Both layouts are included under root slot 0 and fill slots 2 and 3, matching the casts
        // in the constructor; the size 4 covers slots 0 to 3.
        sIncludes.setIncludes(0, 
            new String[] {"header_customer_session_code_start_new_assistance", "fragment_home_customer_session_code_keyboard"},
            new int[] {2, 3},
            new int[] {com.dorvano.client.R.layout.header_customer_session_code_start_new_assistance,
                com.dorvano.client.R.layout.fragment_home_customer_session_code_keyboard});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // listeners
    @NonNull
    private final android.view.View.OnClickListener mCallback5;

    public FragmentHomeCustomerSessionCodeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentHomeCustomerSessionCodeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the local field count, one per nested binding, matching the two cases in
        // onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.Button) bindings[1]
            , (com.dorvano.client.databinding.HeaderCustomerSessionCodeStartNewAssistanceBinding) bindings[2]
            , (com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeKeyboardBinding) bindings[3]
            );
        this.btnStart0.setTag(null);
        setContainedBinding(this.headerStartNewAssistance);
        setContainedBinding(this.homeOperatorSessionCodeKeyboard);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new com.dorvano.client.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the initial bit 0x10 is set; it lies in both masks 0x10 and 0x18, so the
                // next pass sets the click listener and forwards the listener.
                mDirtyFlags = 0x10L;
        }
        // The children are invalidated too, so their views also rebind fully on the next pass.
        headerStartNewAssistance.invalidateAll();
        homeOperatorSessionCodeKeyboard.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A child with work pending counts as pending here, because executeBindings runs the
        // children's bindings.
        if (headerStartNewAssistance.hasPendingBindings()) {
            return true;
        }
        if (homeOperatorSessionCodeKeyboard.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 5 is the session code and id 2 the listener, the same id that setListener passes to
        // notifyPropertyChanged.
        if (5 == variableId) {
            setValueSessionCode((String) variable);
        }
        else if (2 == variableId) {
            setListener((com.dorvano.client.layout.OnActyNumericKeypadListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setValueSessionCode(@Nullable String ValueSessionCode) {
        // Only stores the value for getValueSessionCode; it sets no dirty bit and requests no
        // rebind, and executeBindings never reads it.
        this.mValueSessionCode = ValueSessionCode;
    }
    public void setListener(@Nullable com.dorvano.client.layout.OnActyNumericKeypadListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // Bit 0x8 is in mask 0x18, so the next pass hands the new listener to the keyboard
            // binding.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The children get the same owner as this binding.
        super.setLifecycleOwner(lifecycleOwner);
        headerStartNewAssistance.setLifecycleOwner(lifecycleOwner);
        homeOperatorSessionCodeKeyboard.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the header binding and 1 the keyboard binding; any other id reports no
        // change.
        switch (localFieldId) {
            case 0 :
                return onChangeHeaderStartNewAssistance((com.dorvano.client.databinding.HeaderCustomerSessionCodeStartNewAssistanceBinding) object, fieldId);
            case 1 :
                return onChangeHomeOperatorSessionCodeKeyboard((com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeKeyboardBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHeaderStartNewAssistance(com.dorvano.client.databinding.HeaderCustomerSessionCodeStartNewAssistanceBinding HeaderStartNewAssistance, int fieldId) {
        // Only field id 0 marks bit 0x1 and returns true. Bit 0x1 is in no mask of
        // executeBindings, so the resulting pass only runs the children's bindings.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHomeOperatorSessionCodeKeyboard(com.dorvano.client.databinding.FragmentHomeCustomerSessionCodeKeyboardBinding HomeOperatorSessionCodeKeyboard, int fieldId) {
        // Same rule for the keyboard binding, using bit 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are taken and cleared under the lock, so setter calls made during this pass
            // set bits for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener = mListener;
        // Example: after setListener alone the flags are 0x8; 0x8 & 0x10 is 0, so the click
        // listener is not set again, while 0x8 & 0x18 is nonzero, so the keyboard gets the
        // listener.
        if ((dirtyFlags & 0x10L) != 0) {

            this.btnStart0.setOnClickListener(mCallback5);
        }
        if ((dirtyFlags & 0x18L) != 0) {

            this.homeOperatorSessionCodeKeyboard.setListener(listener);
        }
        // The children run their pending bindings after this binding's own updates, so the
        // keyboard binds with the listener just forwarded to it.
        executeBindingsOn(headerStartNewAssistance);
        executeBindingsOn(homeOperatorSessionCodeKeyboard);
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = (listener) != (null);

        // Nothing happens when no listener is set; otherwise the clicked start button view is
        // passed on.
        if (listenerJavaLangObjectNull) {

            listener.onClickNumberComplete(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): headerStartNewAssistance
        flag 1 (0x2L): homeOperatorSessionCodeKeyboard
        flag 3 (0x8L): listener
        flag 4 (0x10L): null
    flag mapping end*/
}
