/*
 * Holds a customer record made of a user name, first and last names, a pausing date and a pausing
 * operator name. It adds value equality over all five fields, a copy operation and Parcel support.
 * The no-argument constructor gives an empty user name and leaves the other four fields null. Four
 * fields pass through the optional Parcel helpers of Utilities, while the user name is written as
 * a plain string. writeToParcel and the Parcel constructor share one field order, which CREATOR
 * relies on.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Date;

public class QueuedCustomer extends AppObject implements Copying, Parcelable {
    private String _firstName;
    private String _lastName;
    private Date   _pausingDate;
    private String _pausingOperatorName;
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

    public Date getPausingDate() {
        return _pausingDate;
    }

    public void setPausingDate(Date pausingDate) {
        _pausingDate = pausingDate;
    }

    public String getPausingOperatorName() {
        return _pausingOperatorName;
    }

    public void setPausingOperatorName(String pausingOperatorName) {
        _pausingOperatorName = pausingOperatorName;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public QueuedCustomer() {
        this("");
    }

    /**
     * Only the user name is set here; the names, pausing date and pausing operator name stay null
     * until their setters are called.
     */
    public QueuedCustomer(String userName) {
        super(false);

        _userName = userName;
    }

    public QueuedCustomer(Parcel in) {
        super(false);

        _firstName             = Utilities.readOptionalStringFromParcel(in);
        _lastName              = Utilities.readOptionalStringFromParcel(in);
        _pausingDate           = Utilities.readOptionalDateFromParcel(in);
        _pausingOperatorName   = Utilities.readOptionalStringFromParcel(in);
        _userName              = Utilities.replaceIfNull(in.readString(),
                                                         "");
    }

    // Object Technique - Begin

    @Override
    public int hashCode() {
        // Sums the per-field hashes of exactly the five fields that equals compares; a field added
        // to one method also has to be added to the other.
        return Utilities.hashCode(getFirstName())         +
               Utilities.hashCode(getLastName())          +
               Utilities.hashCode(getPausingDate())       +
               Utilities.hashCode(getPausingOperatorName()) +
               Utilities.hashCode(getUserName());
    }

    @Override
    public boolean equals(Object obj) {
        // Null or any other type fails here, since instanceof is false for null; the same instance
        // skips the field checks and stays equal.
        boolean result = (obj instanceof QueuedCustomer);

        if (result) {
            if (this != obj) {
                QueuedCustomer other = (QueuedCustomer)obj;

                // Fields are compared in turn, and the chain stops at the first mismatch; every
                // comparison goes through areObjectsEqual, so null fields are passed to it rather
                // than dereferenced here.
                if (result) {
                    result = Utilities.areObjectsEqual(getFirstName(),
                                                       other.getFirstName());
                }

                if (result) {
                    result = Utilities.areObjectsEqual(getLastName(),
                                                       other.getLastName());
                }

                if (result) {
                    result = Utilities.areObjectsEqual(getPausingDate(),
                                                       other.getPausingDate());
                }

                if (result) {
                    result = Utilities.areObjectsEqual(getPausingOperatorName(),
                                                       other.getPausingOperatorName());
                }

                if (result) {
                    result = Utilities.areObjectsEqual(getUserName(),
                                                       other.getUserName());
                }
            }
        }

        return result;
    }

    // Object Technique - End,
    // Copying Implementation - Begin

    @Override
    public QueuedCustomer copy() {
        QueuedCustomer result;

        try {
            // Tries clone() first; if it throws CloneNotSupportedException, the copy comes from
            // Utilities.copy, which is given this object and CREATOR.
            result = (QueuedCustomer) clone();
        } catch (CloneNotSupportedException cnse) {
            result = Utilities.copy(this, CREATOR);
        }

        return result;
    }

    // Copying Implementation - End,
    // Parcelable Conformance - Begin

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Utilities.writeOptionalStringToParcel(dest, getFirstName());
        Utilities.writeOptionalStringToParcel(dest, getLastName());
        Utilities.writeOptionalDateToParcel(dest, getPausingDate());
        Utilities.writeOptionalStringToParcel(dest, getPausingOperatorName());

        // Written last with plain writeString; the Parcel constructor reads it back with
        // readString and applies replaceIfNull with an empty-string fallback, so both ends must
        // keep the plain form.
        dest.writeString(getUserName());
    }

    public static final Creator<QueuedCustomer> CREATOR = new Creator<QueuedCustomer>() {
        @Override
        public QueuedCustomer createFromParcel(Parcel in) {
            return new QueuedCustomer(in);
        }

        @Override
        public QueuedCustomer[] newArray(int size) {
            return new QueuedCustomer[size];
        }
    };

    // Parcelable Conformance - End
}
