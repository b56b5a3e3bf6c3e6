/*
 * Represents a chat channel that Android components pass around as a Parcelable: description,
 * name, operator set, public flag and unread count, keyed by an identifier. Identity rests on the
 * identifier alone: equals and hashCode use only it, while deeplyEquals also compares the
 * remaining fields. Static helpers split a list into public or private channels. copy first tries
 * clone and falls back to Utilities.copy with CREATOR.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.data.DeepEquality;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChatChannel extends AppObject implements Copying, DeepEquality, Parcelable {

    // Instance variables

    private String _description;
    private String _identifier;
    private String _name;
    private Set<ChatChannelExpert> _operators;
    private boolean _public;
    private int _unreadMessagesCount;

    // Public interface

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getIdentifier() {
        return _identifier;
    }

    public void setIdentifier(String identifier) {
        _identifier = identifier;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public Set<ChatChannelExpert> getOperators() {
        return _operators;
    }

    public void setOperators(Set<ChatChannelExpert> operators) {
        _operators = operators;
    }

    public boolean isPublic() {
        return _public;
    }

    public void setPublic(boolean isPublic) {
        _public = isPublic;
    }

    public int getUnreadMessagesCount() {
        return _unreadMessagesCount;
    }

    public void setUnreadMessagesCount(int unreadMessagesCount) {
        _unreadMessagesCount = unreadMessagesCount;
    }

    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof ChatChannel)) {
            return false;
        }

        ChatChannel channel = (ChatChannel) object;

        // Two channels with the same identifier are equal even when their name, operators or
        // unread count differ. getIdentifier() is dereferenced here, so this channel's identifier
        // must not be null; the no-argument and Parcel constructors always give at least an empty
        // string.
        return getIdentifier().equals(channel.getIdentifier());
    }

    public int hashCode() {
        // A null identifier hashes like the empty string, so equal identifiers always give equal
        // hashes, as equals requires.
        return ((String)Utilities.replaceIfNull(getIdentifier(), "")).hashCode();
    }

    public static List<ChatChannel> filterListByPrivate(
            List<ChatChannel> channels) {
        return filterListByPublic(channels, false);
    }

    public static List<ChatChannel> filterListByPublic(
            List<ChatChannel> channels) {
        return filterListByPublic(channels, true);
    }

    /**
     * Keeps, in input order, each channel whose isPublic() equals filterPublics; for example [A
     * public, B private, C public] with true gives [A, C]. A null list returns null, an empty list
     * returns an empty list, and a null element would throw when isPublic() is called.
     */
    private static List<ChatChannel> filterListByPublic(
            List<ChatChannel> channels, boolean filterPublics) {
        if (channels == null) {
            return null;
        }

        List<ChatChannel> result = new ArrayList<ChatChannel>(channels.size());

        for (ChatChannel channel : channels) {
            if (channel.isPublic() == filterPublics) {
                result.add(channel);
            }
        }

        return result;
    }

    // Copying interface

    public ChatChannel copy() {
        // Tries clone() first; if the class hierarchy refuses with CloneNotSupportedException, the
        // copy is built by Utilities.copy with CREATOR instead.
        try {
            return (ChatChannel) clone();
        } catch (CloneNotSupportedException exception) {
            return Utilities.copy(this, CREATOR);
        }
    }

    // DeepEquality interface

    public boolean deeplyEquals(Object object) {
        // Starts with the identifier check from equals, which also rejects null and objects that
        // are not channels, and then compares every other field.
        if (!equals(object)) {
            return false;
        }

        ChatChannel channel = Utilities.filterByType(object, ChatChannel.class);

        if (channel == null) {
            return false;
        }

        if (isPublic() != channel.isPublic()) {
            return false;
        }

        if (getUnreadMessagesCount() != channel.getUnreadMessagesCount()) {
            return false;
        }

        if (!Utilities.areObjectsEqual(getDescription(),
                channel.getDescription())) {
            return false;
        }

        if (!Utilities.areObjectsEqual(getName(), channel.getName())) {
            return false;
        }

        // Operator sets are compared with areObjectsEqual, so the result depends on how
        // ChatChannelExpert instances compare.
        return Utilities.areObjectsEqual(getOperators(), channel.getOperators());
    }

    // Parcelable interface

    public static final Parcelable.Creator<ChatChannel> CREATOR = new Parcelable.Creator<ChatChannel>() {

        public ChatChannel createFromParcel(Parcel input) {
            return new ChatChannel(input);
        }

        public ChatChannel[] newArray(int size) {
            return new ChatChannel[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor. The identifier is written as a plain
     * string, and the optional writers handle a null description, name or operator set.
     */
    public void writeToParcel(Parcel output, int receivedFlags) {
        Utilities.writeOptionalStringToParcel(output, getDescription());
        output.writeString(getIdentifier());
        Utilities.writeOptionalStringToParcel(output, getName());
        Utilities.writeOptionalTypedSetToParcel(output, getOperators());
        Utilities.writeBooleanToParcel(output, isPublic());
        output.writeInt(getUnreadMessagesCount());
    }

    // "Constructors"

    public ChatChannel() {
        this("");
    }

    public ChatChannel(String identifier) {
        super(false);
        _identifier = identifier;
    }

    public ChatChannel(Parcel input) {
        super(false);
        _description = Utilities.readOptionalStringFromParcel(input);
        // A null identifier read from the parcel becomes empty, so equals never dereferences null
        // on a parcel-built channel.
        _identifier = Utilities.replaceIfNull(input.readString(), "");
        _name = Utilities.readOptionalStringFromParcel(input);
        _operators = Utilities.readOptionalTypedSetFromParcel(input,
                ChatChannelExpert.CREATOR);
        _public = Utilities.readBooleanFromParcel(input);
        _unreadMessagesCount = input.readInt();
    }

}
