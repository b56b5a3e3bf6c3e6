// Stand-in for the outside library com.jackfelle.jfkit (operations), written from the app's call sites.
package com.jackfelle.jfkit.core.operations;

import android.os.Handler;
import android.os.Looper;

import com.jackfelle.jfkit.data.Blocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs operations when they are ready, at most a given number at a time, ready operations with a
 * higher queue priority first and otherwise in the order they were added.
 * <p>
 * The main queue runs one operation at a time on the Android main thread; every other queue runs
 * its operations on shared background threads.
 * </p>
 */
public class OperationQueue {

    private static final ThreadPoolExecutor WORKERS;

    private static volatile OperationQueue _backgroundQueue;
    private static volatile OperationQueue _mainQueue;

    static {
        AtomicInteger counter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "OperationQueue-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        WORKERS = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), factory);
    }

    private final Executor _dispatcher;
    private final Object _lock = new Object();
    private final int _maxConcurrentOperationCount;
    private final String _name;
    private final List<Operation> _pending = new ArrayList<>();
    private final Set<Operation> _running = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean _suspended;

    private OperationQueue(String name, int maxConcurrentOperationCount, Executor dispatcher) {
        _dispatcher = dispatcher;
        _maxConcurrentOperationCount = Math.max(1, maxConcurrentOperationCount);
        _name = name;
    }

    // =================================================================
    // Queues
    // =================================================================

    /** The shared concurrent background queue. */
    public static OperationQueue getBackgroundQueue() {
        if (_backgroundQueue == null) {
            synchronized (OperationQueue.class) {
                if (_backgroundQueue == null) {
                    _backgroundQueue = newConcurrentQueue("Background");
                }
            }
        }
        return _backgroundQueue;
    }

    /** The shared serial queue running on the Android main thread. */
    public static OperationQueue getMainQueue() {
        if (_mainQueue == null) {
            synchronized (OperationQueue.class) {
                if (_mainQueue == null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    _mainQueue = new OperationQueue("Main", 1, handler::post);
                }
            }
        }
        return _mainQueue;
    }

    public static OperationQueue newConcurrentQueue(String name) {
        return newQueue(name, Integer.MAX_VALUE);
    }

    /** A background queue running at most maxConcurrentOperationCount operations at a time. */
    public static OperationQueue newQueue(String name, int maxConcurrentOperationCount) {
        return new OperationQueue(name, maxConcurrentOperationCount, WORKERS);
    }

    public static OperationQueue newSerialQueue(String name) {
        return newQueue(name, 1);
    }

    // =================================================================
    // Public Methods
    // =================================================================

    public void addOperation(Operation operation) {
        addOperations(Collections.singletonList(operation), false);
    }

    public void addOperation(Blocks.Block block) {
        addOperation(new BlockOperation(block));
    }

    /**
     * With waitUntilFinished, the caller is blocked until the block has run. On the main thread,
     * a block for the main queue runs at once instead, since waiting there could never end.
     */
    public void addOperation(Blocks.Block block, boolean waitUntilFinished) {
        if (waitUntilFinished && (this == _mainQueue) && (Looper.myLooper() == Looper.getMainLooper())) {
            Blocks.executeBlock(block);
            return;
        }
        BlockOperation operation = new BlockOperation(block);
        addOperation(operation);
        if (waitUntilFinished) {
            operation.waitUntilFinished();
        }
    }

    public void addOperations(List<? extends Operation> operations) {
        addOperations(operations, false);
    }

    public void addOperations(List<? extends Operation> operations, boolean waitUntilFinished) {
        List<Operation> added = new ArrayList<>(operations);
        synchronized (_lock) {
            for (Operation operation : added) {
                operation.setQueue(this);
                _pending.add(operation);
            }
        }
        for (Operation operation : added) {
            for (Operation dependency : operation.getDependencies()) {
                dependency.addFinishListener(this::schedule);
            }
            operation.addFinishListener(() -> operationFinished(operation));
        }
        schedule();
        if (waitUntilFinished) {
            for (Operation operation : added) {
                operation.waitUntilFinished();
            }
        }
    }

    /** Cancels every operation that has not finished yet. */
    public void cancelAllOperations() {
        for (Operation operation : getOperations()) {
            operation.cancel();
        }
    }

    /** The operations not finished yet: executing ones first, then queued ones in order. */
    public List<Operation> getOperations() {
        synchronized (_lock) {
            List<Operation> operations = new ArrayList<>(_running);
            operations.addAll(_pending);
            return operations;
        }
    }

    /** A suspended queue starts no operation; operations already executing go on. */
    public void setSuspended(boolean suspended) {
        synchronized (_lock) {
            _suspended = suspended;
        }
        if (!suspended) {
            schedule();
        }
    }

    /** Blocks the calling thread until the queue holds no unfinished operation. */
    public void waitUntilAllOperationsAreFinished() {
        boolean interrupted = false;
        synchronized (_lock) {
            while (!_pending.isEmpty() || !_running.isEmpty()) {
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
        return String.format("OperationQueue{name=%s}", _name);
    }

    // =================================================================
    // Package Methods
    // =================================================================

    /** Runs the runnable on a background thread. */
    static void dispatchInBackground(Runnable runnable) {
        WORKERS.execute(runnable);
    }

    /** Starts as many ready operations as the queue allows. */
    void schedule() {
        List<Operation> operationsToStart = new ArrayList<>();
        synchronized (_lock) {
            while (!_suspended && (_running.size() < _maxConcurrentOperationCount)) {
                int nextIndex = -1;
                for (int i = 0; i < _pending.size(); i++) {
                    Operation operation = _pending.get(i);
                    if (operation.isReady() && ((nextIndex < 0) || (operation.getQueuePriority().ordinal() > _pending.get(nextIndex).getQueuePriority().ordinal()))) {
                        nextIndex = i;
                    }
                }
                if (nextIndex < 0) {
                    break;
                }
                Operation next = _pending.remove(nextIndex);
                _running.add(next);
                operationsToStart.add(next);
            }
        }
        for (Operation operation : operationsToStart) {
            _dispatcher.execute(operation::start);
        }
    }

    // =================================================================
    // Private Methods
    // =================================================================

    private void operationFinished(Operation operation) {
        synchronized (_lock) {
            if (!_running.remove(operation)) {
                for (int i = 0; i < _pending.size(); i++) {
                    if (_pending.get(i) == operation) {
                        _pending.remove(i);
                        break;
                    }
                }
            }
            _lock.notifyAll();
        }
        schedule();
    }
}
