/*
 * Binds the history screen: a LinearLayout root that holds an included numpad header and a
 * RecyclerView of recent session codes. The constructor walks the inflated tree once through
 * mapBindings into a three-slot array and hands the header and list to the base class. It also
 * registers the header as a contained binding, so the header's changes arrive in onFieldChange.
 * mDirtyFlags, guarded by synchronized(this), records pending work, and invalidateAll,
 * hasPendingBindings, setLifecycleOwner and executeBindings each pass through to the header as
 * well. The four variable setters only store their values.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public class ExpertHomeHistoryFragmentBindingImpl extends ExpertHomeHistoryFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Three slots: 0 is the root, 1 the included header, 2 the RecyclerView. The include is
        // declared on slot 0 as its parent and lands in slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        sIncludes.setIncludes(0, 
            new String[] {"expert_numpad_header"},
            new int[] {1},
            new int[] {com.dorvano.client.R.layout.expert_numpad_header});
        sViewsWithIds = new android.util.SparseIntArray();
        // The RecyclerView is located by id and stored in slot 2, which the constructor casts and
        // passes to the base class.
        sViewsWithIds.put(R.id.list_recent_session_codes, 2);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ExpertHomeHistoryFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ExpertHomeHistoryFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field is observed: field 0 is the header binding, which is the only case
        // handled in onFieldChange.
        super(bindingComponent, root, 1
            , (com.dorvano.client.databinding.ExpertNumpadHeaderBinding) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            );
        setContainedBinding(this.headerStartNewAssistance);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is the only bit set here. executeBindings tests no bits, so any nonzero
                // value just means the header gets rebound on the next pass.
                mDirtyFlags = 0x20L;
        }
        // The header keeps its own flags, so it is invalidated separately rather than through this
        // value.
        headerStartNewAssistance.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending if either this binding or the header still has work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (headerStartNewAssistance.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 5, 6, 2 and 4 go to their setters. Any other id returns false, telling the caller
        // this binding did not take the variable.
        if (5 == variableId) {
            setValueSessionCode((String) variable);
        }
        else if (6 == variableId) {
            setValueViewSessionCode((String) variable);
        }
        else if (2 == variableId) {
            setListener((com.dorvano.client.layout.OnActyNumericKeypadListener) variable);
        }
        else if (4 == variableId) {
            setStringTypeSessionCode((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setValueSessionCode(@Nullable String ValueSessionCode) {
        // Only stores the value: no flag is set and no rebind is requested, so nothing on screen
        // changes from this call alone. The same holds for the three setters below.
        this.mValueSessionCode = ValueSessionCode;
    }
    @Override
    public void setValueViewSessionCode(@Nullable String ValueViewSessionCode) {
        this.mValueViewSessionCode = ValueViewSessionCode;
    }
    @Override
    public void setListener(@Nullable com.dorvano.client.layout.OnActyNumericKeypadListener Listener) {
        this.mListener = Listener;
    }
    @Override
    public void setStringTypeSessionCode(@Nullable String StringTypeSessionCode) {
        this.mStringTypeSessionCode = StringTypeSessionCode;
    }
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The header gets the same owner so its own observers follow this lifecycle.
        headerStartNewAssistance.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHeaderStartNewAssistance((com.dorvano.client.databinding.ExpertNumpadHeaderBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHeaderStartNewAssistance(com.dorvano.client.databinding.ExpertNumpadHeaderBinding HeaderStartNewAssistance, int fieldId) {
        // fieldId 0 marks the header as changed with bit 0x1 and returns true. Other ids return
        // false and schedule nothing.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared before the header runs, so a change flagged while
            // executeBindingsOn is running stays set for the next pass.
            mDirtyFlags = 0;
        }
        executeBindingsOn(headerStartNewAssistance);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
