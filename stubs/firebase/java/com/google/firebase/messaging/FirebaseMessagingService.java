// Stand-in for the outside library Firebase Cloud Messaging (com.google.firebase:firebase-messaging):
// the base of the app's push service. An ordinary android.app.Service: an intent started on it is
// handed to onNewToken (action NEW_TOKEN with a "token" extra); a message with a notification part
// (extras gcm.notification.title / gcm.notification.body) is shown in the tray as the library does for an
// app in the background, opening the app's launcher activity with the data entries as extras; any other
// message goes to onMessageReceived with a RemoteMessage built from the intent's extras.
package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private static final String FALLBACK_CHANNEL = "fcm_fallback_notification_channel";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = intent.getStringExtra(EXTRA_TOKEN);
                if (token != null) {
                    onNewToken(token);
                }
            } else {
                Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                // Shown even while the app is in the foreground, where Firebase would instead pass
                // the message to onMessageReceived.
                if (extras.containsKey(NOTIFICATION_PREFIX + "title") || extras.containsKey(NOTIFICATION_PREFIX + "body")) {
                    showNotification(extras, startId);
                } else {
                    // Runs on the main thread here, whereas Firebase calls onMessageReceived on a
                    // background thread.
                    onMessageReceived(new RemoteMessage(extras));
                }
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showNotification(Bundle extras, int id) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(FALLBACK_CHANNEL, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        for (Map.Entry<String, String> entry : new RemoteMessage(extras).getData().entrySet()) {
            open.putExtra(entry.getKey(), entry.getValue());
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification notification = new Notification.Builder(this, FALLBACK_CHANNEL)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(extras.getString(NOTIFICATION_PREFIX + "title"))
                .setContentText(extras.getString(NOTIFICATION_PREFIX + "body"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(id, notification);
    }
}
