/*
 * Read-only result of sending an image message, holding the new chat message ID and a thumbnail
 * bitmap, both fixed by the constructor.
 */
package com.dorvano.data;

import android.graphics.Bitmap;

import com.dorvano.roots.AppObject;

public class ChatSendImageMessageResult extends AppObject {

    private final String _chatMessageID;
    public String getChatMessageID() {
        return _chatMessageID;
    }

    private final Bitmap _thumbnail;
    public Bitmap getThumbnail() {
        return _thumbnail;
    }

    public ChatSendImageMessageResult(String chatMessageID, Bitmap thumbnail) {
        super(false);
        _chatMessageID = chatMessageID;
        _thumbnail = thumbnail;
    }

}
