// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common;

import java.util.Locale;

/**
 * An error reported by the SDK: a numeric code within a domain, and a message.
 */
public class EvvivoError {
    private final int code;
    private final String domain;
    private final String message;

    public EvvivoError(int code, String domain, String message) {
        this.code = code;
        this.domain = domain;
        this.message = message;
    }

    public String getMessage() { return message; }

    /** The message with its domain and code, for logs and listeners. */
    public String getDescription() {
        return String.format(Locale.US, "%s (%s %d)", message, domain, code);
    }

    @Override
    public String toString() { return getDescription(); }
}
