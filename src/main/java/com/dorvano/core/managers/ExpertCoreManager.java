/*
 * Runs the expert side of the app as a singleton: it keeps the signed-in expert, the known chat
 * channels, the channel currently entered and the customer queue, and tells registered observers
 * whenever any of them changes. Public requests go through the executor to the expert network
 * manager; on success the callback re-enters the executor to change local state, then completes,
 * and network failures come back wrapped in domain error codes. The network manager also calls in
 * through the delegate methods at the bottom, which persist chat messages where needed and forward
 * events to observers. The channel and queue lists are guarded by their own monitors, while the
 * operator and the current channel are guarded by the manager's monitor.
 */
package com.dorvano.core.managers;

import android.net.Uri;

import com.dorvano.core.errors.ErrorCode;
import com.dorvano.core.errors.ErrorFactory;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatChannelCreatedData;
import com.dorvano.data.ChatChannelInviteOrUpdate;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMessageReceivedData;
import com.dorvano.data.ChatRoomMessageUpdate;
import com.dorvano.data.Expert;
import com.dorvano.data.ExpertAssistanceStoppedData;
import com.dorvano.data.QueuedCustomer;
import com.dorvano.data.WaitingMessage;
import com.dorvano.logs.Logger;
import com.dorvano.network.managers.ExpertNetworkManager;
import com.dorvano.network.managers.interfaces.ExpertNetworkInterface;
import com.dorvano.persistence.ChatChannelsStore;
import com.dorvano.persistence.ChatChannelsSyncer;
import com.dorvano.persistence.ChatRoomsSyncer;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Executor;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class ExpertCoreManager extends
		CoreManager<ExpertCoreManager, ExpertNetworkManager, ExpertNetworkInterface, ExpertCoreManager.Observer>
		implements ExpertNetworkManager.Delegate {
	
	
	// Number of messages fetched when a channel is entered for the first time, that is, when
	// persistence does not yet mark it as synced.
	private static final int CHAT_CHANNEL_MESSAGES_INITIAL_BATCH = 50;
	// The synchronized lazy holder builds the single instance on first use, so concurrent first
	// calls to getSharedInstance all get the same object.
	private static final Lazy<ExpertCoreManager> SHARED_INSTANCE =
			Lazy.newSynchronizedInstance(ExpertCoreManager::new);
	
	
	public static ExpertCoreManager getSharedInstance() {
		return SHARED_INSTANCE.get();
	}
	
	
	// Channel the expert has entered, or null when none is entered; read and written under the
	// manager's monitor, and changes to it trigger a message fetch and an unread-count reset.
	private ChatChannel _chatChannel;
	// Known channels; every read or write holds this list's own monitor, and observers only ever
	// get copies wrapped as unmodifiable.
	private final List<ChatChannel> _chatChannels = new ArrayList<>();
	// Latest customer queue pushed by the server, guarded by its own monitor like the channel
	// list.
	private final List<QueuedCustomer> _queuedCustomers = new ArrayList<>();
	// Signed-in expert; null means signed out, and checkUserConnectionState treats a null value as
	// disconnected.
	private Expert _operator;
	
	
	protected ExpertCoreManager() {
		super();
	}
	
	
	// Each factory override hands the base class a helper bound to this manager; the executor
	// built here is the one every request and callback below is funnelled through.
	@Override
	protected BackgroundStateObserver<ExpertCoreManager> newBackgroundStateObserver() {
		return new BackgroundStateObserver<>(this);
	}
	
	@Override
	protected Executor<ExpertCoreManager> newExecutor() {
		return new Executor<>(this);
	}
	
	@Override
	protected IristickObserver<ExpertCoreManager> newIristickObserver() {
		return new IristickObserver<>(this);
	}
	
	@Override
	protected ExpertNetworkManager newNetworkManager(Uri serverURI) {
		return new ExpertNetworkManager(serverURI, this);
	}
	
	@Override
	protected NetworkManagerStateObserver<ExpertCoreManager> newNetworkManagerStateObserver() {
		return new NetworkManagerStateObserver<>(this);
	}
	
	@Override
	protected ObserversController<Observer> newObservers() {
		return new ObserversController<>();
	}
	
	
	// The network manager doubles as its own interface, so callers get the same object that
	// getNetworkManager returns.
	@Override
	public ExpertNetworkInterface getNetworkInterface() {
		return getNetworkManager();
	}
	
	
	// The base observer contract adds reconnecting and chat-room-message callbacks, which
	// BaseObserver implements alongside these.
	public interface Observer extends CoreManager.Observer<ExpertCoreManager> {
		void onChatChannelChanged(ExpertCoreManager sender,
								  ChatChannel newValue, ChatChannel oldValue);
		void onChatChannelDeleted(ExpertCoreManager sender, String channelID);
		void onChatChannelExited(ExpertCoreManager sender, String channelID);
		void onChatChannelKicked(ExpertCoreManager sender, String channelID);
		void onChatChannelMessageReceived(ExpertCoreManager sender, ChatO2OMessage message);
		void onChatChannelsChanged(ExpertCoreManager sender,
								   List<ChatChannel> newValue, List<ChatChannel> oldValue);
		void onChatChannelUpdated(ExpertCoreManager sender, ChatChannel channel);
		void onChatRoomCustomerUpdated(ExpertCoreManager sender, ChatRoomCustomerUpdate update);
		void onChatRoomMessagesWaiting(ExpertCoreManager sender, WaitingMessage waiting);
		void onChatRoomMessageUpdated(ExpertCoreManager sender, ChatRoomMessageUpdate update);
		void onOperatorChanged(
				ExpertCoreManager sender, Expert newValue, Expert oldValue);
		void onQueuedCustomersUpdated(
				ExpertCoreManager sender, List<QueuedCustomer> newValue, List<QueuedCustomer> oldValue);
	}
	
	
	// Implements every callback as a no-op, so a subclass overrides only the events it cares
	// about.
	public abstract static class BaseObserver<OwnerType>
			extends com.jackfelle.jfkit.utilities.BaseObserver<OwnerType> implements Observer {
		
		//region Initialization
		public BaseObserver(OwnerType observer) {
			super(observer);
		}
		//endregion
		
		//region Implementation of ExpertCoreManager.Observer
		@Override
		public void onChatChannelChanged(
				ExpertCoreManager sender, ChatChannel newValue, ChatChannel oldValue) {
			// do nothing
		}
		@Override
		public void onChatChannelDeleted(ExpertCoreManager sender, String channelID) {
			// do nothing
		}
		@Override
		public void onChatChannelExited(ExpertCoreManager sender, String channelID) {
			// do nothing
		}
		@Override
		public void onChatChannelKicked(ExpertCoreManager sender, String channelID) {
			// do nothing
		}
		@Override
		public void onChatChannelMessageReceived(ExpertCoreManager sender, ChatO2OMessage message) {
			// do nothing
		}
		@Override
		public void onChatChannelsChanged(ExpertCoreManager sender,
										  List<ChatChannel> newValue, List<ChatChannel> oldValue) {
			// do nothing
		}
		@Override
		public void onChatChannelUpdated(ExpertCoreManager sender, ChatChannel channel) {
			// do nothing
		}
		@Override
		public void onChatRoomCustomerUpdated(ExpertCoreManager sender, ChatRoomCustomerUpdate update) {
			// do nothing
		}
		@Override
		public void onChatRoomMessageReceived(ExpertCoreManager sender, ChatRoomMessage chatMessage, String companyName, boolean shouldNotify) {
			// do nothing
		}
		@Override
		public void onChatRoomMessagesWaiting(ExpertCoreManager sender, WaitingMessage waiting) {
			// do nothing
		}
		@Override
		public void onChatRoomMessageUpdated(ExpertCoreManager sender, ChatRoomMessageUpdate update) {
			// do nothing
		}
		@Override
		public void onOperatorChanged(
				ExpertCoreManager sender, Expert newValue, Expert oldValue) {
			// do nothing
		}
		@Override
		public void onQueuedCustomersUpdated(
				ExpertCoreManager sender, List<QueuedCustomer> newValue, List<QueuedCustomer> oldValue) {
			// do nothing
		}
		@Override
		public void onReconnectingChanged(ExpertCoreManager sender, boolean isReconnecting) {
			// do nothing
		}
		//endregion
		
	}
	
	
	// Each helper forwards one event, with this manager as sender, to every registered observer
	// through notifyObservers.
	private void notifyObserversChatChannelChanged(
			final ChatChannel newValue, final ChatChannel oldValue) {
		notifyObservers(observer ->
				observer.onChatChannelChanged(this, newValue, oldValue));
	}
	
	private void notifyObserversChatChannelDeleted(final String channelID) {
		notifyObservers(observer ->
				observer.onChatChannelDeleted(this, channelID));
	}
	
	private void notifyObserversChatChannelExited(final String channelID) {
		notifyObservers(observer ->
				observer.onChatChannelExited(this, channelID));
	}
	
	private void notifyObserversChatChannelKicked(final String channelID) {
		notifyObservers(observer ->
				observer.onChatChannelKicked(this, channelID));
	}
	
	private void notifyObserversChatChannelMessageReceived(final ChatO2OMessage message) {
		notifyObservers(observer ->
				observer.onChatChannelMessageReceived(this, message));
	}
	
	private void notifyObserversChatChannelsUpdated(
			final List<ChatChannel> newValue, final List<ChatChannel> oldValue) {
		notifyObservers(observer ->
				observer.onChatChannelsChanged(this, newValue, oldValue));
	}
	
	private void notifyObserversChatChannelUpdated(final ChatChannel channel) {
		notifyObservers(observer ->
				observer.onChatChannelUpdated(this, channel));
	}
	
	private void notifyObserversChatRoomCustomerUpdated(final ChatRoomCustomerUpdate update) {
		notifyObservers(observer ->
				observer.onChatRoomCustomerUpdated(this, update));
	}
	
	private void notifyObserversChatRoomMessagesWaiting(final WaitingMessage waiting) {
		notifyObservers(observer ->
				observer.onChatRoomMessagesWaiting(this, waiting));
	}
	
	private void notifyObserversChatRoomMessageUpdated(final ChatRoomMessageUpdate update) {
		notifyObservers(observer ->
				observer.onChatRoomMessageUpdated(this, update));
	}
	
	private void notifyObserversOperatorChanged(
			final Expert newValue, final Expert oldValue) {
		notifyObservers(observer ->
				observer.onOperatorChanged(this, newValue, oldValue));
	}
	
	private void notifyObserversQueuedCustomersUpdated(
			final List<QueuedCustomer> newValue, final List<QueuedCustomer> oldValue) {
		notifyObservers(observer ->
				observer.onQueuedCustomersUpdated(this, newValue, oldValue));
	}
	
	
	//region Getters and setters
	public synchronized ChatChannel getChatChannel() {
		// Hands out a copy, so callers cannot change the stored channel; the stored instance is
		// only replaced through setChatChannel.
		ChatChannel channel = getInternalChatChannel();
		return (channel == null) ? null : channel.copy();
	}
	
	// Setting an equal channel does nothing, which avoids a second fetch and a duplicate
	// notification; passing null means the current channel was exited.
	protected synchronized void setChatChannel(final ChatChannel newValue) {
		ChatChannel oldValue = _chatChannel;
		if (Utilities.areObjectsEqual(oldValue, newValue)) {
			return;
		}
		_chatChannel = newValue;
		// Both helpers return at once for null, so exiting a channel only notifies.
		fetchInitialChatChannelMessages(newValue);
		// Holds the manager's monitor and then takes the channel list's monitor, so both are held
		// while the matching list entry is updated.
		resetChatChannelUnreadMessagesCount(newValue);
		notifyObserversChatChannelChanged(newValue, oldValue);
	}
	
	// Copies under the list's monitor so that callers can iterate the result while the list
	// changes.
	public List<ChatChannel> getChatChannels() {
		List<ChatChannel> chatChannels = getInternalChatChannels();
		synchronized (chatChannels) { return new ArrayList<>(chatChannels); }
	}
	
	protected ChatChannel getInternalChatChannel() { return _chatChannel; }
	
	protected List<ChatChannel> getInternalChatChannels() { return _chatChannels; }
	
	protected List<QueuedCustomer> getInternalQueuedCustomers() {
		return _queuedCustomers;
	}
	
	public synchronized Expert getOperator() { return _operator; }
	
	// Setting an equal operator is ignored, so connection state is rechecked only on a real
	// change.
	protected synchronized void setOperator(final Expert newValue) {
		Expert oldValue = _operator;
		if (Utilities.areObjectsEqual(oldValue, newValue)) {
			return;
		}
		_operator = newValue;
		// Connection state depends on the operator, so it is rechecked before observers hear of
		// the change.
		checkUserConnectionState();
		notifyObserversOperatorChanged(newValue, oldValue);
	}
	
	public List<QueuedCustomer> getQueuedCustomers() {
		List<QueuedCustomer> queuedCustomers = getInternalQueuedCustomers();
		synchronized (queuedCustomers) { return new ArrayList<>(queuedCustomers); }
	}
	//endregion
	
	//region Chat channels management
	protected void addChatChannel(final ChatChannel chatChannel) {
		// Observers receive snapshots taken before and after the add, both built while the lock is
		// held.
		List<ChatChannel> chatChannels = getInternalChatChannels();
		synchronized (chatChannels) {
			// Matching uses ChatChannel equality, so a channel that is already known produces no
			// notification.
			if (chatChannels.contains(chatChannel)) {
				return;
			}
			List<ChatChannel> oldValue =
					Collections.unmodifiableList(new ArrayList<>(chatChannels));
			chatChannels.add(chatChannel);
			notifyObserversChatChannelsUpdated(
					Collections.unmodifiableList(new ArrayList<>(chatChannels)),
					oldValue);
		}
	}
	
	public void createChatChannel(
			final ChatChannel chatChannel,
			final List<ChatChannelInviteOrUpdate> users,
			final Blocks.Completion<ChatChannelCreatedData> completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		// The network call runs on the executor; on success the new channel is added to the list
		// before the caller's completion gets the created data, so the list already holds it by
		// then.
		executor.execute(manager ->
			manager.getNetworkManager().createChatChannel(
					chatChannel,
					users,
					new Blocks.Completion<>(data -> executor.execute(core -> {
						core.addChatChannel(data.getChannel());
						completion.executeWithResult(data);
					}, completion::executeWithError), error -> {
						completion.executeWithError(ErrorFactory.newError(
								ErrorCode.CHAT_CHANNEL_ERROR, error));
					})), completion::executeWithError);
	}
	
	public void deleteChatChannel(
			final ChatChannel chatChannel, final Blocks.SimpleCompletion completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		executor.execute(manager ->
			manager.getNetworkManager().deleteChatChannel(
					chatChannel,
					new Blocks.SimpleCompletion(() -> executor.execute(core -> {
						// Removal happens only once the server confirms the deletion, so on
						// failure the list still holds the channel.
						core.removeChatChannel(chatChannel);
						completion.execute();
					}, completion::executeWithError), error -> {
						completion.executeWithError(ErrorFactory.newError(
								ErrorCode.CHAT_CHANNEL_ERROR, error));
					})), completion::executeWithError);
	}
	
	public void enterChatChannel(
			final ChatChannel chatChannel, final Blocks.SimpleCompletion completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		executor.execute(manager ->
			manager.getNetworkManager().enterChatChannel(
					chatChannel,
					new Blocks.SimpleCompletion(() -> executor.execute(core -> {
						// Becoming current through setChatChannel also starts the initial message
						// fetch and clears the channel's unread count.
						core.setChatChannel(chatChannel);
						completion.execute();
					}, completion::executeWithError), error -> {
						completion.executeWithError(ErrorFactory.newError(
								ErrorCode.CHAT_CHANNEL_ERROR, error));
					})), completion::executeWithError);
	}
	
	// Works on the channel currently entered, not on one passed in by the caller.
	public void exitChatChannel(final Blocks.SimpleCompletion completion) {
		ChatChannel chatChannel = getInternalChatChannel();
		// With no current channel there is nothing to leave, so the completion runs at once
		// without a network call.
		if (chatChannel == null) {
			completion.execute(true);
			return;
		}
		Executor<ExpertCoreManager> executor = getExecutor();
		executor.execute(manager ->
			manager.getNetworkManager().exitChatChannel(
					chatChannel,
					new Blocks.SimpleCompletion(() -> executor.execute(core -> {
						// Clearing the current channel notifies observers with the old channel as
						// oldValue.
						core.setChatChannel(null);
						completion.execute();
					}, completion::executeWithError), error -> {
						completion.executeWithError(ErrorFactory.newError(
								ErrorCode.CHAT_CHANNEL_ERROR, error));
					})), completion::executeWithError);
	}
	
	// A null latestMessageTime is passed straight to the network call, as
	// fetchInitialChatChannelMessages does; fetched messages go to the channel store, not to this
	// manager's state.
	public void fetchChatChannelMessages(
			final ChatChannel chatChannel,
			final Date latestMessageTime,
			final int limit,
			final Blocks.SimpleCompletion completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		executor.execute(manager ->
			manager.getNetworkManager().fetchChatChannelMessages(
					chatChannel,
					latestMessageTime,
					limit,
					new Blocks.Completion<>(chatMessages -> {
						// Stored straight from the network callback without going back through the
						// executor, since no field of this manager changes.
						ChatChannelsStore.insertMessages(Arrays.asList(chatMessages));
						completion.execute();
					}, error -> {
						completion.executeWithError(ErrorFactory.newError(
								ErrorCode.CHAT_CHANNEL_ERROR, error));
					})), completion::executeWithError);
	}
	
	// Decides how many messages to fetch for a newly current channel: a synced channel fetches
	// only its unread count, for example 3 unread gives 3 messages, while an unsynced channel
	// fetches 50.
	protected void fetchInitialChatChannelMessages(final ChatChannel channel) {
		if (channel == null) {
			return;
		}
		int messagesCount;
		if (Persistence.isExpertChatChannelSynced(channel.getIdentifier())) {
			messagesCount = channel.getUnreadMessagesCount();
		} else {
			messagesCount = CHAT_CHANNEL_MESSAGES_INITIAL_BATCH;
		}
		// A synced channel with no unread messages needs no request at all.
		if (messagesCount == 0) {
			return;
		}
		String tag = getLogTag();
		Logger.logInfo(tag, "Fetching chat channel messages initial batch.");
		fetchChatChannelMessages(channel, null, messagesCount, new Blocks.SimpleCompletion(() -> {
				Logger.logInfo(tag, "Chat channel messages initial batch fetched.");
				// The channel is marked synced only after a successful fetch, so after a failure
				// the next entry asks for the full batch of 50 again.
				Persistence.setExpertChatChannelSynced(channel.getIdentifier(), new Date());
		}, error -> {
			Logger.logError(tag, "Failed to fetch chat channel messages initial batch.", error);
		}));
	}
	
	// Mirror of addChatChannel: an unknown channel is ignored, otherwise observers get before and
	// after snapshots.
	protected void removeChatChannel(final ChatChannel chatChannel) {
		List<ChatChannel> chatChannels = getInternalChatChannels();
		synchronized (chatChannels) {
			if (!chatChannels.contains(chatChannel)) {
				return;
			}
			List<ChatChannel> oldValue =
					Collections.unmodifiableList(new ArrayList<>(chatChannels));
			chatChannels.remove(chatChannel);
			notifyObserversChatChannelsUpdated(
					Collections.unmodifiableList(new ArrayList<>(chatChannels)), oldValue);
		}
	}
	
	// Looks up the list entry by identifier instead of using the passed object, because the
	// current channel may be a different instance from the one in the list.
	protected void resetChatChannelUnreadMessagesCount(final ChatChannel channel) {
		if (channel == null) {
			return;
		}
		String channelID = channel.getIdentifier();
		
		List<ChatChannel> chatChannels = getInternalChatChannels();
		synchronized (chatChannels) {
			// The caller already holds the list's monitor, which the overload with an explicit
			// list expects.
			ChatChannel internalChatChannel = getChatChannelForID(chatChannels, channelID);
			if (internalChatChannel != null) {
				internalChatChannel.setUnreadMessagesCount(0);
				notifyObserversChatChannelUpdated(internalChatChannel);
			}
		}
	}
	
	// Replaces the whole local list with the server's answer, then completes.
	public void updateChatChannels(final Blocks.SimpleCompletion completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		executor.execute(manager ->
			manager.getNetworkManager().fetchChatChannels(
					new Blocks.Completion<>(chatChannels -> executor.execute(core -> {
						core.updateChatChannels(Arrays.asList(chatChannels));
						completion.execute();
					}, completion::executeWithError), error -> {
						completion.executeWithError(ErrorFactory.newError(
								ErrorCode.CHAT_CHANNEL_ERROR, error));
					})), completion::executeWithError);
	}
	
	// Replaces the list contents under its monitor; an equal list leaves it unchanged and notifies
	// no one.
	protected void updateChatChannels(final List<ChatChannel> chatChannels) {
		List<ChatChannel> internalChatChannels = getInternalChatChannels();
		synchronized (internalChatChannels) {
			// A deep comparison, so a refetch whose channels compare equal element by element
			// sends no notification.
			if (Utilities.areListsDeeplyEqual(internalChatChannels, chatChannels)) {
				return;
			}
			// Snapshot taken from the incoming list before the stored list is cleared and
			// refilled.
			List<ChatChannel> newValue = Collections.unmodifiableList(new ArrayList<>(chatChannels));
			List<ChatChannel> oldValue =
					Collections.unmodifiableList(new ArrayList<>(internalChatChannels));
			internalChatChannels.clear();
			internalChatChannels.addAll(chatChannels);
			notifyObserversChatChannelsUpdated(newValue, oldValue);
		}
	}
	//endregion
	
	//region Implementation of CoreManager
	@Override
	protected void checkUserConnectionState() {
		// Connected means an operator is signed in and the user connection is not marked lost; the
		// network flag and both background syncers follow that single value, so they start and
		// stop together.
		getExecutor().execute(manager -> {
			boolean connected = (manager.getOperator() != null) && !manager.isUserConnectionLost();
			manager.getNetworkManager().setUserConnected(connected);
			if (connected) {
				ChatChannelsSyncer.start();
				ChatRoomsSyncer.start();
			} else {
				ChatChannelsSyncer.stop();
				ChatRoomsSyncer.stop();
			}
		});
	}
	
	@Override
	protected void setUserConnectionLostIfSignedIn() {
		// Only a signed-in session is marked as lost, so no lost state is recorded while signed
		// out.
		getExecutor().execute(manager -> {
			if (manager.getOperator() != null) {
				manager.setUserConnectionLost(true);
			}
		});
	}
	//endregion
	
	//region Queued customers management
	protected void updateQueuedCustomers(final List<QueuedCustomer> queuedCustomers) {
		// Same replace-and-notify pattern as updateChatChannels, but compared with List.equals,
		// that is, element equality in order.
		List<QueuedCustomer> internalQueuedCustomers = getInternalQueuedCustomers();
		synchronized (internalQueuedCustomers) {
			if (internalQueuedCustomers.equals(queuedCustomers)) {
				return;
			}
			List<QueuedCustomer> newValue = Collections.unmodifiableList(new ArrayList<>(queuedCustomers));
			List<QueuedCustomer> oldValue =
					Collections.unmodifiableList(new ArrayList<>(internalQueuedCustomers));
			internalQueuedCustomers.clear();
			internalQueuedCustomers.addAll(queuedCustomers);
			notifyObserversQueuedCustomersUpdated(newValue, oldValue);
		}
	}
	//endregion
	
	//region Sign in/out management
	// The recovery request travels on the expert socket, which is opened first, as for a sign-in.
	public void requestPasswordRecovery(final String email, final Blocks.Block completion) {
		// Failures from connecting and from scheduling both reach the completion through its
		// failure wrapper.
		Executor<ExpertCoreManager> executor = getExecutor();
		connectIfNeeded(new Blocks.SimpleCompletion(() -> executor.execute(
				manager -> manager.getNetworkManager().requestPasswordRecovery(email, completion),
				Blocks.wrapInFailureBlock(completion)), Blocks.wrapInFailureBlock(completion)));
	}

	// Connects first if needed, then signs in over the network; on success the returned expert
	// becomes the operator, the lost flag is cleared and the completion gets that expert.
	public void signIn(final Expert operator,
					   final Blocks.Completion<Expert> completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		connectIfNeeded(new Blocks.SimpleCompletion(() -> executor.execute(manager -> {
			String tag = manager.getLogTag();
			manager.getNetworkManager().signIn(operator, new Blocks.Completion<>(oper -> {
				Logger.logInfo(tag, String.format(
						Locale.US, "Signed in. [userName = '%s']", oper.userName));
				executor.execute(core -> {
					// Setting the operator rechecks connection state, and the lost flag is then
					// reset so a recovered session counts as connected.
					core.setOperator(oper);
					core.setUserConnectionLost(false);
					completion.executeWithResult(oper);
				}, completion::executeWithError);
			}, error -> {
				// The message names the user name the caller passed in, because no expert came
				// back from the server.
				String message = String.format(
						Locale.US, "Failed to sign in. [userName = '%s']", operator.userName);
				Logger.logError(tag, message, error);
				completion.executeWithError(
						ErrorFactory.newError(ErrorCode.SIGN_IN_FAILED, message, error));
			}));
		}, completion::executeWithError), completion::executeWithError));
	}
	
	// Signs in again with the stored operator; when that fails the session is cleared locally,
	// with the operator set to null and the lost flag reset.
	@Override
	protected void signInAgainIfNeeded() {
		Executor<ExpertCoreManager> executor = getExecutor();
		executor.execute(manager -> {
			Expert operator = manager.getOperator();
			if (operator == null) {
				return;
			}
			// Only a failure block is given, so a successful re-sign-in leaves the state that
			// signIn already set.
			manager.signIn(operator, new Blocks.Completion<>((Blocks.FailureBlock) error -> {
				executor.execute(core -> {
					core.setOperator(null);
					core.setUserConnectionLost(false);
				});
			}));
		});
	}
	
	public void signOut(final boolean resetConnectionRetries,
						final Blocks.SimpleCompletion completion) {
		signOut(resetConnectionRetries, false, completion);
	}
	
	// When ignoreNetworkErrors is true the server is not contacted at all and the sign-out is
	// treated as successful at once.
	protected void signOut(final boolean resetConnectionRetries,
						   final boolean ignoreNetworkErrors,
						   final Blocks.SimpleCompletion completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		executor.execute(manager -> {
			String tag = manager.getLogTag();
			Expert operator = manager.getOperator();
			// Being already signed out counts as success, so the completion runs normally.
			if (operator == null) {
				Logger.logInfo(tag, "No operator to sign out.");
				completion.execute();
				return;
			}
			String userName = operator.userName;
			Blocks.FailureBlock failure = error -> {
				String message = String.format(
						Locale.US, "Failed to sign out. [userName = '%s']", userName);
				Logger.logError(tag, message, error);
				completion.executeWithError(
						ErrorFactory.newError(ErrorCode.SIGN_OUT_FAILED, message, error));
			};
			// The user name is captured before the operator is cleared, so later log lines can
			// still name it.
			Blocks.Block success = () -> {
				Logger.logInfo(
						tag, String.format(Locale.US, "Signed out. [userName = '%s']", userName));
				executor.execute(core -> {
					core.setOperator(null);
					// The disconnect result and any error are ignored; the completion reports
					// success once the disconnect attempt ends.
					core.disconnectIfNeeded(new Blocks.SimpleCompletion((didDisconnect, error) -> {
						completion.execute();
					}));
				}, failure);
			};
			// Skipping the network call lets a session the server has already ended be cleared
			// locally.
			if (ignoreNetworkErrors) {
				success.execute();
			} else {
				manager.getNetworkManager().signOut(
						resetConnectionRetries, new Blocks.SimpleCompletion(success, failure));
			}
		}, completion::executeWithError);
	}
	
	// Going to the background resets connection retries, while a server host change keeps them.
	@Override
	protected void signOutForBackgroundState(final Blocks.SimpleCompletion completion) {
		signOut(true, completion);
	}
	
	@Override
	protected void signOutForServerHostChange(final Blocks.SimpleCompletion completion) {
		signOut(false, completion);
	}
	//endregion
	
	//region Helpers
	public ChatChannel getChatChannelForID(final String channelID) {
		// Takes the list's monitor; the overload below expects its caller to hold it.
		List<ChatChannel> chatChannels = getInternalChatChannels();
		synchronized (chatChannels) {
			return getChatChannelForID(chatChannels, channelID);
		}
	}
	
	// Linear scan returning the first channel whose identifier equals channelID, or null when none
	// matches, including a null channelID.
	public ChatChannel getChatChannelForID(final List<ChatChannel> chatChannels,
											final String channelID) {
		for (ChatChannel channel : chatChannels) {
			if (channel.getIdentifier().equals(channelID)) { return channel; }
		}
		return null;
	}
	//endregion
	
	// region Implementation of ExpertNetworkManager.Delegate
	@Override
	public void onAssistanceStopped(
			ExpertNetworkManager sender, ExpertAssistanceStoppedData data) {
		// Closes the assistance session through the delegate only if one is set; the false
		// argument is passed through as given.
		Utilities.ifLet(getAssistanceDelegate(), delegate -> delegate.onRemoteClose(false));
	}
	
	@Override
	public void onChatChannelDeleted(ExpertNetworkManager sender, String channelID) {
		// Deletion, exit and kick events only notify observers; none of them removes the channel
		// from the local list or clears the current channel.
		getExecutor().execute(core -> {
			core.notifyObserversChatChannelDeleted(channelID);
		});
	}
	
	@Override
	public void onChatChannelExited(ExpertNetworkManager sender, String channelID) {
		getExecutor().execute(core -> {
			core.notifyObserversChatChannelExited(channelID);
		});
	}
	
	@Override
	public void onChatChannelKicked(ExpertNetworkManager sender, String channelID) {
		getExecutor().execute(core -> {
			core.notifyObserversChatChannelKicked(channelID);
		});
	}
	
	// The network manager's completion runs before observers are notified, and for stored messages
	// only after the insert has finished.
	@Override
	public void onChatChannelMessageReceived(
			ExpertNetworkManager sender, ChatO2OMessage message, Blocks.Block completion) {
		Executor<ExpertCoreManager> executor = getExecutor();
		Blocks.Block callCompletionAndNotify = () -> {
			completion.execute();
			executor.execute(core -> core.notifyObserversChatChannelMessageReceived(message));
		};
		// Messages of WRITING type are not stored; they are passed straight on to observers.
		if (message.getType() == ChatO2OMessage.Type.WRITING) {
			callCompletionAndNotify.execute();
		} else {
			ChatChannelsStore.insertMessage(message, callCompletionAndNotify);
		}
	}
	
	@Override
	public void onChatRoomCustomerUpdated(ExpertNetworkManager sender, ChatRoomCustomerUpdate update) {
		getExecutor().execute(core -> {
			core.notifyObserversChatRoomCustomerUpdated(update);
		});
	}
	
	@Override
	public void onChatRoomMessageReceived(
			ExpertNetworkManager sender, ChatRoomMessageReceivedData data, Blocks.Block completion) {
		// Values are read from the data before the completion runs, then the observer callback is
		// queued on the executor.
		final ChatRoomMessage chatMessage = data.getChatMessage();
		final boolean shouldNotify = data.shouldHandleAsNotification();
		final String companyName = data.getCompanyName();
		completion.execute();
		getExecutor().execute(core -> {
			core.notifyObserversChatRoomMessageReceived(chatMessage, companyName, shouldNotify);
		});
	}
	
	@Override
	public void onChatRoomMessageUpdated(
			ExpertNetworkManager sender, ChatRoomMessageUpdate update, Blocks.Block completion) {
		// Unlike the other delegate events, this one notifies observers on the calling thread
		// without going through the executor.
		completion.execute();
		notifyObserversChatRoomMessageUpdated(update);
	}
	
	@Override
	public void onChatRoomMessagesWaiting(
			ExpertNetworkManager sender, WaitingMessage waiting) {
		getExecutor().execute(core -> {
			core.notifyObserversChatRoomMessagesWaiting(waiting);
		});
	}
	
	@Override
	public void onCustomerQueueUpdated(
			ExpertNetworkManager sender, List<QueuedCustomer> queuedCustomers) {
		// The queue is replaced on the executor, and observers hear only of real changes.
		getExecutor().execute(core -> {
			core.updateQueuedCustomers(queuedCustomers);
		});
	}
	
	@Override
	public void onUserKicked(ExpertNetworkManager sender) {
		// A kicked user is signed out locally without contacting the server; success and failure
		// are only logged, and the base class handling is passed as the completion's third block.
		getExecutor().execute(core -> {
			String tag = core.getLogTag();
			Blocks.Block success = () -> Logger.logInfo(tag, "Signed out on kicked.");
			Blocks.FailureBlock failure = error ->
					Logger.logError(tag, "Failed to sign out on kicked.", error);
			Blocks.Block callSuperOnUserKicked = () -> super.onUserKicked(sender);
			core.signOut(false, true, new Blocks.SimpleCompletion(success, failure, callSuperOnUserKicked));
		});
	}
	// endregion
	
}
