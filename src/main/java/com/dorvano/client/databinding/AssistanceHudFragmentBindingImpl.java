/*
 * Wires the included bandwidth bar binding into the HUD's own update cycle. mapBindings fills 15
 * slots: slot 0 is the root, slot 1 the toolbar found by its binding tag, slot 2 the included
 * binding, and slots 3 to 14 the views listed by id. invalidateAll, hasPendingBindings,
 * setLifecycleOwner and executeBindings each also call the included binding. As a result,
 * invalidating or executing the HUD reaches the bandwidth bar too.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public class AssistanceHudFragmentBindingImpl extends AssistanceHudFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 15 is the slot count. setIncludes records that the view in slot 1 contains one include,
        // tagged assistance_bandwidth_bar, whose binding goes into slot 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(15);
        sIncludes.setIncludes(1, 
            new String[] {"assistance_bandwidth_bar"},
            new int[] {2},
            new int[] {R.layout.assistance_bandwidth_bar});
        // The id-to-slot table starts at 3, after the slots for the root, the toolbar and the
        // include.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.progress_view, 3);
        sViewsWithIds.put(R.id.floating_text_container, 4);
        sViewsWithIds.put(R.id.peer_name_label, 5);
        sViewsWithIds.put(R.id.timer_label, 6);
        sViewsWithIds.put(R.id.floating_top_items_container, 7);
        sViewsWithIds.put(R.id.floating_bottom_items_container, 8);
        sViewsWithIds.put(R.id.floating_alert_text, 9);
        sViewsWithIds.put(R.id.toolbar_items_area, 10);
        sViewsWithIds.put(R.id.toolbar_items_left_area, 11);
        sViewsWithIds.put(R.id.toolbar_items_scrollable_area, 12);
        sViewsWithIds.put(R.id.toolbar_items_middle_area, 13);
        sViewsWithIds.put(R.id.toolbar_items_right_area, 14);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public AssistanceHudFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private AssistanceHudFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 1 as localFieldCount so that local field 0 can stand for the included binding.
        // Each cast must match its slot in the tables above; for example, slot 1 is the toolbar
        // LinearLayout.
        super(bindingComponent, root, 1
            , (com.dorvano.client.databinding.AssistanceBandwidthBarBinding) bindings[2]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (com.jackfelle.jfkit.layout.ProgressView) bindings[3]
            , (android.widget.TextView) bindings[6]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.HorizontalScrollView) bindings[12]
            );
        // Registers this binding as the container of the bandwidth bar binding. It must run after
        // super has assigned bandwidthBar.
        setContainedBinding(this.bandwidthBar);
        // The root is kept in a private field because the base class exposes no field for it.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the layout tags that mapBindings used to locate the root and the toolbar.
        this.mboundView0.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x2 is the bit for a full invalidation. It is kept apart from 0x1, which
            // onChangeBandwidthBar sets when the included binding changes.
            mDirtyFlags = 0x2L;
        }
        // Invalidates the child as well, so a full rebind of the HUD also refreshes the bandwidth
        // bar.
        bandwidthBar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the child counts as pending here, even when this binding's own flags are
        // 0.
        if (bandwidthBar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwards the owner so that the included binding observes the same lifecycle as this one.
        bandwidthBar.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the included bandwidth bar, is handled. Any other id returns false,
        // which requests no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeBandwidthBar((com.dorvano.client.databinding.AssistanceBandwidthBarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeBandwidthBar(com.dorvano.client.databinding.AssistanceBandwidthBarBinding BandwidthBar, int fieldId) {
        switch (fieldId) {
            // field id 0 marks a change of the whole included binding
            case 0: {
                synchronized(this) {
                    // ORs in the bit so that a flag already set is kept; for example, a pending
                    // full invalidation of 0x2 becomes 0x3.
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        // Field ids other than 0 do not request a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs the child's pending bindings now, after this binding's own flags have been cleared.
        executeBindingsOn(bandwidthBar);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
