// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common;

/**
 * Result of a device support check: success, or the error that tells why the check failed.
 */
public final class CallStatus {
    private final boolean success;
    private final EvvivoError error;

    public CallStatus(boolean success, EvvivoError error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() { return success; }

    public EvvivoError getError() { return error; }
}
