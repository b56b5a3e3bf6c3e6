/*
 * Pairs a message unique ID with a Status, both set only in the constructor and read through
 * getters.
 */
package com.dorvano.data;

import androidx.annotation.NonNull;

import com.dorvano.roots.AppObject;

public class ChatRoomMessageUpdate
    extends AppObject {

    private String _chatMessageID;
    private ChatRoomMessage.Status _status;
    public String getChatMessageID() {

        return this._chatMessageID;
    }
    public ChatRoomMessage.Status getStatus() {

        return this._status;
    }
    /**
     * The ID is expected to match a ChatRoomMessage's getUniqueID value.
     */
    public ChatRoomMessageUpdate(
        final @NonNull String chatMessageID,
        final @NonNull ChatRoomMessage.Status status) {

        super(false);
        this._chatMessageID = chatMessageID;
        this._status = status;
    }
}
