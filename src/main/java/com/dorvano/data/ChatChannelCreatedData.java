/*
 * Pairs a ChatChannel with a map of Error values keyed by string. Both are set once in the
 * constructor and only read afterwards.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Error;

import java.util.Map;

public class ChatChannelCreatedData extends AppObject {

    // Instance variables

    private ChatChannel _channel;
    private Map<String, Error> _exceptions;

    // Public interface

    public ChatChannel getChannel() {
        return _channel;
    }

    public Map<String, Error> getExceptions() {
        return _exceptions;
    }

    // "Constructors"

    public ChatChannelCreatedData(ChatChannel channel,
            Map<String, Error> exceptions) {
        // The map is stored as passed, not copied, so later changes made by the caller show
        // through getExceptions.
        _channel = channel;
        _exceptions = exceptions;
    }

}
