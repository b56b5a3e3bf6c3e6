/*
 * Holds a URI together with a user name and password, and moves them between Android components
 * through a Parcel. A new instance starts with empty strings and Uri.EMPTY rather than nulls. The
 * Parcel constructor rebuilds an instance from the three strings that writeToParcel writes,
 * reading them back by position.
 */
package com.dorvano.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;

public class ICEServer extends AppObject implements Parcelable {
    private String _password;
    private Uri    _uri;
    private String _userName;

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public Uri getURI() {
        return _uri;
    }

    public void setURI(Uri uri) {
        _uri = uri;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public ICEServer() {
        super(false);

        _password = "";
        _uri      = Uri.EMPTY;
        _userName = "";
    }

    /**
     * Reads the password, the URI text and the user name in exactly the order writeToParcel writes
     * them; reordering either side would put values into the wrong fields.
     */
    public ICEServer(Parcel in) {
        super(false);

        _password = in.readString();
        _uri      = Uri.parse(in.readString());
        _userName = in.readString();
    }

    // Parcelable Conformance - Begin

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPassword());
        // The URI travels as its string form and is rebuilt with Uri.parse on read; if setURI was
        // given null, this toString call throws a NullPointerException.
        dest.writeString(getURI().toString());
        dest.writeString(getUserName());
    }

    public static final Creator<ICEServer> CREATOR = new Creator<ICEServer>() {
        @Override
        public ICEServer createFromParcel(Parcel in) {
            return new ICEServer(in);
        }

        @Override
        public ICEServer[] newArray(int size) {
            return new ICEServer[size];
        }
    };

    // Parcelable Conformance - End
}
