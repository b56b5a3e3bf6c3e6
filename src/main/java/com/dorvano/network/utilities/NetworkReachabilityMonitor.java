package com.dorvano.network.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

/**
 * Watches connectivity broadcasts and tells observers only when reachability flips. The stored
 * value starts as false, so it reads unreachable until a check finds a connected network.
 */
public class NetworkReachabilityMonitor extends AppObject
{

  // =================================================================
  // Static Nested Types
  // =================================================================

  /**
   * A simple extension of <tt>BroadcastReceiver</tt> class that provides us with access
   * to the owner instantiating the receiver.
   */
  private static class ConnectivityServiceBroadcastReceiver extends BroadcastReceiver
  {

    // =================================================================
    // Public Methods
    // =================================================================

    /**
     * Gets current value of <tt>owner</tt> property.
     *
     * @return Current value of <tt>owner</tt> property. May be <tt>null</tt> if the property has not been initialized yet.
     */
    public NetworkReachabilityMonitor getOwner ()
    {
      // Null before setOwner is called, or once the monitor has been collected, because only a
      // weak reference is held.
      return Utilities.unwrapObject(_owner);
    }

    /**
     * Sets the `owner` property with a particular value.
     * @param owner The value to set.
     */
    public void setOwner (final NetworkReachabilityMonitor owner)
    {
      // Held weakly so that a registered receiver does not keep its monitor alive.
      _owner = Utilities.weakWrapObject(owner);
    }

    // -----------------------------------------------------------------
    // Overridden Methods (BroadcastReceiver)
    // -----------------------------------------------------------------

    @Override
    public void onReceive (final Context __context, final Intent __intent)
    {

      // ... Monitor ...

      final
      NetworkReachabilityMonitor monitor = getOwner();

      // A receiver that outlives its monitor just drops the broadcast.
      if (monitor != null)
      {
        // The broadcast's own content is ignored. The current state is always re-read from the
        // connectivity service.
        monitor.checkReachability(__context);
      }
    }

    // =================================================================
    // Private Properties
    // =================================================================

    private WeakReference<NetworkReachabilityMonitor> _owner;
  }
  /**
   * A delegate protocol that delivers notifications concerning reachability changes
   * of the network.
   */
  public interface Observer
  {

    // =================================================================
    // Public Methods
    // =================================================================

    /**
     * Notifies the delegate about value or reachability change.
     * @param monitor The monitor instantiating the method call.
     * @param reachable Network reachability value.
     */
    void onNetworkReachabilityValueChanged (final NetworkReachabilityMonitor monitor, final boolean reachable);
  }

  // =================================================================
  // Static Properties
  // =================================================================

  private static NetworkReachabilityMonitor _sharedInstance = null;

  // =================================================================
  // Static Methods
  // =================================================================

  /**
   * A shared instance of the reachability monitor.
   * @return A shared instance of the reachability monitor.
   */
  public static NetworkReachabilityMonitor sharedInstance ()
  {

    // ... Logic ...

    NetworkReachabilityMonitor instance = _sharedInstance;

    // Double-checked creation: the first read skips the lock once an instance exists, and the lock
    // guards only the first creation.
    if (instance == null)
    {
      synchronized (NetworkReachabilityMonitor.class)
      {
        // Re-read under the lock so two threads racing past the first check end up with one
        // instance, not two.
        instance = _sharedInstance;
        if (instance == null)
        {
          instance = newInstance();
          _sharedInstance = instance;
        }
      }
    }

    // ... Return ...

    return instance;
  }

  /**
   * Builds an independent monitor that is not the shared one. The receiver has no owner until
   * setOwner runs, so broadcasts before that are ignored.
   */
  public static NetworkReachabilityMonitor newInstance ()
  {

    // ... Instance ...

    final
    NetworkReachabilityMonitor instance = new NetworkReachabilityMonitor();

    // ... Broadcast Receiver ...

    final
    ConnectivityServiceBroadcastReceiver receiver = instance.getBroadcastReceiver();

    // ... Logic ...

    receiver.setOwner(instance);

    // ... Return ...

    return instance;
  }

  // =================================================================
  // Properties
  // =================================================================

  /**
   * Network reachability value, reflecting last set reachability value.
   * @return Network reachability value, reflecting last set reachability value.
   * @see #setReachable (boolean)
   */
  public boolean isReachable ()
  {
    return _reachable;
  }

  // =================================================================
  // Private Properties
  // =================================================================

  // ... Broadcast Receiver ...

  private ConnectivityServiceBroadcastReceiver _broadcastReceiver;

  // ... Observers Controller ...

  private ObserversController<Observer> _observersController;

  // ... Properties ...

  private boolean _reachable;

  // =================================================================
  // Constructors
  // =================================================================

  private NetworkReachabilityMonitor ()
  {
    _broadcastReceiver = new ConnectivityServiceBroadcastReceiver();
    _observersController = new ObserversController<>();
    // Initial value. A first check that also finds no network is not a change, so no notification
    // is sent.
    _reachable = false;
  }

  // =================================================================
  // Public Methods
  // =================================================================

  public void checkReachability (final Context __context)
  {

    // ... Context ...

    final
    Context context = __context.getApplicationContext();

    // ... Reachability ...

    boolean reachable = false;

    // Without an application context, the result stays false and is reported as unreachable.
    if (context != null)
    {

      // Connectivity manager.

      final
      ConnectivityManager manager = Utilities.filterByType(context.getSystemService(Context.CONNECTIVITY_SERVICE), ConnectivityManager.class);

      // Network info.

      final
      NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;

      // Set.

      reachable = (info != null) && info.isConnected();
    }

    // ... Logic ...

    setReachable(reachable);
  }
  // =================================================================
  // Service Methods
  // =================================================================

  /**
   * Registers for a broadcasts notifying the reciever about connection
   * changes.
   * @param __context The application context.
   */
  public void registerBroadcastReceiver (final Context __context)
  {

    // ... Context ...

    Context context = __context.getApplicationContext();

    // ... Logic ...

    if (context != null)
    {
      // Registered on the application context. Unregistering must use the same receiver instance,
      // which is why the one created in the constructor is always reused.
      context.registerReceiver(getBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
  }

  // =================================================================
  // Observer Methods
  // =================================================================

  public void addObserver (final Observer observer)
  {

    // ... Controller ...

    final
    ObserversController<Observer> controller = getObserversController();

    // ... Logic ...

    controller.addObserver(observer);
  }

  // -----------------------------------------------------------------

  public void removeObserver (final Observer observer)
  {

    // ... Controller ...

    final
    ObserversController<Observer> controller = getObserversController();

    // ... Logic ...

    controller.removeObserver(observer);
  }

  // =================================================================
  // Service Methods
  // =================================================================

  /**
   * Removes the receiver from a broadcast notifying about connection
   * changes.
   * @param context The application context.
   * @see #registerBroadcastReceiver(Context)
   */
  public void unregisterBroadcastReceiver (final Context context)
  {

    // ... Context ...

    Context context1 = context.getApplicationContext();

    // ... Logic ...

    if (context1 != null)
    {
      // Must match the registerBroadcastReceiver call. The application context and the single
      // receiver instance are used on both sides.
      context1.unregisterReceiver(getBroadcastReceiver());
    }
  }

  // =================================================================
  // Private Methods
  // =================================================================

  private ConnectivityServiceBroadcastReceiver getBroadcastReceiver ()
  {
    return _broadcastReceiver;
  }

  // -----------------------------------------------------------------

  private ObserversController<Observer> getObserversController ()
  {
    return _observersController;
  }

  // -----------------------------------------------------------------

  private void setReachable (final boolean reachable)
  {

    // Logic.

    if (_reachable == reachable)
    {
      // Only real changes are reported. Repeated broadcasts with the same result notify nobody.
      return;
    }

    // Set.

    _reachable = reachable;

    // Log.

    Logger.logWarning(getLogTag(), "Network reachability changed: " + (reachable ? "reachable" : "unreachable") + ".");

    // Observers.

    final WeakReference<NetworkReachabilityMonitor> monitor = new WeakReference<>(this);

    // The monitor is captured weakly, and an observer is skipped if the monitor is gone by the
    // time it is called.
    getObserversController().notifyObservers(observer ->
    {

      // Monitor.

      final
      NetworkReachabilityMonitor instance = Utilities.unwrapObject(monitor);

      // Logic.

      if (instance != null)
      {
        // reachable is the value just stored, so every observer in this pass sees the same value.
        observer.onNetworkReachabilityValueChanged(instance, reachable);
      }
    });
  }

}
