/*
 * Keeps static operator flags and a numeric ID formatter for the expert screens. All three flags
 * are read and written under the class lock. Only the connected flag has observers, which a shared
 * ObserversController notifies after a change. The connecting and reconnecting flags notify no
 * one, so callers must read them when needed.
 */
package com.dorvano.client.application;

import androidx.annotation.Nullable;

import com.jackfelle.jfkit.utilities.ObserversController;

/**
 * State shared by the expert screens: whether the operator is connecting, connected or
 * reconnecting, plus the display format of numeric IDs.
 */
public final class AppGlobals {

    /* Nested Types */

    public interface Observer {
        void onOperatorConnectedChanged(boolean operatorConnected);
    }

    /* Fields */

    private static final ObserversController<Observer> OBSERVERS_CONTROLLER = new ObserversController<>();

    private static boolean operatorConnected = false;
    private static boolean operatorConnecting = false;
    private static boolean operatorReconnecting = false;

    private AppGlobals() {
    }

    /* Observers */

    public static void addObserver(Observer observer) {
        OBSERVERS_CONTROLLER.addObserver(observer);
    }

    public static void removeObserver(Observer observer) {
        OBSERVERS_CONTROLLER.removeObserver(observer);
    }

    /* Operator State */

    public static synchronized boolean isOperatorConnected() {
        return operatorConnected;
    }

    /**
     * Observers are notified only when the value actually changes.
     */
    public static void setOperatorConnected(boolean connected) {
        // The compare and the assignment share one lock, so two callers cannot both see the same
        // change. Observers are then called outside the lock, so they run without holding the
        // class lock.
        synchronized (AppGlobals.class) {
            if (operatorConnected == connected) { return; }
            operatorConnected = connected;
        }

        OBSERVERS_CONTROLLER.notifyObservers(observer -> observer.onOperatorConnectedChanged(connected));
    }

    public static synchronized boolean isOperatorConnecting() {
        return operatorConnecting;
    }

    public static synchronized void setOperatorConnecting(boolean connecting) {
        operatorConnecting = connecting;
    }

    public static synchronized boolean isOperatorReconnecting() {
        return operatorReconnecting;
    }

    public static synchronized void setOperatorReconnecting(boolean reconnecting) {
        operatorReconnecting = reconnecting;
    }

    /* Formatting */

    /**
     * Splits the digits in groups of three separated by spaces, for example "123456789" gives
     * "123 456 789". Null gives null.
     */
    @Nullable
    public static String formatNumericID(@Nullable String numericID) {
        if (numericID == null) {
            return null;
        }

        // Only leading and trailing whitespace is removed, and inner spaces stay and count as
        // characters. An empty or blank input gives an empty string.
        final String trimmed = numericID.trim();
        // The capacity covers the separators: for "12345" it is 5 + 1 = 6, exactly the length of
        // "123 45".
        final StringBuilder builder = new StringBuilder(trimmed.length() + trimmed.length() / 3);
        for (int i = 0; i < trimmed.length(); i++) {
            // Groups are counted from the left, so the last group may be short: "1234" gives "123
            // 4".
            if (i > 0 && i % 3 == 0) {
                builder.append(' ');
            }
            builder.append(trimmed.charAt(i));
        }

        return builder.toString();
    }
}
