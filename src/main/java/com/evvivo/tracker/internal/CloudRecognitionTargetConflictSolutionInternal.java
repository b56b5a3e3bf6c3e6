/*
 * Passes the caller's choice in a target conflict to native code, together with the conflict
 * handle captured at construction.
 */
package com.evvivo.tracker.internal;

import com.evvivo.tracker.CloudRecognitionServiceConfiguration;
import com.evvivo.tracker.CloudRecognitionServiceResponse;

final class CloudRecognitionTargetConflictSolutionInternal implements CloudRecognitionServiceConfiguration.CloudRecognitionTargetConflictSolution {

    private final long nativeHandle;

    CloudRecognitionTargetConflictSolutionInternal(final long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    @Override
    public void solvedConflict(CloudRecognitionServiceResponse.TargetInformations newTargetInformations) {
        // The argument is forwarded unchanged, including null.
        nativeSolvedConflict(nativeHandle, newTargetInformations);
    }

    private native void nativeSolvedConflict(final long nativeHandle, CloudRecognitionServiceResponse.TargetInformations newTargetInformations);
}
