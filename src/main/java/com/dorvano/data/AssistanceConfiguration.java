/*
 * Carries the settings of a custom assistance session between Android components by implementing
 * Parcelable. Both this class and the nested Company class are rebuilt from a Parcel by their
 * CREATOR, which calls the Parcel constructor, and are flattened by writeToParcel. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, because a Parcel
 * holds only a sequence of values with no field names. Nullable fields go through the optional
 * read and write helpers in matching pairs, and booleans go through the boolean helpers.
 */
package com.dorvano.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.List;

/**
 * A class representing the current configuration of a custom assistance session.
 */
public class AssistanceConfiguration extends AppObject implements Parcelable {
    //////////////
    // Subtypes //
    //////////////
    
    public static class Company extends AppObject implements Parcelable {
        ////////////
        // Fields //
        ////////////
        
        public String code;
        /**
         * Both flags are false in the no-argument constructor, and they are parceled between code
         * and name.
         */
        public boolean isChatAllowed;
        public boolean isQueueAllowed;
        public String name;
        
        ///////////////////
        // Static Fields //
        ///////////////////
        
        public static final Parcelable.Creator<Company> CREATOR =
            new Parcelable.Creator<Company>() {
                ///////////
                // State //
                ///////////
                
                @Override
                public Company createFromParcel(Parcel source) {
                    // Delegates to the Parcel constructor, which reads the values in write order.
                    return new Company(source);
                }
                
                @Override
                public Company[] newArray(int size) {
                    // Array factory required by the Parcelable contract; its entries start null.
                    return new Company[size];
                }
            };
        
        /////////////////////////////
        // Specialized Constructor //
        /////////////////////////////
        
        public Company(Parcel parcel) {
            super(false);
            
            ///////////
            // State //
            ///////////
            
            code = Utilities.replaceIfNull(parcel.readString(), "");
            // Reads follow writeToParcel's order: code, chat flag, queue flag, name. Changing one
            // side without the other misaligns every later value.
            isChatAllowed = Utilities.readBooleanFromParcel(parcel);
            isQueueAllowed = Utilities.readBooleanFromParcel(parcel);
            // Null strings from the Parcel become empty, so code and name are never null after
            // unparceling.
            name = Utilities.replaceIfNull(parcel.readString(), "");
        }
        
        //////////////////////////////
        // Default-Value Constructor //
        //////////////////////////////
        
        public Company() {
            super(false);
            
            ///////////
            // State //
            ///////////
            
            code = "";
            // Starts code and name empty rather than null, the same non-null rule the Parcel
            // constructor keeps.
            name = "";
        }
        
        ////////////////
        // Parcelable //
        ////////////////
        
        @Override
        public int describeContents() {
            // Company writes only strings and booleans, so it reports no special content flags.
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Uses plain writeString, which accepts null; the reader turns a null back into an
            // empty string.
            parcel.writeString(code);
            Utilities.writeBooleanToParcel(parcel, isChatAllowed);
            Utilities.writeBooleanToParcel(parcel, isQueueAllowed);
            parcel.writeString(name);
        }
    }
    
    ////////////
    // Fields //
    ////////////
    
    public String appVersion;
    /**
     * Bandwidth, Company, Peer and each ICEServer are parceled as nested Parcelables through their
     * own CREATOR fields.
     */
    public Bandwidth bandwidth;
    public Company company;
    public String deviceModel;
    /**
     * Nullable. It is parceled with the optional Integer helpers, so a missing color comes back as
     * null after a round trip.
     */
    public Integer drawingColor;
    public List<ICEServer> iceServers;
    public boolean isCompanyPrivacyAccepted;
    public boolean isCustomerModeEnabled;
    public boolean isExpertAsCustomer;
    public boolean isMeetingActive;
    public boolean isMeetingHost;
    public boolean isPauseSupported;
    public boolean isRestartHandshakeCommandSupported;
    public String operatingSystemType;
    public String operatingSystemVersion;
    public Peer peer;
    public Uri photosURI;
    public boolean shouldStartUsingBackCamera;
    public String uniqueID;
    
    ///////////////////
    // Static Fields //
    ///////////////////
    
    public static final Parcelable.Creator<AssistanceConfiguration> CREATOR =
            new Parcelable.Creator<AssistanceConfiguration>() {
                ///////////
                // State //
                ///////////
                
                @Override
                public AssistanceConfiguration createFromParcel(Parcel source) {
                    // Delegates to the Parcel constructor below.
                    return new AssistanceConfiguration(source);
                }
                
                @Override
                public AssistanceConfiguration[] newArray(int size) {
                    return new AssistanceConfiguration[size];
                }
            };
    
    /////////////////////////////
    // Specialized Constructor //
    /////////////////////////////
    
    public AssistanceConfiguration(Parcel parcel) {
        ///////////
        // State //
        ///////////
        
        appVersion = Utilities.readOptionalStringFromParcel(parcel);
        // Each read pairs with the write at the same position in writeToParcel. Keep the two lists
        // in step whenever a field is added or removed.
        bandwidth = Utilities.readOptionalTypedObjectFromParcel(parcel, Bandwidth.CREATOR);
        company = Utilities.readOptionalTypedObjectFromParcel(parcel, Company.CREATOR);
        deviceModel = Utilities.readOptionalStringFromParcel(parcel);
        drawingColor = Utilities.readOptionalIntegerFromParcel(parcel);
        iceServers = Utilities.readOptionalTypedListFromParcel(parcel, ICEServer.CREATOR);
        isCompanyPrivacyAccepted = Utilities.readBooleanFromParcel(parcel);
        isCustomerModeEnabled = Utilities.readBooleanFromParcel(parcel);
        isExpertAsCustomer = Utilities.readBooleanFromParcel(parcel);
        isMeetingActive = Utilities.readBooleanFromParcel(parcel);
        isMeetingHost = Utilities.readBooleanFromParcel(parcel);
        isPauseSupported = Utilities.readBooleanFromParcel(parcel);
        isRestartHandshakeCommandSupported = Utilities.readBooleanFromParcel(parcel);
        operatingSystemType = Utilities.readOptionalStringFromParcel(parcel);
        operatingSystemVersion = Utilities.readOptionalStringFromParcel(parcel);
        peer = Utilities.readOptionalTypedObjectFromParcel(parcel, Peer.CREATOR);
        photosURI = Utilities.readOptionalURIFromParcel(parcel);
        shouldStartUsingBackCamera = Utilities.readBooleanFromParcel(parcel);
        // Unlike the other strings, uniqueID uses plain readString with an empty-string fallback,
        // so it is never null after unparceling. It must stay the last value read.
        uniqueID = Utilities.replaceIfNull(parcel.readString(), "");
    }
    
    //////////////////////////////
    // Default-Value Constructor //
    //////////////////////////////
    
    public AssistanceConfiguration() {
        // Fields not set here keep Java defaults: false for the other booleans and null for every
        // object field.
        super();
        
        ///////////
        // State //
        ///////////
        
        isCompanyPrivacyAccepted = true;
        isMeetingHost = true;
        isPauseSupported = true;
        // Empty rather than null, matching the Parcel constructor's rule for uniqueID.
        uniqueID = "";
    }
    
    ///////////////
    // Overrides //
    ///////////////
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Utilities.writeOptionalStringToParcel(parcel, appVersion);
        // Nested objects are written with flags 0, not with the incoming flags.
        Utilities.writeOptionalTypedObjectToParcel(parcel, bandwidth, 0);
        Utilities.writeOptionalTypedObjectToParcel(parcel, company, 0);
        Utilities.writeOptionalStringToParcel(parcel, deviceModel);
        Utilities.writeOptionalIntegerToParcel(parcel, drawingColor);
        Utilities.writeOptionalTypedListToParcel(parcel, iceServers);
        Utilities.writeBooleanToParcel(parcel, isCompanyPrivacyAccepted);
        Utilities.writeBooleanToParcel(parcel, isCustomerModeEnabled);
        Utilities.writeBooleanToParcel(parcel, isExpertAsCustomer);
        Utilities.writeBooleanToParcel(parcel, isMeetingActive);
        Utilities.writeBooleanToParcel(parcel, isMeetingHost);
        Utilities.writeBooleanToParcel(parcel, isPauseSupported);
        Utilities.writeBooleanToParcel(parcel, isRestartHandshakeCommandSupported);
        Utilities.writeOptionalStringToParcel(parcel, operatingSystemType);
        Utilities.writeOptionalStringToParcel(parcel, operatingSystemVersion);
        Utilities.writeOptionalTypedObjectToParcel(parcel, peer, 0);
        Utilities.writeOptionalURIToParcel(parcel, photosURI);
        Utilities.writeBooleanToParcel(parcel, shouldStartUsingBackCamera);
        // Written last because the Parcel constructor reads uniqueID last.
        parcel.writeString(uniqueID);
    }
}
