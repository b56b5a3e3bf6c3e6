/*
 * Carries a peer's first name, last name, unique ID and user name, and moves it across Android
 * Parcels. Any field may be null: a new Peer starts with all four unset, and both Parcel
 * directions use the optional-string helpers of Utilities. The fields are read back by position
 * alone, so writeToParcel and the Parcel constructor must keep one order: first name, last name,
 * unique ID, user name.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Utilities;

public class Peer extends AppObject implements Parcelable {
    private String _firstName;
    private String _lastName;
    private String _uniqueID;
    private String _userName;

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getUniqueID() {
        return _uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        _uniqueID = uniqueID;
    }

    public Peer() {
        super(false);
    }

    /**
     * This sequence must stay identical to writeToParcel's; unique ID comes before user name on
     * both sides, unlike the getter layout.
     */
    public Peer(Parcel in) {
        super(false);

        _firstName = Utilities.readOptionalStringFromParcel(in);
        _lastName  = Utilities.readOptionalStringFromParcel(in);
        _uniqueID  = Utilities.readOptionalStringFromParcel(in);
        _userName  = Utilities.readOptionalStringFromParcel(in);
    }

    // Parcelable Conformance - Begin

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The optional-string writer pairs with the optional-string reader in the Parcel
        // constructor; a Peer built with the no-argument constructor reaches this point with all
        // four fields null.
        Utilities.writeOptionalStringToParcel(dest, getFirstName());
        Utilities.writeOptionalStringToParcel(dest, getLastName());
        Utilities.writeOptionalStringToParcel(dest, getUniqueID());
        Utilities.writeOptionalStringToParcel(dest, getUserName());
    }

    public static final Creator<Peer> CREATOR = new Creator<Peer>() {
        @Override
        public Peer createFromParcel(Parcel in) {
            return new Peer(in);
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };

    // Parcelable Conformance - End
}
