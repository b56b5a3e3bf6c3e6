/*
 * Connects a numeric keypad layout to one keypad listener. Twelve views get click callbacks: ten
 * buttons tagged "numericKey", a RelativeLayout, and an ImageView tagged "deleteKey". Construction
 * maps thirteen view slots, tags the views, builds one callback per clickable view and calls
 * invalidateAll. That sets flag 0x2, so the next executeBindings attaches all twelve click
 * listeners in one pass. setListener only stores the listener and sets flag 0x1, because
 * _internalCallbackOnClick reads mListener when each click arrives. mDirtyFlags, guarded by
 * synchronizing on this, records pending work between these calls.
 */
package com.dorvano.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implements the callback Listener interface, so each callback created in the constructor with
 * this binding and an id leads back to _internalCallbackOnClick.
 */
public class FragmentHomeCustomerSessionCodeKeyboardBindingImpl extends FragmentHomeCustomerSessionCodeKeyboardBinding implements com.dorvano.client.generated.callback.OnClickListener.Listener {

    /**
     * Both of these stay null. The layout has no included layouts and no view is looked up by
     * resource id, so every bound view is reached only by its index in the bindings array.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    
    // views
    @NonNull
    private final androidx.gridlayout.widget.GridLayout mboundView0;
    @NonNull
    private final android.widget.Button mboundView1;
    @NonNull
    private final android.widget.Button mboundView10;
    @NonNull
    private final android.widget.RelativeLayout mboundView11;
    @NonNull
    private final android.widget.ImageView mboundView12;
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
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback27;
    @Nullable
    private final android.view.View.OnClickListener mCallback28;
    @Nullable
    private final android.view.View.OnClickListener mCallback25;
    @Nullable
    private final android.view.View.OnClickListener mCallback26;
    @Nullable
    private final android.view.View.OnClickListener mCallback23;
    @Nullable
    private final android.view.View.OnClickListener mCallback24;
    @Nullable
    private final android.view.View.OnClickListener mCallback21;
    @Nullable
    private final android.view.View.OnClickListener mCallback22;
    @Nullable
    private final android.view.View.OnClickListener mCallback29;
    @Nullable
    private final android.view.View.OnClickListener mCallback30;
    @Nullable
    private final android.view.View.OnClickListener mCallback20;
    @Nullable
    private final android.view.View.OnClickListener mCallback31;

    public FragmentHomeCustomerSessionCodeKeyboardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 13 is the number of view slots. The private constructor reads indexes 0 through 12, so
        // this count and those casts must change together.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentHomeCustomerSessionCodeKeyboardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local observable fields, which is why onFieldChange below has nothing to handle.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (androidx.gridlayout.widget.GridLayout) bindings[0];
        // The root GridLayout and the RelativeLayout have their tag cleared to null. Every other
        // bound view is given a string tag that stays on it after binding.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.Button) bindings[1];
        // The View passed to onClickKeyboard is the clicked view itself, so it carries this
        // "numericKey" tag. The ImageView carries "deleteKey" instead.
        this.mboundView1.setTag("numericKey");
        this.mboundView10 = (android.widget.Button) bindings[10];
        this.mboundView10.setTag("numericKey");
        this.mboundView11 = (android.widget.RelativeLayout) bindings[11];
        // Unlike the buttons and the ImageView, this RelativeLayout ends up with no key tag, yet
        // it still gets its own click callback, id 11.
        this.mboundView11.setTag(null);
        this.mboundView12 = (android.widget.ImageView) bindings[12];
        this.mboundView12.setTag("deleteKey");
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
        // Ties the binding to the root view so the binding can be found from that view later.
        setRootTag(root);
        // listeners
        mCallback27 = new com.dorvano.client.generated.callback.OnClickListener(this, 8);
        mCallback28 = new com.dorvano.client.generated.callback.OnClickListener(this, 9);
        mCallback25 = new com.dorvano.client.generated.callback.OnClickListener(this, 6);
        mCallback26 = new com.dorvano.client.generated.callback.OnClickListener(this, 7);
        mCallback23 = new com.dorvano.client.generated.callback.OnClickListener(this, 4);
        mCallback24 = new com.dorvano.client.generated.callback.OnClickListener(this, 5);
        mCallback21 = new com.dorvano.client.generated.callback.OnClickListener(this, 2);
        mCallback22 = new com.dorvano.client.generated.callback.OnClickListener(this, 3);
        mCallback29 = new com.dorvano.client.generated.callback.OnClickListener(this, 10);
        mCallback30 = new com.dorvano.client.generated.callback.OnClickListener(this, 11);
        mCallback20 = new com.dorvano.client.generated.callback.OnClickListener(this, 1);
        mCallback31 = new com.dorvano.client.generated.callback.OnClickListener(this, 12);
        // Runs last, after every callback field is assigned, so the first executeBindings never
        // attaches a null listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, so a pending 0x1 is replaced. executeBindings acts only on
            // 0x2, so nothing depends on the dropped bit.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag counts as pending. This includes 0x1 alone after setListener, even
            // though executeBindings does no view work for it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 2 is the variable id of the listener
        if (2 == variableId) {
            // A null value is accepted and clears the listener. A value of another type fails here
            // with a ClassCastException.
            setListener((com.dorvano.client.layout.OnActyNumericKeypadListener) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setListener(@Nullable com.dorvano.client.layout.OnActyNumericKeypadListener Listener) {
        // The field is written before the lock is taken. Clicks that arrive after this line see
        // the new listener without waiting for a rebind.
        this.mListener = Listener;
        synchronized(this) {
            // Example: setListener after the first bind leaves flags at 0x1. The next
            // executeBindings clears them to 0 and reattaches nothing, because the callbacks
            // already read mListener on every click.
            mDirtyFlags |= 0x1L;
        }
        // Uses the same id 2 that setVariable maps to the listener.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (local field count 0), so no field change ever
        // triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags under the same lock the setters use. A setListener that
            // races with this pass sets its bit for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        com.dorvano.client.layout.OnActyNumericKeypadListener listener = mListener;
        // Only bit 0x2 leads to view work, and only invalidateAll sets it. Example: right after
        // construction the flags are 0x2, so all twelve setOnClickListener calls run once.
        if ((dirtyFlags & 0x2L) != 0) {
            this.mboundView1.setOnClickListener(mCallback20);
            this.mboundView10.setOnClickListener(mCallback29);
            // The RelativeLayout and the deleteKey ImageView get separate callbacks, ids 11 and
            // 12. Clicks on either reach the listener with a different view.
            this.mboundView11.setOnClickListener(mCallback30);
            this.mboundView12.setOnClickListener(mCallback31);
            this.mboundView2.setOnClickListener(mCallback21);
            this.mboundView3.setOnClickListener(mCallback22);
            this.mboundView4.setOnClickListener(mCallback23);
            this.mboundView5.setOnClickListener(mCallback24);
            this.mboundView6.setOnClickListener(mCallback25);
            this.mboundView7.setOnClickListener(mCallback26);
            this.mboundView8.setOnClickListener(mCallback27);
            this.mboundView9.setOnClickListener(mCallback28);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull = false;
        // listener != null
        boolean listenerJavaLangObjectNull1 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener2 = mListener;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener3 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull2 = false;
        // listener != null
        boolean listenerJavaLangObjectNull3 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener5 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull4 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener6 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull5 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener7 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull6 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener8 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull7 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener9 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull8 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener10 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull9 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener11 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull10 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener12 = mListener;
        // listener != null
        boolean listenerJavaLangObjectNull11 = false;
        // listener
        com.dorvano.client.layout.OnActyNumericKeypadListener listener13 = mListener;



        // Each branch uses a copy of mListener taken when this method starts. Each one skips the
        // call when no listener is set and otherwise forwards the clicked view unchanged, so the
        // id only selects the branch. An id outside 1 to 12 matches no case and the click is
        // ignored.
        switch(sourceId) {
            case 8: {
                // listener != null
                listenerJavaLangObjectNull8 = (listener10) != (null);
                // listener != null
                if (listenerJavaLangObjectNull8) {




                    // Example: a tap on mboundView8 fires callback id 8 and reaches this call. If
                    // setListener was never called or was given null, the tap is dropped.
                    listener10.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 9: {
                // listener != null
                listenerJavaLangObjectNull4 = (listener6) != (null);
                // listener != null
                if (listenerJavaLangObjectNull4) {




                    listener6.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 6: {
                // listener != null
                listenerJavaLangObjectNull11 = (listener13) != (null);
                // listener != null
                if (listenerJavaLangObjectNull11) {




                    // Id 6 comes from mboundView6, a numericKey button.
                    listener13.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 7: {
                // listener != null
                listenerJavaLangObjectNull7 = (listener9) != (null);
                // listener != null
                if (listenerJavaLangObjectNull7) {




                    listener9.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 4: {
                // listener != null
                listenerJavaLangObjectNull5 = (listener7) != (null);
                // listener != null
                if (listenerJavaLangObjectNull5) {




                    listener7.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 5: {
                // listener != null
                listenerJavaLangObjectNull3 = (listener5) != (null);
                // listener != null
                if (listenerJavaLangObjectNull3) {




                    listener5.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 2: {
                // listener != null
                listenerJavaLangObjectNull1 = (listener2) != (null);
                // listener != null
                if (listenerJavaLangObjectNull1) {




                    // Id 2 comes from mboundView2. As with the other digit keys, the listener must
                    // read the view or its tag to know which key was pressed.
                    listener2.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 3: {
                // listener != null
                listenerJavaLangObjectNull2 = (listener3) != (null);
                // listener != null
                if (listenerJavaLangObjectNull2) {




                    listener3.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 10: {
                // listener != null
                listenerJavaLangObjectNull10 = (listener12) != (null);
                // listener != null
                if (listenerJavaLangObjectNull10) {




                    listener12.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 11: {
                // listener != null
                listenerJavaLangObjectNull9 = (listener11) != (null);
                // listener != null
                if (listenerJavaLangObjectNull9) {




                    // Id 11 is the untagged RelativeLayout, so the view passed here has a null
                    // tag.
                    listener11.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 1: {
                // listener != null
                listenerJavaLangObjectNull = (listener) != (null);
                // listener != null
                if (listenerJavaLangObjectNull) {




                    // Id 1 comes from mboundView1, the first button bound in the constructor.
                    listener.onClickKeyboard(callbackArg_0);
                }
                break;
            }
            case 12: {
                // listener != null
                listenerJavaLangObjectNull6 = (listener8) != (null);
                // listener != null
                if (listenerJavaLangObjectNull6) {




                    // Id 12 is the ImageView tagged "deleteKey".
                    listener8.onClickKeyboard(callbackArg_0);
                }
                break;
            }
        }
    }
    // dirty flag: 0x1L listener changed, 0x2L set by invalidateAll
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
