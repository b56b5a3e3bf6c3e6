// Stand-in for the outside library com.jackfelle.jfkit (operations), written from the app's call sites.
package com.jackfelle.jfkit.core.operations;

import com.jackfelle.jfkit.data.Blocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A unit of work with dependencies, cancellation, a completion block and a queue priority.
 * <p>
 * An operation starts at most once. It does not become ready before all its dependencies have
 * finished, unless it is canceled: a canceled operation that starts skips {@link #main()} and
 * finishes at once. A plain operation finishes when main() returns; an
 * {@link AsynchronousOperation} stays executing until it is finished explicitly. The completion
 * block runs once, on a background thread, after the operation has finished.
 * </p>
 */
public abstract class Operation {

    /** Priority hint: queues start the ready operation with the highest priority first. */
    public enum QueuePriority {
        NORMAL,
        HIGH,
        VERY_HIGH
    }

    private volatile boolean _canceled;
    private Blocks.Block _completion;
    private final List<Operation> _dependencies = new ArrayList<>();
    private volatile boolean _executing;
    private final List<Runnable> _finishListeners = new ArrayList<>();
    private volatile boolean _finished;
    private final Object _lock = new Object();
    private OperationQueue _queue;
    private volatile QueuePriority _queuePriority = QueuePriority.NORMAL;
    private boolean _started;

    // =================================================================
    // Public Methods
    // =================================================================

    public void addDependencies(Collection<? extends Operation> operations) {
        for (Operation operation : operations) {
            addDependency(operation);
        }
    }

    /** The receiver will not start before the operation has finished. */
    public void addDependency(Operation operation) {
        OperationQueue queue;
        synchronized (_lock) {
            _dependencies.add(operation);
            queue = _queue;
        }
        if (queue != null) {
            operation.addFinishListener(queue::schedule);
        }
    }

    /** Makes each operation depend on the one before it, and returns the same list. */
    public static <T extends Operation> List<T> chainOperations(List<T> operations) {
        for (int i = 1; i < operations.size(); i++) {
            operations.get(i).addDependency(operations.get(i - 1));
        }
        return operations;
    }

    /**
     * Marks the receiver canceled. A queued operation then starts without waiting for its
     * dependencies and finishes without running main(); an executing one is left to finish itself.
     */
    public void cancel() {
        OperationQueue queue;
        synchronized (_lock) {
            if (_canceled || _finished) {
                return;
            }
            _canceled = true;
            queue = _queue;
        }
        if (queue != null) {
            queue.schedule();
        }
    }

    public boolean isCanceled() {
        return _canceled;
    }

    public boolean isExecuting() {
        return _executing;
    }

    public boolean isFinished() {
        return _finished;
    }

    public static boolean isOperationCanceled(Operation operation) {
        return (operation != null) && operation.isCanceled();
    }

    /** The block runs once after the receiver has finished (at once if it already has). */
    public void setCompletion(Blocks.Block completion) {
        boolean finished;
        synchronized (_lock) {
            finished = _finished;
            _completion = finished ? null : completion;
        }
        if (finished && completion != null) {
            OperationQueue.dispatchInBackground(completion::execute);
        }
    }

    public void setQueuePriority(QueuePriority priority) {
        _queuePriority = (priority == null) ? QueuePriority.NORMAL : priority;
    }

    /** Runs the receiver on the calling thread (at most once). */
    public void start() {
        boolean canceled;
        synchronized (_lock) {
            if (_started || _finished) {
                return;
            }
            _started = true;
            canceled = _canceled;
            _executing = !canceled;
        }
        if (canceled) {
            finishCanceled();
            return;
        }
        try {
            main();
        } finally {
            if (!isAsynchronous()) {
                finishExecution();
            }
        }
    }

    /** Blocks the calling thread until the receiver has finished. */
    public void waitUntilFinished() {
        boolean interrupted = false;
        synchronized (_lock) {
            while (!_finished) {
                try {
                    _lock.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return String.format("%s{canceled=%s, executing=%s, finished=%s}", getClass().getSimpleName(), _canceled, _executing, _finished);
    }

    // =================================================================
    // Protected Methods
    // =================================================================

    /** The work. Does nothing by default. */
    protected void main() {
    }

    // =================================================================
    // Package Methods
    // =================================================================

    /** The listener runs once when the receiver finishes (at once if it already has). */
    void addFinishListener(Runnable listener) {
        synchronized (_lock) {
            if (!_finished) {
                _finishListeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    /** Ends a canceled operation that is being started instead of running main(). */
    void finishCanceled() {
        finishExecution();
    }

    /** Marks the receiver finished, wakes waiters, tells its queue and runs the completion. */
    final void finishExecution() {
        List<Runnable> listeners;
        Blocks.Block completion;
        synchronized (_lock) {
            if (_finished) {
                return;
            }
            _executing = false;
            _finished = true;
            _lock.notifyAll();
            listeners = new ArrayList<>(_finishListeners);
            _finishListeners.clear();
            completion = _completion;
            _completion = null;
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
        if (completion != null) {
            OperationQueue.dispatchInBackground(completion::execute);
        }
    }

    QueuePriority getQueuePriority() {
        return _queuePriority;
    }

    List<Operation> getDependencies() {
        synchronized (_lock) {
            return new ArrayList<>(_dependencies);
        }
    }

    boolean isAsynchronous() {
        return false;
    }

    /** Not started, not finished, and either canceled or with all dependencies finished. */
    boolean isReady() {
        synchronized (_lock) {
            if (_started || _finished) {
                return false;
            }
            if (_canceled) {
                return true;
            }
            for (Operation dependency : _dependencies) {
                if (!dependency.isFinished()) {
                    return false;
                }
            }
            return true;
        }
    }

    void setQueue(OperationQueue queue) {
        synchronized (_lock) {
            _queue = queue;
        }
    }
}
