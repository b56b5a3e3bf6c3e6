package com.dorvano.testing;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvano.persistence.Persistence;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;

import backendstub.BackendServer;
import backendstub.Certificates;

/**
 * The test host's side of the app's start: runs the backend server stand-in on this machine, makes the
 * host trust its certificate and points the app at it through the preference settings.server_host.
 */
public final class Backend {
    private static BackendServer server;

    private Backend() {
    }

    /** Starts the server once for this test JVM and points the app's preferences at it. */
    public static synchronized BackendServer start() {
        if (server == null) {
            Certificates.installAsDefaultTrustStore();
            server = new BackendServer();
            try {
                server.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("PersistenceManager", Context.MODE_PRIVATE);
        preferences.edit()
                .putInt("version", 6)
                .putString("settings.server_host", server.getServerHost())
                .commit();
        // The app loaded its storage in AppDelegate.onCreate, before any test body: set the host there too.
        Persistence.setSettingsServerHost(server.getServerHost());
        return server;
    }
}
