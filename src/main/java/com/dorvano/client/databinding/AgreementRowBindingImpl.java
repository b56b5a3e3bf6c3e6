/*
 * Concrete binding for agreement_row that maps the root and two id-bearing children into a
 * three-slot array and records whether a rebind is pending. The root fills the inherited layout
 * field directly. invalidateAll, hasPendingBindings and executeBindings coordinate through
 * mDirtyFlags under the instance lock.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

@SuppressWarnings("ALL")
public class AgreementRowBindingImpl extends AgreementRowBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @NonNull
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Index 1 is the checkbox and index 2 the label; both must stay below the array size of 3.
        sViewsWithIds.put(R.id.checkbox, 1);
        sViewsWithIds.put(R.id.text_label, 2);
    }

    /**
     * All bits set, so the binding is dirty from construction.
     */
    private long mDirtyFlags = -1L;

    public AgreementRowBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // 3 = root slot + two mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private AgreementRowBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // The checkbox comes from slot 1 and the root from slot 0, matching the sViewsWithIds
        // entries and the root position.
        super(bindingComponent, root, 0
            , (CheckBox) bindings[1]
            , (ConstraintLayout) bindings[0]
            , (TextView) bindings[2]
            );
        // The root is the layout field, so its plain tag is cleared through that field.
        this.layout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit: nonzero means pending.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reads the flags under the lock shared with invalidateAll and executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Accepts any variable id and stores nothing, since this class has no variable fields.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field count 0 means nothing is observed, so this always returns false.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Rebinding only clears the flags.
            mDirtyFlags = 0;
        }
    }
}
