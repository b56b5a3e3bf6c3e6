/*
 * Concrete binding for the settings layout with no variables. Fifteen view ids map to slots 1
 * through 15, mapBindings fills sixteen slots with the root RelativeLayout at 0, and the
 * constructor casts each slot into the parent's parameter order. The dirty flag only tracks the
 * first, empty bind pass.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.client.R;

public class FragmentSettingsBindingImpl extends FragmentSettingsBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each slot number here must match a cast index in the private constructor. For example,
        // save_button is slot 14 and is cast to Button there.
        sViewsWithIds.put(R.id.container, 1);
        sViewsWithIds.put(R.id.background_logo, 2);
        sViewsWithIds.put(R.id.title_label, 3);
        sViewsWithIds.put(R.id.server_host_label, 4);
        sViewsWithIds.put(R.id.server_host_field, 5);
        sViewsWithIds.put(R.id.privacy_label, 6);
        sViewsWithIds.put(R.id.privacy_buttons, 7);
        sViewsWithIds.put(R.id.privacy_allowed_button, 8);
        sViewsWithIds.put(R.id.privacy_denied_button, 9);
        sViewsWithIds.put(R.id.arcore_label, 10);
        sViewsWithIds.put(R.id.arcore_buttons, 11);
        sViewsWithIds.put(R.id.arcore_enabled_button, 12);
        sViewsWithIds.put(R.id.arcore_disabled_button, 13);
        sViewsWithIds.put(R.id.save_button, 14);
        sViewsWithIds.put(R.id.activity_indicator_view, 15);
    }
    
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public FragmentSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 slots: the root at 0 plus the fifteen id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private FragmentSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Order follows the parent's parameters, not slot numbers. For example, the indicator from
        // slot 15 comes first, and the disabled button (13) precedes the enabled one (12).
        super(bindingComponent, root, 0
            , (com.dorvano.client.layout.ActivityIndicatorView) bindings[15]
            , (android.widget.RadioGroup) bindings[11]
            , (android.widget.RadioButton) bindings[13]
            , (android.widget.RadioButton) bindings[12]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.RadioButton) bindings[8]
            , (android.widget.RadioGroup) bindings[7]
            , (android.widget.RadioButton) bindings[9]
            , (android.widget.TextView) bindings[6]
            , (android.widget.Button) bindings[14]
            , (android.widget.EditText) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        // The root is kept privately with its tag cleared. It is not one of the public fields.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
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
        // Accepts any id and value and returns true. No variable is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only clears the flag, since no view depends on bound data.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
