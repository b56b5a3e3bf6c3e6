/*
 * Base for protocol messages that wrap a JSON payload, shared by the incoming and outgoing types.
 * It owns the parceling of the content and the equality and hashing based on it. Subclasses call
 * these first and then add their own field.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Utilities;

import org.json.JSONObject;

/**
 * Immutable
 */
public abstract class AssistanceProtocolMessage extends AppObject implements Parcelable {
    ////////////
    // Fields //
    ////////////
    
    public final JSONObject content;
    
    /////////////////////////////
    // Specialized Constructor //
    /////////////////////////////
    
    public AssistanceProtocolMessage(Parcel parcel) {
        // Reads the content that writeToParcel writes; subclasses read their own fields only after
        // this.
        super(false);
        
        ///////////
        // State //
        ///////////
        
        content = Utilities.readJSONObjectFromParcel(parcel);
    }
    
    //////////////////
    // Constructors //
    //////////////////
    
    public AssistanceProtocolMessage(JSONObject content) {
        // Keeps the given reference as the content.
        super(false);
        
        ///////////
        // State //
        ///////////
        
        this.content = content;
    }
    
    ///////////////
    // Overrides //
    ///////////////
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public int hashCode() {
        // The content alone decides the hash, and subclasses add their own field's hash to it.
        return Utilities.hashCode(content);
    }
    
    @Override
    public boolean equals(Object object) {
        // Any AssistanceProtocolMessage subtype passes this check; subclasses narrow it to their
        // own type.
        if (!(object instanceof AssistanceProtocolMessage)) {
            return false;
        }
        
        if (this == object) {
            return true;
        }
        
        AssistanceProtocolMessage other = (AssistanceProtocolMessage) object;
        
        return Utilities.areObjectsEqual(content, other.content);
    }
    
    ////////////////
    // Parcelable //
    ////////////////
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Utilities.writeJSONObjectToParcel(parcel, content);
    }
}
