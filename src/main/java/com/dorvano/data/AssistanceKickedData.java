/*
 * Describes why the local side was removed from an assistance session and whether dialogs should
 * be skipped. decodeFromNetworkData builds it from a network JSON object.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.utilities.Utilities;

import org.json.JSONObject;

public class AssistanceKickedData extends AppObject {
    /**
     * Each reason carries the exact string the network sends in the reason field.
     */
    public enum Reason {
        KICKED		("kick"),
        TIMED_OUT	("timeout");
        
        ///////////
        // State //
        ///////////
        
        public final String networkString;
        
        Reason(String networkString) {
            this.networkString = networkString;
        }
        
        ////////////
        // Seekers //
        ////////////
        
        public static Reason get(String networkString) {
            // Matches by exact, case-sensitive string equality against each constant's
            // networkString.
            return Utilities.seekEnumValue(Reason.values(), (value) ->
                value.networkString.equals(networkString));
        }
    }
    
    ////////////
    // Fields //
    ////////////
    
    public final Reason reason;
    public final boolean shouldSkipDialogs;
    
    /////////////////////////////
    // Specialized Constructor //
    /////////////////////////////
    
    public AssistanceKickedData(boolean shouldSkipDialogs, Reason reason) {
        super(false);
        
        ///////////
        // State //
        ///////////
        
        this.reason = reason;
        this.shouldSkipDialogs = shouldSkipDialogs;
    }
    
    ////////////
    // Parser //
    ////////////
    
    public static AssistanceKickedData decodeFromNetworkData(JSONObject networkData) {
        // A null payload yields null instead of an object.
        if (networkData == null) {
            return null;
        }
        
        // The network key "exitonly" maps to shouldSkipDialogs.
        boolean shouldSkipDialogs = JSON.getBoolean(networkData, "exitonly");
        
        Reason reason = Reason.get(JSON.getString(networkData, "reason"));
        
        // Both values are passed on as read, including whatever Reason.get returns for a string
        // that matches no constant.
        return new AssistanceKickedData(shouldSkipDialogs, reason);
    }
}
