/*
 * Wires a drawer screen with eight tracked views to the fields of DrawerActivityBinding, including
 * a nested ActionBarBinding, and keeps that nested binding in step with this one. The constructor
 * maps the views into an index array, hands them to the superclass, registers the nested binding
 * and asks for a first rebind. Dirty state lives in one long. invalidateAll and change callbacks
 * from the nested binding set its bits under the object lock. executeBindings clears them and only
 * forwards work to the nested binding.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.BR;
import com.dorvano.client.R;

public class DrawerActivityBindingImpl extends DrawerActivityBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Eight slots: index 0 is the root DrawerLayout, 1 is the RelativeLayout that hosts the
        // include, 2 is the included action_bar binding, and 3 to 7 are the views with ids listed
        // below.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        // The view at index 1 contains the action_bar include, and that include's binding is
        // stored at index 2 of the bindings array.
        sIncludes.setIncludes(1, 
            new String[] {"action_bar"},
            new int[] {2},
            new int[] {R.layout.action_bar});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.root_view_container, 3);
        sViewsWithIds.put(R.id.action_bar_alert, 4);
        sViewsWithIds.put(R.id.action_bar_alert_text, 5);
        sViewsWithIds.put(R.id.overlay, 6);
        sViewsWithIds.put(R.id.drawer_menu, 7);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView1;

    public DrawerActivityBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills an 8-entry array from sIncludes and
        // sViewsWithIds. Every cast in the private constructor depends on these index tables
        // matching the layout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private DrawerActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (com.dorvano.client.databinding.ActionBarBinding) bindings[2]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[7]
            , (com.dorvano.client.layout.ActivityIndicatorView) bindings[6]
            , (android.widget.FrameLayout) bindings[3]
            );
        // Registers the included binding as local field 0. This is why the superclass gets a field
        // count of 1, and why its changes arrive in onFieldChange with id 0.
        setContainedBinding(this.actionBarContainer);
        this.drawerLayout.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Must run last, after every view field is set, because it sets the dirty flags and
        // schedules executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. Bit 0x2 marks a full rebind, so a pending 0x1 from the
                // nested binding is dropped because the full pass covers it.
                mDirtyFlags = 0x2L;
        }
        actionBarContainer.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the nested binding counts as pending here too, even when no local bit is
        // set.
        if (actionBarContainer.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        actionBarContainer.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeActionBarContainer((com.dorvano.client.databinding.ActionBarBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeActionBarContainer(com.dorvano.client.databinding.ActionBarBinding ActionBarContainer, int fieldId) {
        // Only a whole-object change (BR._all) of the nested binding sets bit 0x1. Any other field
        // id is ignored and returns false.
        if (fieldId == BR._all) {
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
            // Flags are cleared before the nested binding runs. A change that arrives during
            // executeBindingsOn leaves new bits set and is not lost.
            mDirtyFlags = 0;
        }
        executeBindingsOn(actionBarContainer);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): actionBarContainer
        flag 1 (0x2L): null
    flag mapping end*/
}
