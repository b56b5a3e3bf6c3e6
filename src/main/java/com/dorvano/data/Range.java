/*
 * Models an integer span as a start location and a length, with an intersection helper and a
 * string form. toString produces the prefix "range:" followed by a JSON object with location and
 * length keys. The String constructor parses that same form back and leaves 0 and 0 for any string
 * without the prefix. Failures in either direction are logged rather than thrown.
 */
package com.dorvano.data;

import com.dorvano.logs.Logger;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Copying;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Range implements Copying {
    private static final String LENGTH_KEY   = "length";

    private static final String LOCATION_KEY = "location";

    private static final String PREFIX       = "range:";

    /**
     * Treats each range as running from location to location + length. Example: (2,5) and (5,4)
     * give ends 7 and 9, start 5 and end 7, so Range(5,2). (0,3) and (3,2) only touch and give
     * Range(3,0). (0,2) and (5,1) give start 5 > end 2, so null. A null argument throws a
     * NullPointerException.
     */
    public static Range newIntersectionRange(Range range1, Range range2) {
        int start1 = range1.location;
        int start2 = range2.location;
        int end1   = (range1.location + range1.length);
        int end2   = (range2.location + range2.length);
        int start  = Math.max(start1, start2);
        int end    = Math.min(end1, end2);

        return ((start <= end) ? new Range(start, (end - start)) : null);
    }

    public int location;
    public int length;

    public Range() {
        location = 0;
        length   = 0;
    }

    public Range(int loc, int len) {
        location = loc;
        length   = len;
    }

    /**
     * A null string throws a NullPointerException at startsWith; a string without the prefix is
     * not an error and yields Range(0,0).
     */
    public Range(String str) {
        this();

        if (str.startsWith(PREFIX)) {
            String json = str.substring(PREFIX.length());

            try {
                JSONObject jo = new JSONObject(json);

                // The current values, 0 from this(), are passed to JSON.getInteger as fallbacks.
                // If new JSONObject rejects the text, the error is logged and the range stays
                // (0,0).
                location = JSON.getInteger(jo, LOCATION_KEY, location);
                length   = JSON.getInteger(jo, LENGTH_KEY, length);
            } catch (JSONException exception) {
                Logger.logError(this,
                                String.format(Locale.US,
                                              "Failed to deserialize range. [string = '%s']",
                                              json),
                                exception);
            }
        }
    }

    // Object Technique - Begin

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();

        try {
            jo.putOpt(LOCATION_KEY, location);
            jo.putOpt(LENGTH_KEY, length);
        } catch (JSONException exception) {
            Logger.logError(this,
                            String.format(Locale.US,
                                          "Failed to serialize range. [location = '%d'; length = '%d']",
                                          location,
                                          length),
                            exception);
        }

        // The concatenation calls the JSONObject's toString, so the output is the prefix plus
        // compact JSON in the form the String constructor parses.
        return (PREFIX + jo);
    }

    // Object Technique - End,

    // Copying Implementation - Begin

    @Override
    public Range copy() {
        // Both fields are ints, so the copy shares no state with this range.
        return new Range(location, length);
    }

    // Copying Implementation - End,
}
