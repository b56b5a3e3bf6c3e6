/*
 * Each player builds its own socket.io connection to the server's customer namespace, registers
 * listeners for a fixed set of events, and signs in once the socket connects. Listeners run on the
 * client's threads, so what they record goes into concurrent collections and volatile fields that
 * the test thread reads. connect blocks the test thread until a sign-in reply has set code.
 */
package com.dorvano.testing;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import backendstub.BackendServer;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The other side of an expert test: a customer signed in over the customer socket namespace with a
 * plain socket.io client, answering assistance requests as told and keeping what the server sent.
 */
public final class CustomerPlayer {
    public final Socket socket;
    /** Received payloads by event name (a JSON object, or null when the event had none). */
    public final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    /** Whether an assistance request (acdstartsession) is accepted; null leaves it unanswered. */
    public volatile Boolean acceptAssistance = true;

    private CustomerPlayer(Socket socket) {
        this.socket = socket;
    }

    /** The customer code this player is signed in with. */
    public volatile String code;

    /** Connects and signs in with e-mail and password (connectuser). */
    public static CustomerPlayer signIn(BackendServer server, String email, String password) {
        return connect(server, "connectuser", email, password);
    }

    /** Connects as a new guest (idask, then connectid with the code the server gave). */
    public static CustomerPlayer guest(BackendServer server) {
        // No e-mail is given, so the sign-in payload has no username; the password is sent again
        // with connectid.
        return connect(server, "idask", null, "guest-secret");
    }

    private static CustomerPlayer connect(BackendServer server, String command, String email, String password) {
        IO.Options options = new IO.Options();
        // forceNew gives each player its own connection rather than one shared with other players.
        options.forceNew = true;
        options.transports = new String[]{ "websocket" };
        Socket socket;
        try {
            socket = IO.socket("https://" + server.getServerHost() + "/fecliio", options);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        CustomerPlayer player = new CustomerPlayer(socket);
        // The events the tests read, and those the player answers (the 1.x client has no catch-all listener).
        for (String event : new String[]{ "idok", "connectuserok", "connectidok", "acdstartsession", "acdsessionstarted",
                "acdkicked", "ack", "recvchatmsgcompany" }) {
            socket.on(event, args -> {
                Object payload = args.length > 0 ? args[0] : null;
                player.received.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>())
                        .add(payload instanceof JSONObject ? (JSONObject) payload : new JSONObject());
                if ("idok".equals(event)) {
                    // The guest flow's second step: the code offered in idok goes back with the
                    // password.
                    player.emit("connectid", json("numeriqid", ((JSONObject) payload).optString("numeriqid"), "password", password));
                }
                if ("connectuserok".equals(event) || "connectidok".equals(event)) {
                    // Setting code ends the wait in connect.
                    player.code = ((JSONObject) payload).optString("numeriqid");
                }
                // true sends ackstartsession and false sends ackdenysession, each echoing the
                // operator name.
                if ("acdstartsession".equals(event) && player.acceptAssistance != null) {
                    socket.emit(player.acceptAssistance ? "ackstartsession" : "ackdenysession",
                            json("operatorName", ((JSONObject) payload).optString("operatorName")));
                }
            });
        }
        // Registered last, just before connect; the sign-in command goes out on every connect
        // event.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit(command, json("username", email, "password", password)));
        socket.connect();
        // Fails the test if no sign-in reply arrives within 8 s.
        Await.until("customer signed in", 8000, () -> player.code != null);
        return player;
    }

    /** A JSON object from key, value pairs. */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            // Arguments must come in key, value pairs with string keys; a null value leaves its
            // key out.
            for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }

    public int count(String event) {
        List<JSONObject> list = received.get(event);
        // Gives 0 for an event never received.
        return list == null ? 0 : list.size();
    }

    public JSONObject last(String event) {
        List<JSONObject> list = received.get(event);
        // The most recent payload, or null when none arrived.
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void emit(String event, JSONObject payload) {
        socket.emit(event, payload);
    }

    public void close() {
        socket.close();
    }
}
