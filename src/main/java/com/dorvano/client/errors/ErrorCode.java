/*
 * Lists the client error kinds and numbers each one once, when the enum is initialised.
 */
package com.dorvano.client.errors;

public enum ErrorCode {
    CONVERSION_ERROR,
    FEATURE_UNSUPPORTED,
    MISSING_DATA,
    SERVICE_UNAVAILABLE,
    TELEPHONY_CALLS_NOT_AVAILABLE,
    UNEXPECTED_ERROR;

    private int _value;

    public int getValue() {
        return _value;
    }

    // Static Constructor

    static {
        // Codes start at 1 and follow declaration order, like the core and network codes.
        int value = 1;
        // UNEXPECTED_ERROR, declared sixth, gets 6. Inserting a constant changes the number of
        // every constant after it.
        for (ErrorCode element : values()) {
            element._value = value++;
        }
    }
}
