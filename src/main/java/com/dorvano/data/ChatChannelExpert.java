/*
 * Describes a channel operator (admin flag, e-mail, names and presence status) and serializes it
 * as a Parcelable, so it can sit inside a ChatChannel's operator set. getDisplayName prefers the
 * full name composed from the first and last names and falls back to the e-mail. The nested Status
 * enum maps each presence state to an integer, and that integer is what travels in the parcel.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

public class ChatChannelExpert extends AppObject implements Parcelable {

    // Instance variables

    private boolean _admin;
    private String _customerCode;
    private String _email;
    private String _firstName;
    private String _lastName;
    private Status _status;

    // Public interface

    public boolean isAdmin() {
        return _admin;
    }

    public void setAdmin(boolean admin) {
        _admin = admin;
    }

    public String getDisplayName() {
        String result = getFullName();
        // Returns the e-mail whenever the composed full name is null or empty, for example when
        // neither name yields any text.
        return Strings.isNullOrEmptyString(result) ? getEmail() : result;
    }

    public String getCustomerCode() {
        return _customerCode;
    }

    public void setCustomerCode(String customerCode) {
        _customerCode = customerCode;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getFullName() {
        return Strings.newStringFromPersonName(getFirstName(), null,
                getLastName());
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public Status getStatus() {
        return _status;
    }

    public void setStatus(Status status) {
        _status = status;
    }

    // Parcelable interface

    public static final Parcelable.Creator<ChatChannelExpert> CREATOR = new Parcelable.Creator<ChatChannelExpert>() {

        public ChatChannelExpert createFromParcel(Parcel input) {
            return new ChatChannelExpert(input);
        }

        public ChatChannelExpert[] newArray(int size) {
            return new ChatChannelExpert[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    /**
     * Writes admin, e-mail, first name, last name and status value in the order the Parcel
     * constructor reads them. The customer code is not written, so it is null after a round trip.
     * Status must be non-null here because getValue() is called on it.
     */
    public void writeToParcel(Parcel output, int receivedFlags) {
        Utilities.writeBooleanToParcel(output, isAdmin());
        output.writeString(getEmail());
        Utilities.writeOptionalStringToParcel(output, getFirstName());
        Utilities.writeOptionalStringToParcel(output, getLastName());
        output.writeInt(getStatus().getValue());
    }

    // "Constructors"

    public ChatChannelExpert() {
        // Starts with an empty e-mail and OFFLINE status, so writeToParcel has a value for both.
        super(false);
        _email = "";
        _status = Status.OFFLINE;
    }

    public ChatChannelExpert(Parcel input) {
        super(false);
        _admin = Utilities.readBooleanFromParcel(input);
        _email = input.readString();
        _firstName = Utilities.readOptionalStringFromParcel(input);
        _lastName = Utilities.readOptionalStringFromParcel(input);
        // An integer with no matching Status, for example 7, gives null from the lookup and is
        // replaced by OFFLINE.
        _status = Status.getFromValue(input.readInt(), Status.OFFLINE);
    }

    // Enumerations

    public static enum Status {

        // Values

        OFFLINE(0), ONLINE(1), IN_CHAT(2);

        // Instance variables

        private int _value;

        // Public interface

        public int getValue() {
            return _value;
        }

        // "Constructors"

        private Status(int value) {
            _value = value;
        }

        // Lookup

        public static Status getFromValue(int value) {
            // Linear scan over the three constants; returns null when no constant carries the
            // value, for example 3.
            for (Status status : values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }

            return null;
        }

        public static Status getFromValue(int value,
                Status defaultStatus) {
            // Same lookup with a fallback chosen by the caller: getFromValue(2, OFFLINE) gives
            // IN_CHAT, and getFromValue(-1, OFFLINE) gives OFFLINE.
            return Utilities
                    .replaceIfNull(getFromValue(value), defaultStatus);
        }

    }

}
