/*
 * Concrete binding for agreement_fragment that finds its views by id and records whether a rebind
 * is pending. mapBindings fills an eight-slot array from the tree, using sViewsWithIds to place
 * each id. The private constructor casts the slots into the fields, keeps the root RelativeLayout
 * privately and marks the binding dirty. invalidateAll, executeBindings and hasPendingBindings
 * share mDirtyFlags under the instance lock.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;

@SuppressWarnings("ALL")
public class AgreementFragmentBindingImpl extends AgreementFragmentBinding {
    /**
     * No included layouts, so no include slots are reserved in the array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @NonNull
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Indexes 1 to 7 must stay unique and below the 8 passed to mapBindings; slot 0 is kept
        // for the root.
        sViewsWithIds.put(R.id.container, 1);
        sViewsWithIds.put(R.id.list_view, 2);
        sViewsWithIds.put(R.id.footer, 3);
        sViewsWithIds.put(R.id.done_buttons_container, 4);
        sViewsWithIds.put(R.id.refuse_button, 5);
        sViewsWithIds.put(R.id.accept_button, 6);
        sViewsWithIds.put(R.id.scroll_to_bottom_button, 7);
    }

    /**
     * All bits set means a rebind is pending from the moment the object exists.
     */
    private long mDirtyFlags = -1L;

    @NonNull
    private final RelativeLayout mboundView0;

    public AgreementFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // 8 = one root slot + seven mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private AgreementFragmentBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // acceptButton is slot 6 and listView slot 2, so arguments follow field-name order, not
        // slot order. A mismatch would cast the wrong view.
        super(bindingComponent, root, 0
            , (Button) bindings[6]
            , (ConstraintLayout) bindings[1]
            , (ConstraintLayout) bindings[4]
            , (LinearLayout) bindings[3]
            , (RecyclerView) bindings[2]
            , (Button) bindings[5]
            , (ImageButton) bindings[7]
            );
        // The root is held here rather than exposed, because the base class has no field for a
        // RelativeLayout root.
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first rebind, so executeBindings runs once the view is laid out.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the single flag bit and drops the all-bits starting value; the rebind
                // request follows outside the lock.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero means invalidateAll has run since the last executeBindings, or the binding
            // was just built.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Accepts any id without storing it; this class holds no variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count of 0 means no observable is registered, so this always reports no
        // change.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole rebind; no view property is written.
            mDirtyFlags = 0;
        }
    }
}
