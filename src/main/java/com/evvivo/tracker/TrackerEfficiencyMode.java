package com.evvivo.tracker;

/**
 * Defining the way a tracker uses resources to track one or multiple targets.
 */
public enum TrackerEfficiencyMode {
    /**
     * Default mode in all three tracker configurations.
     */
    HighAccuracy,
    EnergyEfficiency
}
