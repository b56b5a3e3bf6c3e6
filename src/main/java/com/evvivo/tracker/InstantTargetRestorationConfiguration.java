package com.evvivo.tracker;

/** This class defines properties for restoring instant targets. */
public final class InstantTargetRestorationConfiguration {
    /**
     * Whether a restored instant target may be expanded or not.
     */
    public static enum InstantTargetExpansionPolicy {
        ALLOW_EXPANSION, DISALLOW_EXPANSION
    };

    /**
     * By default a restored target does not expand.
     */
    private InstantTargetExpansionPolicy instantTargetExpansionPolicy = InstantTargetExpansionPolicy.DISALLOW_EXPANSION;

    public InstantTargetRestorationConfiguration() {
    }

    public InstantTargetExpansionPolicy getPolicy() {
        return instantTargetExpansionPolicy;
    }

    /**
     * Null is not rejected, so getPolicy can return null after this call.
     */
    public void setInstantTargetExpansionPolicy(final InstantTargetExpansionPolicy instantTargetExpansionPolicy) {
        this.instantTargetExpansionPolicy = instantTargetExpansionPolicy;
    }

}
