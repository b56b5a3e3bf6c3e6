/*
 * Manages one socket.io client connection whose opening and closing are driven by a SwitchMachine.
 * open() and close() request a transition, and the nested delegate stores the pending transition
 * with its completion block before calling performOpen or performClose. Socket lifecycle events, a
 * watchdog timer or close() later settle that transition through completeStateTransition. Once the
 * machine finishes, didOpen, didFailToOpen or didClose update the open flag, stop the timer and
 * reset the socket. Named event handlers live in a map that outlives any single socket, and each
 * open registers one listener per name that fans out to them.
 */
package com.dorvano.network.socket;

import android.net.Uri;
import android.os.CountDownTimer;

import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Handlers;
import com.jackfelle.jfkit.core.StateMachine;
import com.jackfelle.jfkit.core.SwitchMachine;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Timers;
import com.jackfelle.jfkit.utilities.Utilities;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

// Switch machine values: transition 0 = none, 1 = close, 2 = open; state 1 = open.
public abstract class SocketController<EmitterType extends SocketEmitter, ReceiverType extends SocketReceiver>
	extends AppObject
{
	/**
	 * Callbacks fire only when the matching flag actually changes value, from setOpen or
	 * setReconnecting, while the controller's lock is held.
	 */
	public interface Observer
	{
		void onReconnectingChanged(SocketController<?, ?> controller, boolean reconnecting);
		void onStateChanged(SocketController<?, ?> controller, boolean open);
	}

	//<editor-fold desc="Variables">
	private int _maxReconnectionAttempts;
	private boolean _open;
	private boolean _reconnecting;
	private final Uri _serverURI;
	private boolean _shouldReconnect;
	private boolean _shouldSkipSocketClose;
	private Socket _socket;
	private IO.Options _socketOptions;
	private final SwitchMachine _stateMachine;
	private final StateMachineDelegate _stateMachineDelegate;
	/**
	 * Holds the pending transition (0, 1 or 2) between stateMachinePerformTransition and
	 * completeStateTransition; 0 means nothing is waiting.
	 */
	private int _stateTransition;
	private Blocks.SimpleCompletionBlock _stateTransitionCompletionBlock;
	/**
	 * Seconds; performOpen multiplies by 1000 for the client, and a value of 0 or below disables
	 * both the client timeout and the watchdog timer.
	 */
	private int _timeout;
	private CountDownTimer _timer;

	/**
	 * User handlers keyed by event name; kept across sockets so each open can re-register them,
	 * and guarded by synchronizing on the map itself.
	 */
	private final Map<String, List<Blocks.BlockWithOptionalArray<Object>>> _eventHandlers;
	/**
	 * Identity map from each listener attached to the current socket to its event name, so
	 * unregisterEventHandlers can detach exactly those listener instances.
	 */
	private final Map<Emitter.Listener, String> _registeredEventHandlers;

	/**
	 * Building the emitter first obtains the receiver and subscribes the emitter to it, so the
	 * first getEmitter() call also creates the receiver.
	 */
	private final ParameterizedLazy<EmitterType, SocketController<EmitterType, ReceiverType>> _emitter = ParameterizedLazy.newSynchronizedInstance(
		controller ->
		{
			EmitterType emitter = controller.newEmitter();
			controller.getReceiver().addObserver(emitter);

			return emitter;
		}
	);

	private final ParameterizedLazy<ReceiverType, SocketController<EmitterType, ReceiverType>> _receiver = ParameterizedLazy.newSynchronizedInstance(SocketController::newReceiver);

	private final ObserversController<Observer> _observers;
	//</editor-fold>



	//<editor-fold desc="Properties">
	public EmitterType getEmitter()
	{
		return _emitter.get(this);
	}



	protected Map<String, List<Blocks.BlockWithOptionalArray<Object>>> getEventHandlers()
	{
		return _eventHandlers;
	}



	public ReceiverType getReceiver()
	{
		return _receiver.get(this);
	}



	protected Map<Emitter.Listener, String> getRegisteredEventHandlers()
	{
		return _registeredEventHandlers;
	}

	public synchronized boolean isClosed()
	{
		return !isOpen();
	}



	public int getMaxReconnectionAttempts()
	{
		return _maxReconnectionAttempts;
	}

	public void setMaxReconnectionAttempts(int value)
	{
		_maxReconnectionAttempts = value;
	}

	public synchronized boolean isOpen()
	{
		return _open;
	}

	protected synchronized void setOpen(boolean value)
	{
		// Equal values return early, which keeps observers from hearing repeated notifications.
		if (_open == value) return;

		_open = value;

		getObservers().notifyObservers(open -> open.onStateChanged(this, value));
	}

	public synchronized boolean isReconnecting()
	{
		return _reconnecting;
	}

	protected synchronized void setReconnecting(boolean value)
	{
		if (_reconnecting == value) return;

		_reconnecting = value;

		getObservers().notifyObservers(observer -> observer.onReconnectingChanged(this, value));
	}

	public Uri getServerURI()
	{
		return _serverURI;
	}

	public boolean getShouldReconnect()
	{
		return _shouldReconnect;
	}

	public void setShouldReconnect(boolean value)
	{
		_shouldReconnect = value;
	}

	protected boolean getShouldSkipSocketClose()
	{
		return _shouldSkipSocketClose;
	}

	protected void setShouldSkipSocketClose(boolean value)
	{
		_shouldSkipSocketClose = value;
	}

	protected Socket getSocket()
	{
		return _socket;
	}

	protected void setSocket(Socket value)
	{
		_socket = value;
	}

	protected IO.Options getSocketOptions()
	{
		return _socketOptions;
	}

	protected void setSocketOptions(IO.Options value)
	{
		_socketOptions = value;
	}

	protected SwitchMachine getStateMachine()
	{
		return _stateMachine;
	}

	protected int getStateTransition()
	{
		return _stateTransition;
	}

	protected void setStateTransition(int value)
	{
		_stateTransition = value;
	}

	protected Blocks.SimpleCompletionBlock getStateTransitionCompletionBlock()
	{
		return _stateTransitionCompletionBlock;
	}

	protected void setStateTransitionCompletionBlock(Blocks.SimpleCompletionBlock value)
	{
		_stateTransitionCompletionBlock = value;
	}

	public synchronized int getTimeout()
	{
		return _timeout;
	}

	public synchronized void setTimeout(int value)
	{
		_timeout = value;
	}

	private CountDownTimer getTimer()
	{
		return _timer;
	}

	private void setTimer(CountDownTimer value)
	{
		_timer = value;
	}

	protected ObserversController<Observer> getObservers()
	{
		return _observers;
	}
	//</editor-fold>



	//<editor-fold desc="Constructors">
	public SocketController(Uri serverURI)
	{
		// Created before the machine because the SwitchMachine constructor takes the delegate.
		StateMachineDelegate stateMachineDelegate = new StateMachineDelegate(this);

		_eventHandlers = new HashMap<>();
		_observers = new ObserversController<>();
		_registeredEventHandlers = new IdentityHashMap<>();
		_serverURI = serverURI;
		_shouldReconnect = true;
		_stateMachine = new SwitchMachine(stateMachineDelegate);
		_stateMachineDelegate = stateMachineDelegate;
		_stateTransition = 0;
		_timeout = 10;
	}
	//</editor-fold>



	//<editor-fold desc="Observers">
	public void addObserver(Observer observer)
	{
		getObservers().addObserver(observer);
	}

	public void removeObserver(Observer observer)
	{
		getObservers().removeObserver(observer);
	}
	//</editor-fold>



	//<editor-fold desc="Events">
	public void addHandlerForEvent(String eventName, Blocks.BlockWithOptionalArray<Object> handler)
	{
		Map<String, List<Blocks.BlockWithOptionalArray<Object>>> eventHandlers = getEventHandlers();
		synchronized (eventHandlers)
		{
			List<Blocks.BlockWithOptionalArray<Object>> handlers = eventHandlers.get(eventName);
			if (handlers == null)
			{
				handlers = new ArrayList<>();

				// A listener kept on the socket after the event's last handler was removed still
				// dispatches to the new list, so no second one is added.
				Socket socket = getSocket();
				// Events arriving on this socket reach the new handler only if a listener exists;
				// with no socket yet, registerEventHandlers adds the listener on the next open.
				if (socket != null && !isEventHandlerRegistered(eventName)) registerEventHandler(socket, eventName, data -> handleEvent(eventName, data));
			}

			handlers.add(handler);

			eventHandlers.put(eventName, handlers);
		}
	}

	public void emitEvent(String eventName)
	{
		emitEvent(eventName, (Object)null);
	}

	public void emitEvent(String eventName, Object data)
	{
		emitEvent(eventName, data == null ? null : new Object[]{ data });
	}

	public void emitEvent(String eventName, Object[] data)
	{
		Socket socket = getSocket();
		if (socket == null) return;

		socket.emit(eventName, data, null);
		Logger.logDebug(getLogTag(), String.format(Locale.US, "Event sent. [%s]", newEventLogParameters(eventName, data)));
	}

	public void removeHandlerForEvent(String eventName, Blocks.BlockWithOptionalArray<Object> handler)
	{
		Map<String, List<Blocks.BlockWithOptionalArray<Object>>> eventHandlers = getEventHandlers();
		synchronized (eventHandlers)
		{
			List<Blocks.BlockWithOptionalArray<Object>> handlers = eventHandlers.get(eventName);
			// remove drops only the first equal entry, so a handler added twice needs two
			// removals.
			if (handlers == null || !handlers.remove(handler)) return;

			// Dropping the empty list lets the next addHandlerForEvent take the registration path
			// again.
			if (handlers.size() == 0) eventHandlers.remove(eventName);
		}
	}

	protected void handleEvent(String eventName, Object[] data)
	{
		List<Blocks.BlockWithOptionalArray<Object>> eventHandlers;
		Map<String, List<Blocks.BlockWithOptionalArray<Object>>> map = getEventHandlers();
		synchronized (map)
		{
			eventHandlers = map.get(eventName);
			// The copy lets handlers run outside the lock, and lets them add or remove handlers
			// without disturbing the loop.
			if (eventHandlers != null) eventHandlers = new ArrayList<>(eventHandlers);
		}

		boolean valid = eventHandlers != null && eventHandlers.size() > 0;
		Logger.logDebug(getLogTag(), String.format(Locale.US, "%s received. [%s]", valid ? "Event" : "Unhandled event", newEventLogParameters(eventName, data)));
		if (valid) for (Blocks.BlockWithOptionalArray<Object> handler : eventHandlers) handler.execute(data);
	}

	protected void handleEventConnect()
	{
		Logger.logInfo(getLogTag(), "Connected.");
		setReconnecting(false);
		// Settles a pending open as successful; if no open is pending, the call does nothing.
		completeStateTransition(2, true, null);
	}

	protected void handleEventConnectError(Exception error)
	{
		Logger.logError(getLogTag(), String.format(Locale.US, "Connection error. [error = '%s']", error.getMessage()));

		IO.Options socketOptions = getSocketOptions();
		// With reconnection on, the client keeps retrying, so the open stays pending until
		// connect, reconnect_failed or the timer decides it.
		if (socketOptions != null && !socketOptions.reconnection) completeStateTransition(2, false, ErrorFactory.newError(ErrorCode.SOCKET_OPEN_FAILED, "Failed to connect.", error));
	}

	protected void handleEventConnectTimeout(long timeout)
	{
		Logger.logWarning(getLogTag(), String.format(Locale.US, "Connection timed out. [timeout = %dms]", timeout));
		completeStateTransition(2, false, ErrorFactory.newError(ErrorCode.SOCKET_OPEN_FAILED, "The socket failed to connect in time."));
	}

	protected void handleEventConnecting()
	{
		Logger.logInfo(getLogTag(), "Connecting.");
	}

	protected void handleEventDisconnect(String reason)
	{
		Logger.logInfo(getLogTag(), String.format(Locale.US, "Disconnected. [reason = '%s']", reason));
		// A connected socket closed by performClose reports through this event, which settles the
		// pending close.
		completeStateTransition(1, true, null);

		IO.Options socketOptions = getSocketOptions();
		// A disconnect the server starts, or one with reconnection off, will not recover by
		// itself. The controller therefore drives its own state machine to closed. Setting the
		// skip flag first makes performClose settle the close at once instead of closing the
		// socket again.
		if ((socketOptions != null && !socketOptions.reconnection) || Utilities.areObjectsEqual(reason, "io server disconnect"))
		{
			setShouldSkipSocketClose(true);
			close();
		}
	}

	protected void handleEventError(Exception error)
	{
		Logger.logError(getLogTag(), String.format(Locale.US, "Error. [error = '%s']", error.getMessage()));
	}

	protected void handleEventReconnect(int attempts)
	{
		Logger.logInfo(getLogTag(), String.format(Locale.US, "Reconnected.%s", newAttemptsLogParameter(attempts)));
	}

	protected void handleEventReconnectAttempt(int attempts)
	{
		Logger.logWarning(getLogTag(), String.format(Locale.US, "Network issues found: reconnecting.%s", newAttemptsLogParameter(attempts)));
		setReconnecting(true);
	}

	protected void handleEventReconnectError(Exception error)
	{
		Logger.logError(getLogTag(), String.format(Locale.US, "Reconnection error. [error = '%s']", error.getMessage()));
	}

	protected void handleEventReconnectFailed()
	{
		Logger.logWarning(getLogTag(), "Failed to reconnect.");
		// Set before close() so performClose skips socket.close() and completes the close
		// transition directly.
		setShouldSkipSocketClose(true);
		// Fails any pending open before close() runs; close() would fail it too, but with a
		// different message.
		completeStateTransition(2, false, ErrorFactory.newError(ErrorCode.SOCKET_OPEN_FAILED, "The socket failed to reconnect."));
		close();
	}

	protected void handleEventReconnecting(int attempts)
	{
		Logger.logInfo(getLogTag(), String.format(Locale.US, "Trying to reconnect.%s", newAttemptsLogParameter(attempts)));
	}

	private void registerEventHandler(Socket socket, String eventName, Emitter.Listener handler)
	{
		Map<Emitter.Listener, String> registeredEventHandlers = getRegisteredEventHandlers();
		synchronized (registeredEventHandlers)
		{
			registeredEventHandlers.put(handler, eventName);
			socket.on(eventName, handler);
		}
	}

	private boolean isEventHandlerRegistered(String eventName)
	{
		Map<Emitter.Listener, String> registeredEventHandlers = getRegisteredEventHandlers();
		synchronized (registeredEventHandlers)
		{
			// containsValue scans every registered listener, including the built-in lifecycle
			// ones, so a name such as "connect" counts as registered.
			return registeredEventHandlers.containsValue(eventName);
		}
	}

	protected void registerEventHandlers()
	{
		Socket socket = getSocket();
		if (socket == null) return;

		// Each filter yields the first event argument when it has the wanted type, or the
		// fallback. For example, a "disconnect" with no arguments reaches handleEventDisconnect as
		// "".
		EventArgumentFilter<Exception> exceptionFilter = newEventArgumentFilter(Exception.class, new NoSuchElementException());
		EventArgumentFilter<Integer> integerFilter = newEventArgumentFilter(Integer.class, -1);
		EventArgumentFilter<Long> longFilter = newEventArgumentFilter(Long.class, -1L);
		EventArgumentFilter<String> stringFilter = newEventArgumentFilter(String.class, "");

		registerEventHandler(socket, "connect", data -> handleEventConnect());
		registerEventHandler(socket, "connect_error", data -> handleEventConnectError(exceptionFilter.filter(data)));
		registerEventHandler(socket, "connect_timeout", data -> handleEventConnectTimeout(longFilter.filter(data)));
		registerEventHandler(socket, "connecting", data -> handleEventConnecting());
		registerEventHandler(socket, "disconnect", data -> handleEventDisconnect(stringFilter.filter(data)));
		registerEventHandler(socket, "error", data -> handleEventError(exceptionFilter.filter(data)));
		registerEventHandler(socket, "reconnect", data -> handleEventReconnect(integerFilter.filter(data)));
		registerEventHandler(socket, "reconnect_attempt", data -> handleEventReconnectAttempt(integerFilter.filter(data)));
		registerEventHandler(socket, "reconnect_error", data -> handleEventReconnectError(exceptionFilter.filter(data)));
		registerEventHandler(socket, "reconnect_failed", data -> handleEventReconnectFailed());
		registerEventHandler(socket, "reconnecting", data -> handleEventReconnecting(integerFilter.filter(data)));

		Map<String, List<Blocks.BlockWithOptionalArray<Object>>> eventHandlers = getEventHandlers();

		synchronized (eventHandlers)
		{
			// Each name gets its own listener, which captures that name and routes to handleEvent.
			for (String event : eventHandlers.keySet()) registerEventHandler(socket, event, data -> handleEvent(event, data));
		}
	}

	protected void unregisterEventHandlers()
	{
		Socket socket = getSocket();
		if (socket == null) return;

		Map<Emitter.Listener, String> handlers = getRegisteredEventHandlers();
		synchronized (handlers)
		{
			// Detaches by the stored listener instance and its name, then empties the map so the
			// next socket starts with no recorded listeners.
			for (Map.Entry<Emitter.Listener, String> entry : handlers.entrySet()) socket.off(entry.getValue(), entry.getKey());

			handlers.clear();
		}
	}
	//</editor-fold>


	public void close()
	{
		close(null);
	}

	public void close(Blocks.Block completion)
	{
		// A pending open cannot finish once a close is requested, so its completion runs now with
		// a failure before the machine starts closing.
		completeStateTransition(2, false, ErrorFactory.newError(ErrorCode.SOCKET_OPEN_FAILED, "The socket is closing."));
		// The caller's block ignores both the success flag and any error.
		getStateMachine().close(completion == null ? null : (success, error) -> completion.execute());
	}

	public void open()
	{
		open(null);
	}

	public void open(Blocks.SimpleCompletion completion)
	{
		getStateMachine().open(completion == null ? null : (success, error) ->
		{
			if (success) completion.execute();
			else completion.executeWithError(Utilities.replaceIfNull(error, ErrorFactory::newUnknownError));
		});
	}

	private void resetSocket()
	{
		// This must run before setSocket(null), because unregisterEventHandlers returns early when
		// no socket is set and would leave stale entries in the listener map.
		unregisterEventHandlers();
		setReconnecting(false);
		setShouldSkipSocketClose(false);
		setSocket(null);
		setSocketOptions(null);

		Logger.logDebug(getLogTag(), "Reset.");
	}

	protected void completeStateTransition(int transition, boolean success, com.jackfelle.jfkit.data.Error error)
	{
		Blocks.SimpleCompletionBlock completionBlock = null;

		synchronized (this)
		{
			// Only the transition currently pending is settled. The stored block is cleared inside
			// the lock so it runs at most once. For example, if the timer fails open (2) and a
			// late "connect" arrives, the stored transition is already 0 and the event is ignored.
			if (getStateTransition() == transition)
			{
				completionBlock = getStateTransitionCompletionBlock();

				setStateTransition(0);
				setStateTransitionCompletionBlock(null);
			}
		}

		// Runs outside the lock so the state machine's follow-up work does not execute while this
		// controller is locked.
		if (completionBlock != null) completionBlock.execute(success, error);
	}

	protected void didClose()
	{
		setOpen(false);
		resetSocket();
	}

	protected void didFailToOpen()
	{
		tearDownTimerIfNeeded();

		Socket socket = getSocket();
		// A socket that failed to open may still be retrying, so it is closed before its
		// references are dropped.
		if (socket != null) socket.close();
		resetSocket();
	}

	protected void didOpen()
	{
		tearDownTimerIfNeeded();
		setOpen(true);
	}

	protected void performClose()
	{
		if (getShouldSkipSocketClose())
		{
			completeStateTransition(1, true, null);
			return;
		}

		Socket socket = getSocket();
		if (socket == null) return;

		// Read before close() because an already-connected socket settles the close through its
		// "disconnect" event. An unconnected socket gets no such event, so its close is completed
		// here.
		boolean connected = socket.connected();
		socket.close();
		if (!connected) completeStateTransition(1, true, null);
	}

	protected void performOpen()
	{
		URI uri;
		try { uri = new URI(getServerURI().toString()); }
		catch (URISyntaxException error)
		{
			completeStateTransition(2, false, ErrorFactory.newError(ErrorCode.SOCKET_OPEN_FAILED, "Failed to convert server 'Uri' type to 'URI' type.", error));
			return;
		}

		int maxReconnectionAttempts = getMaxReconnectionAttempts();
		int timeout = getTimeout();

		IO.Options options = new IO.Options();
		// forceNew gives each open its own connection manager instead of reusing one cached for
		// the same address.
		options.forceNew = true;
		options.reconnection = getShouldReconnect();
		// A negative attempt count becomes 0.
		options.reconnectionAttempts = Math.max(maxReconnectionAttempts, 0);
		// Converts seconds to milliseconds; the default 10 becomes 10000, and 0 or below becomes
		// -1.
		options.timeout = timeout > 0 ? (timeout * 1000) : -1;

		if (AppRoot.isSharedWebSocketSupportEnabled()) options.transports = new String[]{ "websocket", "polling" };
		else options.transports = new String[]{ "polling" };

		Socket socket = IO.socket(uri, options);

		setSocket(socket);
		setSocketOptions(options);

		// Listeners are attached before open() so the earliest lifecycle events are not missed.
		registerEventHandlers();
		socket.open();

		setUpTimerIfNeeded();
	}

	private void setUpTimerIfNeeded()
	{
		int timeout = getTimeout();
		// Without reconnection, the client's own connect timeout and connect_error end the
		// attempt, so no watchdog is started.
		if (timeout <= 0 || !getShouldReconnect()) return;

		WeakReference<SocketController<?, ?>> controllerReference = new WeakReference<>(this);
		// CountDownTimer is created and cancelled on the main handler, which also orders
		// setUpTimerIfNeeded and tearDownTimerIfNeeded.
		Handlers.runOnMainHandler
		(
			() ->
			{
				CountDownTimer timer = Timers.newCountDownTimer
				(
					timeout * 1000,
					timerReference ->
					{
						// The timer's callback holds the controller only weakly, and does nothing
						// if the controller has already been collected.
						SocketController<?, ?> controller = controllerReference.get();
						if (controller == null) return;

						controller.completeStateTransition(2, false, ErrorFactory.newError(ErrorCode.SOCKET_OPEN_FAILED, "Operation timed out."));
					}
				);

				setTimer(timer);
				timer.start();
			}
		);
	}

	private void tearDownTimerIfNeeded()
	{
		Handlers.runOnMainHandler
		(
			() ->
			{
				CountDownTimer timer = getTimer();
				if (timer == null) return;

				timer.cancel();
				setTimer(null);
			}
		);
	}

	protected abstract EmitterType newEmitter();
	protected abstract ReceiverType newReceiver();

	private static <T>EventArgumentFilter<T> newEventArgumentFilter(Class<T> type, T fallback)
	{
		// For example, an Integer filter with fallback -1 gives 3 for [3], and -1 for null, [] or
		// ["x"], assuming filterByType returns null on a type mismatch.
		return data -> data == null || data.length == 0 ? fallback : Utilities.replaceIfNull(Utilities.filterByType(data[0], type), fallback);
	}

	private static String newEventLogParameters(String eventName, Object[] data)
	{
		// For example, "chat" with ["hi"] gives "event = 'chat'; data = '[hi]'", and with no data
		// just "event = 'chat'".
		return String.format(Locale.US, "event = '%s'%s", eventName, data == null || data.length <= 0 ? "" : String.format(Locale.US, "; data = '%s'", Arrays.toString(data)));
	}

	private String newAttemptsLogParameter(int attempts)
	{
		IO.Options socketOptions = getSocketOptions();

		int maxAttempts = socketOptions == null ? 0 : socketOptions.reconnectionAttempts;
		// For example, attempt 2 with a limit of 5 gives " [attempts = 2/5]"; with a limit of 0 or
		// no options, nothing is appended.
		return maxAttempts > 0 ? String.format(Locale.US, " [attempts = %d/%d]", attempts, maxAttempts) : "";
	}



	private interface EventArgumentFilter<T>
	{
		T filter(Object[] data);
	}



	//<editor-fold desc="Nested">
	private static class StateMachineDelegate
		extends BaseObserver<SocketController<?, ?>>
		implements StateMachine.Delegate
	{
		public StateMachineDelegate(SocketController<?, ?> controller)
		{
			super(controller);
		}

		@Override
		public void stateMachineDidPerformTransition(StateMachine stateMachine, int transition, Object context)
		{
			execute(controller ->
			{
				Logger.logDebug(controller.getLogTag(), String.format(Locale.US, "Ended state transition '%s' entering state '%s'.", stateMachine.getDebugStringForTransition(transition), stateMachine.getDebugStringForState(stateMachine.getCurrentState())));

				if (transition == 1) controller.didClose();
				else if (transition == 2)
				{
					// Transition 2 ends in either state, so the resulting state tells a successful
					// open from a failed one.
					if (stateMachine.getCurrentState() == 1) controller.didOpen();
					else controller.didFailToOpen();
				}
			});
		}

		@Override
		public void stateMachinePerformTransition(StateMachine stateMachine, int transition, Object context, Blocks.SimpleCompletionBlock completion)
		{
			execute(controller ->
			{
				synchronized (controller)
				{
					// Stored under the controller lock before performOpen or performClose, because
					// socket events or the timer may call completeStateTransition during those
					// calls.
					controller.setStateTransition(transition);
					controller.setStateTransitionCompletionBlock(completion);
				}

				if (transition == 1) controller.performClose();
				else if (transition == 2) controller.performOpen();
			});
		}

		@Override
		public void stateMachineWillPerformTransition(StateMachine stateMachine, int transition, Object context)
		{
			execute(controller -> Logger.logDebug(controller.getLogTag(), String.format(Locale.US, "Began state transition '%s' leaving state '%s'.", stateMachine.getDebugStringForTransition(transition), stateMachine.getDebugStringForState(stateMachine.getCurrentState()))));
		}
	}
	//</editor-fold>
}
