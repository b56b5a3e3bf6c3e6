/*
 * Wraps the Android location service to fetch one fine-accuracy fix on demand and to report state
 * changes to registered observers. update queues the caller's completion and checks that the GPS
 * provider is enabled. If it is, update asks for a single fix, marks the manager as updating and
 * starts a 15 second timer that ticks each second. The request ends in one of three ways:
 * onLocationChanged delivers a fix, the timer expires, or a tick finds the provider disabled. In
 * each case completeUpdate stops the request and runs every queued completion once with the fix or
 * an error. Shared state is touched inside runOnMainHandler blocks.
 */
package com.dorvano.core.location;

import static com.dorvano.logs.Logger.logDebug;
import static com.dorvano.utilities.Handlers.postOnMainHandler;
import static com.dorvano.utilities.Handlers.runOnMainHandler;
import static com.jackfelle.jfkit.utilities.Timers.newCountDownTimer;
import static com.jackfelle.jfkit.utilities.Utilities.unwrapObjectAndExecuteBlock;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Registers itself as the Android listener, so fixes requested in requestUpdate come back through
 * onLocationChanged.
 */
public class LocationManager extends AppObject implements android.location.LocationListener {

    /**
     * Both durations are in seconds and are converted to milliseconds for the timer: 15 becomes
     * 15000 ms in total and 1 becomes 1000 ms between ticks.
     */
    private static final int UPDATE_TIMER_MAX_DURATION = 15;
    private static final int UPDATE_TIMER_INTERVAL_DURATION = 1;

    private boolean _authorized;
    public boolean isAuthorized() {
        return _authorized;
    }
    /**
     * Observers are notified only when the value actually changes, so repeated checks that find
     * the same provider state stay silent.
     */
    private void setAuthorized(boolean setting) {
        if (_authorized == setting) {
            return;
        }
        _authorized = setting;
        observers.notifyObservers(observer -> observer.onAuthorizedChanged(this, setting));
    }

    private Location _lastLocation;
    public Location getLastLocation() {
        return _lastLocation;
    }
    /**
     * The previous value is kept so observers receive both the new location and the old one. An
     * equal location is dropped without notification.
     */
    private void setLastLocation(Location setting) {
        if (Utilities.areObjectsEqual(_lastLocation, setting)) {
            return;
        }
        Location originalValue = _lastLocation;
        _lastLocation = setting;
        observers.notifyObservers(observer -> observer.onLastLocationChanged(this, setting, originalValue));
    }

    private boolean _updating;
    public boolean isUpdating() {
        return _updating;
    }
    private void setUpdating(boolean setting) {
        if (_updating == setting) {
            return;
        }
        _updating = setting;
        observers.notifyObservers(observer -> observer.onUpdatingChanged(this, setting));
    }

    /**
     * Callers waiting for the next fix. Every call to update adds to this list while a request is
     * in flight, and the whole list is drained when a result or error is delivered.
     */
    private final List<Completion<Location>> completions;
    private final @NonNull android.location.LocationManager manager;
    private final ObserversController<Observer> observers;
    /**
     * Codes for the Error values built by performCompletions, all in the "location" domain.
     */
    public static final String ERROR_DOMAIN = "location";
    public static final int ERROR_INTERNAL = 1;
    public static final int ERROR_NOT_AUTHORIZED = 2;
    public static final int ERROR_REVERSE_GEOCODING = 3;
    public static final int ERROR_UPDATE_CANCELLED = 4;
    public static final int ERROR_UPDATE_TIMED_OUT = 5;

    /**
     * Asks for fine accuracy; passed to requestSingleUpdate for every request.
     */
    private final Criteria updateCriteria;

    /**
     * Non-null only while a request is in flight; replaced on each start and nulled on stop.
     */
    private @Nullable CountDownTimer updateTimer;

    public interface Observer {

        void onAuthorizedChanged(@NonNull LocationManager manager, boolean isAuthorized);

        void onLastLocationChanged(@NonNull LocationManager manager, Location lastLocation, Location originalLastLocation);

        void onUpdatingChanged(@NonNull LocationManager manager, boolean isUpdating);
    }

    /**
     * Throws NullPointerException if the system location service is unavailable. The final
     * updateAuthorized call sets the starting authorized state from the GPS provider.
     */
    public LocationManager(@NonNull Context context) throws NullPointerException {
        super();

        android.location.LocationManager nativeManager = Objects.requireNonNull((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        Criteria updateCriteria = new Criteria();
        updateCriteria.setAccuracy(Criteria.ACCURACY_FINE);

        completions = new ArrayList<>();
        manager = nativeManager;
        observers = new ObserversController<>();
        this.updateCriteria = updateCriteria;

        updateAuthorized();
    }

    // ################################ Private Instance Methods ################################
    // <editor-fold desc="Private Instance Methods">

    private void completeUpdate(final int code, final String description) {
        // Stops the request before running the completions, so the updating flag and the listener
        // registration are cleared ahead of them.
        runOnMainHandler(() -> {
            stopUpdating();
            performCompletions(code, description);
        });
    }
    private void completeUpdate(final Location location) {
        runOnMainHandler(() -> {
            stopUpdating();
            // The last location is stored before the completions run, so observers see the new fix
            // no later than the waiting callers.
            setLastLocation(location);
            performCompletions(location);
        });
    }

    private void requestUpdate() {
        runOnMainHandler(() -> {
            // Guards against a second single-update request while one is already pending.
            if (isUpdating()) {
                return;
            }
            startUpdating();
            // Passing the main looper makes onLocationChanged arrive on the main thread, the same
            // thread that owns the shared state.
            manager.requestSingleUpdate(updateCriteria, this, Looper.getMainLooper());
        });
    }

    private void startUpdateTimer() {
        runOnMainHandler(() -> {
            // Cancels any earlier timer first, so at most one timer drives a request.
            stopUpdateTimer();
            // The timer holds only a weak reference to the manager, so the timer does not keep the
            // manager reachable.
            WeakReference<LocationManager> weakSelf = new WeakReference<>(this);
            //@formatter:off
            updateTimer = newCountDownTimer(
                    MILLISECONDS.convert(UPDATE_TIMER_MAX_DURATION, SECONDS),
                    timer -> unwrapObjectAndExecuteBlock(weakSelf, strongSelf ->
                            strongSelf.completeUpdate(ERROR_UPDATE_TIMED_OUT, "Update attempt timed out.")),
                    MILLISECONDS.convert(UPDATE_TIMER_INTERVAL_DURATION, SECONDS),
                    (timer, timeLeft) -> unwrapObjectAndExecuteBlock(weakSelf, strongSelf ->
                            runOnMainHandler(() -> {
                                // Each one-second tick re-reads the provider state. If GPS is
                                // turned off mid-request, the request ends with
                                // ERROR_NOT_AUTHORIZED instead of waiting for the 15 second
                                // timeout.
                                if (!strongSelf.updateAndCheckAuthorized()) {
                                    strongSelf.completeUpdate(ERROR_NOT_AUTHORIZED, "Authorization revoked while updating.");
                                }
                            })));
            //@formatter:on
            updateTimer.start();
        });
    }

    private void startUpdating() {
        runOnMainHandler(() -> {
            setUpdating(true);
            startUpdateTimer();
        });
    }

    private void stopUpdateTimer() {
        runOnMainHandler(() -> {
            if (updateTimer == null) {
                return;
            }
            updateTimer.cancel();
            updateTimer = null;
        });
    }

    /**
     * Cancels the timer and unregisters the listener before clearing the flag. A fix arriving
     * afterwards is ignored by the isUpdating check in onLocationChanged.
     */
    private void stopUpdating() {
        runOnMainHandler(() -> {
            stopUpdateTimer();
            manager.removeUpdates(this);
            setUpdating(false);
        });
    }

    /**
     * Takes a snapshot and empties the shared list. A completion that calls update again therefore
     * adds to the fresh list and is not run a second time in the current pass.
     */
    private List<Completion<Location>> copyAndClearCompletions() {
        List<Completion<Location>> tempCompletions = new ArrayList<>();
        runOnMainHandler(() -> {
            tempCompletions.addAll(completions);
            completions.clear();
        }, true);
        return tempCompletions;
    }

    private void performCompletions(final int code, final String description) {
        performCompletions(code, description, null);
    }
    /**
     * Wraps the code, description and optional cause into one Error in the location domain, and
     * every queued completion receives that same Error.
     */
    private void performCompletions(final int code, final String description, final Throwable reason) {
        Error error = new Error(ERROR_DOMAIN, code, description, reason);
        performCompletions(error);
    }
    private void performCompletions(final @Nullable Error error) {
        runOnMainHandler(() -> {
            for (Completion<Location> completion : copyAndClearCompletions()) {
                completion.executeWithError(error);
            }
        });
    }
    private void performCompletions(final Location location) {
        runOnMainHandler(() -> {
            for (Completion<Location> completion : copyAndClearCompletions()) {
                completion.executeWithResult(location);
            }
        });
    }

    // </editor-fold>

    // ############################# Public Instance Methods #############################
    // <editor-fold desc="Public Instance Methods">

    public void addObserver(@NonNull Observer observer) {
        observers.addObserver(observer);
    }
    public void removeObserver(@NonNull Observer observer) {
        observers.removeObserver(observer);
    }

    /**
     * A one-element array carries the value out of the lambda, because a captured local must be
     * effectively final.
     */
    private boolean updateAndCheckAuthorized() {
        boolean[] result = new boolean[1];
        runOnMainHandler(() -> {
            updateAuthorized();
            result[0] = isAuthorized();
        }, true);
        return result[0];
    }
    /**
     * Authorized here means the GPS provider is enabled; the check looks only at provider state.
     */
    private void updateAuthorized() {
        runOnMainHandler(() -> setAuthorized(manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)));
    }

    public void update() {
        update(null);
    }
    /**
     * The completion is queued even when a request is already running, so it joins that request.
     * For example, two calls made during one request both receive the same fix. A null completion
     * only triggers a refresh, which observers see through onLastLocationChanged.
     */
    public void update(final Completion<Location> completion) {
        runOnMainHandler(() -> {
            if (completion != null) {
                completions.add(completion);
            }
            if (isUpdating()) {
                return;
            }
            if (updateAndCheckAuthorized()) {
                requestUpdate();
            } else {
                // Every completion queued at this point receives the not-authorized error, and no
                // request or timer is started.
                postOnMainHandler(() -> performCompletions(ERROR_NOT_AUTHORIZED, "Updates are not authorized."));
            }
        });
    }

    // </editor-fold>

    // ############################## AndroidLocationListener Methods ##############################
    // <editor-fold desc="AndroidLocationListener Methods">

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Fixes that arrive when no request is active are dropped, for example one arriving just
        // after a timeout.
        runOnMainHandler(() -> {
            if (!isUpdating()) {
                return;
            }
            logDebug(getLogTag(), String.format(Locale.US, "Location updated. [location = '%s']", location));
            completeUpdate(location);
        });
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        // The provider callbacks only log. Authorization changes are picked up by the timer ticks
        // or the next update call.
        logDebug(getLogTag(), String.format(Locale.US, "Provider enabled. [provider = '%s']", provider));
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        logDebug(getLogTag(), String.format(Locale.US, "Provider disabled. [provider = '%s']", provider));
    }

    @Override
    public void onStatusChanged(@NonNull String provider, int status, @Nullable Bundle extras) {
        logDebug(getLogTag(), String.format(Locale.US, "Provider status changed. [provider = '%s'; status = '%s'; bundle = '%s']", provider, status, extras));
    }

    // </editor-fold>
}
