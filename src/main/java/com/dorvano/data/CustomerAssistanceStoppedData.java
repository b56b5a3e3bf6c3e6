/*
 * Immutable value pairing an assistance session ID with a hasConnectionFailed flag, carried across
 * Android components as a Parcelable. Both fields are final and set once, either from the
 * constructor arguments or from a Parcel in the same order writeToParcel uses.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Utilities;

public class CustomerAssistanceStoppedData extends AppObject implements Parcelable
{

    //// Static Constants

    public static final Parcelable.Creator<CustomerAssistanceStoppedData> CREATOR = new Parcelable.Creator<CustomerAssistanceStoppedData>()
    {

        //// Implemented: Parcelable.Creator<CustomerAssistanceStoppedData>

        @Override
        public CustomerAssistanceStoppedData createFromParcel(final Parcel source)
        {
            return new CustomerAssistanceStoppedData(source);
        }

        @Override
        public CustomerAssistanceStoppedData[] newArray(final int size)
        {
            return new CustomerAssistanceStoppedData[size];
        }

    };

    //// Variables - Instance

    public final String assistanceID;
    public final boolean hasConnectionFailed;


    //// Constructor - Parcel

    public CustomerAssistanceStoppedData(final Parcel parcel)
    {
        super(false);
        // assistanceID was written with plain writeString, so a null ID reads back as "". A Parcel
        // round trip of an instance with a null ID is therefore not equals to the original.
        this.assistanceID = Utilities.replaceIfNull(parcel.readString(), "");
        this.hasConnectionFailed = Utilities.readBooleanFromParcel(parcel);
    }

    //// Constructor

    public CustomerAssistanceStoppedData(final String assistanceID, final boolean hasConnectionFailed)
    {
        super(false);
        this.assistanceID = assistanceID;
        this.hasConnectionFailed = hasConnectionFailed;
    }

    //// Methods - Object

    @Override
    public boolean equals(final Object object)
    {
        if (!(object instanceof CustomerAssistanceStoppedData))
        {
            return false;
        }
        if (this == object)
        {
            return true;
        }
        final CustomerAssistanceStoppedData other = (CustomerAssistanceStoppedData)object;
        // The flag is compared first because it is cheaper. The ID comparison through
        // areObjectsEqual treats two nulls as equal.
        if (this.hasConnectionFailed != other.hasConnectionFailed)
        {
            return false;
        }
        return Utilities.areObjectsEqual(this.assistanceID, other.assistanceID);
    }

    @Override
    public int hashCode()
    {
        // Sums the hashes of the same two fields that equals compares, keeping hashCode consistent
        // with equals.
        return Utilities.hashCode(this.assistanceID) + Utilities.hashCode(this.hasConnectionFailed);
    }

    //// Methods - Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    //// Implemented: Parcelable

    @Override
    public void writeToParcel(final Parcel parcel, final int flags)
    {
        // Write order must match the Parcel constructor: the ID first, then the flag.
        parcel.writeString(this.assistanceID);
        Utilities.writeBooleanToParcel(parcel, this.hasConnectionFailed);
    }
}
