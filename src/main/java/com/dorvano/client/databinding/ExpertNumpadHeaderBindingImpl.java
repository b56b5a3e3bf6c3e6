/*
 * Keeps two dirty bits, one per string, plus a third bit for a full rebind. Each setter sets its
 * bit and requests a rebind. executeBindings copies and clears the bits under the lock. It then
 * updates only the views whose own bit, or the full-rebind bit, is set.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binds expert_numpad_header: the title shows stringTypeSessionCode and the code field shows
 * valueViewSessionCode.
 */
public class ExpertNumpadHeaderBindingImpl extends ExpertNumpadHeaderBinding {

    /**
     * There are no includes and no id-only views; all three slots come from binding tags.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ExpertNumpadHeaderBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are three slots: 0 is the root LinearLayout, 1 the title and 2 the code field.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ExpertNumpadHeaderBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.typeSessionCode.setTag(null);
        this.editTextHomeOperatorSessioncode.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 forces both views to update in the next pass.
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
        // 4 and 6 are the variable ids of stringTypeSessionCode and valueViewSessionCode. A
        // non-String value passed with either id throws ClassCastException.
        if (4 == variableId) {
            setStringTypeSessionCode((String) variable);
        }
        else if (6 == variableId) {
            setValueViewSessionCode((String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setStringTypeSessionCode(@Nullable String StringTypeSessionCode) {
        this.mStringTypeSessionCode = StringTypeSessionCode;
        synchronized(this) {
                mDirtyFlags |= 0x1L;
        }
        // Property observers hear of the change at once; the view text changes only when the
        // rebind runs.
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setValueViewSessionCode(@Nullable String ValueViewSessionCode) {
        this.mValueViewSessionCode = ValueViewSessionCode;
        synchronized(this) {
                mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Plain strings have no change callbacks, so no field ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String stringTypeSessionCode = mStringTypeSessionCode;
        java.lang.String valueViewSessionCode = mValueViewSessionCode;

        // 0x5 is the title bit plus the full-rebind bit. After only setValueViewSessionCode the
        // flags are 0x2, and 0x2 & 0x5 is 0, so the title is not touched.
        if ((dirtyFlags & 0x5L) != 0) {
            // api target 1
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.typeSessionCode, stringTypeSessionCode);
        }

        // Writing to the EditText replaces whatever text it holds. TextViewBindingAdapter.setText
        // leaves the view as it is when the contents are unchanged, so sending the same code again
        // does not rewrite it.
        if ((dirtyFlags & 0x6L) != 0) {
            // api target 1
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.editTextHomeOperatorSessioncode, valueViewSessionCode);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): stringTypeSessionCode
        flag 1 (0x2L): valueViewSessionCode
        flag 2 (0x4L): null
    flag mapping end*/
}
