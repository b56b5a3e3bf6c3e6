package com.dorvano.network.utilities;

import com.dorvano.logs.Logger;
import com.dorvano.network.errors.ErrorCode;
import com.dorvano.network.errors.ErrorFactory;
import com.jackfelle.jfkit.core.StateMachine;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Executor;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

/**
 * <b>
 *     Unifies connectivity managing.
 * </b>
 */
@SuppressWarnings({"unused"})
public class ConnectionMachine implements StateMachine.Delegate
{

  // =================================================================
  // Static Nested Types
  // =================================================================

  /**
   * <b>
   *     A simple extension of <tt>ConnectionMachine.Observer</tt> that
   *     implements all the methods of the protocol.
   * </b>
   * <p>
   *     Inheriting from this class, subclasses can only choose to implement
   *     methods which they want to use.
   * </p>
   */
  public static abstract class BaseObserver<OwnerType> extends com.jackfelle.jfkit.utilities.BaseObserver<OwnerType> implements Observer
  {

    // =================================================================
    // Constructors
    // =================================================================

    public BaseObserver (final OwnerType owner)
    {
      // The owner is handed to the library base class. Every callback below is an empty default,
      // so subclasses override only what they need.
      super(owner);
    }

    // =================================================================
    // Public Methods (ConnectionMachine.Observer)
    // =================================================================

    public void onConnected (final ConnectionMachine machine)
    {
    }

    public void onConnecting (final ConnectionMachine machine)
    {
    }

    public void onConnectionFailed (final ConnectionMachine machine)
    {
    }

    public void onDisconnected (final ConnectionMachine machine)
    {
    }

    public void onDisconnecting (final ConnectionMachine machine)
    {
    }

    public void onReconnecting (final ConnectionMachine machine)
    {
    }
  }

  /**
   * <b>
   *     The delegate protocol.
   * </b>
   */
  public interface Delegate
  {

    // =================================================================
    // Public Methods
    // =================================================================

    void onConnected (final ConnectionMachine machine);

    /**
     * The delegate performs the actual work and must call the completion to end the transition.
     * Without that call, the engine stays in the connecting transition.
     */
    void onConnecting (final ConnectionMachine machine, final Blocks.SimpleCompletion completion);

    void onConnectionFailed (final ConnectionMachine machine);

    void onDisconnected (final ConnectionMachine machine);

    /**
     * The same rule as onConnecting applies: the completion ends the disconnecting transition,
     * whichever state it started from.
     */
    void onDisconnecting (final ConnectionMachine machine, final Blocks.SimpleCompletion completion);

    /**
     * The same rule as onConnecting applies: the completion ends the reconnecting transition,
     * whichever state it started from.
     */
    void onReconnecting (final ConnectionMachine machine, final Blocks.SimpleCompletion completion);
  }

  /**
   * <b>
   *     An interface defining the callback for notifying observers.
   * </b>
   */
  private interface Notifier<T>
  {

    // =================================================================
    // Public Methods
    // =================================================================

    void notify (final T observer);
  }

  /**
   * <b>
   *     The observer protocol.
   * </b>
   * <p>
   *     This protocol contains information about particular states the observered
   *     machine enters, which can be also obtained from {@link ConnectionMachine.Delegate} protocol.
   * </p>
   */
  public interface Observer
  {

    // =================================================================
    // Public Methods
    // =================================================================

    void onConnected (final ConnectionMachine machine);

    /**
     * Observers get no completion. They are informed only and cannot affect the transition's
     * result.
     */
    void onConnecting (final ConnectionMachine machine);

    void onConnectionFailed (final ConnectionMachine machine);

    void onDisconnected (final ConnectionMachine machine);

    void onDisconnecting (final ConnectionMachine machine);

    void onReconnecting (final ConnectionMachine machine);
  }

  /**
   * <b>
   *     A simple wrapper around a <tt>StateMachine</tt>.
   * </b>
   * Each method exposes means of performing transitions.
   */
  private static class Engine extends StateMachine
  {

    // =================================================================
    // Static Nested Types
    // =================================================================

    /**
     * <b>
     *     A state of the <tt>Engine</tt> model.
     * </b>
     */
    public enum State
    {

      // =================================================================
      // Types
      // =================================================================

      CONNECTED("Connected"),
      /**
       * Its number comes from declaration order, so inserting a constant before it shifts its
       * value.
       */
      CONNECTION_FAILED("Connection failed"),
      DISCONNECTED("Disconnected");

      // =================================================================
      // Constructors
      // =================================================================

      State (final String string)
      {

        // ... Initialization ...

        _string = string;
      }

      // =================================================================
      // Public Methods
      // =================================================================

      public static State get (final int value)
      {
        // Returns null for any integer that matches no constant. Callers decide how to treat that.
        return Utilities.seekEnumValue(values(), element -> element.getValue() == value);
      }

      // -----------------------------------------------------------------

      public String getString ()
      {
        return _string;
      }

      // -----------------------------------------------------------------

      public int getValue ()
      {
        return _value;
      }

      // =================================================================
      // Private Methods
      // =================================================================

      static
      {

        // Numbering starts at 1 in declaration order: CONNECTED=1, CONNECTION_FAILED=2,
        // DISCONNECTED=3. Reordering the constants changes the integers stored by the engine.
        int value = 1;

        for (final State s : values())
        {
          s._value = value++;
        }

      }

      // =================================================================
      // Private Properties
      // =================================================================

      private final String _string;

      /**
       * Not final because it is assigned in the static block after every constant has been built.
       */
      private int _value;
    }

    /**
     * <b>
     *     A transition that can be performed by the <tt>Engine</tt> model.
     * </b>
     */
    public enum Transition
    {

      // =================================================================
      // Types
      // =================================================================

      CONNECTING("Connecting"),
      DISCONNECTING_FROM_CONNECTED("Disconnecting (from connected)"),
      DISCONNECTING_FROM_CONNECTION_FAILED("Disconnecting (from connection failed)"),
      RECONNECTING_FROM_CONNECTED("Reconnecting (from connected)"),
      RECONNECTING_FROM_CONNECTION_FAILED("Reconnecting (from connection failed)");

      // =================================================================
      // Constructors
      // =================================================================

      Transition (final String string)
      {

        // ... Initialization ...

        _string = string;
      }

      // =================================================================
      // Public Methods
      // =================================================================

      public static Transition get (final int value)
      {
        // Returns null for unknown values. ConnectionMachine.getState reads a null transition as
        // "no transition in progress".
        return Utilities.seekEnumValue(values(), element -> element.getValue() == value);
      }

      // -----------------------------------------------------------------

      public String getString ()
      {
        return _string;
      }

      // -----------------------------------------------------------------

      public int getValue ()
      {
        return _value;
      }

      // =================================================================
      // Private Methods
      // =================================================================

      static
      {

        // Numbered from 1 in declaration order: CONNECTING=1 up to
        // RECONNECTING_FROM_CONNECTION_FAILED=5. These numbers overlap with the state numbers but
        // belong to a separate space.
        int value = 1;

        for (final Transition t : values())
        {
          t._value = value++;
        }

      }

      // =================================================================
      // Private Properties
      // =================================================================

      private final String _string;

      private int _value;
    }

    // =================================================================
    // Constructors
    // =================================================================

    public Engine (final StateMachine.Delegate delegate)
    {

      // ... Initialization ...

      super(State.DISCONNECTED.getValue(), delegate);
    }

    // =================================================================
    // Public Methods
    // =================================================================

    public State getState ()
    {
      // Throws if the engine holds a number outside the three states. That cannot happen while
      // every state hook below returns one of them.
      return Objects.requireNonNull(State.get(getCurrentState()));
    }

    // -----------------------------------------------------------------

    public Transition getTransition ()
    {
      return Transition.get(getCurrentTransition());
    }

    // -----------------------------------------------------------------

    public boolean isConnected ()
    {
      return getState() == State.CONNECTED;
    }

    // -----------------------------------------------------------------

    public boolean isConnecting ()
    {
      // True only while a connect is running. A finished connect reads as a state, not as this
      // transition.
      return getTransition() == Transition.CONNECTING;
    }

    // -----------------------------------------------------------------

    public boolean isConnectionFailed ()
    {
      return getState() == State.CONNECTION_FAILED;
    }

    // -----------------------------------------------------------------

    public boolean isDisconnected ()
    {
      return getState() == State.DISCONNECTED;
    }

    // -----------------------------------------------------------------

    public boolean isDisconnecting ()
    {

      // ... States ...

      final
      Transition transition = getTransition();

      // ... Logic ...

      return transition == Transition.DISCONNECTING_FROM_CONNECTED || transition == Transition.DISCONNECTING_FROM_CONNECTION_FAILED;
    }

    // -----------------------------------------------------------------

    public boolean isReconnecting ()
    {

      // ... States ...

      final
      Transition transition = getTransition();

      // ... Logic ...

      return transition == Transition.RECONNECTING_FROM_CONNECTED || transition == Transition.RECONNECTING_FROM_CONNECTION_FAILED;
    }

    // -----------------------------------------------------------------

    public void connect (final Object argument, final Blocks.SimpleCompletion completion)
    {
      // CONNECTING is valid only from DISCONNECTED, as set by getInitialStateForTransition.
      performTransition(Transition.CONNECTING.getValue(), argument, wrapCompletion(completion));
    }

    // -----------------------------------------------------------------

    public void disconnect (final Object argument, final Blocks.SimpleCompletion completion)
    {
      // The variant is chosen from the current state. Picking it here, inside the executor, keeps
      // the choice and the request together.
      performTransition(getDisconnectingTransition(), argument, wrapCompletion(completion));
    }

    // -----------------------------------------------------------------

    public void reconnect (final Object argument, final Blocks.SimpleCompletion completion)
    {
      // Like disconnect, the variant depends on whether the engine is connected or failed right
      // now.
      performTransition(getReconnectingTransition(), argument, wrapCompletion(completion));
    }

    // -----------------------------------------------------------------
    // Overridden Methods (StateMachine)
    // -----------------------------------------------------------------

    @Override
    public int getFinalStateForFailedTransition (final int transition)
    {

      // ... Transition ...

      final Transition t = Transition.get(transition);

      // ... Logic ...

      if (t != null)
      {
        // Failure outcomes: a failed connect, or a failed reconnect from either state, leaves the
        // engine failed, and a failed
        // disconnect still ends disconnected.
        switch(t)
        {
          case CONNECTING:
          case RECONNECTING_FROM_CONNECTION_FAILED:
            return State.CONNECTION_FAILED.getValue();
          // Even a failed disconnect ends disconnected, so disconnect always leaves the machine
          // disconnected.
          case DISCONNECTING_FROM_CONNECTION_FAILED:
            return State.DISCONNECTED.getValue();
          case DISCONNECTING_FROM_CONNECTED:
            return State.DISCONNECTED.getValue();
          // A failed reconnect from connected leaves no live connection, so it ends failed too.
          case RECONNECTING_FROM_CONNECTED:
            return State.CONNECTION_FAILED.getValue();
            default:
            {
              break;
            }
        }
      }

      // ... Return ...

      return super.getFinalStateForFailedTransition(transition);
    }

    // -----------------------------------------------------------------

    @Override
    public int getFinalStateForSucceededTransition (final int transition)
    {

      // ... Transition ...

      final Transition t = Transition.get(transition);

      // ... Logic ...

      if (t != null)
      {
        // Success outcomes: every connect or reconnect ends connected, and every disconnect ends
        // disconnected.
        switch(t)
        {
          case CONNECTING:
          case RECONNECTING_FROM_CONNECTION_FAILED:
          case RECONNECTING_FROM_CONNECTED:
            return State.CONNECTED.getValue();
          case DISCONNECTING_FROM_CONNECTION_FAILED:
            return State.DISCONNECTED.getValue();
          case DISCONNECTING_FROM_CONNECTED:
            return State.DISCONNECTED.getValue();
          default:
          {
            break;
          }
        }
      }

      // ... Return ...

      return super.getFinalStateForSucceededTransition(transition);
    }

    // -----------------------------------------------------------------

    @Override
    public int getInitialStateForTransition (final int transition)
    {

      // ... Transition ...

      final Transition t = Transition.get(transition);

      // ... Logic ...

      if (t != null)
      {
        // Required start states: connect needs DISCONNECTED, the *_FROM_CONNECTION_FAILED variants
        // need CONNECTION_FAILED, and the *_FROM_CONNECTED variants need CONNECTED.
        switch(t)
        {
          case CONNECTING:
            return State.DISCONNECTED.getValue();
          case RECONNECTING_FROM_CONNECTION_FAILED:
          case DISCONNECTING_FROM_CONNECTION_FAILED:
            return State.CONNECTION_FAILED.getValue();
          case DISCONNECTING_FROM_CONNECTED:
          case RECONNECTING_FROM_CONNECTED:
            return State.CONNECTED.getValue();
          default:
          {
            break;
          }
        }
      }

      // ... Return ...

      return super.getInitialStateForTransition(transition);
    }

    // -----------------------------------------------------------------

    @Override
    public String getDebugStringForState (final int state)
    {

      // ... State ...

      final State s = State.get(state);

      // ... Logic ...

      if (s == null)
      {
        // Unknown numbers fall back to the base class text, so logging never fails on an
        // unexpected value.
        return super.getDebugStringForState(state);
      }

      // ... Return ...

      return s.getString();
    }

    // -----------------------------------------------------------------

    @Override
    public String getDebugStringForTransition (final int transition)
    {

      // ... Transition ...

      final Transition t = Transition.get(transition);

      // ... Logic ...

      if (t == null)
      {
        return super.getDebugStringForTransition(transition);
      }

      // ... Return ...

      return t.getString();
    }

    // =================================================================
    // Private Methods
    // =================================================================

    private int getDisconnectingTransition ()
    {

      // ... State ...

      final State state = getState();

      // ... Logic ...

      switch (state)
      {
        // From DISCONNECTED, no disconnect variant applies. MAX_VALUE matches none of the
        // transitions numbered 1 to 5.
        case CONNECTED: return Transition.DISCONNECTING_FROM_CONNECTED.getValue();
        case CONNECTION_FAILED: return Transition.DISCONNECTING_FROM_CONNECTION_FAILED.getValue();
        default:
          // MAX_VALUE is outside the 1 to 5 range, so Transition.get yields null for it.
          return Integer.MAX_VALUE;
      }
    }

    // -----------------------------------------------------------------

    private int getReconnectingTransition ()
    {

      // ... State ...

      final State state = getState();

      // ... Logic ...

      switch (state)
      {
        // The same split as disconnecting: the variant depends on whether the connection is up or
        // has failed.
        case CONNECTED: return Transition.RECONNECTING_FROM_CONNECTED.getValue();
        case CONNECTION_FAILED: return Transition.RECONNECTING_FROM_CONNECTION_FAILED.getValue();
        default:
          // Outside the 1 to 5 range, so it names no transition.
          return Integer.MAX_VALUE;
      }
    }

    /**
     * Turns the engine's success/error callback into the caller's two-method completion. A null
     * completion stays null, so the engine gets no block.
     */
    private Blocks.SimpleCompletionBlock wrapCompletion (final Blocks.SimpleCompletion completion)
    {

      // ... Logic ...

      return (completion == null)
        ? null
        : (succeeded, error) ->
      {
        if (succeeded)
        {
          completion.execute();
        }
        else
        {
          // A failure that reports a null error still hands the caller an UNKNOWN_ERROR, so
          // executeWithError never receives null.
          completion.executeWithError(Utilities.replaceIfNull(error, () -> ErrorFactory.newError(ErrorCode.UNKNOWN_ERROR)));
        }
      };
    }
  }

  /**
   * <b>
   *     A state in which the handled connection is.
   * </b>
   * <p>
   *     A case value describes a current state of the handled connection, hence it
   *     may not precisely describe current state of the unified transitions.
   * </p>
   */
  public enum State
  {

    // =================================================================
    // Types
    // =================================================================

    CONNECTED("Connected"),
    CONNECTING("Connecting"),
    CONNECTION_FAILED("Connection failed"),
    DISCONNECTED("Disconnected"),
    DISCONNECTING("Disconnecting"),
    RECONNECTING("Reconnecting");

    // =================================================================
    // Constructors
    // =================================================================

    State (final String string)
    {

      // ... Initialization ...

      _string = string;
    }

    // =================================================================
    // Public Methods
    // =================================================================

    public static State get (final int value)
    {
      return Utilities.seekEnumValue(values(), element -> element.getValue() == value);
    }

    // -----------------------------------------------------------------

    public String getString ()
    {
      return _string;
    }

    // -----------------------------------------------------------------

    public int getValue ()
    {
      return _value;
    }

    // =================================================================
    // Private Methods
    // =================================================================

    static
    {

      int value = 1;

      for (final State s : values())
      {
        s._value = value++;
      }

    }

    // =================================================================
    // Private Properties
    // =================================================================

    private final String _string;

    private int _value;
  }

  // =================================================================
  // Constructors
  // =================================================================

  /**
   * Initializes a new <tt>ConnectionMachine</tt> instance.
   * <p>
   *   The machine starts in the disconnected state.
   * </p>
   * @param delegate
   * The delegate.
   */
  public ConnectionMachine (final Delegate delegate)
  {

    // ... Initialization ...

    _delegate = Utilities.weakWrapObject(delegate);
    // The machine is the engine's delegate, and each engine callback is forwarded through the
    // methods below.
    _engine = new Engine(this);
    // Every public request and every notification goes through this executor, in the order
    // submitted.
    _executor = new Executor<>(this);
    // The tag is taken from the delegate, so log lines name the owner rather than this class.
    _logTag = Logger.tagForObject(delegate);
    _observers = new ObserversController<>();
  }

  // =================================================================
  // Public Methods
  // =================================================================

  /**
   * Adds an observer.
   * @param observer
   * The observer to add.
   * @see #removeObserver(Observer)
   */
  public void addObserver (final Observer observer)
  {

    // ... Observers Controller ...

    final
    ObserversController<Observer> controller = getObservers();

    // ... Logic ...

    controller.addObserver(observer);
  }

  // -----------------------------------------------------------------

  /**
   * The state of the receiver's handled connection.
   * <p>
   *   A transition in progress is reported as a transient state,
   *   otherwise the final state of the engine is reported.
   * </p>
   * @return
   * The state of the receiver's handled connection.
   */
  public State getState ()
  {

    // ... State ...

    final
    Engine engine = getEngine();

    // ... Logic ...

    final
    Engine.Transition transition = engine.getTransition();

    // No transition is running, so the final engine state is reported as is.
    if (transition == null)
    {

      // State.

      final
      Engine.State state = engine.getState();

      // Connection state (final).

      switch (state)
      {
        case CONNECTED: return State.CONNECTED;
        case CONNECTION_FAILED: return State.CONNECTION_FAILED;
        // Only DISCONNECTED remains after the two cases above.
        default: return State.DISCONNECTED;
      }
    }

    // Connection state (transient).

    switch (transition)
    {
      // While a transition runs, the transient state is reported instead of the state it started
      // from.
      case DISCONNECTING_FROM_CONNECTED:
      case DISCONNECTING_FROM_CONNECTION_FAILED:
        return State.DISCONNECTING;
      case RECONNECTING_FROM_CONNECTED:
      case RECONNECTING_FROM_CONNECTION_FAILED:
        return State.RECONNECTING;
      default:
        // The only remaining transition is CONNECTING.
        return State.CONNECTING;
    }
  }

  // -----------------------------------------------------------------

  /**
   * Removes an observer.
   * @param observer
   * The observer to remove.
   * @see #addObserver(Observer)
   */
  public void removeObserver (final Observer observer)
  {

    // ... Observers Controller ...

    final
    ObserversController<Observer> controller = getObservers();

    // ... Logic ...

    controller.removeObserver(observer);
  }

  // -----------------------------------------------------------------

  /**
   * Reconnects, starting from the receiver's current state, without an
   * argument or a completion.
   * @see #reconnect(Object, Blocks.SimpleCompletion)
   */
  public void reconnect ()
  {
    // Null argument and null completion: the caller is not told the result.
    reconnect(null, null);
  }

  // -----------------------------------------------------------------

  /**
   * Reconnects, starting from the receiver's current state.
   * @param argument
   * The optional argument, that is, the actual value passed to a
   * transition method.
   * @param completion
   * The optional completion to execute upon successful transition
   * or a problem in the transition.
   * @see #reconnect()
   */
  public void reconnect (final Object argument, final Blocks.SimpleCompletion completion)
  {

    // ... Executor ...

    final
    Executor<ConnectionMachine> executor = getExecutor();

    // ... Logic ...

    executor.execute(machine -> machine.getEngine().reconnect(argument, completion));
  }

  // -----------------------------------------------------------------

  /**
   * Connects without an argument or a completion.
   * @see #connect(Object, Blocks.SimpleCompletion)
   */
  public void connect ()
  {
    // Fire-and-forget: observers still learn the outcome through onConnected or
    // onConnectionFailed.
    connect(null, null);
  }

  // -----------------------------------------------------------------

  /**
   * Connects.
   * @param argument
   * The optional argument, that is, the actual value passed to a
   * transition method.
   * @param completion
   * The optional completion to execute upon successful transition
   * or a problem in the
   * transition.
   * @see #connect()
   */
  public void connect (final Object argument, final Blocks.SimpleCompletion completion)
  {

    // ... Executor ...

    final
    Executor<ConnectionMachine> executor = getExecutor();

    // ... Logic ...

    executor.execute(machine -> machine.getEngine().connect(argument, completion));
  }

  // -----------------------------------------------------------------

  /**
   * Disconnects, starting from the receiver's current state, without an
   * argument or a completion.
   * @see #disconnect(Object, Blocks.SimpleCompletion)
   */
  public void disconnect ()
  {
    // Fire-and-forget version. The variant is picked from the state when the executor runs the
    // request, not when this is called.
    disconnect(null, null);
  }

  // -----------------------------------------------------------------

  /**
   * Disconnects, starting from the receiver's current state.
   * @param argument
   * The optional argument, that is, the actual value passed to a
   * transition method.
   * @param completion
   * The optional completion to execute upon successful transition
   * or a problem in the
   * transition.
   * @see #disconnect()
   */
  public void disconnect (final Object argument, final Blocks.SimpleCompletion completion)
  {

    // ... Executor ...

    final
    Executor<ConnectionMachine> executor = getExecutor();

    // ... Logic ...

    executor.execute(machine -> machine.getEngine().disconnect(argument, completion));
  }

  // -----------------------------------------------------------------
  // Overridden Methods (StateMachine.Delegate)
  // -----------------------------------------------------------------

  /**
   * Overridden to log a debug message and to notify delegate and observers of the reached state.
   */
  @Override
  public void stateMachineDidPerformTransition (final StateMachine __machine, final int __transition, final Object __argument)
  {

    // ... State Machine ...

    final
    StateMachine machine = __machine;

    // ... State ...

    final
    int state = machine.getCurrentState();

    // ... Logging ...

    Logger.logDebug(getLogTag(), String.format(Locale.US, "Transition finished. [state = '%s'; transition = '%s']", machine.getDebugStringForState(state), machine.getDebugStringForTransition(__transition)));

    // ... State ...

    final
    Engine.State s = Engine.State.get(state);

    // ... Logic ...

    if (s == null)
    {

      // Log.

      Logger.logCritical(getLogTag(),  String.format(Locale.US, "Unsupported state value! [value = '%d']", state));

      // Return.

      return;
    }

    // ... Methods ...

    getExecutor().execute(manager ->
    {

      // Switch.

      switch (s)
      {

        // The delegate is notified before observers for every final state.
        case CONNECTED:
        {

          // Delegate.

          manager.notifyDelegateOnConnected();

          // Observers.

          manager.notifyObserversOnConnected();

          // Break.

          break;
        }

        case CONNECTION_FAILED:
        {

          // Delegate.

          manager.notifyDelegateOnConnectionFailed();

          // Observers.

          manager.notifyObserversOnConnectionFailed();

          // Break.

          break;
        }

        case DISCONNECTED:
        {

          // Delegate.

          manager.notifyDelegateOnDisconnected();

          // Observers.

          manager.notifyObserversOnDisconnected();

          // Break.

          break;
        }

        // Only reached for a state with no notification. The three known states are all handled
        // above.
        default:
        {
          break;
        }
      }
    });
  }

  // -----------------------------------------------------------------

  /**
   * Overridden to notify delegate and other observers of the transition.
   * @param __engine
   * The state machine that is asking the delegate to perform a concrete
   * transition.
   * @param __transition
   * The transition to perform.
   */
  @Override
  public void stateMachinePerformTransition (final StateMachine __engine, final int __transition, final Object __argument, final Blocks.SimpleCompletionBlock __completion)
  {

    // ... Transition ...

    final
    Engine.Transition t = Engine.Transition.get(__transition);

    // ... Logic ...

    if (t == null)
    {

      // Log.

      Logger.logCritical(getLogTag(),  String.format(Locale.US, "Unsupported transition value! [value = '%d']", __transition));

      // Return,

      return;
    }

    // ... Methods ...

    getExecutor().execute(manager ->
    {

      // Switch.

      switch (t)
      {

        // The delegate receives the engine's completion and must call it. Observers are told
        // afterwards and cannot end the transition.
        case CONNECTING:
        {

          // Delegate.

          manager.notifyDelegateOnConnecting(Blocks.wrapCompletionBlock(__completion));

          // Observers.

          manager.notifyObserversOnConnecting();

          // Break.

          break;
        }

        // Both start states produce the same notifications, so callers cannot tell where the
        // disconnect began.
        case DISCONNECTING_FROM_CONNECTED:
        case DISCONNECTING_FROM_CONNECTION_FAILED:
        {

          // Delegate.

          manager.notifyDelegateOnDisconnecting(Blocks.wrapCompletionBlock(__completion));

          // Observers.

          manager.notifyObserversOnDisconnecting();

          // Break.

          break;
        }

        // Both reconnect variants are reported as a single reconnecting event.
        case RECONNECTING_FROM_CONNECTED:
        case RECONNECTING_FROM_CONNECTION_FAILED:
        {

          // Delegate.

          manager.notifyDelegateOnReconnecting(Blocks.wrapCompletionBlock(__completion));

          // Observers.

          manager.notifyObserversOnReconnecting();

          // Break.

          break;
        }

        // Every transition is matched above, so this branch does nothing.
        default:
        {
          break;
        }
      }
    });
  }

  // -----------------------------------------------------------------

  /**
   * Overridden to log a debug message.
   */
  @Override
  public void stateMachineWillPerformTransition (final StateMachine __machine, final int __transition, final Object __argument)
  {
    // Runs before the state changes, so the logged state is the start state.
    Logger.logDebug(getLogTag(), String.format(Locale.US, "Transition started. [state = '%s'; transition = '%s']", __machine.getDebugStringForState(__machine.getCurrentState()), __machine.getDebugStringForTransition(__transition)));
  }

  // =================================================================
  // Protected Methods
  // =================================================================

  /**
   * The tag to use in the logs.
   * @return
   * The tag to use in the logs.
   */
  protected String getLogTag ()
  {
    return _logTag;
  }

  // =================================================================
  // Private Methods
  // =================================================================

  private Delegate getDelegate ()
  {
    // Null once the delegate has been collected, and every delegate notification is then skipped.
    return Utilities.unwrapObject(_delegate);
  }

  // -----------------------------------------------------------------

  private Engine getEngine ()
  {
    return _engine;
  }

  // -----------------------------------------------------------------

  private Executor<ConnectionMachine> getExecutor ()
  {
    return _executor;
  }

  // -----------------------------------------------------------------

  private ObserversController<Observer> getObservers ()
  {
    return _observers;
  }

  // -----------------------------------------------------------------

  private void notifyDelegate (final Notifier<Delegate> notifier)
  {

    final
    Delegate delegate = getDelegate();

    // A collected delegate is skipped silently. In that case the completion passed to onConnecting
    // and similar callbacks is never called.
    if (delegate != null)
    {
      notifier.notify(delegate);
    }
  }

  private void notifyDelegateOnConnected ()
  {
    // Passes this machine, not the engine, so the delegate never sees the inner engine.
    notifyDelegate((delegate) -> delegate.onConnected(this));
  }

  // -----------------------------------------------------------------

  private void notifyDelegateOnConnecting (final Blocks.SimpleCompletion completion)
  {
    notifyDelegate((delegate) -> delegate.onConnecting(this, completion));
  }

  // -----------------------------------------------------------------

  private void notifyDelegateOnConnectionFailed ()
  {
    notifyDelegate((delegate) -> delegate.onConnectionFailed(this));
  }

  // -----------------------------------------------------------------

  private void notifyDelegateOnDisconnected ()
  {
    notifyDelegate((delegate) -> delegate.onDisconnected(this));
  }

  // -----------------------------------------------------------------

  private void notifyDelegateOnDisconnecting (final Blocks.SimpleCompletion completion)
  {
    notifyDelegate((delegate) -> delegate.onDisconnecting(this, completion));
  }

  // -----------------------------------------------------------------

  private void notifyDelegateOnReconnecting (final Blocks.SimpleCompletion completion)
  {
    notifyDelegate((delegate) -> delegate.onReconnecting(this, completion));
  }

  // -----------------------------------------------------------------

  private void notifyObservers (final Notifier<Observer> notifier)
  {

    final
    ObserversController<Observer> controller = getObservers();

    // Observer management and iteration are left to the controller. Each observer gets the same
    // callback in turn.
    controller.notifyObservers(notifier::notify);
  }

  // -----------------------------------------------------------------

  private void notifyObserversOnConnected ()
  {
    // Observers receive the same machine reference that the delegate receives.
    notifyObservers(observer -> observer.onConnected(this));
  }

  private void notifyObserversOnConnecting ()
  {
    notifyObservers(observer -> observer.onConnecting(this));
  }

  // -----------------------------------------------------------------

  private void notifyObserversOnConnectionFailed ()
  {
    notifyObservers(observer -> observer.onConnectionFailed(this));
  }

  // -----------------------------------------------------------------

  private void notifyObserversOnDisconnected ()
  {
    notifyObservers(observer -> observer.onDisconnected(this));
  }

  // -----------------------------------------------------------------

  private void notifyObserversOnDisconnecting ()
  {
    notifyObservers(observer -> observer.onDisconnecting(this));
  }

  // -----------------------------------------------------------------

  private void notifyObserversOnReconnecting ()
  {
    notifyObservers(observer -> observer.onReconnecting(this));
  }

  // =================================================================
  // Private Properties
  // =================================================================

  private final WeakReference<Delegate> _delegate;

  // Created once and never replaced, so the executor and the engine callbacks always refer to the
  // same engine.
  private final Engine _engine;

  private final Executor<ConnectionMachine> _executor;

  private final String _logTag;

  private final ObserversController<Observer> _observers;
}
