// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

import com.jackfelle.jfkit.data.Blocks;

import java.lang.ref.WeakReference;

/**
 * Base of observer and delegate adapters: holds its owner weakly and runs blocks with the owner
 * only while the owner is alive.
 */
public abstract class BaseObserver<T> {

    /** Gets the owner and returns a value. */
    public interface ExecuteBlock<T, R> {
        R execute(T owner);
    }

    private final WeakReference<T> _owner;

    public BaseObserver(T owner) {
        _owner = new WeakReference<>(owner);
    }

    /** Runs the block with the owner, if it is still alive. */
    public void execute(Blocks.BlockWithObject<T> block) {
        T owner = _owner.get();
        if (owner != null) {
            block.execute(owner);
        }
    }

    /** The block's value for the owner, or the default value when the owner is gone. */
    public <R> R execute(ExecuteBlock<T, R> block, R defaultValue) {
        T owner = _owner.get();
        return (owner != null) ? block.execute(owner) : defaultValue;
    }
}
