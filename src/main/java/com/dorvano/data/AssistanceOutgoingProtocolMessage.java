/*
 * Mirrors the incoming message type but tags the base JSON content with a recipient instead of a
 * sender. Equality, hashing and parceling each extend the base class's behavior. The recipient is
 * written and read after the content, so the Parcel order matches on both sides.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jackfelle.jfkit.utilities.Utilities;

import org.json.JSONObject;

public class AssistanceOutgoingProtocolMessage extends AssistanceProtocolMessage {
    ///////////////////
    // Static Fields //
    ///////////////////
    
    public static final Parcelable.Creator<AssistanceOutgoingProtocolMessage> CREATOR =
            new Parcelable.Creator<AssistanceOutgoingProtocolMessage>() {
                ///////////
                // State //
                ///////////
                
                @Override
                public AssistanceOutgoingProtocolMessage createFromParcel(Parcel source) {
                    // Delegates to the Parcel constructor, which reads the content and then the
                    // recipient.
                    return new AssistanceOutgoingProtocolMessage(source);
                }
                
                @Override
                public AssistanceOutgoingProtocolMessage[] newArray(int size) {
                    return new AssistanceOutgoingProtocolMessage[size];
                }
            };
    
    ////////////
    // Fields //
    ////////////
    
    public final String recipient;
    
    /////////////////////////////
    // Specialized Constructor //
    /////////////////////////////
    
    public AssistanceOutgoingProtocolMessage(Parcel parcel) {
        // The base constructor consumes the content first; reading the recipient before it would
        // misalign the Parcel.
        super(parcel);
        
        ///////////
        // State //
        ///////////
        
        recipient = Utilities.replaceIfNull(parcel.readString(), "");
    }
    
    //////////////////
    // Constructors //
    //////////////////
    
    public AssistanceOutgoingProtocolMessage(String recipient, JSONObject content) {
        // The recipient is kept as passed and can be null here, whereas the Parcel path turns null
        // into an empty string.
        super(content);
        
        ///////////
        // State //
        ///////////
        
        this.recipient = recipient;
    }
    
    ///////////////
    // Overrides //
    ///////////////
    
    @Override
    public int hashCode() {
        // Sums the content hash and the recipient hash, consistent with equals below.
        return super.hashCode() + Utilities.hashCode(recipient);
    }
    
    @Override
    public boolean equals(Object object) {
        // Both the type check and the base content comparison must pass before recipients are
        // compared.
        if (!(object instanceof AssistanceOutgoingProtocolMessage) || !super.equals(object)) {
            return false;
        }
        
        if (this == object) {
            return true;
        }
        
        AssistanceOutgoingProtocolMessage other = (AssistanceOutgoingProtocolMessage) object;
        
        return Utilities.areObjectsEqual(recipient, other.recipient);
    }
    
    ////////////////
    // Parcelable //
    ////////////////
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        
        // Written after the content so it lines up with the read in the Parcel constructor.
        parcel.writeString(recipient);
    }
}
