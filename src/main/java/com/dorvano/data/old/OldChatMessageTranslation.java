/*
 * Holds a chat message translation as three plain strings. Instances are created empty, from the
 * constructor, or from JSON through fromJson.
 */
package com.dorvano.data.old;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Old data structure for the translation of a chat message: the source and target languages
 * ("ll_CC" strings) and the translated text. Serializable, so it travels in intents and bundles.
 */
public class OldChatMessageTranslation implements Serializable {

    /**
     * Fixed so that instances written earlier still deserialize after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    private String from;

    private String to;

    private String text;

    /**
     * Leaves from, to and text null.
     */
    public OldChatMessageTranslation() {
    }

    public OldChatMessageTranslation(String from, String to, String text) {
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    /**
     * Reads the "from", "to" and "text" keys; any missing key throws.
     */
    public static OldChatMessageTranslation fromJson(JSONObject json) throws JSONException {
        // The values are passed in the constructor's order (from, to, text), and JSONException
        // covers both a missing key and a missing object.
        return new OldChatMessageTranslation(json.getString("from"), json.getString("to"), json.getString("text"));
    }
}
