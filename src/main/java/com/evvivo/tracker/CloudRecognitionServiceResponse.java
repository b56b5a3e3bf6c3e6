package com.evvivo.tracker;

import java.util.HashMap;

/**
 * Object which holds information about the cloud recognition.
 */
public interface CloudRecognitionServiceResponse {

    /** Holds information about a target. */
    interface TargetInformations {
        /**
         * Returns the rating of the target.
         *
         * @return The rating
         */
        int getRating();

        /**
         * Returns the name of the target.
         *
         * @return The name of the target.
         */
        String getName();
    }

    /**
     * Returns true if this image target was recognized and false if not.
     *
     * @return returns true if image was recognized
     */
    boolean isRecognized();

    /**
     * Returns the metadata containing string.
     *
     * @return The target metadata string.
     */
    String getMetadataString();

    /**
     * Returns the target informations.
     *
     * @return The target informations.
     */
    TargetInformations getTargetInformationsObject();

    /**
     * Returns the metadata as a hash map.
     *
     * @return The target metadata.
     * @deprecated Use {@link #getMetadataString()} instead!
     */
    @Deprecated
    HashMap<String, String> getMetadata();

    /**
     * Returns the target informations.
     *
     * @return The target informations.
     * @deprecated Use {@link #getTargetInformationsObject()} instead.
     */
    @Deprecated
    HashMap<String, String> getTargetInformations();
}
