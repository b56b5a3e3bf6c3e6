/*
 * An immutable bundle of audio content, language, encoding and sample rate. encodeNetworkData
 * turns it into a JSON object with an audio part holding the content and a config part holding the
 * locale, encoding, language code and sample rate.
 */
package com.dorvano.data;

import com.dorvano.utilities.JSON;

import org.json.JSONObject;

public class SpeechToTextData {
    public final String content;
    public final CountryLanguage countryLanguage;
    public final String encoding;
    public final int sampleRate;

    public SpeechToTextData(String content, CountryLanguage countryLanguage, String encoding, int sampleRate) {
        this.content = content;
        this.countryLanguage = countryLanguage;
        this.encoding = encoding;
        this.sampleRate = sampleRate;
    }

    public JSONObject encodeNetworkData() {
        return JSON.newJSONObject((JSONObject jsonObject) -> {
            jsonObject.put("audio", JSON.newJSONObject((JSONObject audio) -> {
                audio.put("content", this.content);
            }));
            jsonObject.put("config", JSON.newJSONObject((JSONObject config) -> {
                // Both codes come from the one CountryLanguage: its ISO 3166 country code goes
                // under clientLocale and its ISO 639 language code under languageCode; the sample
                // rate is stored as a number under sampleRateHertz.
                config.put("clientLocale", this.countryLanguage.getISO3166CountryCode());
                config.put("encoding", this.encoding);
                config.put("languageCode", this.countryLanguage.getISO639LanguageCode());
                config.put("sampleRateHertz", this.sampleRate);
            }));
        });
    }
}
