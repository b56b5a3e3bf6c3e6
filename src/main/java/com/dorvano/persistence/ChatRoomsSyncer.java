/*
 * Pushes locally stored chat messages that have not reached the server, and messages whose state
 * changed, out through a weakly held delegate, then writes each result back into ChatRoomsStore.
 * start() registers the shared instance as a store observer and starts a pass, and each insert or
 * update notification asks for another pass. A pass runs on a serial queue and spreads the
 * per-message work over a concurrent queue. It blocks until all of that work ends and, if anything
 * failed, schedules a fresh pass five seconds later. The _isStarted flag, read and written under
 * the instance lock, gates every pass, so nothing new is scheduled after stop().
 */
package com.dorvano.persistence;

import android.util.Base64;

import com.dorvano.data.old.OldChatMessage;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomsSyncer extends AppObject implements
    ChatRoomsStore.Observer
{
    /**
     * Delegate
     */
    public interface Delegate
    {
        /**
         * Implementations must pass the server's version of the message, whose identifier may
         * differ from the local one, to the completion's success branch, or report an error
         * through its failure branch; syncMessage moves the stored row and any chat image over to
         * the returned identifier.
         */
        void onChatRoomsSyncerSendChatMessage(String logTag,
                                              OldChatMessage message,
                                              Blocks.Completion<OldChatMessage> completion);

        /**
         * Called for messages returned by loadMessagesWithUpdatedState; on success the flag is
         * cleared and the message saved again, and on failure the message is left as stored.
         */
        void onChatRoomsSyncerSendChatMessageState(OldChatMessage message,
                                                   Blocks.SimpleCompletion completion);
    }

    /**
     * Constants
     */
    private static final String IMAGE_STORE_DOMAIN = "chat";

    /**
     * Singleton
     */
    private static final Lazy<ChatRoomsSyncer> SHARED_INSTANCE = Lazy.newSynchronizedInstance(ChatRoomsSyncer::new);

    /**
     * Interface
     */
    public static Delegate getDelegate()
    { return Utilities.unwrapObject(_delegate); }

    /**
     * Stored only through a weak reference, so the delegate can be collected unless the caller
     * keeps its own strong reference; syncMessage and syncMessageState report failure whenever
     * getDelegate returns null.
     */
    public static void setDelegate(Delegate delegate)
    { _delegate = Utilities.weakWrapObject(delegate); }

    private static WeakReference<Delegate> _delegate;

    private static ChatRoomsSyncer getSharedInstance()
    { return SHARED_INSTANCE.get(); }

    /**
     * Constructor
     */
    protected ChatRoomsSyncer()
    {
        // Queue labels come from the runtime class name, so a subclass gets its own labels.
        String prefix = getClass().getSimpleName();

        // The send queue is concurrent so several messages can be in flight at once, while the
        // serial sync queue lets only one pass, with its blocking wait, run at a time.
        _sendQueue = OperationQueue.newConcurrentQueue(prefix + ".send");
        _syncQueue = OperationQueue.newSerialQueue(prefix + ".sync");
    }

    /**
     * Start/stop
     */
    public static void start()
    {
        ChatRoomsSyncer syncer = getSharedInstance();

        // Checking and setting the flag under the instance lock makes repeated start() calls
        // harmless: only the first registers the observer and starts syncing.
        synchronized (syncer) {
            if (syncer._isStarted) {
                return;
            }

            syncer._isStarted = true;
        }

        String logTag = syncer.getLogTag();
        Logger.logInfo(logTag, "Started.");

        // The observer is registered before the first pass, so store changes made from this point
        // on also trigger passes.
        ChatRoomsStore.addObserver(syncer);
        syncer.startSyncing();
    }

    public static void stop()
    {
        ChatRoomsSyncer syncer = getSharedInstance();

        synchronized (syncer) {
            if (!syncer._isStarted) {
                return;
            }

            // The flag is cleared before unregistering and cancelling, so a startSyncing call
            // racing with stop() returns early instead of queuing new work.
            syncer._isStarted = false;
        }

        ChatRoomsStore.removeObserver(syncer);
        // Only sync-queue operations are cancelled; sends already on the send queue are left to
        // finish.
        syncer.stopSyncing();

        String logTag = syncer.getLogTag();
        Logger.logInfo(logTag, "Stopped.");
    }

    /**
     * Data transformation
     */
    public static OldChatMessage chatMessageFromJSONObject(String logTag,
                                                        JSONObject jsonObject,
                                                        OldChatMessage existingMessage)
    {
        // A payload without a "chatmsgid", or with an empty one, produces no message.
        String identifier = JSON.optString(jsonObject, "chatmsgid");
        if (Strings.isNullOrEmptyString(identifier)) {
            return null;
        }

        // Extract data
        OldChatMessage.Type dataType = existingMessage.getDataType();
        byte[] data = null;

        // For images the payload's base64 "thumbnail" replaces the local bytes, and every other
        // type keeps the local data; an image whose thumbnail is missing or empty leaves data
        // null.
        if (dataType == OldChatMessage.Type.IMAGE) {
            String dataString = JSON.optString(jsonObject, "thumbnail");
            if (!Strings.isNullOrEmptyString(dataString)) {
                data = Base64.decode(dataString, Base64.DEFAULT);
            }
        }
        else {
            data = existingMessage.getData();
        }

        // A null result therefore covers both a missing identifier and missing data; otherwise the
        // copy is built in SERVER state.
        if (data == null) {
            return null;
        }

        // Construct message
        OldChatMessage chatMessage = new OldChatMessage(identifier,
            dataType,
            data,
            existingMessage.getRecipient(),
            existingMessage.getSender(),
            existingMessage.getDate(),
            existingMessage.getCompanyCode(),
            existingMessage.getUserCode(),
            OldChatMessage.State.SERVER);

        // Pull out translation
        OldChatMessageTranslation translation = null;
        // The translation is optional: a missing key or a JSONException leaves it null, and the
        // exception is only logged, so a bad translation never blocks the message itself.
        try {
            if (jsonObject.has("translation")) {
                JSONObject translationJson = JSON.getJSONObject(jsonObject, "translation");
                translation = OldChatMessageTranslation.fromJson(translationJson);
            }
        }
        catch (JSONException e) {
            Logger.logWarning(logTag, "Failed to parse chat translation JSON.", e);
        }
        chatMessage.setTranslation(translation);

        return chatMessage;
    }

    /**
     * Syncing
     */
    protected void startSyncing()
    { startSyncing(0); }

    /**
     * A delay of 0 or less replaces whatever is queued on the sync queue with one immediate pass.
     * A positive delay adds a timer operation on the background queue and a sync-queue
     * continuation that waits for it, then calls startSyncing() for an immediate pass. The method
     * does nothing once the syncer is stopped.
     */
    protected void startSyncing(long delaySeconds)
    {
        synchronized (this) {
            if (!_isStarted) {
                return;
            }
        }

        OperationQueue syncQueue = _syncQueue;
        // Queued closures hold the syncer only weakly, so pending operations do not keep it
        // reachable; each one checks for null before use.
        WeakReference<ChatRoomsSyncer> selfRef = new WeakReference<>(this);

        if (delaySeconds > 0) {
            // Construct delay operation
            final Hook<AsynchronousBlockOperation> delayOperationHook = new Hook<>();

            // The timer operation finishes itself by posting finishOperation to the main handler
            // after delaySeconds * 1000 ms, so 5 seconds becomes 5000; the hook lets the closure
            // reach the operation while it is still being constructed.
            AsynchronousBlockOperation delayOperation =
                new AsynchronousBlockOperation(
                    () -> Handlers.postOnMainHandler(
                        () -> AsynchronousBlockOperation.finishOperation(
                            delayOperationHook.get()), delaySeconds * 1000));

            delayOperationHook.set(delayOperation);
            // Clearing the hook on completion breaks the operation, closure, hook, operation
            // reference chain once the timer has fired.
            delayOperation.setCompletion(() -> delayOperationHook.set(null));

            // Construct continuation operation
            Operation continuationOperation = new BlockOperation(() ->
            {
                ChatRoomsSyncer syncer = selfRef.get();
                if (syncer != null) {
                    syncer.startSyncing();
                }
            });

            // Because of this dependency, the continuation is queued on the serial sync queue now
            // but cannot run until the timer finishes; stopSyncing can cancel it there, and if it
            // does run, startSyncing checks _isStarted again.
            continuationOperation.addDependency(delayOperation);

            // Add to queues
            syncQueue.addOperation(continuationOperation);

            OperationQueue otherQueue = OperationQueue.getBackgroundQueue();
            otherQueue.addOperation(delayOperation);
        }
        else {
            // Construct operation
            final Hook<Operation> operationHook = new Hook<>();

            final Operation operation = new BlockOperation(() ->
            {
                // A retry is scheduled only when syncMessages reports a failure and this operation
                // was not cancelled while it ran, for example by a newer pass replacing it or by
                // stopSyncing.
                boolean retry = false;

                ChatRoomsSyncer syncer = selfRef.get();
                if (syncer != null) {
                    if (!syncer.syncMessages()) {
                        Operation internalOperation = operationHook.get();
                        if (internalOperation != null &&
                            !internalOperation.isCanceled())
                        {
                            retry = true;
                        }
                    }
                }

                if (retry) {
                    // The retry starts from inside this sync-queue operation; startSyncing(5) only
                    // queues the timer and the continuation, so this operation can still finish
                    // and free the serial queue.
                    syncer.startSyncing(5);
                }
            });

            operationHook.set(operation);
            operation.setCompletion(() -> operationHook.set(null));

            // Add to queue
            syncQueue.cancelAllOperations();
            // Any previously queued pass was cancelled just above, so bursts of store
            // notifications collapse into one pending pass; a pass already running keeps going,
            // but once cancelled it will not schedule a retry.
            syncQueue.addOperation(operation);
        }
    }

    protected void stopSyncing()
    { _syncQueue.cancelAllOperations(); }

    /**
     * Runs on the sync-queue thread and blocks it until every queued send finishes; returns true
     * only when every unsent message and every state update reported success, and also true when
     * there was nothing to do.
     */
    private boolean syncMessages()
    {
        String logTag = getLogTag();
        OperationQueue queue = _sendQueue;

        // Shared by all the concurrent completions; compareAndSet from true to false means one
        // failure flips the result, and later successes cannot restore it.
        final AtomicBoolean success = new AtomicBoolean(true);

        List<OldChatMessage> unsentMessages = ChatRoomsStore.loadNotSentMessages();
        for (OldChatMessage message : unsentMessages) {
            // Each per-message operation is asynchronous: it stays running until the delegate's
            // completion fires and calls finishOperation through the hook, which is filled in
            // before the operation is queued.
            final Hook<AsynchronousBlockOperation> operationHook = new Hook<>();

            AsynchronousBlockOperation operation =
                new AsynchronousBlockOperation(() ->
                    syncMessage(logTag, message, (s) ->
                    {
                        if (!s) {
                            success.compareAndSet(true, false);
                        }

                        AsynchronousBlockOperation internalOperation = operationHook.get();
                        AsynchronousBlockOperation.finishOperation(internalOperation);
                    }));

            operationHook.set(operation);
            operation.setCompletion(() -> operationHook.set(null));

            queue.addOperation(operation);
        }

        List<OldChatMessage> messagesWithUpdatedState = ChatRoomsStore.loadMessagesWithUpdatedState();
        for (OldChatMessage message : messagesWithUpdatedState) {
            final Hook<AsynchronousBlockOperation> operationHook = new Hook<>();

            AsynchronousBlockOperation operation =
                new AsynchronousBlockOperation(() ->
                    syncMessageState(logTag, message, (s) ->
                    {
                        if (!s) {
                            success.compareAndSet(true, false);
                        }

                        AsynchronousBlockOperation internalOperation = operationHook.get();
                        AsynchronousBlockOperation.finishOperation(internalOperation);
                    }));

            operationHook.set(operation);
            operation.setCompletion(() -> operationHook.set(null));

            queue.addOperation(operation);
        }

        // Waits on the whole send queue, not only this pass's operations; because the sync queue
        // is serial, no other pass adds to it meanwhile.
        queue.waitUntilAllOperationsAreFinished();

        return success.get();
    }

    private static void syncMessage(String logTag,
                                    OldChatMessage message,
                                    Blocks.BlockWithBoolean completion)
    {
        // Retrieve delegate
        Delegate delegate = getDelegate();
        // Without a delegate the failure is reported from the background queue, so the caller's
        // operation still finishes and the pass ends in failure.
        if (delegate == null) {
            OperationQueue queue = OperationQueue.getBackgroundQueue();
            queue.addOperation(() -> completion.execute(false));

            return;
        }

        // The local identifier is captured before sending because the server's copy may come back
        // under a different one; it names the image to move and the row to replace.
        String oldIdentifier = message.getUniqueID();

        delegate.onChatRoomsSyncerSendChatMessage(logTag,
            message,
            new Blocks.Completion<>((updatedMessage) ->
            {
                String newIdentifier = updatedMessage.getUniqueID();

                // The chat image is moved from the old identifier to the new one within the "chat"
                // domain; a failed move is only logged, and the sync still counts as successful.
                if (updatedMessage.getDataType() == OldChatMessage.Type.IMAGE) {
                    try {
                        ImagesStore.moveImage(AppRoot.getSharedContext(),
                            oldIdentifier,
                            IMAGE_STORE_DOMAIN,
                            newIdentifier,
                            IMAGE_STORE_DOMAIN);
                    }
                    catch (com.jackfelle.jfkit.data.Error e) {
                        String messageFormat = "Failed to move image after syncing. [newIdentifier = '%s'; oldIdentifier = '%s']";
                        String message1 = String.format(Locale.US, messageFormat, newIdentifier, oldIdentifier);

                        Logger.logWarning(logTag, message1, e);
                    }
                }

                // The local row is removed first, and the server copy is inserted only in the
                // removal callback; completion(true) fires only after the insert, so the pass does
                // not end before the store holds the new row.
                ChatRoomsStore.removeMessage(message, () ->
                    ChatRoomsStore.insertMessage(updatedMessage, () ->
                    {
                        String messageFormat = "Chat message synced. [newIdentifier = '%s'; oldIdentifier = '%s']";
                        String message1 = String.format(Locale.US, messageFormat, newIdentifier, oldIdentifier);

                        Logger.logInfo(logTag, message1);
                        completion.execute(true);
                    }));
            }, (e) ->
            {
                String messageFormat = "Failed to sync chat message. [identifier = '%s']";
                String message1 = String.format(Locale.US, messageFormat, oldIdentifier);

                Logger.logError(logTag, message1, e);

                // Check for corrupted message
                boolean corrupted = false;

                // After a failed send, an image message with no image, or a text message with null
                // or empty text, is treated as corrupted and removed from the store; other types
                // are never treated as corrupted.
                OldChatMessage.Type messageType = message.getDataType();

                if (messageType == OldChatMessage.Type.IMAGE) {
                    if (message.getImage() == null) {
                        corrupted = true;
                    }

                }
                else if (messageType == OldChatMessage.Type.TEXT) {
                    if (Strings.isNullOrEmptyString(message.getText())) {
                        corrupted = true;
                    }

                }

                // Remove corrupted message
                if (corrupted) {
                    String messageFormat1 = "Deleting corrupted chat message. [identifier = '%s']";
                    String message2 = String.format(Locale.US, messageFormat1, oldIdentifier);

                    Logger.logWarning(logTag, message2);

                    ChatRoomsStore.removeMessage(message);
                }

                // The result is false even after a corrupted message is deleted, so the pass still
                // counts as failed.
                completion.execute(false);
            }));
    }

    private static void syncMessageState(String logTag,
                                         OldChatMessage message,
                                         Blocks.BlockWithBoolean completion)
    {
        // Retrieve delegate
        Delegate delegate = getDelegate();
        if (delegate == null) {
            OperationQueue queue = OperationQueue.getBackgroundQueue();
            queue.addOperation(() -> completion.execute(false));

            return;
        }

        delegate.onChatRoomsSyncerSendChatMessageState(message,
            new Blocks.SimpleCompletion(() ->
            {
                // The flag is cleared before the message is inserted again, so the saved copy no
                // longer asks for a state update.
                message.setShouldUpdateStateOnServer(false);
                ChatRoomsStore.insertMessage(message, () ->
                {
                    String messageFormat = "Chat message state synced. [identifier = '%s']";
                    String message1 = String.format(Locale.US, messageFormat, message.getUniqueID());

                    Logger.logInfo(logTag, message1);
                    completion.execute(true);
                });
            }, (e) ->
            {
                String messageFormat = "Failed to sync chat message state. [identifier = '%s']";
                String message1 = String.format(Locale.US, messageFormat, message.getUniqueID());

                Logger.logError(logTag, message1, e);

                completion.execute(false);
            }));
    }

    /**
     * ChatRoomsStore.Observer
     */
    @Override
    public void onChatRoomsStoreMessagesInserted()
    { startSyncing(); }

    /**
     * Each insert or update notification cancels any queued pass in favour of a fresh one.
     */
    @Override
    public void onChatRoomsStoreMessagesUpdated()
    { startSyncing(); }

    /**
     * Members
     */
    private final OperationQueue _sendQueue;
    private final OperationQueue _syncQueue;
    /**
     * Guarded by the instance lock in start, stop and startSyncing.
     */
    private boolean _isStarted;
}
