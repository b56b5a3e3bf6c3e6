/*
 * Holds, in final fields, a message ID and a parsed payload of any type, built by the socket
 * receiver's event handlers; getFilteredContent lets an observer read the payload as an expected
 * class through Utilities.filterByType.
 */
package com.dorvano.network.socket;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.Utilities;

public class SocketReceivedData extends AppObject {

    private final Object _content;
    private final String _messageID;

    public Object getContent() {
        return _content;
    }

    public String getMessageID() {
        return _messageID;
    }

    public SocketReceivedData(String messageID, Object content) {
        super(false);
        _content = content;
        _messageID = messageID;
    }

    public <T> T getFilteredContent(Class<T> type) {
        return Utilities.filterByType(getContent(), type);
    }
}
