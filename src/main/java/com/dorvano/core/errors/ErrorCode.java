/*
 * Lists the core error kinds and numbers each one by its declaration position; get maps such a
 * number back to its constant.
 */
package com.dorvano.core.errors;

import com.jackfelle.jfkit.utilities.Utilities;

public enum ErrorCode {
    CHAT_CHANNEL_ERROR,
    CHAT_ROOM_ERROR,
    CONNECT_FAILED,
    ENTER_QUEUE_FAILED,
    MISSING_DATA,
    OPERATION_CANCELED,
    PERMISSION_DENIED,
    SIGN_IN_FAILED,
    SIGN_OUT_FAILED,
    UNKNOWN_ERROR;

    private int _value;

    public int getValue() {
        return _value;
    }

    public static ErrorCode get(int value) {
        return Utilities.seekEnumValue(values(), element -> element.getValue() == value);
    }

    // Static Constructor

    static {
        // Numbering starts at 1, so CHAT_CHANNEL_ERROR is 1 and UNKNOWN_ERROR is 10; inserting or
        // reordering constants shifts every later number.
        int value = 1;
        for (ErrorCode element : values()) {
            element._value = value++;
        }
    }
}
