/*
 * Receives Firebase Cloud Messaging data messages and token refreshes and forwards them to
 * observers kept in one static controller, so listeners need no reference to the service instance
 * the system creates. fetchToken separately asks Firebase for the current registration token and
 * reports success or failure through the given completion.
 */
package com.dorvano.core.services;

import static com.dorvano.logs.Logger.logError;
import static com.dorvano.logs.Logger.logInfo;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.utilities.ObserversController;

import java.util.Locale;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Both callbacks have empty default bodies, so an observer implements only the events it
     * needs.
     */
    public interface Observer {

        default void onNewMessage(@Nullable String title, @Nullable String body, @Nullable Uri uri) {
        }

        default void onNewToken(@NonNull String token) {
        }
    }

    /**
     * Static, so observers registered before the service exists still receive events from
     * whichever instance handles them.
     */
    public static final ObserversController<Observer> observers = new ObserversController<>();

    // ################################ Override Instance Methods ################################
    // <editor-fold desc="Override Instance Methods">

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Messages without a data payload are ignored; only the data map's fields are forwarded.
        if (data.size() == 0) {
            return;
        }
        // The keys "body", "title" and "url" are read from the data map, and any missing key
        // yields null. A Uri is built only when "url" is present.
        String text = data.get("body");
        String title = data.get("title");
        String url = data.get("url");
        Uri uri = (url == null) ? null : Uri.parse(url);
        // The log line includes the message title and body text.
        logInfo(this, String.format(Locale.US, "New message received. [title = '%s'; body = '%s'; uri = '%s']", title, text, uri));
        observers.notifyObservers(observer -> observer.onNewMessage(title, text, uri));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        logInfo(this, "New token received.");
        observers.notifyObservers(observer -> observer.onNewToken(token));
    }

    // </editor-fold>

    // ############################# Public Class Methods #############################
    // <editor-fold desc="Public Class Methods">

    public static void addObserver(Observer observer) {
        observers.addObserver(observer);
    }
    public static void removeObserver(Observer observer) {
        observers.removeObserver(observer);
    }

    /**
     * completion must not be null. Per Task, the success listener or one of the cancel and failure
     * listeners reports the outcome through completion. Cancel and failure both use code
     * Integer.MAX_VALUE in the "FirebaseMessagingService" domain and differ only in message and
     * cause.
     */
    public static void fetchToken(final Completion<String> completion) {
        logInfo(FirebaseMessagingService.class, "Fetch token task started.");

        Task<String> task = FirebaseMessaging.getInstance().getToken();

        task.addOnCanceledListener(() -> {
            logInfo(FirebaseMessagingService.class, "Fetch token task canceled.");
            completion.executeWithError(new com.jackfelle.jfkit.data.Error("FirebaseMessagingService", Integer.MAX_VALUE, "Task canceled."));
        });

        task.addOnFailureListener(exception -> {
            logError(FirebaseMessagingService.class, "Failed to fetch token.", exception);
            completion.executeWithError(new com.jackfelle.jfkit.data.Error("FirebaseMessagingService", Integer.MAX_VALUE, "Task failed.", exception));
        });

        task.addOnSuccessListener(token -> {
            logInfo(FirebaseMessagingService.class, "Token fetched.");
            completion.executeWithResult(token);
        });

        // Runs after the task finishes whatever the outcome, so this line is logged on success,
        // failure and cancel alike.
        task.addOnCompleteListener(task1 -> logInfo(FirebaseMessagingService.class, "Fetch token task completed."));
    }

    // </editor-fold>
}
