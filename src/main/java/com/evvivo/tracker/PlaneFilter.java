package com.evvivo.tracker;

/**
 * Enumeration of types of planes that can be used as filters.
 */
public enum PlaneFilter {
    /** Select only horizontal up ward planes */
    HORIZONTAL_UPWARD,
    /** Select only horizontal downward planes */
    HORIZONTAL_DOWNWARD,
    /** Select either horizontal up ward planes or horizontal downward planes */
    HORIZONTAL,
    /** Select only vertical planes */
    VERTICAL,
    /** Select arbitrary planes */
    ARBITRARY,
    /** Select any planes */
    ANY
}
