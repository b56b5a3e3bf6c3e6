/*
 * Builds error objects in the client domain from an ErrorCode and a message.
 */
package com.dorvano.client.errors;

import com.jackfelle.jfkit.data.Error;

public abstract class ErrorFactory {
    public static final String DOMAIN = "Client";

    /**
     * Every error from this factory uses the "Client" domain, with the code taken from ErrorCode
     * ordering, so the number is only meaningful together with that domain.
     */
    public static Error newError(ErrorCode code, String message) {
        // A null code throws a NullPointerException here.
        return new Error(DOMAIN, code.getValue(), message);
    }
}
