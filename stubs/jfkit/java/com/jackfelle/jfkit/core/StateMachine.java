// Stand-in for the outside library com.jackfelle.jfkit (state machine), written from the app's call sites.
package com.jackfelle.jfkit.core;

import com.jackfelle.jfkit.core.operations.AsynchronousOperation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A machine with integer states and transitions; the delegate does the work of each transition.
 * <p>
 * Transitions run one at a time, in the order they were asked for, on a background queue. A
 * transition is refused (its completion gets an error) unless the machine is in the state
 * {@link #getInitialStateForTransition(int)} gives for it. Otherwise the delegate is told it will
 * perform it, is asked to perform it and must call the completion it gets exactly once; the
 * machine then enters the state given by {@link #getFinalStateForSucceededTransition(int)} or
 * {@link #getFinalStateForFailedTransition(int)}, tells the delegate it did perform it and calls
 * the caller's completion. While no transition is in progress, the current transition is 0.
 * Subclasses define their states and transitions by overriding the five hooks.
 * </p>
 */
public class StateMachine {

    public interface Delegate {
        /** Called when the machine has entered the transition's final state. */
        void stateMachineDidPerformTransition(StateMachine machine, int transition, Object argument);

        /** Does the work; must call completion.execute(succeeded, error) exactly once. */
        void stateMachinePerformTransition(StateMachine machine, int transition, Object argument, Blocks.SimpleCompletionBlock completion);

        /** Called before the work starts, while the machine is still in the initial state. */
        void stateMachineWillPerformTransition(StateMachine machine, int transition, Object argument);
    }

    private static final int ERROR_TRANSITION_NOT_ALLOWED = 1;
    private static final int ERROR_MISSING_DELEGATE = 2;
    private static final int NO_TRANSITION = 0;
    /** Returned for transitions the machine does not know, so no state allows them. */
    private static final int UNDEFINED_STATE = Integer.MIN_VALUE;

    private int _currentState;
    private int _currentTransition = NO_TRANSITION;
    private final Delegate _delegate;
    private final Object _lock = new Object();
    private final OperationQueue _queue = OperationQueue.newSerialQueue("StateMachine");

    public StateMachine(int initialState, Delegate delegate) {
        _currentState = initialState;
        _delegate = delegate;
    }

    public int getCurrentState() {
        synchronized (_lock) {
            return _currentState;
        }
    }

    /** The transition in progress, or 0 when none is. */
    public int getCurrentTransition() {
        synchronized (_lock) {
            return _currentTransition;
        }
    }

    public String getDebugStringForState(int state) {
        return String.format(Locale.US, "%d", state);
    }

    public String getDebugStringForTransition(int transition) {
        return String.format(Locale.US, "%d", transition);
    }

    /** By default a transition that fails leaves the state unchanged. */
    public int getFinalStateForFailedTransition(int transition) {
        return getInitialStateForTransition(transition);
    }

    /** By default a transition leaves the state unchanged. */
    public int getFinalStateForSucceededTransition(int transition) {
        return getInitialStateForTransition(transition);
    }

    /** The state a transition must start from; by default no state allows any transition. */
    public int getInitialStateForTransition(int transition) {
        return UNDEFINED_STATE;
    }

    /** Queues the transition; the completion (may be null) gets its outcome. */
    public void performTransition(int transition, Object argument, Blocks.SimpleCompletionBlock completion) {
        _queue.addOperation(new AsynchronousOperation() {
            @Override
            protected void main() {
                runTransition(this, transition, argument, completion);
            }
        });
    }

    private void runTransition(AsynchronousOperation operation, int transition, Object argument, Blocks.SimpleCompletionBlock completion) {
        int state = getCurrentState();
        Delegate delegate = _delegate;
        if ((delegate == null) || (state != getInitialStateForTransition(transition))) {
            Error error = (delegate == null)
                    ? new Error(StateMachine.class.getName(), ERROR_MISSING_DELEGATE, "Missing delegate.")
                    : new Error(StateMachine.class.getName(), ERROR_TRANSITION_NOT_ALLOWED, String.format(Locale.US, "Transition '%s' is not allowed in state '%s'.", getDebugStringForTransition(transition), getDebugStringForState(state)));
            try {
                if (completion != null) {
                    completion.execute(false, error);
                }
            } finally {
                operation.finish();
            }
            return;
        }

        synchronized (_lock) {
            _currentTransition = transition;
        }
        delegate.stateMachineWillPerformTransition(this, transition, argument);

        AtomicBoolean completed = new AtomicBoolean();
        delegate.stateMachinePerformTransition(this, transition, argument, (succeeded, error) -> {
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            int finalState = succeeded ? getFinalStateForSucceededTransition(transition) : getFinalStateForFailedTransition(transition);
            synchronized (_lock) {
                _currentState = finalState;
                _currentTransition = NO_TRANSITION;
            }
            try {
                delegate.stateMachineDidPerformTransition(this, transition, argument);
                if (completion != null) {
                    completion.execute(succeeded, error);
                }
            } finally {
                operation.finish();
            }
        });
    }
}
