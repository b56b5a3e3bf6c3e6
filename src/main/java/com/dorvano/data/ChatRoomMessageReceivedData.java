/*
 * Bundles a received ChatRoomMessage with a company name and a flag telling whether to handle it
 * as a notification. All three values are set only in the constructor and then just read through
 * getters.
 */
package com.dorvano.data;

import androidx.annotation.NonNull;

import com.dorvano.roots.AppObject;

public class ChatRoomMessageReceivedData
    extends AppObject {

    private ChatRoomMessage _chatMessage;
    private String _companyName;
    private boolean _shouldHandleAsNotification;
    public ChatRoomMessage getChatMessage() {

        return this._chatMessage;
    }
    public String getCompanyName() {

        return this._companyName;
    }
    public boolean shouldHandleAsNotification() {

        return this._shouldHandleAsNotification;
    }
    /**
     * Stores the given references unchanged and substitutes no defaults.
     */
    public ChatRoomMessageReceivedData(
        final @NonNull ChatRoomMessage chatMessage,
        final @NonNull String companyName,
        final boolean shouldHandleAsNotification) {

        super(false);
        this._chatMessage = chatMessage;
        this._companyName = companyName;
        this._shouldHandleAsNotification = shouldHandleAsNotification;
    }
}
