// Stand-in for the outside library Firebase Cloud Messaging (com.google.firebase:firebase-messaging),
// Google's push service: no Google Play services run here, so a push token can never be issued and
// every token request fails, as it does on a device without Google Play services.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The token comes from Google Play services, which are missing: the task fails.
     */
    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE: Google Play services are not available."));
    }
}
