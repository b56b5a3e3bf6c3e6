// Stand-in for the outside library com.jackfelle.jfkit (error type), written from the app's call sites.
package com.jackfelle.jfkit.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A checked exception identified by a domain and an integer code, with an optional message
 * (localized description), cause (underlying error) and user info map.
 */
public class Error extends Exception {

    private static final long serialVersionUID = 1L;

    private final int _code;
    private final String _domain;
    private final Map<String, Object> _userInfo;

    public Error(String domain, int code) {
        this(domain, code, null, null, null);
    }

    public Error(String domain, int code, String message) {
        this(domain, code, message, null, null);
    }

    public Error(String domain, int code, String message, Throwable cause) {
        this(domain, code, message, cause, null);
    }

    public Error(String domain, int code, String message, Map<String, Object> userInfo) {
        this(domain, code, message, null, userInfo);
    }

    private Error(String domain, int code, String message, Throwable cause, Map<String, Object> userInfo) {
        super(message, cause);
        _code = code;
        _domain = domain;
        _userInfo = (userInfo == null) ? null : Collections.unmodifiableMap(new HashMap<>(userInfo));
    }

    /** True when both the domain and the code match. */
    public boolean checkAgainst(String domain, int code) {
        return (_code == code) && (_domain == null ? domain == null : _domain.equals(domain));
    }

    public int getCode() {
        return _code;
    }

    public String getDomain() {
        return _domain;
    }

    public Map<String, Object> getUserInfo() {
        return _userInfo;
    }

    /**
     * Human-readable text for any throwable and the chain of its causes (for an Error: its
     * domain, code and message).
     */
    public static String getDebugMessageForError(Throwable error) {
        if (error == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        Throwable current = error;
        while (current != null) {
            if (builder.length() > 0) {
                builder.append("; caused by: ");
            }
            builder.append(current);
            Throwable cause = current.getCause();
            current = (cause == current) ? null : cause;
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s(domain = '%s'; code = '%d'; message = '%s')", getClass().getName(), _domain, _code, getMessage());
    }

    /**
     * The throwable itself when it is an Error, else an Error whose domain is the throwable's
     * class name, with the throwable as its cause.
     */
    static Error wrap(Throwable error) {
        if (error == null || error instanceof Error) {
            return (Error) error;
        }
        return new Error(error.getClass().getName(), 0, error.getMessage(), error);
    }
}
