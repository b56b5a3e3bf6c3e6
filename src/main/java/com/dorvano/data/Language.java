/*
 * Holds a language code and its display name, built either directly or from a JSON object by
 * fromJSON, which rejects entries that have no code.
 */
package com.dorvano.data;

import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Strings;

import org.json.JSONObject;

/**
 * A language offered for chat translation: its code (for example "en_US") and its display name.
 */
public class Language {
    /**
     * Neither field changes after construction; the constructor itself accepts null for either
     * value, and only fromJSON enforces a code.
     */
    private final String _lang;
    private final String _name;

    public Language(String lang, String name) {
        _lang = lang;
        _name = name;
    }

    public String getLang() {
        return _lang;
    }

    public String getName() {
        return _name;
    }

    /**
     * Reads "lang" and "name". A null object or a missing code gives null; a missing name falls
     * back to the code.
     */
    public static Language fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        final String lang = JSON.optString(jsonObject, "lang");
        if (Strings.isNullOrEmptyString(lang)) {
            return null;
        }

        final String name = JSON.optString(jsonObject, "name");
        // An object such as {"lang":"fr_FR"} with no name gives a Language whose name is also
        // "fr_FR".
        return new Language(lang, Strings.isNullOrEmptyString(name) ? lang : name);
    }
}
