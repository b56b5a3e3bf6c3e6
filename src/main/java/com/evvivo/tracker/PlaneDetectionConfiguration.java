package com.evvivo.tracker;

import java.util.EnumSet;

/**
 * Configuration parameters for plane detector.
 */
public final class PlaneDetectionConfiguration {
    /**
     * The default set holds only HORIZONTAL_UPWARD, so only upward horizontal planes pass the
     * filter.
     */
    private EnumSet<PlaneFilter> planeFilters = EnumSet.of(PlaneFilter.HORIZONTAL_UPWARD);
    private boolean convexHullEnabled = false;

    public PlaneDetectionConfiguration() {
    }

    /** Report detected planes as convex hulls. */
    public void enableConvexHull() {
        // There is no method to disable convex hull mode again.
        this.convexHullEnabled = true;
    }

    /**
     * Return the current plane filter used to pick relevant planes.
     *
     * @return the plane filter used to pick relevant planes.
     */
    public EnumSet<PlaneFilter> getPlaneFilters() {
        return planeFilters;
    }

    /**
     * Returns whether or not convex hull mode is enabled.
     *
     * @return whether or not convex hull mode is enabled.
     */
    public boolean isConvexHullEnabled() {
        return convexHullEnabled;
    }

    /**
     * Define a filter to pick detected planes, such that they have the desired properties of the use case.
     *
     * @param planeFilter
     *            allowed plane type. The default value is HORIZONTAL_UPWARD.
     */
    public void setPlaneFilter(PlaneFilter planeFilter) {
        // Replaces the whole set with a single filter; a null argument makes EnumSet.of throw a
        // NullPointerException.
        planeFilters = EnumSet.of(planeFilter);
    }

    /**
     * Define a filter to pick detected planes, such that they have the desired properties of the use case.
     *
     * @param planeFilters
     *            set of allowed plane types. The default value is HORIZONTAL_UPWARD.
     */
    public void setPlaneFilter(EnumSet<PlaneFilter> planeFilters) {
        // The given set is stored without copying or a null check, so a null argument leaves the
        // filter field null.
        this.planeFilters = planeFilters;
    }

}
