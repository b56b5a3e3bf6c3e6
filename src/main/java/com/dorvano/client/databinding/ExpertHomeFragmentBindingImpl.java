/*
 * Connects the home screen layout to its listener by sending clicks on three views through
 * numbered callbacks into one dispatch method. The constructor maps fifteen slots, clears the
 * mapping tags, creates callbacks with ids 1 to 3 and requests a full rebind. executeBindings
 * attaches those callbacks only on a full rebind (bit 0x2). setListener just stores the listener
 * and sets bit 0x1. Each click reads mListener at the moment it happens, so a new listener takes
 * effect without reattaching anything.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

public class ExpertHomeFragmentBindingImpl extends ExpertHomeFragmentBinding implements com.dorvano.client.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Ids start at 4 because indexes 0 to 3 hold the root and the three clickable views. Those
        // views are found by their binding tags, not through this table.
        sViewsWithIds.put(R.id.new_assistance_container, 4);
        sViewsWithIds.put(R.id.new_assistance_start_label, 5);
        sViewsWithIds.put(R.id.new_assistance_insert_label, 6);
        sViewsWithIds.put(R.id.top_line, 7);
        sViewsWithIds.put(R.id.top_customer_container, 8);
        sViewsWithIds.put(R.id.top_customer_code_share, 9);
        sViewsWithIds.put(R.id.middle_line, 10);
        sViewsWithIds.put(R.id.guideline, 11);
        sViewsWithIds.put(R.id.list_view, 12);
        sViewsWithIds.put(R.id.bottom_customer_container, 13);
        sViewsWithIds.put(R.id.bottom_customer_code_share, 14);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback3;
    private final android.view.View.OnClickListener mCallback4;
    private final android.view.View.OnClickListener mCallback2;

    public ExpertHomeFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Fifteen slots for indexes 0 to 14.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private ExpertHomeFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[14]
            , (android.widget.LinearLayout) bindings[13]
            , (androidx.constraintlayout.widget.Guideline) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (android.view.View) bindings[10]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[8]
            , (android.view.View) bindings[7]
            );
        // The three clickable views and the root carry mapping tags until here. Clearing them
        // leaves each view's tag free.
        this.bottomCustomerCodeLabel.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.newAssistanceImageview.setTag(null);
        this.topCustomerCodeLabel.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.dorvano.client.generated.callback.OnClickListener(this, 2);
        // mCallback3 above gets source id 2, this one gets 3 and mCallback2 gets 1. The id passed
        // here, not the field name, picks the branch in _internalCallbackOnClick.
        mCallback4 = new com.dorvano.client.generated.callback.OnClickListener(this, 3);
        mCallback2 = new com.dorvano.client.generated.callback.OnClickListener(this, 1);
        // Must come after the callbacks exist, because the rebind it schedules attaches them to
        // the views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 asks for the full pass that attaches the click listeners.
                mDirtyFlags = 0x2L;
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
        // 2 is the id of the "listener" variable
        if (2 == variableId) {
            setListener((com.dorvano.client.layout.fragments.expert.ExpertHomeFragmentBindingListener) variable);
        }
        else {
            // Any other id returns false, telling the caller that the variable does not belong to
            // this layout.
            variableSet = false;
        }
            return variableSet;
    }

    public void setListener(@Nullable com.dorvano.client.layout.fragments.expert.ExpertHomeFragmentBindingListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
            // Bit 0x1 alone makes executeBindings do nothing. The new value is picked up at click
            // time.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of the listener property, under the same id that setVariable accepts.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable field is registered (field count 0), so nothing can dirty this binding
        // through this path.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears under the lock, so bits set by another thread during this pass
            // stay for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.dorvano.client.layout.fragments.expert.ExpertHomeFragmentBindingListener listener = mListener;
        // True only after invalidateAll. For example, setListener alone leaves dirtyFlags at 0x1,
        // and 0x1 & 0x2 is 0, so no listener is set again.
        if ((dirtyFlags & 0x2L) != 0) {
            this.bottomCustomerCodeLabel.setOnClickListener(mCallback4);
            this.newAssistanceImageview.setOnClickListener(mCallback2);
            this.topCustomerCodeLabel.setOnClickListener(mCallback3);
        }
    }
    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.dorvano.client.layout.fragments.expert.ExpertHomeFragmentBindingListener listener = mListener;
        // Example: tapping bottomCustomerCodeLabel fires mCallback4 with id 3, which reaches the
        // shared case and calls onCopyCustomerSessionCodeButtonClicked. Tapping
        // newAssistanceImageview fires id 1 and calls onPresentSessionCodeScreenButtonClicked.
        // While no listener is set, taps do nothing.
        switch (sourceId) {
            case 1:
                if (listener != null) {
                    listener.onPresentSessionCodeScreenButtonClicked(callbackArg_0);
                }
                break;
            // Ids 2 and 3, the top and bottom customer code labels, share one handler.
            case 2:
            case 3:
                if (listener != null) {
                    listener.onCopyCustomerSessionCodeButtonClicked(callbackArg_0);
                }
                break;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): listener
        flag 1 (0x2L): null
    flag mapping end*/
}
