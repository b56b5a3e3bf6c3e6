/*
 * Wires the fragment_user layout to the view fields of FragmentUserBinding and tracks whether a
 * rebind is pending. The public constructor lets mapBindings walk the inflated tree into a
 * ten-slot array, with the root at index 0 and the nine views listed in sViewsWithIds at indices 1
 * to 9. The private constructor then casts each slot into the matching superclass field. The
 * layout declares no variables and watches no fields, so the only state is mDirtyFlags:
 * invalidateAll sets it and executeBindings clears it.
 */
package com.dorvano.client.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorvano.client.R;

/**
 * Binds fragment_user; the root is userElement and every other view is found by its id.
 */
@SuppressWarnings("ALL")
public class FragmentUserBindingImpl extends FragmentUserBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Maps each view id to its slot in the bindings array. These numbers must match the
        // indices cast in the private constructor, so a new view needs an entry here, a cast there
        // and a larger array size.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.operator_image_container, 1);
        sViewsWithIds.put(R.id.operator_image, 2);
        sViewsWithIds.put(R.id.operator_initials, 3);
        sViewsWithIds.put(R.id.operator_username, 4);
        sViewsWithIds.put(R.id.username, 5);
        sViewsWithIds.put(R.id.company, 6);
        sViewsWithIds.put(R.id.last_message, 7);
        sViewsWithIds.put(R.id.user_date_message, 8);
        sViewsWithIds.put(R.id.badge_unread_message, 9);
    }

    public FragmentUserBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 10 is the array size: slot 0 for the root plus the nine ids registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private FragmentUserBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.dorvano.client.layout.helpers.BadgeView) bindings[9]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[8]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[5]
            );
        // Clears the tag the root carried in the inflated layout; setRootTag then records this
        // binding on root so a later bind call can find it.
        this.userElement.setTag(null);
        setRootTag(root);
        // Leaves a bit set so hasPendingBindings reports true until the first executeBindings pass
        // clears it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x1 is used here; any non-zero value means a rebind is pending.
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
        // This layout declares no variables.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There is nothing to write to the views, so a pass only clears the flags.
            mDirtyFlags = 0;
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
