/*
 * Sends chat text from the expert side of an assistance session and reports send failures to the
 * user. Text is made into an OldChatMessage for the current Assistance and converted to a
 * ChatRoomMessage. It is then sent through the expert core manager's network interface using the
 * operator's user name and web token. A failed send is logged, and an alert posted on the main
 * queue offers a retry that rebuilds the message from the same text. The current Assistance is set
 * from outside and accessed under the instance monitor.
 */
package com.dorvano.client.core;

import android.content.Context;

import com.dorvano.client.R;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Assistance;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.Expert;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Lazy;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

public class ExpertIncomingChatMessageHandler extends IncomingChatMessageHandler
{
/*    ==============================    Public Static Methods    ==============================    */
    
    public static ExpertIncomingChatMessageHandler getSharedInstance()
    {return _sharedInstance.get();}
    
/*    ==============================    Public Properties    ==============================    */
    
    public synchronized Assistance getAssistance()
    {return _assistance;}
    
    /**
     * Synchronized with getAssistance, so a sending thread sees the latest value; null makes
     * outgoing text be dropped.
     */
    public synchronized void setAssistance(Assistance assistance)
    {_assistance = assistance;}
    
/*    ==============================    Protected Methods    ==============================    */
    
    @Override
    protected void sendChatMessage(String text)
    {
        text = text.trim();
        if (Strings.isEmptyString(text)) return;
        final Assistance assistance = getAssistance();
        // With no active assistance there is nobody to address, so the text is dropped.
        if (assistance == null) return;
        // The assistance's user ID fills both the third and sixth arguments, and the expert's
        // company code fills the fifth.
        final String senderCode = assistance.userID;
        final String companyCode = Persistence.getDefaultExpert().company.code;
        final Date date = new Date();
        final String id = ChatRoomMessage.newUniqueID(date);
        final OldChatMessage message;
        try
        {message = OldChatMessage.newChatMessageWithRecipient(
                id,
                text,
                senderCode,
                date,
                companyCode,
                senderCode);}
        catch (UnsupportedEncodingException exception)
        {
            Logger.logError(getLogTag(), "Failed to create chat message.", exception);
            return;
        }
        sendChatMessage(message);
    }
    
    protected void sendChatMessage(OldChatMessage message)
    {
        // The shared application context is used both for the send and later for building the
        // alert.
        sendChatMessage(
                AppRoot.getSharedContext(),
                message,
                new Blocks.SimpleCompletion((success, error) ->
                {
                    // A successful send needs no further handling; only failures are logged and
                    // shown to the user.
                    if (success) return;
                    final String text = message.getText();
                    Logger.logError(
                            getLogTag(),
                            String.format(
                                    Locale.US,
                                    "Failed to send message. [text = '%s']",
                                    text),
                            error);
                    // Android dialogs must be shown from the main thread, so building and
                    // presenting the alert is posted to the main queue rather than done inside the
                    // completion.
                    OperationQueue.getMainQueue().addOperation(() ->
                    {
                        final Dialogs.Button cancelButton = new Dialogs.Button(
                                AppRoot.getSharedContext(),
                                R.string.general_cancel);
                        final Dialogs.Button retryButton = new Dialogs.Button(
                                AppRoot.getSharedContext(),
                                R.string.general_retry,
                                () -> sendChatMessage(text));
                        final String title =
                                AppRoot.getSharedContext().getString(R.string.general_error);
                        // The localized failure message is a format string that takes the message
                        // text as its argument.
                        final String content = String.format(
                                Locale.getDefault(),
                                AppRoot.getSharedContext().getString(
                                        R.string.operator_assistance_send_chat_message_failure),
                                text);
                        Dialogs.presentAlert(
                                AppRoot.getSharedContext(),
                                title,
                                content,
                                retryButton,
                                null,
                                cancelButton);
                    });
                }));
    }
    
    public void sendChatMessage(
            Context context,
            OldChatMessage message,
            Blocks.SimpleCompletion completion)
    {
        // Preconditions are checked in order before any network call: operator, user name, web
        // token, then conversion. The first one missing ends the call with an error carrying this
        // class's simple name and Integer.MAX_VALUE as its code.
        final Expert operator = ExpertCoreManager.getSharedInstance().getOperator();
        if (operator == null)
        {
            if (completion != null)
                completion.executeWithError(
                        new com.jackfelle.jfkit.data.Error(getClass().getSimpleName(), Integer.MAX_VALUE),
                        true);
            return;
        }
        final String userName = operator.userName;
        if (Strings.isEmptyString(userName))
        {
            if (completion != null)
                completion.executeWithError(
                        new com.jackfelle.jfkit.data.Error(getClass().getSimpleName(), Integer.MAX_VALUE),
                        true);
            return;
        }
        final String webToken = operator.webToken;
        if (Strings.isNullOrEmptyString(webToken))
        {
            if (completion != null)
                completion.executeWithError(
                        new com.jackfelle.jfkit.data.Error(getClass().getSimpleName(), Integer.MAX_VALUE),
                        true);
            return;
        }
        final ChatRoomMessage chatRoomMessage =
                OldChatMessage.newChatRoomMessageFromOldChatMessage(message);
        // A null result means the old message could not be converted, and it is reported like the
        // other missing inputs.
        if (chatRoomMessage == null)
        {
            if (completion != null)
                completion.executeWithError(
                        new com.jackfelle.jfkit.data.Error(getClass().getSimpleName(), Integer.MAX_VALUE),
                        true);
            return;
        }
        // The network callback maps success to completion.execute() and failure to
        // executeWithError with the network's own error; a null completion is accepted on every
        // path.
        ExpertCoreManager.getSharedInstance()
                .getNetworkInterface()
                .sendChatRoomMessageAsExpert(
                        userName,
                        webToken,
                        chatRoomMessage,
                        new Blocks.Completion<>(unused ->
                        {if (completion != null) completion.execute();},
                                error ->
                                {if (completion != null) completion.executeWithError(error);}));
    }
    
/*    ==============================    Private Static Properties    ==============================    */
    
    private static Lazy<ExpertIncomingChatMessageHandler> _sharedInstance =
            Lazy.newSynchronizedInstance(ExpertIncomingChatMessageHandler::new);
    
/*    ==============================    Private Properties    ==============================    */
    
    private Assistance _assistance;
}
