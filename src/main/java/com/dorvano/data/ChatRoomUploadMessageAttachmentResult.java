/*
 * Read-only result of uploading a message attachment, holding the resulting chat message ID and
 * text; both are set once in the constructor.
 */
package com.dorvano.data;

import com.dorvano.roots.AppObject;

public class ChatRoomUploadMessageAttachmentResult extends AppObject {

    private final String _chatMessageID;
    public String getChatMessageID() {
        return _chatMessageID;
    }

    private final String _text;
    public String getText() {
        return _text;
    }

    public ChatRoomUploadMessageAttachmentResult(String chatMessageID, String text) {
        super(false);
        _chatMessageID = chatMessageID;
        _text = text;
    }

}
