package com.evvivo.tracker;

/**
 * Enumeration to define the state associated with Insant Tracker.
 * The different state types are <br>
 * - <b>Initializing</b> when the tracking is yet to begin<br>
 * - <b>Tracking</b> when the tracking is running.
 */
public enum InstantTrackingState {
    /**
     * Each constant carries an explicit number, 0 or 1, which getValue returns instead of relying
     * on declaration order.
     */
    Initializing(0), Tracking(1);

    public int getValue() {
        return value;
    }

    private final int value;

    private InstantTrackingState(int value) {
        this.value = value;
    }
}
