/*
 * Concrete binding for the web session layout, with no variables and no expressions. sViewsWithIds
 * assigns the webView and activity indicator ids to slots 1 and 2, mapBindings fills three slots
 * with the root at 0, and the constructor passes the two views to the parent. The dirty flag only
 * records whether a first, empty bind pass has run.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.client.R;

public class FragmentHomeCustomerSessionCodeWebBindingImpl extends FragmentHomeCustomerSessionCodeWebBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // These slot numbers decide which bindings entry each view lands in. The constructor's
        // casts read slot 2 as the indicator and slot 1 as the WebView, so both places must change
        // together.
        sViewsWithIds.put(R.id.webView, 1);
        sViewsWithIds.put(R.id.activity_indicator_view, 2);
    }
    
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public FragmentHomeCustomerSessionCodeWebBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 slots: the root RelativeLayout at 0 plus the two id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentHomeCustomerSessionCodeWebBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's parameter order (indicator, then WebView), not
        // slot order.
        super(bindingComponent, root, 0
            , (com.dorvano.client.layout.ActivityIndicatorView) bindings[2]
            , (android.webkit.WebView) bindings[1]
            );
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
        // Accepts any id and value and always returns true. Nothing is stored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only clears the flag, so hasPendingBindings reports false after the first pass.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
