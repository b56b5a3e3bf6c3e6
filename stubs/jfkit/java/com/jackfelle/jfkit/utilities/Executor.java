// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import java.lang.ref.WeakReference;

/**
 * Runs blocks with a weakly held owner, one at a time and in the order they were given, on a
 * background queue of its own. A block whose owner is gone by then is skipped (its failure block,
 * if any, gets an error instead).
 */
public class Executor<T> {

    /** Gets the owner. */
    public interface ExecutorBlock<T> {
        void execute(T owner);
    }

    private static final int ERROR_OWNER_RELEASED = 1;

    private final WeakReference<T> _owner;
    private final OperationQueue _queue;

    public Executor(T owner) {
        _owner = new WeakReference<>(owner);
        _queue = OperationQueue.newSerialQueue((owner == null) ? "Executor" : owner.getClass().getSimpleName());
    }

    public void execute(ExecutorBlock<T> block) {
        execute(block, null);
    }

    public void execute(ExecutorBlock<T> block, Blocks.FailureBlock failureBlock) {
        _queue.addOperation(() -> {
            T owner = _owner.get();
            if (owner != null) {
                block.execute(owner);
            } else if (failureBlock != null) {
                failureBlock.execute(new Error(Executor.class.getName(), ERROR_OWNER_RELEASED, "The owner has been released."));
            }
        });
    }
}
