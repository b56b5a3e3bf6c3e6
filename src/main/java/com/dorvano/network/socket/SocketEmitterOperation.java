/*
 * Wraps a block-based asynchronous operation so that it ends at most once, as a success with a
 * processed result, a success without one, or a failure with an error. main() asks for an optional
 * timeout timer before running the inherited body. Whichever of finish, finishWithResult,
 * finishWithError or the timer's timeout error takes _finishMutex first decides the outcome, and
 * the others return early on the isFinished check. The timer is created and cancelled only inside
 * runnables passed to Handlers.runOnMainHandler.
 */
package com.dorvano.network.socket;

import android.os.CountDownTimer;

import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.utilities.Handlers;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.utilities.Timers;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public class SocketEmitterOperation<T>
    extends AsynchronousBlockOperation
{
    public interface ResultProcessingBlock<T>
    {
        T processResult(T result);
    }

    private Throwable _error;

    /**
     * Every finish path checks isFinished and writes _error, _result and _succeeded while holding
     * this lock, and the synchronized getters read under it, so a reader never sees a half-written
     * outcome.
     */
    private final Object _finishMutex = new Object();

    private final ResultProcessingBlock<T> _resultProcessingBlock;
    private final Class<T> _resultType;
    private T _result;
    private boolean _succeeded;
    /**
     * Read and written only inside the main-handler runnables of setUpTimerIfNeeded and
     * tearDownTimerIfNeeded.
     */
    private CountDownTimer _timer;
    private final long _timeout;

    public Throwable getError()
    {
        synchronized (_finishMutex)
        {
            return _error;
        }
    }

    public T getResult()
    {
        synchronized (_finishMutex)
        {
            return _result;
        }
    }

    public ResultProcessingBlock<T> getResultProcessingBlock()
    {
        return _resultProcessingBlock;
    }

    public Class<T> getResultType()
    {
        return _resultType;
    }

    public boolean isSucceeded()
    {
        synchronized (_finishMutex)
        {
            return _succeeded;
        }
    }

    public long getTimeout()
    {
        return _timeout;
    }

    private CountDownTimer getTimer()
    {
        return _timer;
    }

    private void setTimer(CountDownTimer timer)
    {
        _timer = timer;
    }

    public SocketEmitterOperation(
            long timeout,
            Class<T> resultType,
            ResultProcessingBlock<T> resultProcessingBlock)
    {
        _resultProcessingBlock = resultProcessingBlock;
        _resultType = resultType;
        // Any timeout below SocketCommand.Timeout.DISABLED is raised to it, so out-of-range values
        // switch the timer off rather than starting one.
        _timeout = Math.max(timeout, SocketCommand.Timeout.DISABLED);
    }

    public void checkTypeAndFinishWithResult(Object value)
    {
        value = Utilities.filterByType(value, getResultType());
        // When filtering against getResultType() yields null, the operation fails with WRONG_TYPE
        // instead of finishing with a result.
        if (value == null)
        {
            finishWithError(ErrorFactory.newError(ErrorCode.WRONG_TYPE, "Wrong result type."));
            return;
        }

        finishWithResult((T)value);
    }

    @Override
    public void finish()
    {
        synchronized (_finishMutex)
        {
            if (isFinished())
                return;

            tearDownTimerIfNeeded();

            // _result is left untouched on this path, so getResult() returns null while
            // isSucceeded() is true.
            _succeeded = true;
            super.finish();
        }
    }

    public void finishWithError(Throwable error)
    {
        synchronized (_finishMutex)
        {
            if (isFinished())
                return;

            tearDownTimerIfNeeded();

            _error = error;
            _succeeded = false;
            super.finish();
        }
    }

    public void finishWithResult(T result)
    {
        synchronized (_finishMutex)
        {
            if (isFinished())
                return;

            tearDownTimerIfNeeded();

            // The processing block runs inside the lock and before super.finish(), so whatever it
            // returns, null included, is what getResult() reports once finished.
            _result = processResult(result);
            _succeeded = true;
            super.finish();
        }
    }

    @Override
    protected void main()
    {
        // The timer is requested before the inherited body runs, so a body that never calls a
        // finish method still ends with a timeout error, unless the timeout is DISABLED.
        setUpTimerIfNeeded();
        super.main();
    }

    private T processResult(T result)
    {
        ResultProcessingBlock<T> resultProcessingBlock = getResultProcessingBlock();
        if (resultProcessingBlock != null)
            result = resultProcessingBlock.processResult(result);

        return result;
    }

    private void setUpTimerIfNeeded()
    {
        final long timeout = getTimeout();
        if (timeout == SocketCommand.Timeout.DISABLED)
            return;

        // Weak reference so that a pending timer doesn't keep the operation alive.
        final WeakReference<SocketEmitterOperation> reference = new WeakReference<>(this);
        Handlers.runOnMainHandler(new Runnable()
        {
            @Override
            public void run()
            {
                // The timeout is multiplied by 1000 for the timer length, so a timeout of 30 gives
                // 30000; if the operation already finished, the expiry's finishWithError returns
                // early.
                final CountDownTimer timer =
                        Timers.newCountDownTimer(
                                timeout * 1000,
                                finishedTimer -> {
                                    final SocketEmitterOperation op = reference.get();
                                    if (op != null)
                                        op.finishWithError(ErrorFactory.newError(ErrorCode.SOCKET_EMITTER_OPERATION_TIMED_OUT, "Operation timed out."));
                                });
                setTimer(timer);
                timer.start();
            }
        });
    }

    private void tearDownTimerIfNeeded()
    {
        // If this runs before a timer exists it does nothing, and a timer created later still
        // fires into finishWithError, which the isFinished check then ignores.
        Handlers.runOnMainHandler(new Runnable()
        {
            @Override
            public void run()
            {
                CountDownTimer timer = getTimer();
                if (timer == null)
                    return;

                timer.cancel();
                setTimer(null);
            }
        });
    }
}
