/*
 * Carries a chat room's translation settings: the two languages and whether translation and voice
 * are on. Instances are immutable and compare and hash by all four fields. They can be copied or
 * sent through a Parcel, where writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.utilities.Utilities;

public class ChatRoomTranslationSettings extends AppObject implements Copying, Parcelable {

    public final CountryLanguage companyLanguage;
    public final CountryLanguage customerLanguage;
    public final boolean isTranslationEnabled;
    public final boolean isVoiceEnabled;

    public ChatRoomTranslationSettings(CountryLanguage companyLanguage, CountryLanguage customerLanguage, boolean isTranslationEnabled, boolean isVoiceEnabled) {
        super(false);

        this.companyLanguage = companyLanguage;
        this.customerLanguage = customerLanguage;
        this.isTranslationEnabled = isTranslationEnabled;
        this.isVoiceEnabled = isVoiceEnabled;
    }

    public static final Creator<ChatRoomTranslationSettings> CREATOR = new Creator<ChatRoomTranslationSettings>() {

        @Override
        public ChatRoomTranslationSettings createFromParcel(Parcel in) {
            return new ChatRoomTranslationSettings(in);
        }

        @Override
        public ChatRoomTranslationSettings[] newArray(int size) {
            return new ChatRoomTranslationSettings[size];
        }

    };

    public ChatRoomTranslationSettings(Parcel source) {
        super(false);
        this.companyLanguage = Utilities.readOptionalTypedObjectFromParcel(source, CountryLanguage.CREATOR);
        this.customerLanguage = Utilities.readOptionalTypedObjectFromParcel(source, CountryLanguage.CREATOR);
        this.isTranslationEnabled = Utilities.readBooleanFromParcel(source);
        this.isVoiceEnabled = Utilities.readBooleanFromParcel(source);
    }

    @Override
    public int hashCode() {
        // Summing field hashes ignores order, so swapping the two languages gives the same hash;
        // equals still tells them apart.
        int hash = 0;
        hash += Utilities.hashCode(this.companyLanguage);
        hash += Utilities.hashCode(this.customerLanguage);
        hash += Utilities.hashCode(this.isTranslationEnabled);
        hash += Utilities.hashCode(this.isVoiceEnabled);
        return hash;
    }

    @Override
    public boolean equals(Object object) {

        // The instanceof test also returns false for null before any field is read.
        if (!(object instanceof ChatRoomTranslationSettings)) {
            return false;
        }

        if (this == object) {
            return true;
        }

        ChatRoomTranslationSettings obj = (ChatRoomTranslationSettings) object;
        // The cheap boolean checks run before the language comparisons.
        if (this.isTranslationEnabled != obj.isTranslationEnabled) {
            return false;
        }

        if (this.isVoiceEnabled != obj.isVoiceEnabled) {
            return false;
        }

        if (!Utilities.areObjectsEqual(this.companyLanguage, obj.companyLanguage)) {
            return false;
        }

        if (!Utilities.areObjectsEqual(this.customerLanguage, obj.customerLanguage)) {
            return false;
        }

        return true;
    }

    @Override
    public ChatRoomTranslationSettings copy() {
        try {
            // clone makes a shallow copy; since the fields are final, the clone shares the same
            // language objects.
            return (ChatRoomTranslationSettings) this.clone();
        }
        catch (CloneNotSupportedException e) {
            // If cloning is not supported, fall back to a copy through this class's parcel
            // CREATOR.
            return Utilities.copy(this, CREATOR);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: company language, customer language,
        // translation flag, then voice flag.
        Utilities.writeOptionalTypedObjectToParcel(dest, this.companyLanguage, 0);
        Utilities.writeOptionalTypedObjectToParcel(dest, this.customerLanguage, 0);
        Utilities.writeBooleanToParcel(dest, this.isTranslationEnabled);
        Utilities.writeBooleanToParcel(dest, this.isVoiceEnabled);
    }

}
