/*
 * Holds the assistance details read from a JSON object and writes them back out as JSON. The JSON
 * constructor copies each value from its network key, getInfo rebuilds an object from the fields,
 * and the no-argument constructor leaves every field null for callers to fill in. Three fields use
 * network keys that differ from their names: osType, osVersion and id.
 */
package com.dorvano.data;

import com.dorvano.utilities.Colors;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the information about the assistance.
 */
public class Assistance {
    ////////////
    // Fields //
    ////////////
    
    public String appVersion;
    //Device information
    public String deviceModel;
    /**
     * Stored as a color integer, while the JSON holds a hex string; Colors converts it on read and
     * on write.
     */
    public Integer drawColor;
    public String firstName;
    public String lastName;
    public String meeting;
    public String meetingRole;
    public String operatingSystemType;
    public String operatingSystemVersion;
    public String uniqueID;
    public String userID;
    
    //////////////////
    // Constructors //
    //////////////////
    
    /**
     * @param dataJSON JSONObject representing the assistance info, or null of all fields should be
     *                 left at defaults (null).
     */
    public Assistance(JSONObject dataJSON) {
        // Leaves in all default (null) values.
        if (dataJSON == null) {
            // With no JSON every field stays null, the same state the no-argument constructor
            // gives.
            return;
        }
        
        // Gets the JSON values for each field.
        appVersion = JSON.optString(dataJSON, "appVersion");
        deviceModel = JSON.optString(dataJSON, "deviceModel");
        drawColor = Colors.getColorFromHexString(JSON.optString(dataJSON, "drawColor"));
        firstName = JSON.optString(dataJSON, "firstName");
        lastName = JSON.optString(dataJSON, "lastName");
        meeting = JSON.optString(dataJSON, "meeting");
        // This is the only field read with a fallback value, "host", which is passed to optString.
        meetingRole = JSON.optString(dataJSON, "meetingRole", "host");
        operatingSystemType = JSON.optString(dataJSON, "osType");
        operatingSystemVersion = JSON.optString(dataJSON, "osVersion");
        uniqueID = JSON.optString(dataJSON, "id");
        userID = JSON.optString(dataJSON, "userID");
    }
    
    public Assistance() {
    }
    
    ///////////////
    // Accessors //
    ///////////////
    
    /**
     * Gets a JSONObject representing the current assistance information.
     *
     * @return json data representing the assistance.
     */
    public JSONObject getInfo() throws JSONException {
        // Builds a fresh object on each call. A field is written only when it is non-null and, for
        // strings, non-empty, so such fields are left out of the result rather than written as
        // empty.
        JSONObject assistanceJSON = new JSONObject();
        
        if (!Strings.isNullOrEmptyString(appVersion)) {
            assistanceJSON.put("appVersion", appVersion);
        }
        
        if (!Strings.isNullOrEmptyString(deviceModel)) {
            assistanceJSON.put("deviceModel", deviceModel);
        }
        
        if (drawColor != null) {
            // Converted back to the hex string form that the constructor reads.
            assistanceJSON.put("drawColor", Colors.getHexStringFromColor(drawColor));
        }
        
        if (!Strings.isNullOrEmptyString(firstName)) {
            assistanceJSON.put("firstName", firstName);
        }
        
        if (!Strings.isNullOrEmptyString(lastName)) {
            assistanceJSON.put("lastName", lastName);
        }
        
        if (!Strings.isNullOrEmptyString(meeting)) {
            assistanceJSON.put("meeting", meeting);
        }
        
        if (!Strings.isNullOrEmptyString(meetingRole)) {
            assistanceJSON.put("meetingRole", meetingRole);
        }
        
        if (!Strings.isNullOrEmptyString(operatingSystemType)) {
            assistanceJSON.put("osType", operatingSystemType);
        }
        
        if (!Strings.isNullOrEmptyString(operatingSystemVersion)) {
            assistanceJSON.put("osVersion", operatingSystemVersion);
        }
        
        if (!Strings.isNullOrEmptyString(uniqueID)) {
            // Written under "id", the key the constructor reads uniqueID from.
            assistanceJSON.put("id", uniqueID);
        }
        
        if (!Strings.isNullOrEmptyString(userID)) {
            assistanceJSON.put("userID", userID);
        }
        
        return assistanceJSON;
    }
}
