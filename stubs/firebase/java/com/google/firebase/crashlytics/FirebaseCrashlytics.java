// Stand-in for the outside library Firebase Crashlytics (com.google.firebase:firebase-crashlytics),
// Google's crash-report service: nothing is sent anywhere, so log lines and reports are dropped.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * Needs no FirebaseApp; Firebase throws if the default app is uninitialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is collected whatever the setting: there is no service to collect for.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    /**
     * Dropped: there is no crash-report service to send it to.
     */
    public void log(String message) {
    }
}
