/*
 * Carries the outcome of an ended assistance session, an ID and a customer-lost flag, between
 * Android components as a Parcelable. writeToParcel writes the ID and then the flag, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order. Changing one
 * order without the other corrupts the read. Equality and hashing cover both fields.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Utilities;

public class ExpertAssistanceStoppedData extends AppObject implements Parcelable
{
    private String _assistanceID;
    public String getAssistanceID() { return _assistanceID; }

    private boolean _customerLost;
    public boolean isCustomerLost() { return _customerLost; }

    public ExpertAssistanceStoppedData(String assistanceID, boolean customerLost)
    {
        super(false);

        _assistanceID = assistanceID;
        _customerLost = customerLost;
    }

    //<editor-fold desc="Parcelable members">
    public ExpertAssistanceStoppedData(Parcel source)
    {
        super(false);

        // The string read from the parcel passes through replaceIfNull with an empty-string
        // fallback.
        _assistanceID = Utilities.replaceIfNull(source.readString(), "");
        // The flag goes through the Utilities boolean helpers on both sides, so reading and
        // writing must use the matching pair.
        _customerLost = Utilities.readBooleanFromParcel(source);
    }

    public static final Creator<ExpertAssistanceStoppedData> CREATOR = new Creator<ExpertAssistanceStoppedData>()
    {
        @Override
        public ExpertAssistanceStoppedData createFromParcel(Parcel source)
        {
            return new ExpertAssistanceStoppedData(source);
        }

        @Override
        public ExpertAssistanceStoppedData[] newArray(int size)
        {
            return new ExpertAssistanceStoppedData[size];
        }
    };

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public int hashCode()
    {
        // Adds up both field hashes, matching the two fields that equals compares.
        return Utilities.hashCode(this.getAssistanceID()) + Utilities.hashCode(this.isCustomerLost());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ExpertAssistanceStoppedData))
        {
            return false;
        }

        if (this == obj)
        {
            return true;
        }

        ExpertAssistanceStoppedData o = (ExpertAssistanceStoppedData)obj;

        // The cheap boolean check runs before the string comparison.
        if (this.isCustomerLost() != o.isCustomerLost())
        {
            return false;
        }

        return Utilities.areObjectsEqual(this.getAssistanceID(), o.getAssistanceID());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.getAssistanceID());
        Utilities.writeBooleanToParcel(dest, this.isCustomerLost());
    }
    //</editor-fold>
}
