// Stand-in for the outside library com.jackfelle.jfkit (operations), written from the app's call sites.
package com.jackfelle.jfkit.core.operations;

import com.jackfelle.jfkit.data.Blocks;

import java.util.ArrayList;
import java.util.List;

/**
 * An asynchronous operation whose main() runs its blocks in order; the operation stays executing
 * until something calls {@link #finish()}.
 */
public class AsynchronousBlockOperation extends AsynchronousOperation {

    private final List<Blocks.Block> _blocks = new ArrayList<>();

    public AsynchronousBlockOperation() {
    }

    public AsynchronousBlockOperation(Blocks.Block block) {
        addExecutionBlock(block);
    }

    public AsynchronousBlockOperation(List<Blocks.Block> blocks) {
        if (blocks != null) {
            for (Blocks.Block block : blocks) {
                addExecutionBlock(block);
            }
        }
    }

    /** Adds a block for main() to run; blocks added after the start are not run. */
    public void addExecutionBlock(Blocks.Block block) {
        synchronized (_blocks) {
            _blocks.add(block);
        }
    }

    /** Null-safe finish. */
    public static void finishOperation(AsynchronousBlockOperation operation) {
        if (operation != null) {
            operation.finish();
        }
    }

    @Override
    protected void main() {
        List<Blocks.Block> blocks;
        synchronized (_blocks) {
            blocks = new ArrayList<>(_blocks);
        }
        for (Blocks.Block block : blocks) {
            if (block != null) {
                block.execute();
            }
        }
    }
}
