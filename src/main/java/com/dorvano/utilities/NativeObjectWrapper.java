/*
 * Ties a native-side identifier to a Java object and runs a caller-supplied delete block for it,
 * either through an explicit deleteIfNeeded call or when the wrapper is finalized, then marks it
 * deleted so later calls skip the block.
 */
package com.dorvano.utilities;

import com.jackfelle.jfkit.utilities.Utilities;

public class NativeObjectWrapper
{
    private boolean isDeleted;
    public final long identifier;
    private final OnDeleteBlock onDeleteBlock;
    
    public interface OnDeleteBlock
    {
        void execute(final long identifier);
    }
    
    public boolean isDeleted()
    {
        return this.isDeleted;
    }
    
    public NativeObjectWrapper(final long identifier, final OnDeleteBlock onDeleteBlock)
    {
        this.identifier = identifier;
        this.onDeleteBlock = onDeleteBlock;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        this.deleteIfNeeded();
        super.finalize();
    }
    
    public void deleteIfNeeded()
    {
        if (this.isDeleted)
        {
            return;
        }
        
        Utilities.ifLet(this.onDeleteBlock, onDeleteBlock ->
        {
            onDeleteBlock.execute(NativeObjectWrapper.this.identifier);
            // Set only after the block returns, so a block that throws leaves the wrapper marked
            // as not deleted.
            this.isDeleted = true;
        });
    }
}
