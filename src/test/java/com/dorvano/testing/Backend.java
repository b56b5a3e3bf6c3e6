/*
 * start is the only entry point, and every test may call it. The server, trust store and proxy are
 * set up on the first call only, while the app's host setting is rewritten on each call. Each
 * proxy connection gets its own thread, which reads the request head, refuses it or opens the
 * upstream connection, then relays in both directions until either side ends.
 */
package com.dorvano.testing;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvano.persistence.Persistence;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import backendstub.BackendServer;
import backendstub.Certificates;

/**
 * The test host's side of the app's start: runs the backend server stand-in on this machine, makes the
 * host trust its certificate and points the app at it through the preference settings.server_host.
 * The production host client.vendor.example, which the app asks to validate a new server host, is
 * tunnelled to the stand-in through a proxy on this machine (the JDK's https.proxyHost, which leaves
 * this machine's own names direct); the proxy refuses every other host.
 */
public final class Backend {
    /**
     * Shared by all tests in this JVM; null until the first start.
     */
    private static BackendServer server;

    private Backend() {
    }

    /** Starts the server once for this test JVM and points the app's preferences at it. */
    public static synchronized BackendServer start() {
        if (server == null) {
            Certificates.installAsDefaultTrustStore();
            server = new BackendServer();
            try {
                // The trust store is installed before the server is built, and the proxy is
                // pointed at the port that server.start(0) returns.
                tunnelProductionHostTo(server.start(0));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("PersistenceManager", Context.MODE_PRIVATE);
        // commit writes at once, so the host is in place before the test body goes on; the version
        // key is written along with it.
        preferences.edit()
                .putInt("version", 6)
                .putString("settings.server_host", server.getServerHost())
                .commit();
        // The app loaded its storage in AppDelegate.onCreate, before any test body: set the host there too.
        Persistence.setSettingsServerHost(server.getServerHost());
        return server;
    }

    private static void tunnelProductionHostTo(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; the backlog is 50 and the socket is bound to
        // loopback only.
        ServerSocket proxy = new ServerSocket(0, 50, loopback);
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, new InetSocketAddress(loopback, port))).start();
                }
            } catch (IOException e) {
                // the test JVM ends
            }
        }, "client.vendor.example proxy");
        // A daemon thread, so the endless accept loop does not keep the JVM alive.
        accepting.setDaemon(true);
        accepting.start();
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Answers an HTTP CONNECT for client.vendor.example:443 by relaying the connection to the stand-in. */
    private static void tunnel(Socket client, InetSocketAddress standIn) {
        try (client; Socket standInSocket = new Socket()) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time until the blank line that ends the head, or until end of
            // stream. Nothing past the head is consumed, so no tunnelled bytes are lost.
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                head.append((char) c);
            }
            // Anything other than a CONNECT to the production host on port 443 gets a 403, and
            // both sockets close on return.
            if (!head.toString().startsWith("CONNECT client.vendor.example:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            standInSocket.connect(standIn);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Client-to-server bytes are copied on their own thread while this thread copies
            // server-to-client. When the client stops sending, the server side gets a half close.
            Thread upstream = new Thread(() -> {
                try {
                    in.transferTo(standInSocket.getOutputStream());
                    standInSocket.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            upstream.start();
            // This returns when the server side ends, and closing both sockets also ends the other
            // thread's copy.
            standInSocket.getInputStream().transferTo(out);
        } catch (IOException e) {
            // either side closed
        }
    }
}
