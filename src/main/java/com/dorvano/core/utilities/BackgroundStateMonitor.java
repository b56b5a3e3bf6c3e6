/*
 * Tracks whether the application is in the foreground by keeping a synchronized set of started
 * activities. Once start() registers a Helper for activity lifecycle callbacks, each activity
 * start adds to the set and each stop removes from it. After every change the state is recomputed:
 * BACKGROUND when the set is empty, FOREGROUND otherwise. Each real change is logged and sent to
 * observers, first as a generic change and then, unless the old state was UNKNOWN, as an
 * enter-background or enter-foreground event. stop() unregisters the Helper, empties the set and
 * returns the state to UNKNOWN.
 */
package com.dorvano.core.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The {@link BackgroundStateMonitor} object provides a thread-safe interface for querying and
 * observing when the host application enters/exits background and foreground.
 */
public class BackgroundStateMonitor extends AppObject
{
    /**
     * UNKNOWN is the state before start() and again after stop(); the other two are only reached
     * through updateState().
     */
    public enum BackgroundState {

        UNKNOWN, BACKGROUND, FOREGROUND

    }

    public interface Observer {

        /**
         * Not called for the first transition after start(), because notifyStateChange skips the
         * enter events when the old state is UNKNOWN.
         */
        default void onApplicationDidEnterForeground(@NonNull BackgroundStateMonitor sender) {}

        default void onApplicationDidEnterBackground(@NonNull BackgroundStateMonitor sender) {}

        /**
         * Called for every transition, including to and from UNKNOWN, and always before the
         * matching enter callback.
         */
        default void onApplicationDidChangeState(@NonNull BackgroundStateMonitor sender,
                                                 @NonNull BackgroundState state,
                                                 @NonNull BackgroundState oldState) {}

    }

    /**
     * Built on the first getSharedInstance() call, so the private constructor runs at most once
     * through this path.
     */
    private static final Lazy<BackgroundStateMonitor> SHARED_INSTANCE =
            Lazy.newSynchronizedInstance(BackgroundStateMonitor::new);

    @NonNull
    public static BackgroundStateMonitor getSharedInstance() {
        return SHARED_INSTANCE.get();
    }

    private final @NonNull ObserversController<Observer> observers = new ObserversController<>();
    /**
     * The synchronized wrapper matters because add and remove happen from lifecycle callbacks
     * without the monitor lock, while clear happens inside synchronized stop().
     */
    private final @NonNull Set<Activity> startedActivities = Collections.synchronizedSet(new HashSet<>());

    private @Nullable Helper helper;

    private boolean _started;
    public synchronized boolean isStarted() { return _started; }
    private synchronized void setStarted(boolean value) { _started = value; }

    private @NonNull BackgroundState _state = BackgroundState.UNKNOWN;
    public synchronized @NonNull BackgroundState getState() { return _state; }
    /**
     * Repeating the current value does nothing, so a second activity starting while already
     * FOREGROUND logs and notifies nothing. Observers are notified while the monitor lock is held.
     */
    private synchronized void setState(@NonNull BackgroundState value) {
        BackgroundState oldValue = _state;

        if (oldValue == value) {
            return;
        }

        _state = value;

        logStateChange(value, oldValue);

        notifyStateChange(value, oldValue);
    }

    public boolean isAppInBackground() { return getState() == BackgroundState.BACKGROUND; }

    public boolean isAppInForeground() { return getState() == BackgroundState.FOREGROUND; }

    private BackgroundStateMonitor() {

        super(true);

    }

    protected void addStartedActivity(@NonNull Activity activity) {

        startedActivities.add(activity);

        updateState();

    }

    protected void removeStartedActivity(@NonNull Activity activity) {

        startedActivities.remove(activity);

        updateState();

    }

    private void updateState() {

        // Example: two activities started, then one stops, so the size is 1 and the state stays
        // FOREGROUND with no event; when the other stops, the size is 0 and the state becomes
        // BACKGROUND.
        setState((startedActivities.size() == 0) ? BackgroundState.BACKGROUND : BackgroundState.FOREGROUND);

    }

    public void addObserver(@NonNull Observer observer) {

        observers.addObserver(observer);

    }

    private void notifyStateChange(@NonNull BackgroundState state, @NonNull BackgroundState oldState) {

        ObserversController<Observer> observers = this.observers;

        observers.notifyObservers(observer -> observer.onApplicationDidChangeState(this, state, oldState));

        // Leaving UNKNOWN or returning to it only produces the generic change callback.
        if (oldState == BackgroundState.UNKNOWN) {
            return;
        }

        if (state == BackgroundState.BACKGROUND) {
            observers.notifyObservers(observer -> observer.onApplicationDidEnterBackground(this));
        }
        else if (state == BackgroundState.FOREGROUND) {
            observers.notifyObservers(observer -> observer.onApplicationDidEnterForeground(this));
        }

    }

    public void removeObserver(@NonNull Observer observer) {

        observers.removeObserver(observer);

    }

    public synchronized void start() {

        // Repeated start() calls are ignored, so only one Helper is ever registered at a time.
        if (isStarted()) {
            return;
        }

        setStarted(true);

        Helper helper = new Helper(this);

        this.helper = helper;

        AppRoot.getSharedInstance().registerActivityLifecycleCallbacks(helper);

    }

    public synchronized void stop() {

        if (!isStarted()) {
            return;
        }

        setStarted(false);

        Utilities.ifLet(helper, t -> {

            AppRoot.getSharedInstance().unregisterActivityLifecycleCallbacks(t);

            // Clearing the field lets a later start() register a fresh Helper.
            helper = null;

        });

        // The set is emptied before the state is reset, so a restart counts activities from zero.
        startedActivities.clear();

        setState(BackgroundState.UNKNOWN);

    }

    public void waitForState(@NonNull BackgroundState state) {

        // Blocks the calling thread, polling once per second; interruptions are swallowed and
        // polling continues, so it returns only when the state matches.
        while (getState() != state) {

            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}

        }

    }

    /**
     * Example: UNKNOWN to BACKGROUND logs "Application is in background.", while FOREGROUND to
     * BACKGROUND logs "Application went in background."
     */
    private void logStateChange(@NonNull BackgroundState state, @Nullable BackgroundState oldState) {

        switch (state) {
            case UNKNOWN:
                Logger.logInfo(getLogTag(), "Application background state unknown.");
                break;
            case BACKGROUND:
                Logger.logInfo(getLogTag(),
                               String.format(Locale.US, "Application %s in background.",
                                             (oldState != BackgroundState.UNKNOWN) ? "went" : "is"));
                break;
            case FOREGROUND:
                Logger.logInfo(getLogTag(),
                               String.format(Locale.US, "Application %s in foreground.",
                                             (oldState != BackgroundState.UNKNOWN) ? "returned" : "is"));
                break;
        }

    }

    /**
     * Forwards only started and stopped events to the monitor through execute; the other lifecycle
     * events do not affect the count.
     */
    private static class Helper extends BaseObserver<BackgroundStateMonitor>
            implements Application.ActivityLifecycleCallbacks {

        public Helper(@NonNull BackgroundStateMonitor observable) {

            super(observable);

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

            execute(t -> t.addStartedActivity(activity));

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

            execute(t -> t.removeStartedActivity(activity));

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            // Ignored...

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

            // Ignored...

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

            // Ignored...

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            // Ignored...

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

            // Ignored...

        }

    }

}
