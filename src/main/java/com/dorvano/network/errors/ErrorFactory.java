/*
 * Builds Error objects in the "Network" domain whose code is the ErrorCode's integer value. Every
 * overload passes null for the missing message or cause and ends in the four-argument form.
 */
package com.dorvano.network.errors;

import com.jackfelle.jfkit.data.Error;

@SuppressWarnings("WeakerAccess")
public abstract class ErrorFactory
{
    public static final String DOMAIN = "Network";
    public static final String NEXMO_DOMAIN = "Nexmo";
    /**
     * Domain the HTTP controllers use for inner errors that carry a server status code.
     */
    public static final String SERVER_DOMAIN = "Server";

    public static Error newError(ErrorCode code)
    {
        return newError(code, null, null);
    }

    public static Error newError(ErrorCode code, Throwable ex)
    {
        return newError(code, null, ex);
    }

    public static Error newError(ErrorCode code, String message)
    {
        return newError(code, message, null);
    }

    public static Error newError(ErrorCode code, String message, Throwable ex)
    {
        return new Error(DOMAIN, code.getValue(), message, ex);
    }

    public static Error newUnknownError()
    {
        return newError(ErrorCode.UNKNOWN_ERROR);
    }
}
