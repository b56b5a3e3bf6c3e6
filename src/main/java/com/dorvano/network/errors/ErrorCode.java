/*
 * Network error codes whose integer values come from declaration order, starting at 1, so
 * inserting or reordering constants changes the numbers sent out in Error objects.
 */
package com.dorvano.network.errors;

import com.jackfelle.jfkit.utilities.Utilities;

public enum ErrorCode
{
    ALREADY_SIGNED_IN,
    ASSISTANCE_DENIED,
    ASSISTANCE_STOP_FAILED,
    CUSTOMER_BANNED,
    CUSTOMER_BUSY,
    FILE_WRITE_ERROR,
    HTTP_ERROR,
    INSTANCE_FINALIZED,
    INVALID_CUSTOMER,
    INVALID_LICENSE,
    INVALID_SERVER_HOST,
    JSON_CONVERSION_ERROR,
    LICENSE_EXPIRED,
    MISSING_DATA,
    PLACEHOLDER_ERROR,
    REQUEST_FAILED,
    SIGN_IN_FAILED,
    SIGN_OUT_FAILED,
    SIGN_UP_FAILED,
    SOCKET_EMITTER_OPERATION_CANCELED,
    SOCKET_EMITTER_OPERATION_ERROR,
    SOCKET_EMITTER_OPERATION_FAILED,
    SOCKET_EMITTER_OPERATION_TIMED_OUT,
    SOCKET_MISSING,
    SOCKET_OPEN_FAILED,
    UNEXPECTED_ERROR,
    UNKNOWN_ERROR,
    WAITING_VALIDATION,
    WORKFLOWS_JWT_TOKEN_EXPIRED,
    WORKFLOWS_JWT_TOKEN_INVALID_SIGNATURE,
    WRONG_CODE,
    WRONG_DEVICE_LICENSE,
    WRONG_PASSWORD,
    WRONG_TYPE;

    static
    {
        // Numbers follow values() order: ALREADY_SIGNED_IN gets 1, ASSISTANCE_DENIED 2, and
        // WRONG_TYPE, the 34th constant, gets 34.
        int value = 1;
        for (ErrorCode code : values())
        {
            code._value = value++;
        }
    }

    private int _value;

    public int getValue()
    {
        return _value;
    }

    /**
     * Reverse lookup by number; for example 3 yields ASSISTANCE_STOP_FAILED.
     */
    public static ErrorCode get(int value)
    {
        return Utilities.seekEnumValue(values(), (e) -> e.getValue() == value);
    }
}
