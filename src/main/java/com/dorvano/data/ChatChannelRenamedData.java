/*
 * Holds a channel identifier with its new and old names, all set once in the constructor and only
 * read afterwards. The constructor takes the new name before the old one, so callers must pass
 * them in that order.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;

public class ChatChannelRenamedData extends AppObject {

    // Instance variables

    private String _channelID;
    private String _channelNewName;
    private String _channelOldName;

    // Public interface

    public String getChannelID() {
        return _channelID;
    }

    public String getChannelNewName() {
        return _channelNewName;
    }

    public String getChannelOldName() {
        return _channelOldName;
    }

    // "Constructors"

    public ChatChannelRenamedData(String channelID, String channelNewName,
            String channelOldName) {
        super(false);
        _channelID = channelID;
        _channelNewName = channelNewName;
        _channelOldName = channelOldName;
    }

}
