/*
 * Builds Error values in the Core domain, using an ErrorCode's number as the error code. The
 * shorter overloads pass null for the missing message or cause, and newUnknownError uses
 * UNKNOWN_ERROR.
 */
package com.dorvano.core.errors;

import com.jackfelle.jfkit.data.Error;

public abstract class ErrorFactory {
    public static final String DOMAIN = "Core";

    public static Error newError(ErrorCode code) {
        return newError(code, null, null);
    }

    public static Error newError(ErrorCode code, Throwable reason) {
        return newError(code, null, reason);
    }

    public static Error newError(ErrorCode code, String message) {
        return newError(code, message, null);
    }

    public static Error newError(ErrorCode code, String message, Throwable reason) {
        // code must not be null, because getValue is called on it.
        return new Error(DOMAIN, code.getValue(), message, reason);
    }

    public static Error newUnknownError() {
        return newError(ErrorCode.UNKNOWN_ERROR);
    }
}
