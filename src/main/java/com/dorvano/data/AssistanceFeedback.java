/*
 * Maps each feedback level to a numeric value and a display string, and finds a level from its
 * number.
 */
package com.dorvano.data;

import com.jackfelle.jfkit.utilities.Utilities;

/**
 * Enumerates the available feedback values.
 */
public enum AssistanceFeedback {
    /**
     * Values rise with satisfaction, from 1 for bad to 3 for good.
     */
    BAD		(1, "Bad"),
    NEUTRAL	(2, "Neutral"),
    GOOD	(3, "Good");
    
    ///////////////
    // Accessors //
    ///////////////
    
    public String getString() {
        return _string;
    }
    
    public int getValue() {
        return _value;
    }
    
    ////////////
    // Fields //
    ////////////
    
    private String _string;
    private int _value;
    
    ///////////
    // State //
    ///////////
    
    AssistanceFeedback(int value, String string) {
        _string = string;
        _value = value;
    }
    
    ////////////
    // Seekers //
    ////////////
    
    public static AssistanceFeedback get(int value) {
        // Searches all constants for the one whose value equals the argument; for example, get(2)
        // yields NEUTRAL.
        return Utilities.seekEnumValue(AssistanceFeedback.values(), (value2) ->
            (value2.getValue() == value));
    }
}
