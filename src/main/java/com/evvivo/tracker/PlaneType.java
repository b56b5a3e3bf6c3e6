package com.evvivo.tracker;

/**
 * Enumeration of types that a plane can have.
 */
public enum PlaneType {
    /** Matches planes with upward normal */
    HORIZONTAL_UPWARD,

    /** Matches planes with downward normal */
    HORIZONTAL_DOWNWARD,

    /** Matches vertical planes */
    VERTICAL,

    /** Matches arbitrary planes, not matched by other types */
    ARBITRARY,
}
