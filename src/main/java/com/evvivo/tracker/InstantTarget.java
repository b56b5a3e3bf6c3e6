package com.evvivo.tracker;

/**
 * This interface allows access to the target used by instant tracking.
 */
public interface InstantTarget extends Target {
}
