/*
 * Binds the customer invitation layout, a ScrollView root with seventeen tracked views, to the
 * fields declared in ExpertCustomerInvitationFragmentBinding. The constructor maps the views by
 * index, passes them to the superclass in its parameter order and requests one rebind. The layout
 * has no variables and no observed fields. The dirty bit set by invalidateAll is therefore only
 * cleared by executeBindings, and no view is ever updated from here.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public class ExpertCustomerInvitationFragmentBindingImpl extends ExpertCustomerInvitationFragmentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The layout has no include tags, so mapBindings gets no include table.
        sIncludes = null;
        // Each id gets a fixed index from 1 to 17. Index 0 is kept for the root ScrollView, which
        // makes 18 slots in all.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.content_view, 1);
        sViewsWithIds.put(R.id.title_label, 2);
        sViewsWithIds.put(R.id.phone_prefix_field, 3);
        sViewsWithIds.put(R.id.phone_number_field, 4);
        sViewsWithIds.put(R.id.top_line, 5);
        sViewsWithIds.put(R.id.platform_row, 6);
        sViewsWithIds.put(R.id.platform_label, 7);
        sViewsWithIds.put(R.id.platform_field, 8);
        sViewsWithIds.put(R.id.visibility_row, 9);
        sViewsWithIds.put(R.id.visibility_label, 10);
        sViewsWithIds.put(R.id.visibility_field, 11);
        sViewsWithIds.put(R.id.bottom_line, 12);
        sViewsWithIds.put(R.id.expiration_row, 13);
        sViewsWithIds.put(R.id.expiration_label, 14);
        sViewsWithIds.put(R.id.expiration_field, 15);
        sViewsWithIds.put(R.id.sms_button, 16);
        sViewsWithIds.put(R.id.link_button, 17);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;

    public ExpertCustomerInvitationFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count of 18 must be the largest index used below (17) plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private ExpertCustomerInvitationFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass parameter order, not index order: bottomLine comes first
        // from index 12, then contentView from index 1, and so on. A layout change that shifts
        // indexes must be repeated here. The 0 is the number of observed local fields.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[12]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.widget.Spinner) bindings[15]
            , (android.widget.TextView) bindings[14]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.Button) bindings[17]
            , (android.widget.EditText) bindings[4]
            , (android.widget.EditText) bindings[3]
            , (android.widget.Spinner) bindings[8]
            , (android.widget.TextView) bindings[7]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.Button) bindings[16]
            , (android.widget.TextView) bindings[2]
            , (android.view.View) bindings[5]
            , (android.widget.Spinner) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[9]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // Clears the tag that mapping used to find the root. setRootTag then stores this binding
        // on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only flag, and it means a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                // Stays true from construction until the first executeBindings, even though that
                // pass changes no view.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because no observable field is registered, so nothing can mark this
        // binding dirty through this path.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only clears the flag; this layout has no expressions to apply.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
