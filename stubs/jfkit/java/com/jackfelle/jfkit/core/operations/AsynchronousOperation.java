// Stand-in for the outside library com.jackfelle.jfkit (operations), written from the app's call sites.
package com.jackfelle.jfkit.core.operations;

/**
 * An operation that stays executing after main() has returned, until {@link #finish()} is called.
 */
public class AsynchronousOperation extends Operation {

    public AsynchronousOperation() {
    }

    /** Ends the operation; only the first call counts. */
    public void finish() {
        finishExecution();
    }

    @Override
    void finishCanceled() {
        finish();
    }

    @Override
    boolean isAsynchronous() {
        return true;
    }
}
