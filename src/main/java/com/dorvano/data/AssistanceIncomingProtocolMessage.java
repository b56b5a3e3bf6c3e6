/*
 * Adds a sender name to the JSON content held by the base protocol message, and extends equality,
 * hashing and parceling to cover it. The sender is written after the base class's content. The
 * Parcel constructor lets the base constructor read the content first and then reads the sender,
 * so both sides keep the same order.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jackfelle.jfkit.utilities.Utilities;

import org.json.JSONObject;

public class AssistanceIncomingProtocolMessage extends AssistanceProtocolMessage {
    ///////////////////
    // Static Fields //
    ///////////////////
    
    public static final Parcelable.Creator<AssistanceIncomingProtocolMessage> CREATOR =
        new Parcelable.Creator<AssistanceIncomingProtocolMessage>() {
            ///////////
            // State //
            ///////////
            
            @Override
            public AssistanceIncomingProtocolMessage createFromParcel(Parcel source) {
                return new AssistanceIncomingProtocolMessage(source);
            }
            
            @Override
            public AssistanceIncomingProtocolMessage[] newArray(int size) {
                return new AssistanceIncomingProtocolMessage[size];
            }
        };
    
    ////////////
    // Fields //
    ////////////
    
    public final String sender;
    
    /////////////////////////////
    // Specialized Constructor //
    /////////////////////////////
    
    public AssistanceIncomingProtocolMessage(Parcel parcel) {
        // Must run before sender is read, because the base class's content comes first in the
        // Parcel.
        super(parcel);
        
        ///////////
        // State //
        ///////////
        
        sender = Utilities.replaceIfNull(parcel.readString(), "");
    }
    
    //////////////////
    // Constructors //
    //////////////////
    
    public AssistanceIncomingProtocolMessage(String sender, JSONObject content) {
        // The sender is stored as given, so unlike on the Parcel path it may be null.
        super(content);
        
        ///////////
        // State //
        ///////////
        
        this.sender = sender;
    }
    
    ///////////////
    // Overrides //
    ///////////////
    
    @Override
    public int hashCode() {
        // Adds the sender's hash to the content hash, so messages that are equal under equals also
        // hash alike.
        return super.hashCode() + Utilities.hashCode(sender);
    }
    
    @Override
    public boolean equals(Object object) {
        // Rejects any object that is not an incoming message, and any whose content differs,
        // before comparing senders.
        if (!(object instanceof AssistanceIncomingProtocolMessage) || !super.equals(object)) {
            return false;
        }
        
        if (this == object) {
            return true;
        }
        
        AssistanceIncomingProtocolMessage other = (AssistanceIncomingProtocolMessage) object;
        
        return Utilities.areObjectsEqual(sender, other.sender);
    }
    
    ////////////////
    // Parcelable //
    ////////////////
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the base content first, then the sender, matching the read order.
        super.writeToParcel(parcel, flags);
        parcel.writeString(sender);
    }
}
