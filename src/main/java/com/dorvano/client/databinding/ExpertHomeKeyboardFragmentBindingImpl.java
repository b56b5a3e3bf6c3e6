/*
 * Drives the keyboard screen: it maps the root, the start button and two included bindings into a
 * four-slot array, then keeps them in step with the keypad listener. setListener raises bit 0x8,
 * notifies property 2 and requests a rebind. executeBindings then pushes that listener into the
 * numpad binding, while the 0x10 bit from invalidateAll also installs mCallback18 on the button. A
 * button click comes back through _internalCallbackOnClick, which forwards it to whichever
 * listener is current. Changes in either child arrive through onFieldChange, and lifecycle,
 * invalidation and pending checks pass on to both children.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public class ExpertHomeKeyboardFragmentBindingImpl extends ExpertHomeKeyboardFragmentBinding implements com.dorvano.client.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        // Slot 0 is the root; the header lands in slot 2 and the numpad in slot 3, which leaves
        // slot 1 for the button.
        sIncludes.setIncludes(0, 
            new String[] {"expert_numpad_header", "expert_numpad"},
            new int[] {2, 3},
            new int[] {com.dorvano.client.R.layout.expert_numpad_header, com.dorvano.client.R.layout.expert_numpad});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback18;

    public ExpertHomeKeyboardFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ExpertHomeKeyboardFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: 0 is the header and 1 the numpad, matching the two cases in
        // onFieldChange.
        super(bindingComponent, root, 2
            , (android.widget.Button) bindings[1]
            , (com.dorvano.client.databinding.ExpertNumpadHeaderBinding) bindings[2]
            , (com.dorvano.client.databinding.ExpertNumpadBinding) bindings[3]
            );
        this.btnStart.setTag(null);
        setContainedBinding(this.headerStartNewAssistance);
        setContainedBinding(this.homeOperatorSessionCodeKeyboard);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback18 = new com.dorvano.client.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 marks a full rebind: it passes both the 0x10 and the 0x18 tests in
                // executeBindings.
                mDirtyFlags = 0x10L;
        }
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

    @Override
    public void setValueSessionCode(@Nullable String ValueSessionCode) {
        // Only stores the value: no flag is raised and executeBindings never reads it, so it
        // reaches no view from here.
        this.mValueSessionCode = ValueSessionCode;
    }
    @Override
    public void setListener(@Nullable com.dorvano.client.layout.OnActyNumericKeypadListener Listener) {
        // Stores the listener, raises 0x8, notifies observers of property 2 and schedules a
        // rebind, so the numpad receives the new listener on the next pass.
        this.mListener = Listener;
        synchronized(this) {
                mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        headerStartNewAssistance.setLifecycleOwner(lifecycleOwner);
        // Both included bindings get the same owner so their observers follow this lifecycle.
        homeOperatorSessionCodeKeyboard.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHeaderStartNewAssistance((com.dorvano.client.databinding.ExpertNumpadHeaderBinding) object, fieldId);
            case 1 :
                return onChangeHomeOperatorSessionCodeKeyboard((com.dorvano.client.databinding.ExpertNumpadBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHeaderStartNewAssistance(com.dorvano.client.databinding.ExpertNumpadHeaderBinding HeaderStartNewAssistance, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0x1 records a header change. No test in executeBindings reads it,
                    // because the header is rebound on every pass anyway.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHomeOperatorSessionCodeKeyboard(com.dorvano.client.databinding.ExpertNumpadBinding HomeOperatorSessionCodeKeyboard, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0x2 does the same for the numpad.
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
            // Take and clear the flags under the lock, so a set made during this pass raises bits
            // for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once, so the pass works on a single value even if setListener runs meanwhile.
        com.dorvano.client.layout.OnActyNumericKeypadListener listener = mListener;

        if ((dirtyFlags & 0x10L) != 0) {
            // The callback object never changes, so it is installed only on a full rebind (0x10).
            this.btnStart.setOnClickListener(mCallback18);
        }
        // 0x18 covers both a full rebind and a listener change. Example: setListener alone leaves
        // 0x8; 0x8 & 0x10 is 0, so the button is left alone, while 0x8 & 0x18 is 8, so the numpad
        // gets the listener.
        if ((dirtyFlags & 0x18L) != 0) {
            this.homeOperatorSessionCodeKeyboard.setListener(listener);
        }
        // The children run after this binding has pushed its values into them.
        executeBindingsOn(headerStartNewAssistance);
        executeBindingsOn(homeOperatorSessionCodeKeyboard);
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // Read at click time, so the latest listener is used without rebinding the button, and a
        // click with a null listener is ignored. sourceId is not checked because mCallback18 is
        // the only callback.
        com.dorvano.client.layout.OnActyNumericKeypadListener listener = mListener;
        if (listener != null) {
            listener.onClickNumberComplete(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
