/*
 * Pairs an assistance ID with an attachment ID. Jackson reads and writes them under the keys
 * assistance_id and attachment_id, and an Android Parcel carries them between components.
 * writeToParcel and the protected Parcel constructor exchange the two strings by position,
 * assistance ID first.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class RemoteCommandPicture implements Parcelable {
    private String mAssistanceId;
    private String mAttachmentId;

    /**
     * Jackson needs this no-argument constructor to create an instance before it calls the
     * annotated setters.
     */
    public RemoteCommandPicture() {
    }

    public RemoteCommandPicture(String assistanceId, String attachmentId) {
        mAssistanceId = assistanceId;
        mAttachmentId = attachmentId;
    }


    protected RemoteCommandPicture(Parcel in) {
        mAssistanceId = in.readString();
        mAttachmentId = in.readString();
    }

    public static final Creator<RemoteCommandPicture> CREATOR = new Creator<RemoteCommandPicture>() {
        @Override
        public RemoteCommandPicture createFromParcel(Parcel in) {
            return new RemoteCommandPicture(in);
        }

        @Override
        public RemoteCommandPicture[] newArray(int size) {
            return new RemoteCommandPicture[size];
        }
    };

    @JsonGetter("assistance_id")
    public String getAssistanceId() {
        return mAssistanceId;
    }

    @JsonSetter("assistance_id")
    public void setAssistanceId(String assistanceId) {
        this.mAssistanceId = assistanceId;
    }

    @JsonGetter("attachment_id")
    public String getAttachmentId() {
        return mAttachmentId;
    }

    @JsonSetter("attachment_id")
    public void setAttachmentId(String attachmentId) {
        this.mAttachmentId = attachmentId;
    }

    /**
     * Ignores this instance's fields and builds a fresh object from the text with a new
     * ObjectMapper. Any IOException yields null. That covers malformed JSON and also any key other
     * than the two mapped ones, because this class does not turn off Jackson's default failure on
     * unknown properties.
     */
    public RemoteCommandPicture fromJson(String json) {
        try {
            return new ObjectMapper().readValue(json, RemoteCommandPicture.class);
        } catch (IOException ioe) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the Parcel constructor: assistance ID, then attachment ID; a null
        // written here comes back as null from readString.
        parcel.writeString(mAssistanceId);
        parcel.writeString(mAttachmentId);
    }



}
