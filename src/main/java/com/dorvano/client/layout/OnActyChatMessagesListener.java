package com.dorvano.client.layout;

import com.dorvano.data.old.OldChatMessage;

/**
 * This interface defines the callback that the chat fragments invoke on their parent activity
 * when the server answers a sent chat message.
 * Thus, an activity that includes these fragments must implement this interface in order to receive event callbacks.
 */
public interface OnActyChatMessagesListener {

    /**
     * Called with the outcome of sending the message; returns the message as updated by the
     * response.
     */
    public OldChatMessage responseSendChatMessage(final OldChatMessage chatMessage, final boolean result, final Object response, final Throwable error);

}
