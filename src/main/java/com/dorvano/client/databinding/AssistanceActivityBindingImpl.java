/*
 * Concrete binding for assistance_activity that maps the root and eight id-bearing views into a
 * nine-slot array, casts each slot into its field and tracks whether a rebind is pending. The root
 * lands in the inherited view field, so no private root field is kept. mDirtyFlags is the shared
 * state. invalidateAll sets it and requests a rebind, executeBindings clears it, and
 * hasPendingBindings reads it, each under the instance lock.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.views.BoardView;
import com.dorvano.client.dependencies.webrtc.views.PercentFrameLayout;
import com.dorvano.client.dependencies.webrtc.views.ZoomableLayout;

@SuppressWarnings("ALL")
public class AssistanceActivityBindingImpl extends AssistanceActivityBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    @NonNull
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Indexes 1 to 8 must be unique and stay below the 9 passed to mapBindings.
        sViewsWithIds.put(R.id.docked_preview_container, 1);
        sViewsWithIds.put(R.id.docked_preview_wrapper, 2);
        sViewsWithIds.put(R.id.video_capturing_indicators, 3);
        sViewsWithIds.put(R.id.take_picture_indicators, 4);
        sViewsWithIds.put(R.id.barcode_scanner_fragment_container, 5);
        sViewsWithIds.put(R.id.zoomable_view_container, 6);
        sViewsWithIds.put(R.id.board_view, 7);
        sViewsWithIds.put(R.id.hud_fragment_container, 8);
    }

    /**
     * Every bit set, so the binding reports pending work until executeBindings first runs.
     */
    private long mDirtyFlags = -1L;

    public AssistanceActivityBindingImpl(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        // 9 = root slot + eight mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private AssistanceActivityBindingImpl(DataBindingComponent bindingComponent, View root,
            Object[] bindings) {
        // Slots are reordered into field-name order. For example, the barcode container is slot 5
        // but the first argument, and the BoardView is slot 7 but the second, so a wrong index
        // casts the wrong view or throws.
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[5]
            , (BoardView) bindings[7]
            , (FrameLayout) bindings[1]
            , (PercentFrameLayout) bindings[2]
            , (FrameLayout) bindings[8]
            , (ConstraintLayout) bindings[4]
            , (ConstraintLayout) bindings[3]
            , (ConstraintLayout) bindings[0]
            , (ZoomableLayout) bindings[6]
            );
        // The root is the view field, so its plain tag is cleared through that field before
        // setRootTag runs.
        this.view.setTag(null);
        setRootTag(root);
        // Schedules the first rebind so executeBindings runs once.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the one flag bit; requestRebind is called after the lock is released.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero after construction or invalidateAll, and zero only after executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for any id without keeping the value; the class has no variable fields.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field count 0 means no observables are registered, so no change triggers a rebind here.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Rebinding writes no view and only resets the pending state.
            mDirtyFlags = 0;
        }
    }
}
