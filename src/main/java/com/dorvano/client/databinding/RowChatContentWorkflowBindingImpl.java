/*
 * Builds the workflow row binding from an inflated tree. mapBindings fills a seven-slot array:
 * slots 1 and 2 take the bindings of the two included metadata layouts, and slots 3 to 6 take the
 * views found by id. Both includes are registered as contained bindings, and invalidateAll,
 * hasPendingBindings, setLifecycleOwner and executeBindings all forward to them. The binding's own
 * flags use 0x4 for a full invalidation, and 0x1 and 0x2 for changes reported on local fields 0
 * and 1.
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
 * Binds row_chat_content_workflow: two metadata includes (slots 1 and 2) and the views found
 * by id.
 */
@SuppressWarnings("ALL")
public class RowChatContentWorkflowBindingImpl extends RowChatContentWorkflowBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // 7 is the slot count: the root, two includes and four views by id. It must match the
        // count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        // Both includes sit directly under slot 0, the root. The names, slots and layout ids are
        // matched by position, so the first include fills slot 1 (contentMetadata) and the second
        // fills slot 2 (fakeContentMetadata).
        sIncludes.setIncludes(0,
            new String[] {"row_chat_content_metadata", "row_chat_content_metadata"},
            new int[] {1, 2},
            new int[] {R.layout.row_chat_content_metadata, R.layout.row_chat_content_metadata});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.divider, 3);
        sViewsWithIds.put(R.id.image_view, 4);
        sViewsWithIds.put(R.id.title_label, 5);
        sViewsWithIds.put(R.id.text_label, 6);
    }

    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public RowChatContentWorkflowBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private RowChatContentWorkflowBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The slots are passed in the superclass's parameter order, not in slot order: slot 6
        // (text_label) goes in before slot 5 (title_label).
        super(bindingComponent, root, 2
            , (com.dorvano.client.databinding.RowChatContentMetadataBinding) bindings[1]
            , (android.view.View) bindings[3]
            , (com.dorvano.client.databinding.RowChatContentMetadataBinding) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            );
        // Links both child bindings to this one, so that their rebinds run from this binding's
        // executeBindings.
        setContainedBinding(this.contentMetadata);
        setContainedBinding(this.fakeContentMetadata);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        // The children are invalidated as well, because executeBindings runs them after this
        // binding. Skipping them here would leave their views unrefreshed.
        contentMetadata.invalidateAll();
        fakeContentMetadata.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work when either include still has some, even after this binding's own
        // flags are clear.
        if (contentMetadata.hasPendingBindings()) {
            return true;
        }
        if (fakeContentMetadata.hasPendingBindings()) {
            return true;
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
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The owner is forwarded so that both includes follow the same lifecycle as the parent.
        contentMetadata.setLifecycleOwner(lifecycleOwner);
        fakeContentMetadata.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only field id 0 on local field 0 or 1 sets a bit: 0x1 for the first, 0x2 for the second.
        // Any other id returns false and leaves the flags unchanged.
        switch (localFieldId) {
            case 0 :
                if (fieldId == 0) {
                    synchronized(this) {
                            mDirtyFlags |= 0x1L;
                    }
                    return true;
                }
                return false;
            case 1 :
                if (fieldId == 0) {
                    synchronized(this) {
                            mDirtyFlags |= 0x2L;
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The flags are cleared under the lock before the children run, so a change that
            // arrives during their execution marks the binding dirty again.
            mDirtyFlags = 0;
        }
        // The visible metadata runs first, then the invisible copy that only reserves space.
        executeBindingsOn(contentMetadata);
        executeBindingsOn(fakeContentMetadata);
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
