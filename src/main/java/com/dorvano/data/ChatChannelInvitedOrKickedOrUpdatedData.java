/*
 * Pairs a channel identifier with a map of Error values keyed by string. Both arrive through the
 * constructor and are exposed only by getters, and the map kept is the caller's own instance.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Error;

import java.util.Map;

public class ChatChannelInvitedOrKickedOrUpdatedData extends AppObject {

    // Instance variables

    private String _channelID;
    private Map<String, Error> _exceptions;

    // Public interface

    public String getChannelID() {
        return _channelID;
    }

    public Map<String, Error> getExceptions() {
        return _exceptions;
    }

    // "Constructors"

    public ChatChannelInvitedOrKickedOrUpdatedData(String channelID,
            Map<String, Error> exceptions) {
        super(false);
        _channelID = channelID;
        _exceptions = exceptions;
    }

}
