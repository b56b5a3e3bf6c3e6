// Stand-in for the outside library Firebase Cloud Messaging (com.google.firebase:firebase-messaging),
// Google's push service: there is no push server here, so the token that would name this install to it
// is made on the device, once per process, and given to every token request.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * Changes per process; a Firebase token persists across restarts until rotated.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The token of this install. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
