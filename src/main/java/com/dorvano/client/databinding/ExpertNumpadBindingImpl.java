/*
 * Wires the twelve keys of the numpad layout to one click route. The constructor takes the views
 * from the slot array built by mapBindings. It creates one generated click listener per key, with
 * source ids 1 to 12, and marks everything dirty. The first executeBindings pass then attaches
 * those listeners. Setting a listener only stores it, since each click looks it up at that moment,
 * so swapping or clearing the listener never touches the views again.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binds expert_numpad: the ten digit buttons (slots 1 to 10, tagged "numericKey"), the delete key
 * container (slot 11) and the delete key image (slot 12, tagged "deleteKey"). Every key forwards its
 * clicks to the listener that is current at click time.
 */
public class ExpertNumpadBindingImpl extends ExpertNumpadBinding implements com.dorvano.client.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts and no views found by id alone; every view here comes from
        // a binding tag.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.gridlayout.widget.GridLayout mboundView0;
    @NonNull
    private final android.widget.Button mboundView1;
    @NonNull
    private final android.widget.Button mboundView2;
    @NonNull
    private final android.widget.Button mboundView3;
    @NonNull
    private final android.widget.Button mboundView4;
    @NonNull
    private final android.widget.Button mboundView5;
    @NonNull
    private final android.widget.Button mboundView6;
    @NonNull
    private final android.widget.Button mboundView7;
    @NonNull
    private final android.widget.Button mboundView8;
    @NonNull
    private final android.widget.Button mboundView9;
    @NonNull
    private final android.widget.Button mboundView10;
    @NonNull
    private final android.widget.RelativeLayout mboundView11;
    @NonNull
    private final android.widget.ImageView mboundView12;
    // listeners
    @NonNull
    private final android.view.View.OnClickListener mCallback41;
    @NonNull
    private final android.view.View.OnClickListener mCallback42;
    @NonNull
    private final android.view.View.OnClickListener mCallback43;
    @NonNull
    private final android.view.View.OnClickListener mCallback44;
    @NonNull
    private final android.view.View.OnClickListener mCallback45;
    @NonNull
    private final android.view.View.OnClickListener mCallback46;
    @NonNull
    private final android.view.View.OnClickListener mCallback47;
    @NonNull
    private final android.view.View.OnClickListener mCallback48;
    @NonNull
    private final android.view.View.OnClickListener mCallback49;
    @NonNull
    private final android.view.View.OnClickListener mCallback50;
    @NonNull
    private final android.view.View.OnClickListener mCallback51;
    @NonNull
    private final android.view.View.OnClickListener mCallback52;

    public ExpertNumpadBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are thirteen slots, indexes 0 to 12: the grid, ten buttons, the delete container
        // and its image.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ExpertNumpadBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are zero local fields, because the layout observes no observable objects.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (androidx.gridlayout.widget.GridLayout) bindings[0];
        // The binding tag is no longer needed once the view is stored in its field, so it is
        // cleared.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.Button) bindings[1];
        // Each key's binding tag is replaced by the literal tag the layout gives it, so a clicked
        // view can be told apart by that tag.
        this.mboundView1.setTag("numericKey");
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag("numericKey");
        this.mboundView3 = (android.widget.Button) bindings[3];
        this.mboundView3.setTag("numericKey");
        this.mboundView4 = (android.widget.Button) bindings[4];
        this.mboundView4.setTag("numericKey");
        this.mboundView5 = (android.widget.Button) bindings[5];
        this.mboundView5.setTag("numericKey");
        this.mboundView6 = (android.widget.Button) bindings[6];
        this.mboundView6.setTag("numericKey");
        this.mboundView7 = (android.widget.Button) bindings[7];
        this.mboundView7.setTag("numericKey");
        this.mboundView8 = (android.widget.Button) bindings[8];
        this.mboundView8.setTag("numericKey");
        this.mboundView9 = (android.widget.Button) bindings[9];
        this.mboundView9.setTag("numericKey");
        this.mboundView10 = (android.widget.Button) bindings[10];
        this.mboundView10.setTag("numericKey");
        this.mboundView11 = (android.widget.RelativeLayout) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.ImageView) bindings[12];
        this.mboundView12.setTag("deleteKey");
        // Stores this binding on the root view, which is how DataBindingUtil finds the existing
        // binding for that view later.
        setRootTag(root);
        // listeners
        mCallback41 = new com.dorvano.client.generated.callback.OnClickListener(this, 1);
        // The second argument is the source id passed back to _internalCallbackOnClick. The ids
        // follow slot order, so id 11 is the delete container and id 12 its image.
        mCallback42 = new com.dorvano.client.generated.callback.OnClickListener(this, 2);
        mCallback43 = new com.dorvano.client.generated.callback.OnClickListener(this, 3);
        mCallback44 = new com.dorvano.client.generated.callback.OnClickListener(this, 4);
        mCallback45 = new com.dorvano.client.generated.callback.OnClickListener(this, 5);
        mCallback46 = new com.dorvano.client.generated.callback.OnClickListener(this, 6);
        mCallback47 = new com.dorvano.client.generated.callback.OnClickListener(this, 7);
        mCallback48 = new com.dorvano.client.generated.callback.OnClickListener(this, 8);
        mCallback49 = new com.dorvano.client.generated.callback.OnClickListener(this, 9);
        mCallback50 = new com.dorvano.client.generated.callback.OnClickListener(this, 10);
        mCallback51 = new com.dorvano.client.generated.callback.OnClickListener(this, 11);
        mCallback52 = new com.dorvano.client.generated.callback.OnClickListener(this, 12);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR: only the constant-bindings flag is needed,
                // because the listener flag drives nothing in executeBindings.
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
        // 2 is the listener's variable id. Any other id returns false, so the caller knows this
        // layout has no such variable.
        if (2 == variableId) {
            // The cast throws ClassCastException if a value of another type is passed with id 2.
            setListener((com.dorvano.client.layout.OnActyNumericKeypadListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setListener(@Nullable com.dorvano.client.layout.OnActyNumericKeypadListener Listener) {
        this.mListener = Listener;
        synchronized(this) {
                // Marks the listener dirty, which schedules a rebind even though executeBindings
                // attaches nothing for this flag. The new listener takes effect on the next click
                // because the callbacks read mListener directly.
                mDirtyFlags |= 0x1L;
        }
        // Tells property-change callbacks registered on this binding that the listener changed.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so no field change ever makes the bindings dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes a snapshot and resets the flags under the lock, so a setter racing with this
            // pass sets its flag for the next pass instead of losing it.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The click listeners are attached once; each click reads mListener itself.
        if ((dirtyFlags & 0x2L) != 0) {

            // Only the initial pass or an invalidateAll pass reaches this block. For example, a
            // pass after setListener has flags 0x1, and 0x1 & 0x2 is 0, so nothing is reattached.
            this.mboundView1.setOnClickListener(mCallback41);
            this.mboundView2.setOnClickListener(mCallback42);
            this.mboundView3.setOnClickListener(mCallback43);
            this.mboundView4.setOnClickListener(mCallback44);
            this.mboundView5.setOnClickListener(mCallback45);
            this.mboundView6.setOnClickListener(mCallback46);
            this.mboundView7.setOnClickListener(mCallback47);
            this.mboundView8.setOnClickListener(mCallback48);
            this.mboundView9.setOnClickListener(mCallback49);
            this.mboundView10.setOnClickListener(mCallback50);
            // The delete container and its image both get listeners, so the view passed on is
            // whichever of the two was tapped.
            this.mboundView11.setOnClickListener(mCallback51);
            this.mboundView12.setOnClickListener(mCallback52);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener = mListener;
        // Every key (sourceId 1 to 12) forwards the clicked view to onClickKeyboard.
        if ((listener) != (null)) {
            // sourceId is ignored: all twelve keys take the same path, and the only thing that
            // distinguishes them is the view passed.
            listener.onClickKeyboard(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): listener
        flag 1 (0x2L): null
    flag mapping end*/
}
