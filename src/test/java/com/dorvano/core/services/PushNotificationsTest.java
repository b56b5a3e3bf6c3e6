/*
 * Tests push notifications for a customer. After the service agreement is accepted, the token that
 * Firebase messaging returns must reach the customer's record on the server. A messaging intent is
 * then delivered to the app's FirebaseMessagingService. The notification it posts must carry the
 * title and open CustomerActivity with the message URL. Starting CustomerActivity from that intent
 * must leave no "url" extra on it afterwards.
 */
package com.dorvano.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.testing.Await;
import com.dorvano.testing.Backend;
import com.dorvano.testing.Ui;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backendstub.BackendServer;

/**
 * X4: once signed in, the customer's push token goes to the server over the socket; a push message
 * handed to the messaging service shows a notification whose tap opens the app with the message.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    @Test
    public void tokenIsRegisteredAndMessageNotificationOpensTheApp() {
        BackendServer server = Backend.start();
        Application application = RuntimeEnvironment.getApplication();
        // The POST_NOTIFICATIONS permission is granted up front. Without it, the app may skip
        // posting the notification checked below.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CustomerActivity activity = Robolectric.buildActivity(CustomerActivity.class).setup().get();
        Ui.acceptServiceAgreement(activity);

        // getResult reads the token task's value directly. The token is compared later with the
        // server's copy.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        String code = CustomerCoreManager.getSharedInstance().getCustomer().code;
        Await.until("the push token on the server", 5000, () -> token.equals(server.getStore().customers.get(code).pushToken));

        // The title and body are given both as gcm.notification.* keys and as plain data keys. The
        // url travels only as data.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Your ticket")
                .putExtra("gcm.notification.body", "An expert answered.")
                .putExtra("title", "Your ticket")
                .putExtra("body", "An expert answered.")
                .putExtra("url", "https://acme.example/tickets/7");
        // create followed by startCommand delivers the intent the way the system would hand a
        // message to the service.
        Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        // Only one notification is expected, so the first one is taken.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your ticket", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CustomerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://acme.example/tickets/7", open.getStringExtra("url"));

        CustomerActivity opened = Robolectric.buildActivity(CustomerActivity.class, open).setup().get();
        Await.idleFor(200);
        // The url extra is gone from the opened activity's intent after setup and a short idle, so
        // the activity removes it once read.
        assertNull(opened.getIntent().getStringExtra("url"));
    }
}
