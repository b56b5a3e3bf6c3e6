/*
 * Holds a session code and a display name, filled from a JSON object with the keys code and
 * displayName and turned back into one by getInfo. getInfo writes only non-empty values, so empty
 * strings become absent keys on a round trip.
 */
package com.dorvano.data;

import com.dorvano.utilities.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCode {
    private String _code        = null;
    private String _displayName = null;

    public SessionCode() { }

    /**
     * A null object leaves both fields null, the same state that the no-argument constructor
     * gives.
     */
    public SessionCode(JSONObject jsonObject) {
        if ( jsonObject == null )
            return;

        _code        = JSON.optString(jsonObject, "code");
        _displayName = JSON.optString(jsonObject, "displayName");
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        _code = code;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String name) {
        _displayName = name;
    }

    public JSONObject getInfo() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Null and empty values are both left out, so a SessionCode with neither value yields an
        // empty JSON object.
        if ( _code != null && !_code.equals("") )
            jsonObject.put("code", _code);

        if ( _displayName != null && !_displayName.equals("") )
            jsonObject.put("displayName", _displayName);

        return jsonObject;
    }

    /**
     * Equality looks only at the code. Two null codes are equal; a null code never equals a non-null
     * code.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if ( obj instanceof SessionCode ) {
            SessionCode sc = (SessionCode)obj;

            result = sc.getCode() == null ? getCode() == null : sc.getCode().equals(getCode());
        }

        return result;
    }
}
