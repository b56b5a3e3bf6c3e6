package com.evvivo.tracker;

/**
 * Configuration object class for cloud recognition configuration.
 */
public final class CloudRecognitionServiceConfiguration {

    /**
     * Configuration parameter for the European server url.
     */
    public static final String SERVER_URL_EUROPE = "CloudRecognitionServerURL_Europe";
    /**
     * Configuration parameter for the American server url.
     */
    public static final String SERVER_URL_AMERICAS = "CloudRecognitionServerURL_Americas";

    /** Interface to solve cloud recognition target conflict. */
    public interface CloudRecognitionTargetConflictSolver {
        /**
         * Notifies the instance that solving a target conflict is required.
         *
         * @param first
         *            That particular cloud target.
         *
         * @param second
         *            That particular cloud target.
         *
         * @param solution
         *            Interface which solves the target conflict.
         */
        void solve(CloudRecognitionServiceResponse.TargetInformations first,
                CloudRecognitionServiceResponse.TargetInformations second, CloudRecognitionTargetConflictSolution solution);
    }

    /** Interface to return the solved conflict. */
    public interface CloudRecognitionTargetConflictSolution {
        /**
         * Sets target which should be displayed.
         *
         * @param solvedTarget
         *            The target which should be displayed.
         */
        void solvedConflict(CloudRecognitionServiceResponse.TargetInformations solvedTarget);
    }

    /**
     * Null until setTargetConflictSolver is called, so a freshly constructed configuration returns
     * null from getTargetConflictSolver.
     */
    private CloudRecognitionTargetConflictSolver targetConflictSolver;
    /**
     * Holds the name of a configuration parameter, SERVER_URL_EUROPE, not a literal address, so
     * the default selects the European server.
     */
    private String cloudRecognitionServerURL = SERVER_URL_EUROPE;

    public CloudRecognitionServiceConfiguration() {
    }

    public CloudRecognitionTargetConflictSolver getTargetConflictSolver() {
        return targetConflictSolver;
    }

    /**
     * The lowercase "c" differs from the setter's name, so reflection or bean tools that pair
     * getters with setters will not match the two.
     */
    public String getcloudRecognitionServerURL() {
        return cloudRecognitionServerURL;
    }

    /**
     * Sets the cloud recognition server url. See {@link #SERVER_URL_EUROPE} and
     * {@link #SERVER_URL_AMERICAS} for possible values.
     *
     * @param cloudRecognitionServerURL
     *            The cloud recognition server url to set.
     */
    public void setCloudRecognitionServerURL(String cloudRecognitionServerURL) {
        // Null is rejected so the getter never returns null after construction, unlike the
        // conflict solver, which may stay null.
        if (cloudRecognitionServerURL == null) {
            throw new IllegalArgumentException("CloudRecognitionServerURL may not be null.");
        }
        // Any non-null string is accepted, not only SERVER_URL_EUROPE or SERVER_URL_AMERICAS.
        this.cloudRecognitionServerURL = cloudRecognitionServerURL;
    }

    /**
     * Sets the cloud recognition target conflict solver.
     *
     * @param targetConflictSolver
     *            The cloud recognition target conflict solver.
     */
    public void setTargetConflictSolver(CloudRecognitionTargetConflictSolver targetConflictSolver) {
        // Null is accepted here and clears a previously set solver.
        this.targetConflictSolver = targetConflictSolver;
    }

}
