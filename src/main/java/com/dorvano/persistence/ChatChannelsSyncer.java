/*
 * Keeps unsent one-to-one chat messages from ChatChannelsStore flowing to a delegate in the
 * background. start registers the shared instance as a store observer and begins a sync pass, and
 * each store update restarts it. A pass runs on a serial queue: it loads unsent messages, sends
 * each through its own asynchronous operation on a concurrent queue and waits for all of them. If
 * any message fails, another pass is posted ten seconds later. stop unregisters the observer and
 * cancels queued passes.
 */
package com.dorvano.persistence;

import com.dorvano.data.ChatO2OMessage;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Handlers;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class ChatChannelsSyncer extends AppObject implements ChatChannelsStore.Observer {

    private final static Lazy<ChatChannelsSyncer> SHARED_INSTANCE = Lazy.newSynchronizedInstance(ChatChannelsSyncer::new);
    private static final String IMAGE_STORE_DOMAIN = "chatO2O";

    public interface Delegate {
        void onChatChannelsSyncerSendChatChannelMessage(ChatO2OMessage message, Blocks.Completion<ChatO2OMessage> completion);
    }

    /**
     * Held weakly, so getDelegate can return null, and syncMessage then treats every message as
     * failed.
     */
    private static WeakReference<Delegate> delegate;
    public static Delegate getDelegate() {
        return Utilities.unwrapObject(delegate);
    }
    public static void setDelegate(Delegate delegate) {
        ChatChannelsSyncer.delegate = Utilities.weakWrapObject(delegate);
    }

    private static ChatChannelsSyncer getSharedInstance() {
        return SHARED_INSTANCE.get();
    }

    /**
     * Read and written only while synchronized on the instance, so repeated start or stop calls
     * register or remove the observer at most once.
     */
    private boolean isStarted;
    private final OperationQueue sendQueue;
    private final OperationQueue syncQueue;

    protected ChatChannelsSyncer() {
        String label = this.getClass().getSimpleName();
        // The send queue is concurrent so messages within one pass go out in parallel, while the
        // serial sync queue keeps passes from overlapping.
        this.sendQueue = OperationQueue.newConcurrentQueue(label + ".send");
        this.syncQueue = OperationQueue.newSerialQueue(label + ".sync");
    }

    public static void start() {
        ChatChannelsSyncer self = getSharedInstance();
        synchronized (self) {
            if (self.isStarted) {
                return;
            }
            self.isStarted = true;
        }
        Logger.logInfo(self.getLogTag(), "Started.");
        ChatChannelsStore.addObserver(self);
        self.startSyncing();
    }

    public static void stop() {
        ChatChannelsSyncer self = getSharedInstance();
        synchronized (self) {
            if (!self.isStarted) {
                return;
            }
            self.isStarted = false;
        }
        ChatChannelsStore.removeObserver(self);
        self.stopSyncing();
        Logger.logInfo(self.getLogTag(), "Stopped.");
    }

    // ********** Message Operations **********

    private static void finishOperation(AsynchronousBlockOperation operation) {
        // Null when the operation's completion has already cleared the hook.
        if (operation != null) {
            operation.finish();
        }
    }

    // ********** Message Syncing **********

    private static void syncMessage(String logTag, final ChatO2OMessage message, Blocks.BlockWithBoolean completion) {
        Delegate delegate = getDelegate();
        if (delegate == null) {
            // Without a delegate the message fails, but the callback still runs on the background
            // queue so its operation finishes and the waiting pass is released.
            OperationQueue.getBackgroundQueue().addOperation(() -> completion.execute(false));
            return;
        }

        // Sync the message
        final String oldIdentifier = message.getIdentifier();
        delegate.onChatChannelsSyncerSendChatChannelMessage(message, new Blocks.Completion<>(newMessage -> {

            // Mark the new message as delivered
            final String newIdentifier = newMessage.getIdentifier();
            // Set before insertion so the stored replacement carries the delivered state.
            newMessage.setState(ChatO2OMessage.State.DOUBLE_VIEWED);

            // Move saved image if needed
            if (newMessage.getType() == ChatO2OMessage.Type.IMAGE) {
                try {
                    // The image was saved under the old identifier and is moved to the new one in
                    // the same domain. A failed move is only logged, and the sync still counts as
                    // a success.
                    ImagesStore.moveImage(AppRoot.getSharedContext(), oldIdentifier, IMAGE_STORE_DOMAIN, newIdentifier, IMAGE_STORE_DOMAIN);
                } catch (com.jackfelle.jfkit.data.Error e) {
                    Logger.logWarning(logTag, String.format(Locale.US, "Failed to move image after syncing. " +
                            "[newIdentifier = '%s'; oldIdentifier = '%s']", newIdentifier, oldIdentifier), e);
                }
            }

            // Replace the message
            ChatChannelsStore.removeMessage(message, () -> ChatChannelsStore.insertMessage(newMessage, () -> {
                Logger.logInfo(logTag, String.format(Locale.US, "Chat channel message synced. " +
                        "[newIdentifier = '%s'; oldIdentifier = '%s']", newIdentifier, oldIdentifier));
                completion.execute(true);
            }));

        }, error -> {
            Logger.logError(logTag, String.format(Locale.US, "Failed to sync chat channel message. " +
                    "[identifier = '%s']", oldIdentifier), error);

            // Handle corrupted image messages
            if (message.getType() == ChatO2OMessage.Type.IMAGE) {
                Image image = message.getImage();
                if (image == null || image.getImage() == null) {
                    Logger.logWarning(logTag, String.format(Locale.US, "Deleting corrupted chat " +
                            "channel message. [identifier = '%s']", oldIdentifier), error);
                    ChatChannelsStore.removeMessage(message);
                }
            }

            // Mark as failed
            completion.execute(false);
        }));
    }

    // ********** Creating Sync Operations **********

    protected void startSyncing() {
        this.startSyncing(0L);
    }

    protected void startSyncing(long delaySeconds) {

        // Check if running
        synchronized (this) {
            if (!this.isStarted) {
                return;
            }
        }

        // Schedule delayed sync
        WeakReference<ChatChannelsSyncer> self = new WeakReference<>(this);
        // A positive delay posts a callback to the main handler that re-enters with zero, so the
        // started check runs again when it fires. For example, 10 seconds becomes 10000 ms.
        if (delaySeconds > 0L) {
            Handlers.postOnMainHandler(() -> {
                ChatChannelsSyncer strongSelf = self.get();
                if (strongSelf != null) {
                    strongSelf.startSyncing(0L);
                }
            }, delaySeconds * 1000L);
            return;
        }

        // Restart the sync queue
        OperationQueue queue = this.syncQueue;
        // Dropping queued passes leaves at most one waiting pass behind the running one, however
        // many updates arrive.
        queue.cancelAllOperations();
        queue.addOperation(() -> {
            ChatChannelsSyncer strongSelf = self.get();
            if (strongSelf != null && !strongSelf.syncMessages()) {
                // A pass with any failure schedules a retry ten seconds later instead of looping
                // immediately.
                strongSelf.startSyncing(10L);
            }
        });
    }

    protected void stopSyncing() {
        this.syncQueue.cancelAllOperations();
    }

    // Returns true only if every not sent message was synced
    private boolean syncMessages() {

        // Load not sent messages
        List<ChatO2OMessage> messages = ChatChannelsStore.loadNotSentMessages();
        if (messages.size() == 0) {
            return true;
        }

        // Sync messages
        final OperationQueue queue = this.sendQueue;
        // A one-element array lets the callbacks update the flag. Results are AND-combined, so a
        // single false makes the whole pass false.
        final boolean[] result = {true};
        final String logTag = this.getLogTag();
        for (ChatO2OMessage message : messages) {
            // The hook lets the callback reach its own operation, which does not exist yet when
            // the lambda is built.
            Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
            AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> syncMessage(logTag, message, succeeded -> {
                result[0] = succeeded & result[0];
                finishOperation(operationHook.get());
            }));
            operation.setCompletion(() -> operationHook.set(null));
            operationHook.set(operation);
            queue.addOperation(operation);
        }
        // Blocks the sync queue's thread until every send operation has finished, so the result is
        // final when it is read.
        queue.waitUntilAllOperationsAreFinished();

        return result[0];
    }

    // ********** ChatChannelsStore.Observer **********

    @Override
    public void onChatChannelsStoreMessagesUpdated() {
        // Any change to stored messages restarts syncing, which picks up newly added unsent
        // messages.
        this.startSyncing();
    }
}
