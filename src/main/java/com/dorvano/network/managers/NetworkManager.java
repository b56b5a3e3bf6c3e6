/*
 * Base for a client's network layer that keeps a connection state machine in step with a socket
 * controller and turns socket events into delegate callbacks. Each outgoing request is posted to
 * the subclass-supplied executor, which hands the block the manager and routes failures to the
 * caller's completion. The socket emitter then sends the request. Connection machine callbacks
 * open, close or wait on the socket, while socket observer callbacks push the machine into
 * reconnecting or disconnecting, so the two stay linked in both directions. Incoming socket data
 * is read by event type, dropped when its content is missing, and forwarded to a weakly held
 * delegate, with acknowledgements sent back by message ID.
 */
package com.dorvano.network.managers;

import android.net.Uri;

import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.AssistanceIncomingProtocolMessage;
import com.dorvano.data.AssistanceOutgoingProtocolMessage;
import com.dorvano.data.AssistanceStartSessionData;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMessageReceivedData;
import com.dorvano.data.ChatRoomMessageUpdate;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.agreements.CompanyAgreement;
import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.network.http.HTTPFrontEndController;
import com.dorvano.network.managers.interfaces.NetworkInterface;
import com.dorvano.network.socket.SocketController;
import com.dorvano.network.socket.SocketEmitter;
import com.dorvano.network.socket.SocketEvent;
import com.dorvano.network.socket.SocketReceivedData;
import com.dorvano.network.socket.SocketReceiver;
import com.dorvano.network.utilities.ConnectionMachine;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.Handlers;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Executor;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

/**
 * The self type NM lets executor blocks and delegate callbacks receive the concrete subclass
 * instead of this base type. Subclasses pick the controller, emitter and executor types and must
 * supply them through the abstract factory methods.
 */
public abstract class NetworkManager<

        D extends NetworkManager.Delegate<NM>,
        HC extends HTTPFrontEndController,
        NM extends NetworkManager<D, HC, NM, SC, SE>,
        SC extends SocketController<SE, ?>,
        SE extends SocketEmitter>

        extends AppObject
        implements ConnectionMachine.Delegate, NetworkInterface,
        SocketController.Observer, SocketReceiver.Observer {

    // MARK: - Instance Properties
    private final ConnectionMachine                       _connectionMachine;
    /**
     * Held weakly so this manager does not keep its delegate alive; once the delegate is
     * collected, delegate callbacks are skipped.
     */
    private final WeakReference<D>                        _delegate;
    /**
     * Created once by newExecutor during construction; socket sends and delegate notifications in
     * this class are routed through it.
     */
    private final Executor<NM>                            _executor;
    private final HC                                      _httpFrontEndController;
    private final Uri                                     _serverURI;
    private final SC                                      _socketController;
    // Connection machine management.
    protected ConnectionMachine getConnectionMachine() {
        return _connectionMachine;
    }

    // Delegate management.
    public D getDelegate() {
        // Returns null when no delegate was given or it has been collected, so callers must check,
        // as notifyDelegate does.
        return Utilities.unwrapObject(_delegate);
    }

    // Executor management.
    protected Executor<NM> getExecutor() {
        return _executor;
    }

    // HTTP front-end controller management.
    protected HC getHTTPFrontEndController() {
        return _httpFrontEndController;
    }

    // Server URI management.
    public Uri getServerURI() {
        return _serverURI;
    }

    // User connection management.
    public boolean isUserConnected() { return this.getSocketEmitter().isUserConnected(); }
    /**
     * The flag is stored on the socket emitter, not in this manager, so it follows whatever
     * emitter getSocketEmitter returns.
     */
    public void setUserConnected(boolean userConnected) {
        this.getSocketEmitter().setUserConnected(userConnected);
    }

    // Socket controller.
    protected SC getSocketController() {
        return _socketController;
    }

    public boolean isSocketOpen() {
        return this.getSocketController().isOpen();
    }

    public boolean isSocketReconnecting() {
        return this.getSocketController().isReconnecting();
    }

    // Connection state.
    public ConnectionMachine.State getState() {
        return this.getConnectionMachine().getState();
    }


    /**
     * The factory methods are called from this constructor, before any subclass field initializers
     * run. Subclass overrides of newSocketController, newExecutor and newHTTPFrontEndController
     * must therefore not rely on their own instance fields.
     */
    public NetworkManager(
            Uri serverURI,
            D delegate
    ) {

        // The socket controller is built first, and the same server URI is then handed to the HTTP
        // controller, so both are set up for one host.
        SC              socketController = this.newSocketController(serverURI);

        // Initialize properties.
        _connectionMachine = new ConnectionMachine(this);
        _delegate = Utilities.weakWrapObject(delegate);
        _executor = this.newExecutor();
        _httpFrontEndController = this.newHTTPFrontEndController(serverURI);
        _socketController = socketController;
        _serverURI = serverURI;

        // Start managing the socket controller.
        _socketController.addObserver(this);
        // Registering on both the controller and its receiver means this manager hears open, close
        // and reconnect changes as well as incoming events. finalize removes both registrations.
        _socketController.getReceiver().addObserver(this);
    }

    /**
     * Undoes the two observer registrations made in the constructor, receiver first, then the
     * controller.
     */
    @Override
    protected void finalize() throws Throwable {

        SC              socketController = this.getSocketController();

        // Stop managing the socket controller.
        socketController.getReceiver().removeObserver(this);
        socketController.removeObserver(this);

        super.finalize();
    }

    /**
     * Observers watch the connection machine's state, not the raw socket.
     */
    public void addObserver(ConnectionMachine.Observer observer) {
        this.getConnectionMachine().addObserver(observer);
    }

    // MARK: - Instance Methods

    protected void notifyDelegate(Executor.ExecutorBlock<D> block) {

        // The weak reference is resolved once, so the delegate cannot vanish between the null
        // check and the call; when it is gone the block is simply not run.
        D       delegate = this.getDelegate();

        if (delegate != null) {
            block.execute(delegate);
        }
    }
    /**
     * Unlike the chat room handlers, the acknowledgement is sent before the delegate is told and
     * does not wait for it, and it is sent even when no delegate is set. A null or empty message
     * ID skips the acknowledgement; a null message skips both the acknowledgement and the
     * callback.
     */
    private void notifyDelegateAssistanceMessageReceived(
            String messageID,
            AssistanceIncomingProtocolMessage message
    ) {

        if (message == null) {
            return;
        }

        this.getExecutor().execute(manager -> {

            // Send acknowledgement if neeeded.
            if (!Strings.isNullOrEmptyString(messageID)) {
                manager.sendAck(messageID, null);
            }

            // Notify delegate.
            manager.notifyDelegate(delegate -> delegate.onAssistanceMessageReceived(manager, message));
        });
    }
    /**
     * Null request data, as when the content could not be read as AssistanceStartSessionData, is
     * dropped with no callback.
     */
    private void notifyDelegateAssistanceStartRequested(AssistanceStartSessionData requestData) {

        if (requestData == null) {
            return;
        }

        this.getExecutor().execute(manager -> manager.notifyDelegate(
                delegate -> delegate.onAssistanceStartRequested(manager, requestData)
        ));
    }
    private void notifyDelegateAssistanceStarted(AssistanceConfiguration data) {

        // Only configurations with customer mode enabled reach the delegate; a start event with it
        // disabled, or with no content, is ignored.
        if (data != null && data.isCustomerModeEnabled) {
            this.getExecutor().execute(manager -> manager.notifyDelegate(
                    delegate -> delegate.onAssistanceStarted(manager, data)
            ));
        }
    }
    /**
     * The acknowledgement is deferred. The delegate receives a completion block, and the ack is
     * sent only when the delegate calls that block, through the executor again. If no delegate is
     * set, or the delegate never calls the block, the message is never acknowledged.
     */
    private void notifyDelegateChatRoomMessageReceived(
            String messageID,
            ChatRoomMessageReceivedData data
    ) {

        if (data == null ) {
            return;
        }

        Executor<NM>    executor;

        // Captured here so the completion block, which the delegate may call at any later time,
        // can post the ack through the same executor.
        executor = this.getExecutor();

        executor.execute(manager -> manager.notifyDelegate(delegate -> delegate.onChatRoomMessageReceived(
                manager,
                data,
                () -> {

                    // Send acknowledgement if needed.
                    if (!Strings.isNullOrEmptyString(messageID)) {
                        executor.execute(manager2 -> manager2.sendAck(messageID, null));
                    }
                }
        )));
    }

    /**
     * Uses the same deferred acknowledgement as notifyDelegateChatRoomMessageReceived, for updates
     * to existing messages.
     */
    private void notifyDelegateChatRoomMessageUpdated(
            String messageID,
            ChatRoomMessageUpdate data
    ) {

        if (data == null) {
            return;
        }

        Executor<NM>    executor;

        executor = this.getExecutor();

        executor.execute(manager -> manager.notifyDelegate(delegate -> delegate.onChatRoomMessageUpdated(
                manager,
                data,
                () -> {

                    // Send acknowledgement if needed.
                    if (!Strings.isNullOrEmptyString(messageID)) {
                        executor.execute(manager2 -> manager2.sendAck(messageID, null));
                    }
                }
        )));
    }
    /**
     * Settings updates carry no message ID, so nothing is acknowledged.
     */
    private void notifyDelegateChatRoomTranslationSettingsUpdated(ChatRoomTranslationSettings data) {

        if (data == null  ) {
            return;
        }

        this.getExecutor().execute(manager -> manager.notifyDelegate(
                delegate -> delegate.onChatRoomTranslationSettingsUpdated(manager, data)
        ));
    }

    /**
     * A kick event has no content to check, so the delegate is notified whenever one is set.
     */
    private void notifyDelegateUserKicked() {
        this.getExecutor().execute(manager -> manager.notifyDelegate(
                delegate -> delegate.onUserKicked(manager)
        ));
    }


    public void removeObserver(ConnectionMachine.Observer observer) {
        this.getConnectionMachine().removeObserver(observer);
    }

    /**
     * Blocks.wrapInFailureBlock makes the completion serve as the failure path too, so callers get
     * the same block whether the ack was emitted or the executor failed.
     */
    protected void sendAck(String messageID, Blocks.Block completion) {
        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitAck(messageID, completion),
                Blocks.wrapInFailureBlock(completion)
        );
    }

    /**
     * An empty agent name fails at once with a MISSING_DATA error, without touching the executor.
     * Otherwise the emitter's success goes to completion.execute, and any executor failure goes to
     * completion.executeWithError.
     */
    public void sendAssistanceAccepted(
            String agentName,
            CompanyAgreement agreement,
            Blocks.SimpleCompletion completion
    ) {

        if (Strings.isEmptyString(agentName)) {
            completion.executeWithError(
                    ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing operator name."),
                    true
            );
            return;
        }

        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitAssistanceAccepted(
            agentName,
            agreement,
            completion::execute
        ), completion::executeWithError);
    }

    /**
     * Performs the same early MISSING_DATA check as sendAssistanceAccepted, but sends no
     * agreement.
     */
    public void sendAssistanceDenied(
            String operatorName,
            Blocks.SimpleCompletion completion
    ) {

        if (Strings.isEmptyString(operatorName)) {
            completion.executeWithError(
                    ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing operator name."),
                    true
            );
            return;
        }

        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitAssistanceDenied(
                operatorName,
                completion::execute
        ), completion::executeWithError);
    }

    /**
     * The plain Block completion gets no error detail; success and failure both end in the same
     * block.
     */
    @Override
    public void sendAssistanceProtocolMessage(
            AssistanceOutgoingProtocolMessage message,
            Blocks.Block completion
    ) {
        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitAssistanceSendMessage(
            message,
            completion
        ), Blocks.wrapInFailureBlock(completion));
    }

    /**
     * The emitter receives the SimpleCompletion itself, so it reports its own success or error.
     */
    @Override
    public void stopAssistance(
            boolean notifyOtherUser,
            Blocks.SimpleCompletion completion
    ) {
        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitAssistanceStop(
            notifyOtherUser,
            completion
        ), completion::executeWithError);
    }

    @Override
    public void sendChatRoomMessageUpdate(
            ChatRoomMessage message,
            Blocks.SimpleCompletion completion
    ) {

        // Only the message's unique ID and status go to the emitter, and both are read when the
        // executor runs the block, not when this method is called.
        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitChatRoomUpdateMessage(
            message.getUniqueID(),
            message.getStatus(),
            completion
        ), completion::executeWithError);
    }

    /**
     * Static, so a host can be checked before any manager exists. An empty host gets a
     * MISSING_DATA error and no HTTP request is made. Otherwise HTTPFrontEndController does the
     * check, and its expiration date or error is logged and passed straight on.
     */
    public static void validateServerHost(String host, Blocks.Completion<Date> completion) {

        if (Strings.isEmptyString(host)) {
            completion.executeWithError(
                    ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing server host."),
                    true
            );
            return;
        }

        Logger.logInfo(NetworkManager.class, String.format(
                Locale.US,
                "Validating server host. [serverHost = '%s']",
                host

        ));

        HTTPFrontEndController.validateServerHost(host, new Blocks.Completion<>(

                expirationDate -> {

                    Logger.logInfo(NetworkManager.class, String.format(
                            Locale.US,
                            "Server host validated. [serverHost = '%s'; expirationDate = '%s']",
                            host,
                            DateConverter.unlocalizedISO8601StringFromDate(expirationDate)
                    ));

                    completion.executeWithResult(expirationDate);
                },
                error -> {

                    Logger.logError(NetworkManager.class, String.format(
                            Locale.US,
                            "Server host not validated. [serverHost = '%s']",
                            host
                    ), error);

                    completion.executeWithError(error);
                }
        ));
    }

    /**
     * Passes null as the first argument to the connection machine, then logs and completes. One
     * failureBlock serves both the executor failure and the machine's own failure, so the caller
     * sees a single error path and the failure is logged once either way.
     */
    public void connect(Blocks.SimpleCompletion completion) {

        String                  tag;

        tag = this.getLogTag();

        Logger.logInfo(tag, "Connecting to the server.");

        Blocks.FailureBlock failureBlock = error -> {

            Logger.logError(tag, "Failed to connect to the server.", error);

            completion.executeWithError(error);
        };

        this.getExecutor().execute(
                manager -> manager.getConnectionMachine().connect(
                        null,
                        new Blocks.SimpleCompletion(
                                () -> {

                                    Logger.logInfo(tag, "Connected to the server.");

                                    completion.execute();
                                },
                                failureBlock
                        )
                ),
                failureBlock
        );
    }

    /**
     * Never reports an error. A failure from the connection machine or from the executor is logged
     * as a warning, and the completion still runs with success, so callers can treat disconnect as
     * always finishing.
     */
    public void disconnect(Blocks.Block completion) {

        String                  tag;

        tag = this.getLogTag();

        this.getExecutor().execute(
                manager -> manager.getConnectionMachine().disconnect(
                        null,
                        new Blocks.SimpleCompletion(
                                () -> {

                                    Logger.logInfo(tag, "Disconnected from the server.");

                                    completion.execute();
                                },
                                error -> {

                                    Logger.logWarning(
                                            tag,
                                            "Failed to disconnect properly from the server.",
                                            error
                                    );

                                    // Complete only with success
                                    completion.execute();
                                }
                        )
                ),
                error -> {

                    Logger.logWarning(
                            tag,
                            "Failed to disconnect properly from the server.",
                            error
                    );

                    // Complete only with success
                    completion.execute();
                }
        );
    }

    /**
     * As with sendAssistanceProtocolMessage, success and failure both end in the plain completion.
     */
    @Override
    public void registerPushToken(
            String pushToken,
            Blocks.Block completion
    ) {
        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitRegisterPushToken(
            pushToken,
            completion
        ), Blocks.wrapInFailureBlock(completion));
    }

    /**
     * The email is passed on without any check in this method.
     */
    public void requestPasswordRecovery(
            String email,
            Blocks.Block completion
    ) {

        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitRecoverPassword(
            email,
            completion
        ), Blocks.wrapInFailureBlock(completion));
    }

    /**
     * Emitter failures are logged and wrapped in a SIGN_OUT_FAILED error with the original as its
     * cause. An executor failure reaches the caller unwrapped and unlogged.
     */
    public void signOut(
            boolean unregisterPushToken,
            Blocks.SimpleCompletion completion
    ) {

        String                  tag;

        tag = this.getLogTag();

        this.getExecutor().execute(
                manager -> manager.getSocketEmitter().emitSignOut(
                unregisterPushToken,
                new Blocks.SimpleCompletion(
                        () -> {

                            Logger.logInfo(tag, "Signed out.");

                            completion.execute();
                        },
                        error -> {

                            Logger.logError(tag, "Failed to sign out.", error);

                            completion.executeWithError(ErrorFactory.newError(
                                    ErrorCode.SIGN_OUT_FAILED,
                                    "Failed to sign out.",
                                    error
                            ));
                        }
                )
        ), completion::executeWithError);
    }
    @Override
    public void updateSmartglassesState(boolean isSmartglassesEnabled, Blocks.Block completion) {

        this.getExecutor().execute(manager -> manager.getSocketEmitter().emitSmartglassesStateChanged(
            isSmartglassesEnabled,
            completion
        ), Blocks.wrapInFailureBlock(completion));
    }

    /**
     * Polls every 500 ms. The socket controller is checked now and, while it still reports
     * reconnecting, checked again after a delay on the main handler, each time through the
     * executor. For example, if reconnection ends 1.2 s after the first call, the checks at 0, 0.5
     * and 1.0 s see it still running, and the check at 1.5 s completes. There is no limit on how
     * many times it polls.
     */
    protected void waitForSocketControllerAutomatedReconnection(Blocks.SimpleCompletion completion) {

        if (!this.getSocketController().isReconnecting()) {
            completion.execute();
            return;
        }

        Executor<NM>            executor;

        executor = this.getExecutor();

        // Poll again later until the socket controller stops reconnecting.
        Handlers.runOnMainHandler(() -> executor.execute(
                manager -> manager.waitForSocketControllerAutomatedReconnection(completion),
                completion::executeWithError
        ), 500L);
    }

    // MARK: -
    // ASK: - Connection machine delegate methods
    @Override
    public void onConnected(ConnectionMachine connectionMachine) {
        Logger.logDebug(this.getLogTag(), "Service connected.");
    }

    /**
     * The machine's completion is handed to the socket controller's open, so the connect result
     * the machine gets is the socket's open result.
     */
    @Override
    public void onConnecting(ConnectionMachine connectionMachine, Blocks.SimpleCompletion completion) {
        Logger.logDebug(this.getLogTag(), "Service connecting.");

        this.getExecutor().execute(
                manager -> manager.getSocketController().open(completion),
                completion::executeWithError
        );
    }

    /**
     * Any connection failure is followed at once by a reconnect request on the machine.
     */
    @Override
    public void onConnectionFailed(ConnectionMachine connectionMachine) {
        Logger.logDebug(this.getLogTag(), "Service connection failed.");
        connectionMachine.reconnect();
    }

    @Override
    public void onDisconnected(ConnectionMachine connectionMachine) {
        Logger.logDebug(this.getLogTag(), "Service disconnected.");
    }

    /**
     * Close success and executor failure both go to the machine's completion.
     */
    @Override
    public void onDisconnecting(ConnectionMachine connectionMachine, Blocks.SimpleCompletion completion) {
        Logger.logDebug(this.getLogTag(), "Service disconnecting.");

        this.getExecutor().execute(
                manager -> manager.getSocketController().close(completion::execute),
                completion::executeWithError
        );
    }

    /**
     * An open socket during reconnecting means the socket controller is retrying by itself, so the
     * machine waits for that to end instead of opening it again. A closed socket is opened afresh.
     */
    @Override
    public void onReconnecting(ConnectionMachine connectionMachine, Blocks.SimpleCompletion completion) {
        Logger.logDebug(this.getLogTag(), "Service reconnecting.");

        this.getExecutor().execute(manager -> {
            SC socketController = manager.getSocketController();
            // Check if the socket controller is automatically reconnecting itself.
            if (socketController.isOpen()) {
                manager.waitForSocketControllerAutomatedReconnection(completion);

            } else {
                // Open the socket to reconnect.
                socketController.open(completion);
            }
        },
        completion::executeWithError);
    }

    // ASK - Socket controller observer methods
    @Override
    public void onReconnectingChanged(SocketController<?,?> socketController, boolean reconnecting) {
        // Only the start of a socket-driven reconnect, while the socket is still open, moves the
        // machine into reconnecting. The end of that reconnect is picked up by the polling in
        // waitForSocketControllerAutomatedReconnection instead.
        this.getExecutor().execute(manager -> {
            if (reconnecting && socketController.isOpen()) {
                manager.getConnectionMachine().reconnect();
            }
        });
    }

    /**
     * A socket that closes while the machine is CONNECTED drives the machine to disconnect. Closes
     * in any other state are left to the flow already running, and openings are ignored here.
     */
    @Override
    public void onStateChanged(SocketController<?,?> socketController, boolean open) {
        this.getExecutor().execute(manager -> {
            if (!open) {
                ConnectionMachine connectionMachine = manager.getConnectionMachine();
                if (connectionMachine.getState() == ConnectionMachine.State.CONNECTED) {
                    connectionMachine.disconnect();
                }
            }
        });
    }

    /**
     * Dispatches on event type and reads the content as the class each handler expects. Events not
     * listed here are ignored, and null content is dropped by the handler rather than here.
     */
    @Override
    public void onDataReceived(SocketReceiver socketReceiver, SocketEvent event, SocketReceivedData data) {
        if (event == SocketEvent.ASSISTANCE_MESSAGE_RECEIVED) {
            this.notifyDelegateAssistanceMessageReceived(
                data.getMessageID(),
                data.getFilteredContent(AssistanceIncomingProtocolMessage.class)
            );
        } else if (event == SocketEvent.ASSISTANCE_START_REQUESTED) {
            this.notifyDelegateAssistanceStartRequested(data.getFilteredContent(AssistanceStartSessionData.class));
        } else if (event == SocketEvent.ASSISTANCE_STARTED) {
            this.notifyDelegateAssistanceStarted(data.getFilteredContent(AssistanceConfiguration.class));
        } else if (event == SocketEvent.CHAT_ROOM_MESSAGE_RECEIVED) {
            notifyDelegateChatRoomMessageReceived(
                    data.getMessageID(),
                    data.getFilteredContent(ChatRoomMessageReceivedData.class)
            );
        } else if (event == SocketEvent.CHAT_ROOM_MESSAGE_UPDATED) {
            notifyDelegateChatRoomMessageUpdated(
                    data.getMessageID(),
                    data.getFilteredContent(ChatRoomMessageUpdate.class)
            );
        } else if (event == SocketEvent.CHAT_ROOM_TRANSLATION_SETTINGS_UPDATED) {
            notifyDelegateChatRoomTranslationSettingsUpdated(data.getFilteredContent(
                    ChatRoomTranslationSettings.class
            ));
        } else if (event == SocketEvent.KICKED) {
            notifyDelegateUserKicked();
        }
    }

    // ASK: - Abstract methods
    protected abstract SE getSocketEmitter();

    /**
     * Called from the constructor; see the note there on subclass fields.
     */
    protected abstract Executor<NM> newExecutor();
    protected abstract HC newHTTPFrontEndController(Uri serverURI);
    protected abstract SC newSocketController(Uri serverURI);

    /**
     * Callbacks are invoked from blocks run by the manager's executor, and each receives the
     * concrete manager type.
     */
    public interface Delegate<NM extends NetworkManager<?, ?, ?, ?, ?>> {

        void onAssistanceMessageReceived(NM networkManager, AssistanceIncomingProtocolMessage message);
        void onAssistanceStartRequested(NM networkManager, AssistanceStartSessionData requestData);
        void onAssistanceStarted(NM networkManager, AssistanceConfiguration data);
        /**
         * The delegate should call completion after handling the message; only then is the message
         * acknowledged to the server.
         */
        void onChatRoomMessageReceived(
                NM networkManager,
                ChatRoomMessageReceivedData data,
                Blocks.Block completion
        );
        void onChatRoomMessageUpdated(
                NM networkManager,
                ChatRoomMessageUpdate data,
                Blocks.Block completion
        );
        void onChatRoomTranslationSettingsUpdated(NM networkManager, ChatRoomTranslationSettings data);
        void onUserKicked(NM networkManager);

    }
}
