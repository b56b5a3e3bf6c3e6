/*
 * An immutable bundle of text, language and audio encoding. encodeNetworkData turns it into a JSON
 * object with three parts: audioConfig with the encoding, input with the text, and voice with the
 * country and language codes.
 */
package com.dorvano.data;

import com.dorvano.utilities.JSON;

import org.json.JSONObject;

public class TextToSpeechData {
    public final String content;
    public final CountryLanguage countryLanguage;
    public final String encoding;

    public TextToSpeechData(String content, CountryLanguage countryLanguage, String encoding) {
        this.content = content;
        this.countryLanguage = countryLanguage;
        this.encoding = encoding;
    }

    public JSONObject encodeNetworkData() {
        return JSON.newJSONObject((JSONObject jsonObject) -> {
            jsonObject.put("audioConfig", JSON.newJSONObject((JSONObject audioConfig) -> {
                audioConfig.put("audioEncoding", this.encoding);
            }));
            jsonObject.put("input", JSON.newJSONObject((JSONObject input) -> {
                input.put("text", this.content);
            }));
            jsonObject.put("voice", JSON.newJSONObject((JSONObject voice) -> {
                // Both voice keys come from the one CountryLanguage: its ISO 3166 country code
                // becomes clientLocale and its ISO 639 language code becomes languageCode.
                voice.put("clientLocale", this.countryLanguage.getISO3166CountryCode());
                voice.put("languageCode", this.countryLanguage.getISO639LanguageCode());
            }));
        });
    }
}
