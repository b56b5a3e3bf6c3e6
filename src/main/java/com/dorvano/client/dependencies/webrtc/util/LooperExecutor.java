/*
 * Runs Runnables one after another on a single HandlerThread that it starts and quits itself, with
 * all state under the instance lock. requestStart creates the thread and its handler, and execute
 * posts to that handler. requestStop quits the looper safely and forgets both, so a later
 * requestStart builds a fresh thread.
 */
package com.dorvano.client.dependencies.webrtc.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.dorvano.logs.Logger;

import java.util.concurrent.Executor;

/**
 * Runs blocks in order on its own looper thread. The thread exists between requestStart and
 * requestStop; blocks passed while it does not are dropped with a warning.
 */
public class LooperExecutor implements Executor {

    private static final String TAG = LooperExecutor.class.getSimpleName();

    private Handler _handler;
    private HandlerThread _thread;

    /**
     * Starting an executor that already runs does nothing.
     */
    public synchronized void requestStart() {
        if (_thread != null) return;

        _thread = new HandlerThread(TAG);
        _thread.start();
        // getLooper waits until the thread's looper is ready, so the handler can be used as soon
        // as requestStart returns.
        _handler = new Handler(_thread.getLooper());
    }

    /**
     * Blocks already queued still run; later ones are dropped.
     */
    public synchronized void requestStop() {
        if (_thread == null) return;

        // quitSafely lets already queued blocks finish; nulling the handler makes execute drop
        // later blocks with a warning instead of posting them.
        _thread.quitSafely();
        _thread = null;
        _handler = null;
    }

    public synchronized boolean isRunning() {
        return _thread != null;
    }

    @Override
    public synchronized void execute(final Runnable command) {
        if (_handler == null) {
            Logger.logWarning(TAG, "Dropping a block: the executor is not running.");
            return;
        }
        _handler.post(command);
    }
}
