// Stand-in for the outside library com.jackfelle.jfkit (operations), written from the app's call sites.
package com.jackfelle.jfkit.core.operations;

import com.jackfelle.jfkit.data.Blocks;

/**
 * A synchronous operation running a block; it finishes when the block returns.
 */
public class BlockOperation extends Operation {

    private final Blocks.Block _block;

    public BlockOperation(Blocks.Block block) {
        _block = block;
    }

    @Override
    protected void main() {
        if (_block != null) {
            _block.execute();
        }
    }
}
