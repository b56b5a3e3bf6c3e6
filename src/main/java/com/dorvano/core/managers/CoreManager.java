/*
 * Ties an app's assistance, chat, push-notification and connection handling to a replaceable
 * network manager, and lets subclasses supply the concrete pieces through abstract factory and
 * sign-in hooks. Network events reach this class through the NetworkManager.Delegate callbacks.
 * They are forwarded to registered observers, to a weakly held layout delegate for UI work, or to
 * a weakly held assistance delegate, which gets queued messages once it is set. Connect and
 * disconnect requests run on a serial operation queue. A server-host change is a chain of
 * background operations that share an error hook and a disconnect hook: validate and save or reset
 * the host, sign out, disconnect, swap in a new network manager, then report. Work that needs the
 * manager itself goes through the subclass-supplied executor, which runs a block with the manager
 * or calls a failure block.
 */
package com.dorvano.core.managers;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.dorvano.core.errors.ErrorCode;
import com.dorvano.core.errors.ErrorFactory;
import com.dorvano.core.services.FirebaseMessagingService;
import com.dorvano.core.utilities.BackgroundStateMonitor;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.AssistanceConfiguration;
import com.dorvano.data.AssistanceIncomingProtocolMessage;
import com.dorvano.data.AssistanceStartSessionData;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomTranslationSettings;
import com.dorvano.data.Peer;
import com.dorvano.data.agreements.CompanyAgreement;
import com.dorvano.iristick.Iristick;
import com.dorvano.logs.Logger;
import com.dorvano.network.managers.NetworkManager;
import com.dorvano.network.managers.interfaces.NetworkInterface;
import com.dorvano.network.utilities.ConnectionMachine;
import com.dorvano.network.utilities.URIs;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.DateConverter;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Executor;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @noinspection unused
 */
public abstract class CoreManager<CM extends CoreManager<CM,NM,NMI,O>,
        NM extends NetworkManager<?,?,?,?,?>,
        NMI extends NetworkInterface,
        O extends CoreManager.Observer<CM>>
        extends AppObject
        implements NetworkManager.Delegate<NM> {

    /**
     * Callbacks for parties interested in chat messages and reconnection changes; both have empty
     * defaults, so an implementer overrides only what it needs.
     */
    public interface Observer<CM extends CoreManager<?,?,?,?>> {

        /**
         * Delivered through the manager's executor; isLocallyOriginated tells whether the message
         * came from this device rather than from the network.
         */
        default void onChatRoomMessageReceived(CM coreManager,
                                               ChatRoomMessage chatRoomMessage,
                                               String compiledBody,
                                               boolean isLocallyOriginated) {}
        default void onReconnectingChanged(CM coreManager, boolean reconnecting) {}

    }

    /**
     * Watches the app moving between background and foreground; the shown handlers only log, and
     * subclasses may supply a subclass through newBackgroundStateObserver.
     */
    protected static class BackgroundStateObserver<OwnerType extends CoreManager<?,?,?,?>>
            extends BaseObserver<OwnerType>
            implements BackgroundStateMonitor.Observer {

        private boolean _reconnecting;

        public BackgroundStateObserver(OwnerType manager) {
            super(manager);
        }

        @Override
        public void onApplicationDidEnterBackground(@NonNull BackgroundStateMonitor stateMonitor) {
            execute(manager -> Logger.logDebug(manager.getLogTag(), "onApplicationDidEnterBackground"));
        }

        @Override
        public void onApplicationDidEnterForeground(@NonNull BackgroundStateMonitor stateMonitor) {
            execute(manager -> Logger.logDebug(manager.getLogTag(), "onApplicationDidEnterForeground"));
        }

    }

    /**
     * Reports headset attach and detach to whichever network manager is current at the moment of
     * the event, so it keeps working after a server-host change swaps the manager.
     */
    protected static class IristickObserver<OwnerType extends CoreManager<?,?,?,?>>
            extends BaseObserver<OwnerType>
            implements Iristick.Observer {

        public IristickObserver(OwnerType manager) {
            super(manager);
        }

        @Override
        public void onIristickHeadsetConnected(String headsetModel) {
            Iristick.Observer.super.onIristickHeadsetConnected(headsetModel);
            // The second argument is passed as null, so no completion is waited for.
            execute(manager -> manager.getNetworkManager().updateSmartglassesState(true, null));
        }

        @Override
        public void onIristickHeadsetDisconnected(String headsetModel) {
            Iristick.Observer.super.onIristickHeadsetDisconnected(headsetModel);
            execute(manager -> manager.getNetworkManager().updateSmartglassesState(false, null));
        }

    }

    /**
     * Follows the network manager's connection machine and keeps the manager's reconnecting flag.
     * A fresh instance starts as not reconnecting, which newChangeNetworkManagerOperation relies
     * on when it compares old and new state.
     */
    protected static class NetworkManagerStateObserver<OwnerType extends CoreManager<?,?,?,?>>
            extends ConnectionMachine.BaseObserver<OwnerType> {

        private boolean _reconnecting = false;

        /**
         * Synchronized together with setReconnecting so readers on other threads see the latest
         * flag.
         */
        public synchronized boolean isReconnecting() {
            return _reconnecting;
        }

        /**
         * Returns early on an unchanged value, so observers hear each change exactly once instead
         * of once per machine event.
         */
        private synchronized void setReconnecting(boolean reconnecting) {
            if (_reconnecting == reconnecting) {
                return;
            }

            _reconnecting = reconnecting;
            execute(manager -> {
                // Entering the reconnecting state is treated as a lost connection for a signed-in
                // user; leaving it does not clear that here.
                if (reconnecting) {
                    manager.setUserConnectionLostIfSignedIn();
                }

                manager.notifyObserversReconnectingChanged(reconnecting);

            });
        }

        public NetworkManagerStateObserver(OwnerType manager) {
            super(manager);
        }

        /**
         * Reads the old flag before clearing it, so a sign-in is repeated only when the connection
         * comes back after a reconnect and not on the first connect. Example: reconnecting true,
         * then onConnected gives reconnecting false and signInAgainIfNeeded runs.
         */
        @Override
        public void onConnected(ConnectionMachine machine) {
            super.onConnected(machine);

            boolean reconnecting = isReconnecting();
            setReconnecting(false);
            if (reconnecting) {
                execute(CoreManager::signInAgainIfNeeded);
            }

        }

        /**
         * Each reconnect attempt reports in, but setReconnecting only acts on the first one.
         */
        @Override
        public void onReconnecting(ConnectionMachine machine) {
            super.onReconnecting(machine);
            setReconnecting(true);
        }

    }

    /**
     * UI-side callbacks; the manager holds it weakly and skips calls when it is gone (see
     * notifyDelegate).
     */
    public interface LayoutDelegate<CM extends CoreManager<?,?,?,?>> {

        void onChatRoomTranslationSettingsUpdated(CM coreManager,
                                                  ChatRoomTranslationSettings chatRoomTranslationSettings);
        /**
         * The delegate must call completion with success to accept the pending assistance request
         * or with an error to deny it.
         */
        void onCheckAssistancePermissions(CM coreManager,
                                          Blocks.SimpleCompletion completion);
        void onPresentAssistanceScreen(CM coreManager,
                                       AssistanceConfiguration configuration);
        /**
         * onAccept receives the agreement as it should be sent back; onDecline denies the request.
         */
        void onPresentCompanyAgreementScreen(CM coreManager,
                                             CompanyAgreement companyAgreement,
                                             Blocks.SuccessBlock<CompanyAgreement> onAccept,
                                             Blocks.Block onDecline);
        void onPresentWelcomeScreen(CM coreManager);

    }

    /**
     * Receives live assistance-session traffic; held weakly and guarded by the pending-message
     * list's lock.
     */
    public interface AssistanceDelegate {

        void onMessageReceived(AssistanceIncomingProtocolMessage message);
        void onRemoteClose(boolean notifyRemotePeer);
        void onRemoteMeetingStarted(String meetingId);
        void onRemoteMeetingStopped();
        void onRemotePause();

    }

    /**
     * Incoming assistance messages that arrived while no assistance delegate was set, in arrival
     * order. The list also serves as the lock for _assistanceDelegate, so a message cannot slip
     * between the check for a delegate and the queueing.
     */
    private final List<AssistanceIncomingProtocolMessage> pendingAssistanceIncomingProtocolMessages = new ArrayList<>();

    /**
     * Serial queue, so connect and disconnect operations run one after another in the order they
     * were added.
     */
    protected final OperationQueue connectQueue;
    private final BackgroundStateObserver<CM> _backgroundStateObserver;
    private final Executor<CM> _executor;
    private final IristickObserver<CM> iristickObserver;
    private final ObserversController<O> _observers;
    /**
     * Weak so the manager does not keep a screen alive; read and written only while holding the
     * pending-message lock.
     */
    private WeakReference<AssistanceDelegate> _assistanceDelegate;
    private WeakReference<LayoutDelegate<CM>> _layoutDelegate;
    private FirebaseMessagingService.Observer firebaseMessagingServiceObserver;
    private NM _networkManager;
    /**
     * Set when the user accepts an assistance request and copied into the configuration by
     * onAssistanceStarted.
     */
    private boolean _nextAssistanceConfigurationCompanyPrivacyAccepted;
    private NetworkManagerStateObserver<CM> _networkManagerStateObserver;
    /**
     * Changes go through setUserConnectionLost so that checkUserConnectionState runs on each real
     * change.
     */
    private boolean _userConnectionLost;

    /**
     * The factory methods run inside this constructor, before any subclass field initializers have
     * run, so subclass overrides must not depend on the subclass's own fields.
     */
    protected CoreManager() {
        super();

        // The network manager is built from the server URI that URIs.getServerURI returns at
        // construction time.
        BackgroundStateObserver<CM> backgroundStateObserver = newBackgroundStateObserver();
        IristickObserver<CM> iristickObserver = newIristickObserver();
        NM networkManager = newNetworkManager();
        NetworkManagerStateObserver<CM> networkManagerStateObserver = newNetworkManagerStateObserver();

        _backgroundStateObserver = backgroundStateObserver;
        // The queue name is built from the runtime class name, so each subclass gets its own
        // distinct queue name.
        connectQueue = OperationQueue.newSerialQueue(getClass().getSimpleName() + ".connect");
        _executor = newExecutor();
        this.iristickObserver = iristickObserver;
        _networkManager = networkManager;
        _networkManagerStateObserver = networkManagerStateObserver;

        _observers = newObservers();

        // Registers with the shared background monitor, the headset service and the network
        // manager; the network manager registration is moved to the replacement during a
        // server-host change.
        BackgroundStateMonitor.getSharedInstance().addObserver(_backgroundStateObserver);
        Iristick.addObserver(iristickObserver);
        networkManager.addObserver(networkManagerStateObserver);

    }

    /**
     * Takes the pending-message lock so it sees the same delegate that replaceAssistanceDelegate
     * and removeAssistanceDelegate last wrote.
     */
    public AssistanceDelegate getAssistanceDelegate() {
        synchronized (pendingAssistanceIncomingProtocolMessages) {
            return Utilities.unwrapObject(_assistanceDelegate);
        }
    }

    protected BackgroundStateObserver<CM> getBackgroundStateObserver() {
        return _backgroundStateObserver;
    }

    protected Executor<CM> getExecutor() {
        return _executor;
    }

    public LayoutDelegate<CM> getLayoutDelegate() {
        return Utilities.unwrapObject(_layoutDelegate);
    }

    public void setLayoutDelegate(LayoutDelegate<CM> layoutDelegate) {
        _layoutDelegate = Utilities.weakWrapObject(layoutDelegate);
    }

    /**
     * Synchronized because newChangeNetworkManagerOperation replaces the manager from a background
     * operation while other threads read it.
     */
    protected synchronized NM getNetworkManager() {
        return _networkManager;
    }

    protected synchronized void setNetworkManager(NM networkManager) {
        _networkManager = networkManager;
    }

    protected synchronized NetworkManagerStateObserver<CM> getNetworkManagerStateObserver() {
        return _networkManagerStateObserver;
    }

    protected synchronized void setNetworkManagerStateObserver(NetworkManagerStateObserver<CM> networkManagerStateObserver) {
        _networkManagerStateObserver = networkManagerStateObserver;
    }

    public abstract NMI getNetworkInterface();

    protected boolean isNextAssistanceConfigurationCompanyPrivacyAccepted() {
        return _nextAssistanceConfigurationCompanyPrivacyAccepted;
    }

    protected void setNextAssistanceConfigurationCompanyPrivacyAccepted(boolean nextAssistanceConfigurationCompanyPrivacyAccepted) {
        _nextAssistanceConfigurationCompanyPrivacyAccepted = nextAssistanceConfigurationCompanyPrivacyAccepted;
    }

    protected ObserversController<O> getObservers() {
        return _observers;
    }

    /**
     * Asks the current state observer, so after a network manager swap the answer comes from the
     * new, freshly created observer.
     */
    public boolean isReconnecting() {
        return getNetworkManagerStateObserver().isReconnecting();
    }

    protected boolean isUserConnectionLost() {
        return _userConnectionLost;
    }

    /**
     * Returns on an unchanged value, so checkUserConnectionState is not run again for a repeated
     * state.
     */
    protected void setUserConnectionLost(boolean userConnectionLost) {
        if (_userConnectionLost == userConnectionLost) {
            return;
        }

        _userConnectionLost = userConnectionLost;
        checkUserConnectionState();
    }

    public void addObserver(@NonNull O observer) {
        getObservers().addObserver(observer);
    }

    /**
     * Does nothing when no layout delegate is set or its weak reference has been cleared.
     */
    protected void notifyDelegate(ObserversController.NotificationBlock<LayoutDelegate<CM>> executor) {
        LayoutDelegate<CM> delegate = getLayoutDelegate();
        if (delegate != null) {
            executor.execute(delegate);
        }
    }

    protected void notifyObservers(ObserversController.NotificationBlock<O> executor) {
        getObservers().notifyObservers(executor);
    }

    protected void notifyObserversChatRoomMessageReceived(ChatRoomMessage chatRoomMessage,
                                                          String compiledBody,
                                                          boolean isLocallyOriginated) {

        // Goes through the executor so observers are called with the manager the executor supplies
        // rather than from the caller's thread directly.
        getExecutor().execute(coreManager -> coreManager.notifyObservers(observer -> {
            observer.onChatRoomMessageReceived(coreManager, chatRoomMessage, compiledBody, isLocallyOriginated);
        }));

    }

    protected void notifyObserversReconnectingChanged(boolean reconnecting) {

        getExecutor().execute(coreManager -> coreManager.notifyObservers(observer -> {
            observer.onReconnectingChanged(coreManager, reconnecting);
        }));

    }

    public void removeObserver(@NonNull O observer) {
        getObservers().removeObserver(observer);
    }

    /**
     * Clears the delegate only if it is the one given, so a screen that is going away cannot
     * remove a newer delegate that replaced it.
     */
    public void removeAssistanceDelegate(@NonNull AssistanceDelegate delegate) {

        synchronized (pendingAssistanceIncomingProtocolMessages) {

            AssistanceDelegate oldDelegate = Utilities.unwrapObject(_assistanceDelegate);
            if (oldDelegate == delegate) {
                _assistanceDelegate = null;
                Logger.logDebug(this, String.format(Locale.US, "Assistance delegate removed. [delegate = '%s']", Logger.tagForObject(delegate)));
            }

        }

    }

    /**
     * Installing the same delegate again returns without logging or replaying. A new delegate
     * first receives every queued message in arrival order, then the queue is emptied, all under
     * the lock, so messages arriving at the same time wait for the replay to finish. Example: two
     * messages queued, delegate set, then onMessageReceived runs twice and the list ends empty.
     */
    public void replaceAssistanceDelegate(@NonNull AssistanceDelegate delegate) {

        synchronized (pendingAssistanceIncomingProtocolMessages) {

            AssistanceDelegate oldDelegate = Utilities.unwrapObject(_assistanceDelegate);
            if (oldDelegate == delegate) {
                return;
            }

            _assistanceDelegate = Utilities.weakWrapObject(delegate);
            Logger.logDebug(this, String.format(Locale.US, "Assistance delegate %s. [delegate = '%s']", oldDelegate == null ? "added" : "replaced", Logger.tagForObject(delegate)));

            // Queued messages are only replayed here; removing a delegate leaves the queue
            // untouched.
            int pendingCount = pendingAssistanceIncomingProtocolMessages.size();
            if (pendingCount > 0) {

                Logger.logInfo(this, String.format(Locale.US, "Assistance delegate found: dequeuing pending messages. [pending = '%s']", pendingCount));
                for (AssistanceIncomingProtocolMessage message : pendingAssistanceIncomingProtocolMessages) {
                    delegate.onMessageReceived(message);
                }

                pendingAssistanceIncomingProtocolMessages.clear();

            }

        }

    }

    /**
     * A null host means the default server. Example: current host A and default host B;
     * changeServerHost(null) compares A with B, finds them different, and builds reset, sign-out,
     * disconnect, swap and completion. If the current host already equals the target, completion
     * succeeds at once and nothing is queued. When the executor cannot run, the completion
     * receives its error.
     */
    public void changeServerHost(String serverHost, Blocks.SimpleCompletion completion) {
        getExecutor().execute(coreManager -> {

            String currentServerHost = coreManager.getNetworkManager().getServerURI().getHost();
            if (Utilities.areObjectsEqual(currentServerHost, serverHost == null ? URIs.getServerURI().getHost() : serverHost)) {
                completion.execute(true);
                return;
            }

            Hook<Throwable> error = new Hook<>();
            List<Operation> operations = new ArrayList<>();
            // An empty or null host clears the persisted host so the default is used again.
            if (Strings.isNullOrEmptyString(serverHost)) {
                operations.add(coreManager.newResetServerHostOperation());
            }
            else if (!Utilities.areObjectsEqual(URIs.getServerURI().getHost(), serverHost)) {
                Hook<Date> expirationDate = new Hook<>();
                operations.add(coreManager.newValidateServerHostOperation(serverHost, expirationDate, error));
                operations.add(coreManager.newSaveServerHostOperation(serverHost, expirationDate, error));
            }

            // Starts true so the old connection is closed unless the sign-out step finds an
            // earlier error and sets it false.
            Hook<Boolean> disconnectHook = new Hook<>(true);
            // Every later step first checks the shared error hook, so one failed step causes the
            // rest to be skipped, and the final step reports the error through the completion.
            operations.add(coreManager.newSignOutFromOldServerHostOperation(error, disconnectHook));
            operations.add(coreManager.newDisconnectFromOldServerHostOperation(error, disconnectHook));
            operations.add(coreManager.newChangeNetworkManagerOperation(error));
            operations.add(coreManager.newExecuteChangeServerHostCompletionOperation(error, completion));

            // Chaining makes each operation wait for the previous one, so adding them all at once
            // to the concurrent background queue still runs them in list order.
            Operation.chainOperations(operations);
            OperationQueue.getBackgroundQueue().addOperations(operations);

        }, completion::executeWithError);
    }

    /**
     * With no custom URI the host becomes null, which resets to the default server.
     */
    protected void changeServerHostIfNeeded(Blocks.SimpleCompletion completion) {
        Uri customServerURI = URIs.getCustomServerURI();
        changeServerHost(customServerURI == null ? null : customServerURI.getHost(), completion);
    }

    /**
     * Reconciles the server host first, so a connect always targets the configured host; only then
     * is the connect queued on the serial queue. A failed host change reaches the completion's
     * error path and no connect is queued.
     */
    protected void connectIfNeeded(Blocks.SimpleCompletion completion) {
        Executor<CM> executor = getExecutor();
        changeServerHostIfNeeded(new Blocks.SimpleCompletion(() ->
                executor.execute(coreManager ->
                        coreManager.connectQueue.addOperation(coreManager.newConnectToServiceOperation(completion)), completion::executeWithError),
                completion::executeWithError));
    }

    /**
     * Queued on the same serial queue as connects, so a disconnect never overlaps a connect still
     * in progress.
     */
    protected void disconnectIfNeeded(Blocks.SimpleCompletion completion) {
        getExecutor().execute(coreManager ->
            coreManager.connectQueue.addOperation(coreManager.newDisconnectFromServiceOperation(completion)), completion::executeWithError);
    }

    /**
     * Under the lock, a message arriving with no delegate is stored for replay by
     * replaceAssistanceDelegate; otherwise it is delivered at once on the calling thread.
     */
    @Override
    public void onAssistanceMessageReceived(NM networkManager, AssistanceIncomingProtocolMessage assistanceIncomingProtocolMessage) {

        synchronized(pendingAssistanceIncomingProtocolMessages) {
            AssistanceDelegate assistanceDelegate = getAssistanceDelegate();
            if (assistanceDelegate == null) {
                pendingAssistanceIncomingProtocolMessages.add(assistanceIncomingProtocolMessage);
                Logger.logInfo(this, String.format(Locale.US, "Assistance delegate missing: enqueuing incoming message. [pending = '%s']", pendingAssistanceIncomingProtocolMessages.size()));
            }
            else {
                assistanceDelegate.onMessageReceived(assistanceIncomingProtocolMessage);
            }
        }

    }

    /**
     * Copies the privacy flag that accepting the request recorded, then asks the layout delegate
     * to show the assistance screen with that configuration.
     */
    @Override
    public void onAssistanceStarted(NM networkManager, AssistanceConfiguration assistanceConfiguration) {
        getExecutor().execute(coreManager -> {

            assistanceConfiguration.isCompanyPrivacyAccepted = coreManager.isNextAssistanceConfigurationCompanyPrivacyAccepted();
            coreManager.notifyDelegate(layoutDelegate -> layoutDelegate.onPresentAssistanceScreen(coreManager, assistanceConfiguration));

        });
    }

    /**
     * Requests without an expert, or with an expert whose user name is null or empty, are ignored
     * and no answer is sent. Accept and deny answer through the network manager that raised this
     * request.
     */
    @Override
    public void onAssistanceStartRequested(NM networkManager, AssistanceStartSessionData assistanceStartSessionData) {
        Peer from = assistanceStartSessionData.expert;
        if (from == null) {
            return;
        }

        String expertName = from.getUserName();
        if (Strings.isNullOrEmptyString(expertName)) {
            return;
        }

        getExecutor().execute(coreManager -> {

            String tag = coreManager.getLogTag();
            Executor<CM> executor = coreManager.getExecutor();

            // With no agreement, privacy counts as accepted; with one, its multimedia-privacy
            // answer decides. Example: an agreement with multimedia privacy declined gives false,
            // and a permissions-only accept passes null, which gives true.
            Blocks.BlockWithOptionalObject<CompanyAgreement> accept = companyAgreement -> executor.execute(coreManager2 -> {

                coreManager2.setNextAssistanceConfigurationCompanyPrivacyAccepted(companyAgreement == null || companyAgreement.areMultimediaPrivacyAccepted());

                networkManager.sendAssistanceAccepted(expertName, companyAgreement, new Blocks.SimpleCompletion(() -> {
                    Logger.logInfo(tag, String.format(Locale.US, "Assistance accepted. [expertName = '%s']", expertName));
                }, error -> {
                    Logger.logError(tag, "Failed to accept the assistance.", error);
                }));

            });

            // Denial only sends the answer and logs; the stored privacy flag is left as it was.
            Blocks.Block deny = () -> executor.execute(coreManager2 -> {

                networkManager.sendAssistanceDenied(expertName, new Blocks.SimpleCompletion(() -> {
                    Logger.logInfo(tag, String.format(Locale.US, "Assistance denied. [expertName = '%s']", expertName));
                }, error -> {
                    Logger.logError(tag, "Failed to deny the assistance.", error);
                }));

            });

            // An agreement in the request means the user must see and accept it; otherwise only
            // app permissions are checked before accepting.
            CompanyAgreement companyAgreement = assistanceStartSessionData.agreement;
            if (companyAgreement != null) {
                coreManager.notifyDelegate(layoutDelegate -> layoutDelegate.onPresentCompanyAgreementScreen(coreManager, companyAgreement, accept::execute, deny));
            }
            else {
                // If there is no layout delegate, neither accept nor deny is sent and the request
                // gets no answer from this side.
                coreManager.notifyDelegate(layoutDelegate -> {
                    layoutDelegate.onCheckAssistancePermissions(coreManager, new Blocks.SimpleCompletion(() -> {
                        accept.execute(null);
                    }, error -> {
                        deny.execute();
                    }));
                });
            }

        });
    }

    @Override
    public void onChatRoomTranslationSettingsUpdated(NM networkManager,
                                                     ChatRoomTranslationSettings chatRoomTranslationSettings) {

        getExecutor().execute(coreManager -> {
            coreManager.notifyDelegate(layoutDelegate -> {
                layoutDelegate.onChatRoomTranslationSettingsUpdated(coreManager, chatRoomTranslationSettings);
            });
        });

    }

    @Override
    public void onUserKicked(NM networkManager) {

        getExecutor().execute(coreManager -> {
            coreManager.notifyDelegate(layoutDelegate -> {
                layoutDelegate.onPresentWelcomeScreen(coreManager);
            });
        });

    }

    protected abstract void checkUserConnectionState();

    /**
     * On Android 13 and later the notification permission has to be granted at runtime before a
     * token is fetched; a refusal ends with a PERMISSION_DENIED error and no fetch.
     */
    public void fetchPushNotificationsToken(Activity activity,
                                            Blocks.Completion<String> completion) {

        Blocks.Block fetchPushToken = () -> {
            Logger.logInfo(this, "Fetching push notifications token.");
            FirebaseMessagingService.fetchToken(new Blocks.Completion<>(token -> {
                Logger.logInfo(this, "Push notifications token fetched.");
                completion.executeWithResult(token);
            }, error -> {
                Logger.logError(this, "Failed to fetch push notifications token.", error);
                completion.executeWithError(error);
            }));
        };

        // Below Android 13 notifications need no runtime permission, so the token is fetched at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            fetchPushToken.execute();
        }

        else {

            Permissions.requestPermissionIfNotGrantedYet(activity, null, Manifest.permission.POST_NOTIFICATIONS, granted -> {

                if (granted) {
                    fetchPushToken.execute();
                }
                else {
                    completion.executeWithError(ErrorFactory.newError(ErrorCode.PERMISSION_DENIED));
                }

            });

        }

    }

    public void setUpPushNotifications(Activity activity) {
        setUpPushNotifications(activity, null);
    }

    /**
     * The check and registration happen under the manager's lock, so two concurrent calls cannot
     * register two service observers; the token fetch runs after the lock is released.
     */
    public void setUpPushNotifications(Activity activity,
                                       Blocks.Block completion) {

        synchronized (this) {

            // Already set up: only the completion runs and no new token is fetched or registered.
            if (firebaseMessagingServiceObserver != null) {
                Blocks.executeBlock(completion);
                return;
            }

            Logger.logInfo(this, "Setting up push notifications.");
            FirebaseMessagingService.addObserver(firebaseMessagingServiceObserver = newFirebaseMessagingServiceObserver());

        }

        // The fetched token is sent to the server through the network interface, which receives
        // the completion.
        fetchPushNotificationsToken(activity, new Blocks.Completion<>(token -> {
            getNetworkInterface().registerPushToken(token, completion);
        }, error -> {
            // On failure the observer is removed again, so a later call can retry set-up from
            // scratch.
            tearDownPushNotifications();
            Blocks.executeBlock(completion);
        }));

    }

    /**
     * Removes the service observer if one exists; safe to call repeatedly, as later calls find the
     * field null and do nothing.
     */
    public void tearDownPushNotifications() {

        synchronized (this) {
            Utilities.ifLet(firebaseMessagingServiceObserver, oldFirebaseMessagingServiceObserver -> {
                Logger.logInfo(this, "Tearing down push notifications.");
                FirebaseMessagingService.removeObserver(oldFirebaseMessagingServiceObserver);
                firebaseMessagingServiceObserver = null;
            });
        }

    }

    protected abstract BackgroundStateObserver<CM> newBackgroundStateObserver();

    protected abstract void setUserConnectionLostIfSignedIn();

    protected abstract void signInAgainIfNeeded();

    /**
     * The observer holds the manager weakly, so the messaging service's observer list does not
     * keep the manager alive; after the manager is collected, new tokens are ignored.
     */
    private FirebaseMessagingService.Observer newFirebaseMessagingServiceObserver() {
        WeakReference<CoreManager<?,?,?,?>> weakThis = new WeakReference<>(this);
        return new FirebaseMessagingService.Observer() {

            @Override
            public void onNewToken(String token) {
                CoreManager<?,?,?,?> coreManager = Utilities.unwrapObject(weakThis);
                if (coreManager == null) {
                    return;
                }

                // A refreshed token is registered again without a completion.
                coreManager.getNetworkInterface().registerPushToken(token, null);

            }

        };
    }

    protected abstract Executor<CM> newExecutor();

    protected abstract IristickObserver<CM> newIristickObserver();

    /**
     * Uses the server URI that URIs currently returns, so after a saved or reset host the new
     * manager targets the new host.
     */
    protected NM newNetworkManager() {
        return newNetworkManager(URIs.getServerURI());
    }

    protected abstract NM newNetworkManager(Uri serverURI);

    /**
     * Runs after sign-out and disconnect; skips itself if an earlier step left an error. The old
     * state observer is detached first so the old manager can no longer change the reconnecting
     * flag, then the new manager and observer are stored and linked.
     */
    protected Operation newChangeNetworkManagerOperation(Hook<Throwable> error) {

        Executor<CM> executor = getExecutor();
        return new BlockOperation(() -> {
            if (error.get() != null) {
                return;
            }

            executor.execute(coreManager -> {

                Logger.logInfo(coreManager.getLogTag(), "Replacing network manager.");

                // Sampled before the swap so observers are told only if the swap really changed
                // the flag. Example: old observer reconnecting true, new observer starts false, so
                // observers receive false.
                boolean oldReconnecting = coreManager.isReconnecting();

                coreManager.getNetworkManager().removeObserver(coreManager.getNetworkManagerStateObserver());

                NM newNetworkManager = coreManager.newNetworkManager();
                NetworkManagerStateObserver<CM> newNetworkManagerStateObserver = coreManager.newNetworkManagerStateObserver();
                coreManager.setNetworkManager(newNetworkManager);
                coreManager.setNetworkManagerStateObserver(newNetworkManagerStateObserver);

                newNetworkManager.addObserver(newNetworkManagerStateObserver);

                boolean newReconnecting = coreManager.isReconnecting();
                if (newReconnecting != oldReconnecting) {
                    coreManager.notifyObserversReconnectingChanged(newReconnecting);
                }

            });

        });

    }

    /**
     * Finishes immediately when the network manager is already connected. Otherwise it connects
     * and finishes on success or failure, wrapping failures as CONNECT_FAILED. An executor failure
     * also reaches onFailure.
     */
    protected Operation newConnectToServiceOperation(Blocks.SimpleCompletion completion) {
        // Holds the operation so the callbacks created before it exists can finish it later.
        Hook<AsynchronousBlockOperation> operation = new Hook<>();
        Blocks.Block onSuccess = () -> {
            AsynchronousBlockOperation.finishOperation(operation.get());
            completion.execute();
        };
        Blocks.FailureBlock onFailure = error -> {
            AsynchronousBlockOperation.finishOperation(operation.get());
            completion.executeWithError(error);
        };

        Executor<CM> executor = getExecutor();
        AsynchronousBlockOperation blockOperation = new AsynchronousBlockOperation(() -> executor.execute(coreManager -> {

            NM networkManager = coreManager.getNetworkManager();
            if (networkManager.getState() == ConnectionMachine.State.CONNECTED) {
                onSuccess.execute();
                return;
            }

            String tag = coreManager.getLogTag();
            String serverHost = networkManager.getServerURI().getHost();

            Logger.logInfo(tag, String.format(Locale.US, "Connecting to the service. [server = '%s']", serverHost));
            networkManager.connect(new Blocks.SimpleCompletion(() -> {
                Logger.logInfo(tag, String.format(Locale.US, "Connected to the service. [server = '%s']", serverHost));
                onSuccess.execute();
            }, error -> {
                String errorMessage = String.format(Locale.US, "Failed to connect to the service. [server = '%s']", serverHost);
                Logger.logError(tag, errorMessage, error);
                onFailure.execute(ErrorFactory.newError(ErrorCode.CONNECT_FAILED, errorMessage, error));
            }));

        }, onFailure));

        operation.set(blockOperation);

        // A canceled operation reports OPERATION_CANCELED through onFailure; the hook is then
        // cleared so the callbacks stop referring to the finished operation.
        blockOperation.setCompletion(() -> {

            if (Operation.isOperationCanceled(operation.get())) {
                onFailure.execute(ErrorFactory.newError(ErrorCode.OPERATION_CANCELED));
            }

            operation.set(null);

        });

        return blockOperation;

    }

    /**
     * Skips only when an earlier step failed and the disconnect hook is false. Otherwise it clears
     * the error and disconnects through disconnectIfNeeded, logging the outcome without recording
     * it in the error hook.
     */
    protected Operation newDisconnectFromOldServerHostOperation(Hook<Throwable> error, Hook<Boolean> disconnect) {

        Executor<CM> executor = getExecutor();
        Hook<AsynchronousBlockOperation> operation = new Hook<>();
        String tag = getLogTag();
        AsynchronousBlockOperation blockOperation = new AsynchronousBlockOperation(() -> {

            Blocks.Block onFinish = () -> AsynchronousBlockOperation.finishOperation(operation.get());

            // A null disconnect value counts as true.
            if (error.get() != null && !Utilities.replaceIfNull(disconnect.get(), true)) {
                onFinish.execute();
                return;
            }

            // Clearing the error lets a failed sign-out still lead to the disconnect and the
            // network manager swap, so the host change goes on.
            error.set(null);

            executor.execute(coreManager -> {

                String serverHost = coreManager.getNetworkManager().getServerURI().getHost();
                Logger.logInfo(tag, String.format(Locale.US, "Disconnecting from previous server host. [serverHost = '%s']", serverHost));

                Blocks.Block onSuccess = () -> {
                    Logger.logInfo(tag, String.format(Locale.US, "Disconnected from previous server host. [serverHost = '%s']", serverHost));
                };

                Blocks.FailureBlock onFailure = disconnectError -> {
                    Logger.logError(tag, String.format(Locale.US, "Failed to disconnect from previous server host. [serverHost = '%s']", serverHost), disconnectError);
                };

                // The third block finishes this operation, which lets the chain continue to the
                // network manager swap.
                coreManager.disconnectIfNeeded(new Blocks.SimpleCompletion(onSuccess, onFailure, onFinish));

            }, error2 -> AsynchronousBlockOperation.finishOperation(operation.get()));

        });

        blockOperation.setCompletion(() -> operation.set(null));
        operation.set(blockOperation);

        return blockOperation;

    }

    /**
     * Mirrors newConnectToServiceOperation: finishes immediately when already disconnected,
     * otherwise disconnects and then finishes. Cancellation is reported as OPERATION_CANCELED, and
     * an executor failure goes to onFailure.
     */
    protected Operation newDisconnectFromServiceOperation(Blocks.SimpleCompletion completion) {
        Hook<AsynchronousBlockOperation> operation = new Hook<>();
        Blocks.Block onSuccess = () -> {
            AsynchronousBlockOperation.finishOperation(operation.get());
            completion.execute();
        };
        Blocks.FailureBlock onFailure = error -> {
            AsynchronousBlockOperation.finishOperation(operation.get());
            completion.executeWithError(error);
        };

        Executor<CM> executor = getExecutor();
        AsynchronousBlockOperation blockOperation = new AsynchronousBlockOperation(() -> executor.execute(coreManager -> {

            NM networkManager = coreManager.getNetworkManager();
            if (networkManager.getState() == ConnectionMachine.State.DISCONNECTED) {
                onSuccess.execute();
                return;
            }

            String tag = coreManager.getLogTag();
            String serverHost = networkManager.getServerURI().getHost();

            Logger.logInfo(tag, String.format(Locale.US, "Disconnecting from the service. [server = '%s']", serverHost));
            networkManager.disconnect(() -> {
                Logger.logInfo(tag, String.format(Locale.US, "Disconnected from the service. [server = '%s']", serverHost));
                onSuccess.execute();
            });

        }, onFailure));

        operation.set(blockOperation);

        blockOperation.setCompletion(() -> {

            if (Operation.isOperationCanceled(operation.get())) {
                onFailure.execute(ErrorFactory.newError(ErrorCode.OPERATION_CANCELED));
            }

            operation.set(null);

        });

        return blockOperation;

    }

    /**
     * Last step of the host-change chain: success if the shared error hook is empty, otherwise
     * that error is passed to the completion.
     */
    protected Operation newExecuteChangeServerHostCompletionOperation(Hook<Throwable> error, Blocks.SimpleCompletion completion) {

        return new BlockOperation(() -> {
            Throwable throwable = error.get();
            if (throwable == null) {
                completion.execute();
            }
            else {
                completion.executeWithError(throwable);
            }

        });

    }

    /**
     * Clears both the saved host and its expiration date, so URIs falls back to the default
     * server. It ignores the error hook because it runs first in its chain.
     */
    protected Operation newResetServerHostOperation() {

        String tag = getLogTag();
        return new BlockOperation(() -> {
            Logger.logInfo(tag, "Resetting server host.");
            Persistence.setSettingsServerHost(null);
            Persistence.setSettingsServerHostExpirationDate(null);
        });

    }

    /**
     * Needs the date written by the validate step; a missing date sets a MISSING_DATA error, which
     * makes every later step skip.
     */
    protected Operation newSaveServerHostOperation(String serverHost, Hook<Date> expirationDate, Hook<Throwable> error) {

        String tag = getLogTag();
        return new BlockOperation(() -> {
            if (error.get() != null) {
                return;
            }

            Date saveableDate = expirationDate.get();
            if (saveableDate == null) {
                error.set(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expiration date."));
                return;
            }

            Logger.logInfo(tag, String.format(Locale.US, "Saving server host. [serverHost = '%s'; expirationDate = '%s']", serverHost, DateConverter.unlocalizedISO8601StringFromDate(saveableDate)));
            Persistence.setSettingsServerHost(serverHost);
            Persistence.setSettingsServerHostExpirationDate(saveableDate);

        });
    }

    /**
     * If validation or saving failed, sets the disconnect hook to false so the disconnect step
     * skips as well, and finishes without signing out. A failed sign-out is stored in the error
     * hook, but the disconnect step still runs and clears it.
     */
    protected Operation newSignOutFromOldServerHostOperation(Hook<Throwable> error, Hook<Boolean> disconnect) {

        Executor<CM> executor = getExecutor();
        Hook<AsynchronousBlockOperation> operation = new Hook<>();
        String tag = getLogTag();
        AsynchronousBlockOperation blockOperation = new AsynchronousBlockOperation(() -> {

            if (error.get() != null) {
                disconnect.set(false);
                AsynchronousBlockOperation.finishOperation(operation.get());
                return;
            }

            executor.execute(coreManager -> {

                String serverHost = coreManager.getNetworkManager().getServerURI().getHost();
                Logger.logInfo(tag, String.format(Locale.US, "Signing out from previous server host. [serverHost = '%s']", serverHost));

                Blocks.Block onSuccess = () -> {
                    Logger.logInfo(tag, String.format(Locale.US, "Signed out from previous server host. [serverHost = '%s']", serverHost));
                };

                Blocks.FailureBlock onFailure = signOutError -> {
                    Logger.logError(tag, String.format(Locale.US, "Failed to sign out from previous server host. [serverHost = '%s']", serverHost), signOutError);
                    error.set(signOutError);
                };

                Blocks.Block onFinish = () -> AsynchronousBlockOperation.finishOperation(operation.get());

                coreManager.signOutForServerHostChange(new Blocks.SimpleCompletion(onSuccess, onFailure, onFinish));

            }, error1 -> {
                error.set(error1);
                AsynchronousBlockOperation.finishOperation(operation.get());
            });

        });

        blockOperation.setCompletion(() -> operation.set(null));
        operation.set(blockOperation);

        return blockOperation;

    }

    /**
     * Asks the network layer to validate the host. The expiration date goes into the result hook
     * on success, the error goes into the error hook on failure, and the third block finishes the
     * operation.
     */
    protected Operation newValidateServerHostOperation(String serverHost, Hook<Date> result, Hook<Throwable> error) {

        Hook<AsynchronousBlockOperation> operation = new Hook<>();
        String tag = getLogTag();
        AsynchronousBlockOperation blockOperation = new AsynchronousBlockOperation(() -> {

            Logger.logInfo(tag, String.format(Locale.US, "Validating server host. [serverHost = '%s']", serverHost));
            NetworkManager.validateServerHost(serverHost, new Blocks.Completion<>(date -> {
                Logger.logInfo(tag, String.format(Locale.US, "Server host validated. [serverHost = '%s'; expirationDate = '%s']", serverHost, DateConverter.unlocalizedISO8601StringFromDate(date)));
                result.set(date);
            }, validationError -> {
                Logger.logInfo(tag, String.format(Locale.US, "Server host not validated. [serverHost = '%s']", serverHost), validationError);
                error.set(validationError);
            }, () -> {
                AsynchronousBlockOperation.finishOperation(operation.get());
            }));

        });

        // Clearing the hook on completion lets the finished operation be released by the callbacks
        // that captured the hook.
        blockOperation.setCompletion(() -> operation.set(null));
        operation.set(blockOperation);

        return blockOperation;

    }

    protected abstract void signOutForBackgroundState(Blocks.SimpleCompletion completion);

    protected abstract void signOutForServerHostChange(Blocks.SimpleCompletion completion);

    protected abstract NetworkManagerStateObserver<CM> newNetworkManagerStateObserver();

    protected abstract ObserversController<O> newObservers();

}
