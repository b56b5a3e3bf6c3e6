/*
 * Declares the operations shared by the customer and expert interfaces, which both extend it:
 * push-token registration, sending assistance protocol messages and chat message updates, stopping
 * assistance, and reporting smartglasses recording state.
 */
package com.dorvano.network.managers.interfaces;

import com.dorvano.data.AssistanceOutgoingProtocolMessage;
import com.dorvano.data.ChatRoomMessage;
import com.jackfelle.jfkit.data.Blocks;

@SuppressWarnings("unused")
public interface NetworkInterface {

    void registerPushToken(String authenticationToken, Blocks.Block completion);

    void sendAssistanceProtocolMessage(AssistanceOutgoingProtocolMessage assistanceProtocolMessage, Blocks.Block completion);

    void sendChatRoomMessageUpdate(ChatRoomMessage chatRoomMessage, Blocks.SimpleCompletion completion);

    void stopAssistance(boolean forWebserviceError, Blocks.SimpleCompletion completion);

    void updateSmartglassesState(boolean recording, Blocks.Block completion);

}
