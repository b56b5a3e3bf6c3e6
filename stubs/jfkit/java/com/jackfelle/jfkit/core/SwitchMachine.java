// Stand-in for the outside library com.jackfelle.jfkit (state machine), written from the app's call sites.
package com.jackfelle.jfkit.core;

import com.jackfelle.jfkit.data.Blocks;

/**
 * A two-state machine: closed (state 0) and open (state 1). Transition 1 closes an open machine,
 * transition 2 opens a closed one. A failed close leaves it open, a failed open leaves it closed.
 */
public class SwitchMachine extends StateMachine {

    private static final int STATE_CLOSED = 0;
    private static final int STATE_OPEN = 1;
    private static final int TRANSITION_CLOSE = 1;
    private static final int TRANSITION_OPEN = 2;

    public SwitchMachine(Delegate delegate) {
        super(STATE_CLOSED, delegate);
    }

    public void close(Blocks.SimpleCompletionBlock completion) {
        performTransition(TRANSITION_CLOSE, null, completion);
    }

    public void open(Blocks.SimpleCompletionBlock completion) {
        performTransition(TRANSITION_OPEN, null, completion);
    }

    @Override
    public String getDebugStringForState(int state) {
        switch (state) {
            case STATE_CLOSED: return "Closed";
            case STATE_OPEN: return "Open";
            default: return super.getDebugStringForState(state);
        }
    }

    @Override
    public String getDebugStringForTransition(int transition) {
        switch (transition) {
            case TRANSITION_CLOSE: return "Closing";
            case TRANSITION_OPEN: return "Opening";
            default: return super.getDebugStringForTransition(transition);
        }
    }

    @Override
    public int getFinalStateForFailedTransition(int transition) {
        switch (transition) {
            case TRANSITION_CLOSE: return STATE_OPEN;
            case TRANSITION_OPEN: return STATE_CLOSED;
            default: return super.getFinalStateForFailedTransition(transition);
        }
    }

    @Override
    public int getFinalStateForSucceededTransition(int transition) {
        switch (transition) {
            case TRANSITION_CLOSE: return STATE_CLOSED;
            case TRANSITION_OPEN: return STATE_OPEN;
            default: return super.getFinalStateForSucceededTransition(transition);
        }
    }

    @Override
    public int getInitialStateForTransition(int transition) {
        switch (transition) {
            case TRANSITION_CLOSE: return STATE_OPEN;
            case TRANSITION_OPEN: return STATE_CLOSED;
            default: return super.getInitialStateForTransition(transition);
        }
    }
}
