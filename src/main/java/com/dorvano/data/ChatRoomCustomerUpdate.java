/*
 * Carries one status change for a chat room customer: a customer code, the last time they were
 * online and whether they are online now. The class has no setters, and it can travel through an
 * Android Parcel, with the parcel constructor reading fields in the same order that writeToParcel
 * writes them. Equality and hashing both use all three fields.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Date;

public class ChatRoomCustomerUpdate
    extends AppObject
    implements Copying, Parcelable
{
    //
    // Properties
    //

    private String _customerCode;
    public String getCustomerCode() { return _customerCode; }

    private Date _lastOnlineDate;
    public Date getLastOnlineDate() { return _lastOnlineDate; }

    private boolean _online;
    public boolean isOnline() { return _online; }

    //
    // Construction
    //

    public ChatRoomCustomerUpdate(
        String customerCode, Date lastOnlineDate, boolean online
    )
    {
        super(false);

        _customerCode = customerCode;
        _lastOnlineDate = lastOnlineDate;
        _online = online;
    }

    public ChatRoomCustomerUpdate(Parcel input)
    {
        super(false);

        // A null code read from the parcel becomes an empty string, so an update rebuilt from a
        // parcel never has a null code.
        _customerCode = Utilities.replaceIfNull(input.readString(), "");
        _lastOnlineDate = Utilities.readOptionalDateFromParcel(input);
        _online = Utilities.readBooleanFromParcel(input);
    }

    //
    // Object
    //

    @Override
    public int hashCode()
    {
        // Summing the three field hashes agrees with equals, which compares the same three fields,
        // so equal updates get equal hashes.
        int result = 0;
        result += Utilities.hashCode(getCustomerCode());
        result += Utilities.hashCode(getLastOnlineDate());
        result += Utilities.hashCode(isOnline());

        return result;
    }

    @Override
    public boolean equals(Object object)
    {
        //region Validate Parameters

        if (!(object instanceof ChatRoomCustomerUpdate))
            return false;

        // The instanceof test above also rejects null, so this identity check only shortcuts
        // comparing an update with itself.
        if (this == object)
            return true;

        //endregion

        ChatRoomCustomerUpdate update = (ChatRoomCustomerUpdate) object;

        if (isOnline() != update.isOnline())
            return false;

        if (!(Utilities.areObjectsEqual(getCustomerCode(), update.getCustomerCode())))
            return false;

        if (!(Utilities.areObjectsEqual(getLastOnlineDate(), update.getLastOnlineDate())))
            return false;

        return true;
    }

    //
    // Copying
    //

    public ChatRoomCustomerUpdate copy()
    {
        try {
            // Tries the inherited clone first and, if cloning is refused, falls back to
            // Utilities.copy, which is given CREATOR to rebuild the instance.
            return (ChatRoomCustomerUpdate)clone();
        }
        catch (CloneNotSupportedException cloneNotSupported) {
            return Utilities.copy(this, CREATOR);
        }
    }

    //
    // Parcelable
    //

    public static final Creator<ChatRoomCustomerUpdate> CREATOR = new Creator<ChatRoomCustomerUpdate>()
    {
        public ChatRoomCustomerUpdate createFromParcel(Parcel in)
        {
            return new ChatRoomCustomerUpdate(in);
        }

        public ChatRoomCustomerUpdate[] newArray(int size)
        {
            return new ChatRoomCustomerUpdate[size];
        }
    };

    public int describeContents()
    {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel output, int flags)
    {
        // Write order is code, optional date, then flag; the Parcel constructor must read in
        // exactly this order or the values land in the wrong fields.
        output.writeString(getCustomerCode());
        Utilities.writeOptionalDateToParcel(output, getLastOnlineDate());
        Utilities.writeBooleanToParcel(output, isOnline());
    }
}
