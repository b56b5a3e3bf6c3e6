/*
 * Runs the customer side of the app's core: sign-in, sign-up and sign-out, entering and leaving
 * company assistance queues, storing chat-room messages and their status changes, and workflow
 * queries that need a JWT token fetched on demand. Public calls hop onto the manager's executor,
 * ask the network manager to do the remote work, then hop back onto the executor to store results
 * such as SignInData and QueueData before calling the caller's completion. Network delegate
 * callbacks feed incoming chat messages into ChatRoomsStore and pass assistance events to
 * observers or the assistance delegate. The workflows token and count are synchronized shared
 * state, and concurrent refreshes of each are merged into one request.
 */
package com.dorvano.core.managers;

import android.net.Uri;

import com.dorvano.core.errors.ErrorCode;
import com.dorvano.core.errors.ErrorFactory;
import com.dorvano.data.AssistanceEnterQueueData;
import com.dorvano.data.AssistanceIncomingProtocolMessage;
import com.dorvano.data.AssistanceKickedData;
import com.dorvano.data.AssistanceOutgoingProtocolMessage;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMessageReceivedData;
import com.dorvano.data.ChatRoomMessageUpdate;
import com.dorvano.data.ChatRoomMutableMessage;
import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.CustomerAssistanceStoppedData;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.network.managers.CustomerNetworkManager;
import com.dorvano.network.managers.interfaces.CustomerNetworkInterface;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.ChatRoomsSyncer;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.Handlers;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.BlockWithObject;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Blocks.FailureBlock;
import com.jackfelle.jfkit.data.Blocks.SimpleCompletion;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Executor;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reached through getSharedInstance. The base class owns the executor, observers and network
 * manager built by the factory overrides near the end. This class is also the network manager's
 * delegate, because newNetworkManager passes this object in, so the delegate overrides at the
 * bottom receive its events.
 */
@SuppressWarnings({ "CodeBlock2Expr", "SimplifyStreamApiCallChains" })
public class CustomerCoreManager extends CoreManager<CustomerCoreManager, CustomerNetworkManager, CustomerNetworkInterface, CustomerCoreManager.Observer> implements CustomerNetworkManager.Delegate {

    // Public Interfaces

    public interface Observer extends CoreManager.Observer<CustomerCoreManager> {

        /**
         * Every callback has an empty default, so an observer overrides only what it needs. This
         * one is called straight from the network delegate callback, without a hop through the
         * executor.
         */
        default void onAssistanceKicked(CustomerCoreManager manager, AssistanceKickedData data) {}

        /**
         * Called only when the customer inside SignInData changes by areObjectsEqual. A sign-out
         * therefore reports null as newCustomer and the signed-out customer as oldCustomer, and a
         * first sign-in reports the reverse.
         */
        default void onCustomerChanged(
                CustomerCoreManager manager,
                Customer newCustomer,
                Customer oldCustomer
        ) {}

        /**
         * Called after signInAgainIfNeeded signs in again with the stored SignInData. When that
         * attempt fails, the data is cleared instead, and the change reaches observers through
         * onCustomerChanged.
         */
        default void onCustomerSignedInAgain(CustomerCoreManager manager, Customer customer) {}

        /**
         * Called from setWorkflowsCount only when the fetched count differs from the stored one.
         * For example, a fetch returning 3 while 0 is stored gives count 3 and previousCount 0,
         * while a second fetch returning 3 calls nothing.
         */
        default void onWorkflowsCountChanged(
                CustomerCoreManager manager,
                int count,
                int previousCount
        ) {}

        /**
         * Called after the new token has already been persisted. This includes a change to null
         * when the default company or customer code changes.
         */
        default void onWorkflowsJWTTokenChanged(
                CustomerCoreManager manager,
                String token,
                String previousToken
        ) {}

    }

    // Private Classes

    private static class PersistenceObserver extends
            BaseObserver<CustomerCoreManager> implements Persistence.Observer
    {

        // Public Constructors

        public PersistenceObserver(CustomerCoreManager base) {
            // Holds the manager as its base; execute in the callbacks below runs a block against
            // that manager.
            super(base);
        }

        // Public Interface Methods

        @Override
        public void onPersistenceDefaultCompanyChanged(
                Lazy<Company> newValue,
                Lazy<Company> previousValue
        ) {
            // A null Lazy stands for no company. Only the company code is compared, so replacing
            // one Company object with another that has the same code keeps the cached token.
            String newCompanyCode = (newValue == null ? null : newValue.get().code);
            String previousCompanyCode = (previousValue == null ? null : previousValue.get().code);
            boolean areCompaniesEqual = Utilities.areObjectsEqual(newCompanyCode, previousCompanyCode);

            // The cached workflows token belongs to one company and customer. It is dropped here,
            // so the next workflow call finds null and fetches a fresh token through
            // updateWorkflowsJWTToken.
            if (!areCompaniesEqual) {
                execute((CustomerCoreManager manager) -> {
                    // setWorkflowsJWTToken(null) clears the persisted copy too, and it tells
                    // observers the token is gone.
                    manager.setWorkflowsJWTToken(null);
                });
            }
        }

        @Override
        public void onPersistenceDefaultCustomerChanged(
                Lazy<Customer> newValue,
                Lazy<Customer> previousValue
        ) {
            // Same rule as for the company. Only a different customer code clears the token, with
            // null standing for a missing customer.
            String newCustomerCode = (newValue == null ? null : newValue.get().code);
            String previousCustomerCode = (previousValue == null ? null : previousValue.get().code);
            boolean areCustomersEqual = Utilities.areObjectsEqual(newCustomerCode, previousCustomerCode);

            if (!areCustomersEqual) {
                execute((CustomerCoreManager manager) -> {
                    manager.setWorkflowsJWTToken(null);
                });
            }
        }

    }

    // Fixed record of the queue the customer last entered. enterCompanyQueue stores it only after
    // the server accepts the request, and exitCompanyQueue reads it to decide whether a network
    // call is needed at all. The public entry points set at most one of group ID and expert email,
    // or neither for a plain company queue.
    protected static class QueueData extends AppObject {

        // Private Fields

        private final String _companyCode;
        /**
         * Null unless the queue was entered through enterCompanyGroupQueue.
         */
        private final String _groupID;
        /**
         * Null unless the queue was entered through enterCompanyExpertQueue.
         */
        private final String _expertEmail;

        // Public Fields

        public String getCompanyCode() {
            return _companyCode;
        }

        public String getExpertEmail() {
            return _expertEmail;
        }

        public String getGroupID() {
            return _groupID;
        }

        // Public Constructors

        public QueueData(
                String companyCode,
                String groupID,
                String expertEmail
        ) {
            super(false);
            _companyCode = companyCode;
            _groupID = groupID;
            _expertEmail = expertEmail;
        }

        // Public Methods

        public String newLogParameters() {
            // Builds the bracketed text for queue log lines and adds each optional part only when
            // it is set. For companyCode C1 and groupID G2 with no expert email it yields
            // companyCode = 'C1'; groupID = 'G2'. Locale.US keeps the formatting the same on every
            // device.
            StringBuilder builder = new StringBuilder(String.format(
                    Locale.US,
                    "companyCode = '%s'",
                    getCompanyCode()
            ));

            if (getGroupID() != null) {
                builder.append(String.format(Locale.US, "; groupID = '%s'", getGroupID()));
            }

            if (getExpertEmail() != null) {
                builder.append(String.format(Locale.US, "; expertEmail = '%s'", getExpertEmail()));
            }

            return builder.toString();
        }

    }

    // Pairs the customer with the marketing choice so signInAgainIfNeeded can repeat the same
    // sign-in request. A non-null instance held by the manager is what this class treats as signed
    // in, for the connection state, sign-out and the kicked flow.
    protected static class SignInData extends AppObject {

        // Public Fields

        public final Customer customer;
        /**
         * Carried over unchanged from the caller into the stored data after a sign-in succeeds.
         */
        public final boolean isMarketingAccepted;

        // Constructors

        public SignInData(Customer newCustomer, boolean newIsMarketingAccepted) {
            super(false);
            customer = newCustomer;
            isMarketingAccepted = newIsMarketingAccepted;
        }

    }

    // Constants

    private static final Lazy<CustomerCoreManager> SHARED_INSTANCE = Lazy.newSynchronizedInstance(
            CustomerCoreManager::new
    );

    // Wait between store lookups when a status update arrives for a message the store doesn't
    // hold.
    private static final int CHAT_ROOM_MESSAGE_UPDATE_ATTEMPT_TIME_INTERVAL_IN_SECONDS = 1;
    // updateChatRoomMessage starts at attempt 1 and gives up once the attempt number exceeds this
    // value. A missing message is therefore looked up six times, with five one-second waits in
    // between, before the update is dropped.
    private static final int CHAT_ROOM_MESSAGE_UPDATE_MAX_ATTEMPTS = 5;

    // Private Fields

    private boolean _hasSentLogsOnFirstKicked;

    // Last queue entered successfully, or null when not in a queue. Unlike the sign-in data, its
    // accessors are not synchronized; every use of it in this class happens inside an executor
    // block.
    private QueueData _queueData;
    // Non-null means signed in. It is guarded by the instance lock through the synchronized getter
    // and setter.
    private SignInData _signInData;
    // Last count fetched from the server. It starts at 0 and changes only through
    // setWorkflowsCount.
    private int _workflowsCount;
    // Starts from the value Persistence holds, which setWorkflowsJWTToken keeps in step. Null
    // means a token must be fetched before any workflow call.
    private String _workflowsJWTToken = Persistence.getWorkflowsJWTToken();
    // True while a count fetch is in flight. It is read and written under the lock of
    // workflowsCountUpdateCompletions, so only one fetch runs at a time.
    private boolean isUpdatingWorkflowsCount;
    // True while a token fetch is in flight. It is guarded by the lock of
    // workflowsJWTTokenUpdateCompletions, so concurrent callers share one fetch.
    private boolean isUpdatingWorkflowsJWTToken;

    // Serial queue, so chat message status updates are applied one at a time in arrival order.
    // Each operation stays open until its update is either stored or abandoned.
    private final OperationQueue chatRoomMessageUpdateQueue;
    private final PersistenceObserver persistenceObserver;
    // Completions waiting for the count fetch now in flight. When the fetch ends, all of them are
    // called with the same result and the list is cleared.
    private final List<Completion<Integer>> workflowsCountUpdateCompletions = new ArrayList<>();
    // Completions waiting for the token fetch now in flight. They are handled in the same way as
    // the count completions.
    private final List<Completion<String>> workflowsJWTTokenUpdateCompletions = new ArrayList<>();

    // Public Static Methods

    public static CustomerCoreManager getSharedInstance() {
        // Created on first use under synchronization, so every caller shares one manager.
        return SHARED_INSTANCE.get();
    }

    // Public Fields

    public Customer getCustomer() {
        // The signed-in customer, or null when signed out.
        SignInData signInData = getSignInData();
        return (signInData == null ? null : signInData.customer);
    }

    // Set only after a log upload succeeds, so a failed upload lets a later kick try again.
    protected boolean hasSentLogsOnFirstKicked() {
        return _hasSentLogsOnFirstKicked;
    }

    protected void setHasSentLogsOnFirstKicked(boolean newValue) {
        _hasSentLogsOnFirstKicked = newValue;
    }

    @Override
    public CustomerNetworkInterface getNetworkInterface() {
        // The network manager implements CustomerNetworkInterface itself, so it is returned as is.
        return getNetworkManager();
    }

    protected QueueData getQueueData() {
        return _queueData;
    }

    protected void setQueueData(QueueData newValue) {
        _queueData = newValue;
    }

    protected synchronized SignInData getSignInData() {
        return _signInData;
    }

    // Stores the new sign-in state. On a real change it rechecks the connection so the network
    // manager and the chat syncer follow it. Observers are told only if the customer itself
    // differs, so replacing data whose customer compares equal raises no event.
    protected synchronized void setSignInData(SignInData newValue) {
        SignInData previousValue = _signInData;

        // Equal data means nothing changed: no connection check and no notification.
        if (Utilities.areObjectsEqual(previousValue, newValue)) {
            return;
        }

        _signInData = newValue;

        // checkUserConnectionState posts its work through the executor and reads getSignInData
        // there, so it sees the value just stored.
        checkUserConnectionState();

        Customer newCustomer = (newValue == null ? null : newValue.customer);
        Customer previousCustomer = (previousValue == null ? null : previousValue.customer);
        boolean areCustomersEqual = Utilities.areObjectsEqual(newCustomer, previousCustomer);

        if (!areCustomersEqual) {
            notifyObserversCustomerChanged(newCustomer, previousCustomer);
        }
    }

    public synchronized int getWorkflowsCount() {
        return _workflowsCount;
    }

    // Private, so only a successful fetch changes the count. Observers hear of it only when the
    // value really changes.
    private synchronized void setWorkflowsCount(int newValue) {
        int previousValue = _workflowsCount;

        if (previousValue != newValue) {
            _workflowsCount = newValue;
            notifyObservers(observer -> {
                observer.onWorkflowsCountChanged(this, newValue, previousValue);
            });
        }
    }

    public synchronized String getWorkflowsJWTToken() {
        return _workflowsJWTToken;
    }

    // Keeps the field and Persistence in step. A null value clears both, so the next workflow call
    // fetches a new token.
    private synchronized void setWorkflowsJWTToken(String newValue) {
        String previousValue = _workflowsJWTToken;
        boolean areTokensEqual = Utilities.areObjectsEqual(previousValue, newValue);

        if (!areTokensEqual) {
            _workflowsJWTToken = newValue;
            Persistence.setWorkflowsJWTToken(newValue);
            notifyObservers(observer -> {
                observer.onWorkflowsJWTTokenChanged(this, newValue, previousValue);
            });
        }
    }

    // Lifecycle

    @Override
    protected void finalize() throws Throwable {
        // Undoes the addObserver call made in the constructor.
        Persistence.removeObserver(persistenceObserver);
        super.finalize();
    }

    // Private Methods

    private void notifyObserversAssistanceKicked(AssistanceKickedData data) {
        // Unlike the other notifications, this one is sent on the caller's thread, as it arrives
        // from the network delegate.
        getObservers().notifyObservers(observer -> {
            observer.onAssistanceKicked(this, data);
        });
    }

    private void notifyObserversCustomerChanged(
            Customer newCustomer,
            Customer previousCustomer
    ) {
        // Used only by setSignInData, which has already checked that the customers differ.
        getObservers().notifyObservers(observer -> {
            observer.onCustomerChanged(this, newCustomer, previousCustomer);
        });
    }

    private void notifyObserversCustomerSignedInAgain(Customer customer) {
        // Sent from inside an executor block by signInAgainIfNeeded, after a successful repeat
        // sign-in.
        getObservers().notifyObservers(observer -> {
            observer.onCustomerSignedInAgain(this, customer);
        });
    }

    // Protected Constructors

    protected CustomerCoreManager() {
        // The observer is registered only after both final fields are set, so a callback never
        // finds a half-built manager.
        PersistenceObserver newPersistenceObserver = new PersistenceObserver(this);
        // The queue label includes the runtime class name, so a subclass gets its own label.
        chatRoomMessageUpdateQueue = OperationQueue.newSerialQueue(
                getClass().getSimpleName() + ".chatRoomMessageUpdateQueue"
        );
        persistenceObserver = newPersistenceObserver;
        Persistence.addObserver(persistenceObserver);
    }

    // Queue

    public void enterCompanyGroupQueue(
            String companyCode,
            String groupID,
            String audioRoomID,
            Completion<AssistanceEnterQueueData> completion
    ) {
        // A null expert email makes this a group queue in the log text and in the network request.
        QueueData queueData = new QueueData(companyCode, groupID, null);
        enterCompanyQueue(queueData, audioRoomID, completion);
    }

    public void enterCompanyExpertQueue(
            String companyCode,
            String expertEmail,
            String audioRoomID,
            Completion<AssistanceEnterQueueData> completion
    ) {
        // A null group ID makes this an expert queue addressed by the expert's email.
        QueueData queueData = new QueueData(companyCode, null, expertEmail);
        enterCompanyQueue(queueData, audioRoomID, completion);
    }

    // Logs the attempt and asks the network manager to join the queue. Only on success does it
    // record queueData on the executor, then it passes the server's result to completion. On
    // failure nothing is stored, and the error reaches completion as ENTER_QUEUE_FAILED with the
    // network error kept as its cause.
    protected void enterCompanyQueue(
            QueueData queueData,
            String audioRoomID,
            Completion<AssistanceEnterQueueData> completion
    ) {
        // Captured once, so the network callback can get back onto the same executor.
        final var executor = getExecutor();

        executor.execute(
                (manager) -> {
                    // Computed once, so the start, success and failure log lines all describe the
                    // same queue.
                    String parameters = queueData.newLogParameters();
                    String tag = manager.getLogTag();

                    Logger.logInfo(tag, String.format(
                            Locale.US,
                            "Entering company queue. [%s]",
                            parameters
                    ));

                    manager.getNetworkManager().enterCompanyQueue(
                            queueData.getCompanyCode(),
                            queueData.getGroupID(),
                            queueData.getExpertEmail(),
                            audioRoomID,
                            new Completion<>(
                                    (result) -> {
                                        Logger.logInfo(tag, String.format(
                                                Locale.US,
                                                "Entered company queue. [%s]",
                                                parameters
                                        ));

                                        // State changes go back through the executor, as in the
                                        // other network callbacks here. queueData is set before
                                        // completion runs, so a caller that exits the queue from
                                        // its completion finds data to exit.
                                        executor.execute(
                                                (innerManager) -> {
                                                    innerManager.setQueueData(queueData);
                                                    completion.executeWithResult(result);
                                                },
                                                completion::executeWithError
                                        );
                                    },
                                    (error) -> {
                                        String errorMessage = String.format(
                                                Locale.US,
                                                "Failed to enter company queue. [%s]",
                                                parameters
                                        );

                                        Logger.logError(tag, errorMessage, error);
                                        // The wrapped error keeps the network error as its cause,
                                        // while its message names the queue from the log
                                        // parameters.
                                        completion.executeWithError(ErrorFactory.newError(
                                                ErrorCode.ENTER_QUEUE_FAILED,
                                                errorMessage,
                                                error
                                        ));
                                    }
                            )
                    );
                },
                completion::executeWithError
        );
    }

    public void enterCompanyQueue(
            String companyCode,
            String audioRoomID,
            Completion<AssistanceEnterQueueData> completion
    ) {
        // Neither a group nor an expert: the plain company queue.
        QueueData queueData = new QueueData(companyCode, null, null);
        enterCompanyQueue(queueData, audioRoomID, completion);
    }

    // Completion takes no error. It runs on the background queue when the queue has been left,
    // when there was no queue to leave, and when the executor reports an error.
    public void exitCompanyQueue(Block completion) {
        Block backgroundBlock = () -> {
            Blocks.executeBlock(completion, OperationQueue.getBackgroundQueue());
        };
        // The failure path drops the error and runs the same background completion.
        FailureBlock backgroundFailureBlock = Blocks.wrapInFailureBlock(backgroundBlock);
        var executor = getExecutor();

        executor.execute(
                (manager) -> {
                    QueueData queueData = manager.getQueueData();

                    // Not in a queue: finish without any network call.
                    if (queueData == null) {
                        backgroundBlock.execute();
                        return;
                    }

                    String parameters = queueData.newLogParameters();
                    String tag = manager.getLogTag();

                    Logger.logInfo(tag, String.format(
                            Locale.US,
                            "Exiting company queue. [%s]",
                            parameters
                    ));

                    manager.getNetworkManager().exitCompanyQueue(
                            () -> {
                                Logger.logInfo(tag, String.format(
                                        Locale.US,
                                        "Exited company queue. [%s]",
                                        parameters
                                ));

                                executor.execute(
                                        (innerManager) -> {
                                            // The stored queue is cleared before completion runs,
                                            // so a new enterCompanyQueue from the completion
                                            // doesn't race the clear.
                                            innerManager.setQueueData(null);
                                            backgroundBlock.execute();
                                        },
                                        backgroundFailureBlock
                                );
                            }
                    );
                },
                backgroundFailureBlock
        );
    }

    // Room made of the default company and the default customer, or null when either is missing.
    // The cast tells the compiler which ifLet overload and result type the outer call uses.
    private ChatRoomMessage.RoomID newDefaultRoomID() {
        return Utilities.ifLet(
                Persistence.getDefaultCompany(),
                (Utilities.IfLetGetBlock<Company, ChatRoomMessage.RoomID>) company -> Utilities.ifLet(
                        Persistence.getDefaultCustomer(),
                        customer -> { return new ChatRoomMessage.RoomID(company.code, customer.code); }
                )
        );
    }

    // Builds a workflow execution message for the default room, saves it to the local chat store,
    // and hands a copy of the built message to completion. This method itself makes no network
    // manager call.
    public void sendChatRoomWorkflowExecutionMessage(ChatRoomMessage.WorkflowExecution message, Completion<ChatRoomMessage> completion) {
        ChatRoomMessage.RoomID roomID = newDefaultRoomID();

        // Without a default company and customer there is no room to store into, so the caller
        // gets CHAT_ROOM_ERROR.
        if (roomID == null) {
            Logger.logError(getLogTag(), "Failed to send workflow execution message: missing roomID.");
            Blocks.executeCompletion(completion, ErrorFactory.newError(
                    ErrorCode.CHAT_ROOM_ERROR,
                    "RoomID is missing."
            ));
            return;
        }

        // One timestamp serves both the message date and its unique ID, so the two agree.
        Date now = new Date();
        var mutableChatRoomMessage = ChatRoomMutableMessage.newWorkflowExecutionMessage(message);
        mutableChatRoomMessage.setDate(now);
        // The recipient is the company code, the same company half that the room ID carries.
        mutableChatRoomMessage.setRecipient(roomID.companyCode);
        mutableChatRoomMessage.setRoomID(roomID);
        mutableChatRoomMessage.setUniqueID(ChatRoomMessage.newUniqueID(now));

        // Converting to the store's OldChatMessage form may return null. In that case nothing is
        // stored and the caller gets CHAT_ROOM_ERROR.
        Utilities.ifLet(
                OldChatMessage.newOldChatMessageFromChatRoomMessage(
                        mutableChatRoomMessage,
                        false
                ),
                chatMessage -> {
                    ChatRoomsStore.insertMessage(
                            chatMessage,
                            () -> Blocks.executeCompletion(
                                    completion,
                                    mutableChatRoomMessage.copy()
                            )
                    );
                },
                () -> {
                    Blocks.executeCompletion(completion, ErrorFactory.newError(
                            ErrorCode.CHAT_ROOM_ERROR,
                            "Failed to prepare chat workflow execution message."
                    ));
                }
        );
    }

    // Applies a status update to a stored message, and retries while the message isn't in the
    // store. finishBlock runs on both outcomes and closes the queue operation. completion runs
    // only when the status was actually saved.
    private void updateChatRoomMessage(
            ChatRoomMessageUpdate chatRoomMessageUpdate,
            int updateAttempt,
            Block completion,
            Block finishBlock
    ) {
        String chatMessageID = chatRoomMessageUpdate.getChatMessageID();
        String tag = getLogTag();
        ChatRoomMessage.Status status = chatRoomMessageUpdate.getStatus();

        Logger.logInfo(tag, String.format(
                Locale.US,
                "Updating chat message status. [identifier = '%s'; status = '%s']",
                chatMessageID,
                status.networkValue
        ));

        // Re-read on every attempt, so a message that lands in the store between tries is picked
        // up.
        OldChatMessage chatMessage = ChatRoomsStore.loadMessageWithID(chatMessageID);

        if (chatMessage != null) {
            // The network status is mapped to the stored message's own state form before saving.
            chatMessage.setState(OldChatMessage.oldChatMessageStateFromChatRoomMessageStatus(status));

            ChatRoomsStore.insertMessage(
                    chatMessage,
                    () -> {
                        Logger.logInfo(tag, String.format(
                                Locale.US,
                                "Chat message status updated. [identifier = '%s'; status = '%s']",
                                chatMessageID,
                                status.networkValue
                        ));

                        // The caller's completion runs before finishBlock, so the next queued
                        // update doesn't start before this one is acknowledged.
                        completion.execute();
                        finishBlock.execute();
                    }
            );

            return;
        }

        // Attempts start at 1, so with a maximum of 5 the sixth failed lookup ends up here.
        // completion is skipped and only finishBlock runs.
        if (updateAttempt > CHAT_ROOM_MESSAGE_UPDATE_MAX_ATTEMPTS) {
            Logger.logError(tag, String.format(
                    Locale.US,
                    "Failed to update chat message status: message not found in store; aborting. [identifier = '%s']",
                    chatMessageID
            ));

            finishBlock.execute();

            return;
        }

        int delaySeconds = CHAT_ROOM_MESSAGE_UPDATE_ATTEMPT_TIME_INTERVAL_IN_SECONDS;

        Logger.logWarning(tag, String.format(
                Locale.US,
                "Failed to update chat message status: message not found in store; retrying after a delay. [identifier = '%s'; delaySeconds = '%s']",
                chatMessageID,
                delaySeconds
        ));

        var executor = getExecutor();

        // Waits on the main handler, then goes back through the executor with the next attempt
        // number. A delay of 1 second becomes 1000 ms.
        Handlers.runOnMainHandler(
                () -> {
                    executor.execute(
                            (CustomerCoreManager manager) -> {
                                manager.updateChatRoomMessage(
                                        chatRoomMessageUpdate,
                                        updateAttempt + 1,
                                        completion,
                                        finishBlock
                                );
                            }
                    );
                },
                delaySeconds * 1000L
        );
    }

    // Lifecycle Overrides

    @Override
    protected void checkUserConnectionState() {
        // Connected means signed in with the connection not flagged as lost. The network manager
        // is told in both cases, and the chat syncer runs only while connected.
        getExecutor().execute((CustomerCoreManager manager) -> {
            boolean isUserConnected = ((manager.getSignInData() != null) && !manager.isUserConnectionLost());
            manager.getNetworkManager().setUserConnected(isUserConnected);

            if (isUserConnected) {
                ChatRoomsSyncer.start();
            } else {
                ChatRoomsSyncer.stop();
            }
        });
    }

    @Override
    protected void setUserConnectionLostIfSignedIn() {
        // Only a signed-in user can lose the connection; when signed out, the flag is left as it
        // is.
        getExecutor().execute((CustomerCoreManager manager) -> {
            if (manager.getSignInData() != null) {
                manager.setUserConnectionLost(true);
            }
        });
    }

    // Uploads the current log file after a kick, until one upload succeeds. A missing customer,
    // code, web token or log file ends the attempt quietly, with no error and no flag change.
    protected void sendLogsOnFirstKickedIfNeeded() {
        final var executor = getExecutor();

        executor.execute((CustomerCoreManager manager) -> {
            if (manager.hasSentLogsOnFirstKicked()) {
                return;
            }

            Customer customer = manager.getCustomer();

            if (customer == null) {
                return;
            }

            String customerCode = customer.code;

            // The customer code and web token are the credentials the upload call needs, so an
            // empty value of either skips it.
            if (Strings.isNullOrEmptyString(customerCode)) {
                return;
            }

            String customerWebToken = customer.webToken;

            if (Strings.isNullOrEmptyString(customerWebToken)) {
                return;
            }

            File file = Logger.getCurrentFile();

            if (file == null) {
                return;
            }

            String tag = manager.getLogTag();

            manager.getNetworkManager().sendLogs(
                    customerCode,
                    customerWebToken,
                    Collections.singletonList(file),
                    new SimpleCompletion(
                            () -> {
                                // The flag is set through the executor and only on success, so a
                                // failed upload is retried on the next kick.
                                executor.execute((innerManager) -> {
                                    innerManager.setHasSentLogsOnFirstKicked(true);
                                });
                                Logger.logInfo(tag, "Sent logs on kicked.");
                            },
                            (error) -> {
                                Logger.logError(tag, "Failed to send logs on kicked.", error);
                            }
                    )
            );
        });
    }

    // Password Recovery

    public void requestPasswordRecovery(String email, SimpleCompletion completion) {
        // A successful network call is passed on to completion.execute; executor errors go to its
        // error path.
        getExecutor().execute(
                (CustomerCoreManager manager) -> manager.getNetworkManager().requestPasswordRecovery(email, completion::execute),
                completion::executeWithError
        );
    }

    // Sign In

    public void signIn(
            Customer customer,
            boolean isMarketingAccepted,
            Completion<Customer> completion
    ) {
        // The public sign-in never fails because a customer is already signed in; the new sign-in
        // replaces the stored data.
        SignInData signInData = new SignInData(customer, isMarketingAccepted);
        signIn(signInData, false, completion);
    }

    // Connects if needed, signs in through the network manager, and on success stores the new
    // SignInData before calling completion. Every failure, whether connect, executor, already
    // signed in or network, reaches completion's error path. Network failures are wrapped as
    // SIGN_IN_FAILED.
    protected void signIn(
            SignInData signInData,
            boolean failIfAlreadySignedIn,
            Completion<Customer> completion
    ) {
        final var executor = getExecutor();

        connectIfNeeded(new SimpleCompletion(
                () -> executor.execute(
                        (manager) -> {
                            String tag = manager.getLogTag();

                            // With this flag set, an existing sign-in ends with SIGN_IN_FAILED and
                            // the network is never called.
                            if (failIfAlreadySignedIn) {
                                SignInData currentSignInData = manager.getSignInData();

                                if (currentSignInData != null) {
                                    Customer signedInCustomer = currentSignInData.customer;

                                    Logger.logWarning(tag, String.format(
                                            Locale.US,
                                            "Already signed in; you must first sign out the current customer. [customerCode = '%s'; isGuest = '%s']",
                                            signedInCustomer.code,
                                            signedInCustomer.isGuest
                                    ));

                                    completion.executeWithError(ErrorFactory.newError(
                                            ErrorCode.SIGN_IN_FAILED,
                                            "Already signed in."
                                    ));

                                    return;
                                }
                            }

                            // The request sends the caller's customer, while the stored data keeps
                            // the customer the server returns.
                            Customer customer = signInData.customer;
                            boolean isMarketingAccepted = signInData.isMarketingAccepted;

                            manager.getNetworkManager().signIn(
                                    customer,
                                    isMarketingAccepted,
                                    new Completion<>(
                                            (signedInCustomer) -> {
                                                Logger.logInfo(tag, String.format(
                                                        Locale.US,
                                                        "Signed in. [customerCode = '%s'; isGuest = '%s']",
                                                        signedInCustomer.code,
                                                        signedInCustomer.isGuest
                                                ));

                                                executor.execute(
                                                        (innerManager) -> {
                                                            // Stored with the server's customer and the caller's
                                                            // marketing choice. The lost-connection flag is then
                                                            // cleared and completion gets the signed-in
                                                            // customer.
                                                            innerManager.setSignInData(new SignInData(signedInCustomer, isMarketingAccepted));
                                                            innerManager.setUserConnectionLost(false);

                                                            completion.executeWithResult(signedInCustomer);
                                                        },
                                                        completion::executeWithError
                                                );
                                            },
                                            (error) -> {
                                                // The log and error name the customer as it was
                                                // sent, not a server version.
                                                String errorMessage = String.format(
                                                        Locale.US,
                                                        "Failed to sign in. [customerCode = '%s'; isGuest = '%s']",
                                                        customer.code,
                                                        customer.isGuest
                                                );

                                                Logger.logError(tag, errorMessage, error);

                                                completion.executeWithError(ErrorFactory.newError(
                                                        ErrorCode.SIGN_IN_FAILED,
                                                        errorMessage,
                                                        error
                                                ));
                                            }
                                    )
                            );
                        },
                        completion::executeWithError
                ),
                completion::executeWithError
        ));
    }

    @Override
    protected void signInAgainIfNeeded() {
        // Repeats the last sign-in with the stored data, which holds the customer from that
        // earlier sign-in. Success tells observers. Failure clears the data and the
        // lost-connection flag, which signs the customer out locally without a network sign-out.
        Executor<CustomerCoreManager> executor = getExecutor();

        executor.execute((CustomerCoreManager manager) -> {
            SignInData signInData = manager.getSignInData();

            if (signInData == null) {
                return;
            }

            // failIfAlreadySignedIn must be false here, because the stored data is still present
            // while signing in again.
            manager.signIn(
                    signInData,
                    false,
                    new Completion<>(
                            (customer) -> {
                                executor.execute((innerManager) -> {
                                    innerManager.notifyObserversCustomerSignedInAgain(customer);
                                });
                            },
                            (error) -> {
                                executor.execute((innerManager) -> {
                                    innerManager.setSignInData(null);
                                    innerManager.setUserConnectionLost(false);
                                });
                            }
                    )
            );
        });
    }

    // Public Methods

    public void signInAsNewGuest(boolean isMarketingAccepted, Completion<Customer> completion) {
        // A blank Customer flagged as guest. signIn then stores whatever customer the server
        // returns for it.
        var customer = new Customer();
        customer.isGuest = true;
        signIn(customer, isMarketingAccepted, completion);
    }

    // Sign Out

    public void signOut(boolean forBackground, SimpleCompletion completion) {
        // The public sign-out always goes through the network.
        signOut(forBackground, false, completion);
    }

    // Signs out the current customer, over the network unless skipNetwork is set, then clears the
    // sign-in data and disconnects. completion succeeds at once when nobody is signed in. Network
    // and executor failures reach completion as SIGN_OUT_FAILED.
    protected void signOut(
            boolean forBackground,
            boolean skipNetwork,
            SimpleCompletion completion
    ) {
        final var executor = getExecutor();

        executor.execute(
                (CustomerCoreManager manager) -> {
                    String tag = manager.getLogTag();
                    SignInData signInData = manager.getSignInData();

                    if (signInData == null) {
                        Logger.logInfo(tag, "No customer to sign out.");
                        completion.execute();
                        return;
                    }

                    // Captured now, so the log lines still name the customer after the data is
                    // cleared.
                    String customerCode = signInData.customer.code;

                    FailureBlock signOutFailure = (error) -> {
                        String errorMessage = String.format(
                                Locale.US,
                                "Failed to sign out. [customerCode = '%s']",
                                customerCode
                        );

                        Logger.logError(tag, errorMessage, error);
                        completion.executeWithError(ErrorFactory.newError(
                                ErrorCode.SIGN_OUT_FAILED,
                                errorMessage,
                                error
                        ));
                    };

                    // Clears the sign-in, then disconnects. completion runs once the disconnect
                    // finishes, whatever its result, since that result is ignored.
                    Block signedOutBlock = () -> {
                        Logger.logInfo(tag, String.format(
                                Locale.US,
                                "Signed out. [customerCode = '%s']",
                                customerCode
                        ));

                        executor.execute(
                                (innerManager) -> {
                                    innerManager.setSignInData(null);
                                    innerManager.disconnectIfNeeded(new SimpleCompletion(
                                            (disconnectCompleted, disconnectError) -> {
                                                completion.execute();
                                            }
                                    ));
                                },
                                signOutFailure
                        );
                    };

                    // skipNetwork clears local state only, with no server request; onUserKicked
                    // uses it that way.
                    if (skipNetwork) {
                        signedOutBlock.execute();
                    } else {
                        manager.getNetworkManager().signOut(
                                forBackground,
                                new SimpleCompletion(
                                        signedOutBlock,
                                        signOutFailure
                                )
                        );
                    }
                },
                completion::executeWithError
        );
    }

    @Override
    protected void signOutForBackgroundState(SimpleCompletion completion) {
        // A background sign-out passes forBackground as true to the network manager.
        signOut(true, completion);
    }

    @Override
    protected void signOutForServerHostChange(SimpleCompletion completion) {
        // A server host change signs out with forBackground false and still goes through the
        // network.
        signOut(false, completion);
    }

    // Sign Up

    public void signUpWithEmail(
            String firstName,
            String lastName,
            String email,
            String password,
            boolean isMarketingAccepted,
            Completion<Customer> completion
    ) {
        // Connects first, like signIn, then hands completion straight to the network manager. No
        // SignInData is stored here.
        var executor = getExecutor();

        connectIfNeeded(new SimpleCompletion(
                () -> executor.execute(
                        (manager) -> {
                            manager.getNetworkManager().signUpWithEmail(
                                    firstName,
                                    lastName,
                                    email,
                                    password,
                                    isMarketingAccepted,
                                    completion
                            );
                        },
                        completion::executeWithError
                ),
                completion::executeWithError
        ));
    }

    public void signUpWithSMSCode(
            String phoneNumber,
            String code,
            boolean isMarketingAccepted,
            Completion<Customer> completion
    ) {
        // Same flow as signUpWithEmail: connect, then pass the phone number and SMS code with the
        // caller's completion.
        var executor = getExecutor();

        connectIfNeeded(new SimpleCompletion(
                () -> executor.execute(
                        (manager) -> {
                            manager.getNetworkManager().signUpWithSMSCode(
                                    phoneNumber,
                                    code,
                                    isMarketingAccepted,
                                    completion
                            );
                        },
                        completion::executeWithError
                ),
                completion::executeWithError
        ));
    }

    public void signUpWithSocial(
            String token,
            boolean isMarketingAccepted,
            Completion<Customer> completion
    ) {
        // Same flow again, with a social token as the credential.
        var executor = getExecutor();

        connectIfNeeded(new SimpleCompletion(
                () -> executor.execute(
                        (manager) -> {
                            manager.getNetworkManager().signUpWithSocial(
                                    token,
                                    isMarketingAccepted,
                                    completion
                            );
                        },
                        completion::executeWithError
                ),
                completion::executeWithError
        ));
    }

    // Workflows

    public void checkWorkflowExecutionExistence(
            String executionID,
            Completion<Boolean> completion
    ) {
        // Starts with the cached token; a null token leads to a fetch first.
        checkWorkflowExecutionExistence(getWorkflowsJWTToken(), executionID, completion);
    }

    // Runs the check with the given token. A null token fetches one first and calls back in with
    // it. An expired or badly signed token calls back in with null, which fetches a new token and
    // retries. Other errors and failed token fetches go to completion.
    private void checkWorkflowExecutionExistence(
            String workflowsJWTToken,
            String executionID,
            Completion<Boolean> completion
    ) {
        if (workflowsJWTToken == null) {
            updateWorkflowsJWTToken(new Completion<String>(
                    (token) -> checkWorkflowExecutionExistence(
                            token,
                            executionID,
                            completion
                    ),
                    completion::executeWithError
            ));

            return;
        }

        getNetworkManager().checkWorkflowExecutionExistence(
                workflowsJWTToken,
                executionID,
                new Completion<>(
                        completion::executeWithResult,
                        (error) -> {
                            // Renewal passes null, not the old token, so the next pass goes
                            // through updateWorkflowsJWTToken.
                            if (shouldRenewWorkflowsJWTToken(error)) {
                                checkWorkflowExecutionExistence(null, executionID, completion);
                            } else {
                                completion.executeWithError(error);
                            }
                        }
                )
        );
    }

    public void checkWorkflowExistence(String workflowID, Completion<Boolean> completion) {
        // Same pattern as checkWorkflowExecutionExistence, but keyed by workflow ID.
        checkWorkflowExistence(getWorkflowsJWTToken(), workflowID, completion);
    }

    // Null token: fetch, then retry with it. Token errors: retry with null, which fetches again.
    // Everything else: completion's error path.
    private void checkWorkflowExistence(
            String workflowsJWTToken,
            String workflowID,
            Completion<Boolean> completion
    ) {
        if (workflowsJWTToken == null) {
            updateWorkflowsJWTToken(new Completion<String>(
                    (token) -> checkWorkflowExistence(
                            token,
                            workflowID,
                            completion
                    ),
                    completion::executeWithError
            ));

            return;
        }

        getNetworkManager().checkWorkflowExistence(
                workflowsJWTToken,
                workflowID,
                new Completion<>(
                        completion::executeWithResult,
                        (error) -> {
                            if (shouldRenewWorkflowsJWTToken(error)) {
                                checkWorkflowExistence(null, workflowID, completion);
                            } else {
                                completion.executeWithError(error);
                            }
                        }
                )
        );
    }

    public void fetchWorkflowExecution(
            String executionID,
            Completion<ChatRoomMessage.WorkflowExecution> completion
    ) {
        // Uses the cached token, which may be null and then leads to a fetch.
        fetchWorkflowExecution(getWorkflowsJWTToken(), executionID, completion);
    }

    // Fetches one execution with the same token rules as the existence checks: fetch on null,
    // renew on an expired or badly signed token, pass other errors on.
    private void fetchWorkflowExecution(
            String workflowsJWTToken,
            String executionID,
            Completion<ChatRoomMessage.WorkflowExecution> completion
    ) {
        if (workflowsJWTToken == null) {
            updateWorkflowsJWTToken(new Completion<String>(
                    (token) -> fetchWorkflowExecution(token, executionID, completion),
                    completion::executeWithError
            ));

            return;
        }

        getNetworkManager().fetchWorkflowExecution(
                workflowsJWTToken,
                executionID,
                new Completion<>(
                        completion::executeWithResult,
                        (error) -> {
                            if (shouldRenewWorkflowsJWTToken(error)) {
                                fetchWorkflowExecution(null, executionID, completion);
                            } else {
                                completion.executeWithError(error);
                            }
                        }
                )
        );
    }

    // Takes the waiting completions and clears the in-flight flag under the list's lock, then
    // calls them outside it. A completion that calls updateWorkflowsCount again therefore starts a
    // new fetch instead of joining the finished one.
    private void onUpdateWorkflowsCountCompleted(
            BlockWithObject<Completion<Integer>> block
    ) {
        List<Completion<Integer>> completions;

        synchronized (workflowsCountUpdateCompletions) {
            completions = new ArrayList<>(workflowsCountUpdateCompletions);
            workflowsCountUpdateCompletions.clear();
            isUpdatingWorkflowsCount = false;
        }

        for (var completion : completions) {
            block.execute(completion);
        }
    }

    // A token error refreshes the token and reruns the count fetch. isUpdatingWorkflowsCount stays
    // true meanwhile, so new callers keep joining the same wait. A failed refresh, or any other
    // error, goes to every waiting completion.
    private void onUpdateWorkflowsCountFailed(Throwable error) {
        if (shouldRenewWorkflowsJWTToken(error)) {
            updateWorkflowsJWTToken(new Completion<String>(
                    this::updateWorkflowsCount,
                    (innerError) -> {
                        onUpdateWorkflowsCountCompleted(
                                (completion) -> completion.executeWithError(innerError)
                        );
                    }
            ));

            return;
        }

        onUpdateWorkflowsCountCompleted((completion) -> completion.executeWithError(error));
    }

    // The count is stored first, so getWorkflowsCount and the observers already agree when the
    // completions run.
    private void onUpdateWorkflowsCountSucceeded(int newValue) {
        setWorkflowsCount(newValue);
        onUpdateWorkflowsCountCompleted((completion) -> completion.executeWithResult(newValue));
    }

    // Same hand-off as for the count: copy and clear under the lock, then call each completion
    // outside it.
    private void onUpdateWorkflowsJWTTokenCompleted(
            BlockWithObject<Completion<String>> block
    ) {
        List<Completion<String>> completions;

        synchronized (workflowsJWTTokenUpdateCompletions) {
            completions = new ArrayList<>(workflowsJWTTokenUpdateCompletions);
            workflowsJWTTokenUpdateCompletions.clear();
            isUpdatingWorkflowsJWTToken = false;
        }

        for (var completion : completions) {
            block.execute(completion);
        }
    }

    // Token failures are not retried here; every waiter gets the same error.
    private void onUpdateWorkflowsJWTTokenFailed(Throwable error) {
        onUpdateWorkflowsJWTTokenCompleted((completion) -> completion.executeWithError(error));
    }

    // Stored and persisted before the waiters run, so a waiter that reads getWorkflowsJWTToken
    // sees the new value.
    private void onUpdateWorkflowsJWTTokenSucceeded(String newValue) {
        setWorkflowsJWTToken(newValue);
        onUpdateWorkflowsJWTTokenCompleted((completion) -> completion.executeWithResult(newValue));
    }

    // True only for an Error from the network error domain whose code is expired or invalid
    // signature. Any other Throwable returns false, and so does an Error from another domain.
    private boolean shouldRenewWorkflowsJWTToken(Throwable error) {
        var castError = Utilities.filterByType(error, Error.class);

        if (castError == null) {
            return false;
        }

        // These codes come from the network package's ErrorCode, not the core one imported above.
        for (var code : EnumSet.of(
                com.dorvano.network.errors.ErrorCode.WORKFLOWS_JWT_TOKEN_EXPIRED,
                com.dorvano.network.errors.ErrorCode.WORKFLOWS_JWT_TOKEN_INVALID_SIGNATURE
        )) {
            if (castError.checkAgainst(com.dorvano.network.errors.ErrorFactory.DOMAIN, code.getValue())) {
                return true;
            }
        }

        return false;
    }

    // Merges concurrent requests. Each completion joins the waiting list, and only a caller that
    // finds no fetch running starts one. A null completion still starts a fetch if none is
    // running. For example, two calls made during a running fetch add no request; all three
    // callers get the same count.
    public void updateWorkflowsCount(Completion<Integer> completion) {
        synchronized (workflowsCountUpdateCompletions) {
            if (completion != null) {
                workflowsCountUpdateCompletions.add(completion);
            }

            if (isUpdatingWorkflowsCount) {
                return;
            }

            isUpdatingWorkflowsCount = true;
        }

        // Runs outside the lock, with the cached token, which may be null and then leads to a
        // token fetch.
        updateWorkflowsCount(getWorkflowsJWTToken());
    }

    private void updateWorkflowsCount(
            String workflowsJWTToken
    ) {
        // With no token, fetch one and come back here through the String overload. A failed token
        // fetch ends the count update with that error.
        if (workflowsJWTToken == null) {
            updateWorkflowsJWTToken(new Completion<String>(
                    this::updateWorkflowsCount,
                    this::onUpdateWorkflowsCountFailed
            ));
            return;
        }

        Logger.logInfo(this, "Updating workflows count.");

        getNetworkManager().fetchWorkflowsCount(
                workflowsJWTToken,
                new Completion<>(
                        (value) -> {
                            Logger.logInfo(this, String.format(
                                    Locale.US,
                                    "Workflows count updated. [count = '%s']",
                                    value
                            ));

                            onUpdateWorkflowsCountSucceeded(value);
                        },
                        (error) -> {
                            Logger.logError(this, "Failed to update workflows count.", error);
                            onUpdateWorkflowsCountFailed(error);
                        }
                )
        );
    }

    // Fetches a token for the default customer and company. It needs both, plus the customer's web
    // token; otherwise it fails every waiter with MISSING_DATA and makes no network call.
    private void updateWorkflowsJWTToken() {
        Company company = Persistence.getDefaultCompany();

        if (company == null) {
            onUpdateWorkflowsJWTTokenFailed(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA,
                    "Failed to update workflows JWT token: missing company."
            ));
            return;
        }

        Customer customer = Persistence.getDefaultCustomer();

        if (customer == null) {
            onUpdateWorkflowsJWTTokenFailed(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA,
                    "Failed to update workflows JWT token: missing customer."
            ));
            return;
        }

        String customerWebToken = customer.webToken;

        if (Strings.isNullOrEmptyString(customerWebToken)) {
            onUpdateWorkflowsJWTTokenFailed(ErrorFactory.newError(
                    ErrorCode.MISSING_DATA,
                    "Failed to update workflows JWT token: missing customer webToken."
            ));
            return;
        }

        Logger.logInfo(this, "Updating workflows JWT token.");

        // The customer code and web token act as credentials, and the company code picks the
        // company the token is for.
        getNetworkManager().fetchWorkflowsJWTToken(
                customer.code,
                customerWebToken,
                company.code,
                new Completion<>(
                        (value) -> {
                            Logger.logInfo(this, "Workflows JWT token updated.");

                            onUpdateWorkflowsJWTTokenSucceeded(value);
                        },
                        (error) -> {
                            Logger.logError(this, "Failed to update workflows JWT token.", error);
                            onUpdateWorkflowsJWTTokenFailed(error);
                        }
                )
        );
    }

    // Same merging as updateWorkflowsCount: one fetch in flight, and every completion gets its
    // result. The workflow queries and the count update all share this one fetch.
    public void updateWorkflowsJWTToken(Completion<String> completion) {
        synchronized (workflowsJWTTokenUpdateCompletions) {
            if (completion != null) {
                workflowsJWTTokenUpdateCompletions.add(completion);
            }

            if (isUpdatingWorkflowsJWTToken) {
                return;
            }

            isUpdatingWorkflowsJWTToken = true;
        }

        updateWorkflowsJWTToken();
    }

    // Protected Classes Overrides

    @Override
    protected BackgroundStateObserver<CustomerCoreManager> newBackgroundStateObserver() {
        return new BackgroundStateObserver<>(this);
    }

    @Override
    protected Executor<CustomerCoreManager> newExecutor() {
        return new Executor<>(this);
    }

    @Override
    protected IristickObserver<CustomerCoreManager> newIristickObserver() {
        return new IristickObserver<>(this);
    }

    @Override
    protected CustomerNetworkManager newNetworkManager(Uri serverHostURL) {
        // The manager passes itself in here, which is how the delegate callbacks below reach this
        // object.
        return new CustomerNetworkManager(serverHostURL, this);
    }

    @Override
    protected NetworkManagerStateObserver<CustomerCoreManager> newNetworkManagerStateObserver() {
        return new NetworkManagerStateObserver<>(this);
    }

    @Override
    protected ObserversController<Observer> newObservers() {
        // Typed on this class's Observer, so notifyObservers can call the customer-specific
        // callbacks.
        return new ObserversController<>();
    }

    // Network Delegate Overrides

    @Override
    public void onAssistanceKicked(CustomerNetworkManager manager, AssistanceKickedData data) {
        // Observers hear of the kick at once; the sign-out after a kick happens separately, in
        // onUserKicked.
        notifyObserversAssistanceKicked(data);
    }

    @Override
    public void onAssistanceMeetingStarted(CustomerNetworkManager manager, String meetingID) {
        // Passed on only when an assistance delegate is set; otherwise the event is ignored.
        Utilities.ifLet(getAssistanceDelegate(), delegate -> delegate.onRemoteMeetingStarted(meetingID));
    }

    @Override
    public void onAssistanceMeetingStopped(CustomerNetworkManager manager) {
        Utilities.ifLet(getAssistanceDelegate(), AssistanceDelegate::onRemoteMeetingStopped);
    }

    @Override
    public void onAssistanceMessageReceived(
            CustomerNetworkManager manager,
            AssistanceIncomingProtocolMessage message
    ) {
        JSONObject content = message.content;
        String subtype = JSON.getString(content, "subtype");

        // A reconnect request is echoed back to its sender, but only while in a queue; other
        // subtypes go to the shared handling. A content with no subtype goes there as well.
        if ("reconnect".equals(subtype)) {
            getExecutor().execute((innerManager) -> {
                // Outside a queue the request is ignored.
                if (innerManager.getQueueData() == null) {
                    return;
                }

                String sender = message.sender;

                Logger.logDebug(innerManager.getLogTag(), String.format(
                        Locale.US,
                        "Answering reconnect request. [sender = '%s']",
                        sender
                ));

                // The reply sends the same content back to the sender, through the network manager
                // that delivered the message.
                manager.sendAssistanceProtocolMessage(
                        new AssistanceOutgoingProtocolMessage(sender, content),
                        null
                );
            });

            return;
        }

        super.onAssistanceMessageReceived(manager, message);
    }

    @Override
    public void onAssistancePaused(CustomerNetworkManager manager) {
        // Ignored when no assistance delegate is set.
        Utilities.ifLet(getAssistanceDelegate(), AssistanceDelegate::onRemotePause);
    }

    @Override
    public void onAssistanceStopped(
            CustomerNetworkManager manager,
            CustomerAssistanceStoppedData data
    ) {
        // The delegate learns whether the stop came from a connection failure.
        Utilities.ifLet(getAssistanceDelegate(), delegate -> delegate.onRemoteClose(data.hasConnectionFailed));
    }

    @Override
    public void onChatRoomMessageReceived(
            CustomerNetworkManager manager,
            ChatRoomMessageReceivedData data,
            Block completion
    ) {
        // Incoming messages are not stored while no customer is signed in or its code is empty.
        Customer customer = getCustomer();

        if (customer == null) {
            return;
        }

        String customerCode = customer.code;

        if (Strings.isEmptyString(customerCode)) {
            return;
        }

        ChatRoomMutableMessage mutableChatRoomMessage = data.getChatMessage().mutableCopy();
        // The stored room uses the local customer's code and keeps the incoming company code. For
        // example, a room for company C1 becomes C1 paired with the signed-in customer's code.
        mutableChatRoomMessage.setRoomID(new ChatRoomMessage.RoomID(mutableChatRoomMessage.getRoomID().companyCode, customerCode));

        boolean shouldHandleAsNotification = data.shouldHandleAsNotification();
        String companyName = data.getCompanyName();
        Executor<CustomerCoreManager> executor = getExecutor();

        // completion first, then observers are told on the executor, with the rewritten message,
        // the company name and the notification flag.
        Block onCompleted = () -> {
            completion.execute();
            executor.execute(innerManager -> {
                innerManager.notifyObserversChatRoomMessageReceived(
                        mutableChatRoomMessage,
                        companyName,
                        shouldHandleAsNotification
                );
            });
        };

        // WRITING messages skip the store and go straight to completion and the observers.
        if (mutableChatRoomMessage.getType() == ChatRoomMessage.Type.WRITING) {
            onCompleted.execute();
            return;
        }

        OldChatMessage chatMessage = OldChatMessage.newOldChatMessageFromChatRoomMessage(
                mutableChatRoomMessage,
                false
        );

        if (chatMessage != null) {
            // The insert runs onCompleted, so observers hear of the message only once it is
            // stored.
            ChatRoomsStore.insertMessage(chatMessage, onCompleted);
        }
    }

    @Override
    public void onChatRoomMessageUpdated(
            CustomerNetworkManager manager,
            ChatRoomMessageUpdate chatRoomMessageUpdate,
            Block completion
    ) {
        // The operation's body needs a handle to the operation in order to finish it, and that
        // handle doesn't exist until the constructor returns. The hook is filled right after
        // creation and emptied when the operation completes, which drops the reference.
        Hook<AsynchronousBlockOperation> hook = new Hook<>();
        var operation = new AsynchronousBlockOperation(() -> {
            // Starts at attempt 1. The operation stays unfinished through any retries, so later
            // updates on the serial queue wait behind it.
            updateChatRoomMessage(
                    chatRoomMessageUpdate,
                    1,
                    completion,
                    () -> {
                        AsynchronousBlockOperation.finishOperation(hook.get());
                    }
            );
        });

        hook.set(operation);
        operation.setCompletion(() -> {
            hook.set(null);
        });

        chatRoomMessageUpdateQueue.addOperation(operation);
    }

    @Override
    public void onUserKicked(CustomerNetworkManager manager) {
        // Uploads logs if that hasn't been done yet, then signs out locally with skipNetwork. The
        // SimpleCompletion is also given a block that runs the base class's kicked handling.
        getExecutor().execute(innerManager -> {
            // Called before the sign-out, since the upload needs the signed-in customer's code and
            // web token.
            innerManager.sendLogsOnFirstKickedIfNeeded();
            String tag = innerManager.getLogTag();
            Block success = () -> {
                Logger.logInfo(tag, "Signed out on kicked.");
            };
            FailureBlock failure = (error) -> {
                Logger.logError(tag, "Failed to sign out on kicked.", error);
            };
            Block defaultImplementation = () -> {
                super.onUserKicked(manager);
            };
            innerManager.signOut(false, true, new SimpleCompletion(
                    success,
                    failure,
                    defaultImplementation
            ));
        });
    }

}
