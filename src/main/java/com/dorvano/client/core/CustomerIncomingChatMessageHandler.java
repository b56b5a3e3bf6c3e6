/*
 * Handles incoming chat messages for the customer side behind an on/off gate and stores outgoing
 * customer text locally. While handling is off, each incoming message is wrapped in a block and
 * queued. Turning handling on schedules a background operation that replays the queue in arrival
 * order under the same lock. The block list also serves as the lock guarding the flag, so every
 * read or write of the flag happens together with access to the queue. Outgoing text is built into
 * an OldChatMessage addressed to the current customer and passed to ChatRoomsStore.
 */
package com.dorvano.client.core;

import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.Company;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Lazy;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomerIncomingChatMessageHandler extends IncomingChatMessageHandler
{
/*    ==============================    Public Static Methods    ==============================    */
    
    public static CustomerIncomingChatMessageHandler getSharedInstance()
    {return _sharedInstance.get();}
    
/*    ==============================    Public Properties    ==============================    */
    
    public boolean isChatMessageHandlingEnabled()
    {
        // Reads the flag under the queue's lock, so the value agrees with what
        // handleIncomingChatMessage sees.
        synchronized (_chatMessageHandlingBlocks)
        {return _chatMessageHandlingEnabled;}
    }
    
    public void setChatMessageHandlingEnabled(boolean enabled)
    {
        synchronized (_chatMessageHandlingBlocks)
        {
            // Setting the current value again does nothing, so an already enabled handler never
            // schedules a second replay.
            if (_chatMessageHandlingEnabled == enabled) return;
            _chatMessageHandlingEnabled = enabled;
            // Disabling only flips the flag; queued messages stay queued and new ones join them.
            if (!enabled) return;
            // The pending blocks stay queued until a background operation runs them under the
            // lock, in the order they were received. Messages arriving before then queue behind them.
            OperationQueue.getBackgroundQueue().addOperation(new BlockOperation(() ->
            {
                final List<Blocks.Completion> completions = new ArrayList<>();
                synchronized (_chatMessageHandlingBlocks)
                {
                    // If handling was turned off again before this operation ran, the queue is
                    // left intact for the next time handling is enabled.
                    if (!_chatMessageHandlingEnabled) return;
                    // A message arriving during the replay waits for the lock; it then finds the
                    // queue empty and is handled right after the replayed ones.
                    for (Blocks.Block block : _chatMessageHandlingBlocks) block.execute();
                    _chatMessageHandlingBlocks.clear();
                }
            }));
        }
    }
    
/*    ==============================    Public Methods    ==============================    */
    
    @Override
    public void handleIncomingChatMessage(
            OldChatMessage message, boolean isVoiceCallLive, Company company)
    {
        synchronized (_chatMessageHandlingBlocks)
        {
            // The block captures the arguments, so a deferred message is handled with the values
            // it arrived with.
            final Blocks.Block block =
                    () -> super.handleIncomingChatMessage(message, isVoiceCallLive, company);
            // While enabled and nothing is waiting to be replayed, the message is handled on the
            // caller's thread with the lock held, so it cannot overlap with another handler call.
            if (_chatMessageHandlingEnabled && _chatMessageHandlingBlocks.isEmpty()) block.execute();
            else _chatMessageHandlingBlocks.add(block);
        }
    }
    
/*    ==============================    Protected Methods    ==============================    */
    
    @Override
    protected void sendChatMessage(String text)
    {
        // Leading and trailing whitespace is removed, and blank text is not sent.
        text = text.trim();
        if (Strings.isEmptyString(text)) return;
        final String companyCode = Persistence.getDefaultCompany().code;
        final Date date = new Date();
        final String id = ChatRoomMessage.newUniqueID(date);
        // In expert mode the recipient is the default expert's customer code, otherwise the
        // default customer code; if neither is set, the text is dropped without logging.
        final String recipientCode = Persistence.isExpertModeActive()
                ? Persistence.getDefaultExpert().customerCode
                : Persistence.getDefaultCustomerCode();
        if (recipientCode == null) return;
        final OldChatMessage message;
        // The company code is passed as both the third and fifth arguments.
        try
        {message = OldChatMessage.newChatMessageWithRecipient(
                id,
                text,
                companyCode,
                date,
                companyCode,
                recipientCode);}
        catch (UnsupportedEncodingException exception)
        {
            // Only an encoding failure during construction is caught; it is logged and nothing is
            // stored.
            Logger.logError(getLogTag(), "Failed to create chat message.", exception);
            return;
        }
        sendChatMessage(message);
    }
    
    protected void sendChatMessage(OldChatMessage message)
    {ChatRoomsStore.insertMessage(message);}
    
/*    ==============================    Private Static Properties    ==============================    */
    
    private static Lazy<CustomerIncomingChatMessageHandler> _sharedInstance =
            Lazy.newSynchronizedInstance(CustomerIncomingChatMessageHandler::new);
    
/*    ==============================    Private Properties    ==============================    */
    
    private boolean _chatMessageHandlingEnabled;
    /**
     * Guards itself and _chatMessageHandlingEnabled; blocks are appended in arrival order.
     */
    private final List<Blocks.Block> _chatMessageHandlingBlocks = new ArrayList<>();
}
