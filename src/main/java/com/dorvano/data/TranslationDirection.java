/*
 * Holds a customer language, a company language and an on/off flag, and is Serializable for Java
 * serialization. It is built from JSON either by fromJson or by Jackson through the annotated
 * setters. fromJson reads the flag from the top level but the two languages from a nested
 * translation object. isEnabled needs the flag and both languages; isValid and the per-side checks
 * look only at the languages.
 */
package com.dorvano.data;

import android.text.TextUtils;

import com.dorvano.utilities.JSON;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

import org.json.JSONObject;

public class TranslationDirection implements Serializable {
    private boolean tts_stt_status;
    private String customer_lang;
    private String company_lang;

    /**
     * Languages start as empty strings rather than null and the flag starts false, so every check
     * method returns false.
     */
    public TranslationDirection() {
        this.customer_lang = "";
        this.company_lang = "";
    }

    public TranslationDirection(String customer_lang, String company_lang, boolean tts_stt_status) {
        this.customer_lang = customer_lang;
        this.company_lang = company_lang;
        this.tts_stt_status = tts_stt_status;
    }

    /**
     * Example: {"tts_stt_status": true, "translation": {"customer_lang": "fr", "company_lang":
     * "en"}} yields an enabled direction, because the flag and the languages are read from
     * different nesting levels.
     */
    public static TranslationDirection fromJson(JSONObject object) {
        JSONObject translation = JSON.getJSONObject(object, "translation");
        boolean enabled = JSON.getBoolean(object, "tts_stt_status");
        String customerLang = JSON.getString(translation, "customer_lang");
        String companyLang = JSON.getString(translation, "company_lang");
        return new TranslationDirection(customerLang, companyLang, enabled);
    }

    public boolean isEnabled() {
        // TextUtils.isEmpty treats null and an empty string alike. Example: flag true, customer
        // "fr" and company "" give false here, while isValidCustomer returns true.
        return tts_stt_status && !TextUtils.isEmpty(customer_lang) && !TextUtils.isEmpty(company_lang);
    }

    public String getCustomerLang() {
        return customer_lang;
    }

    public String getCompanyLang() {
        return company_lang;
    }

    @JsonSetter("customer_lang")
    public void setCustomerLang(String customer_lang) {
        this.customer_lang = customer_lang;
    }

    @JsonSetter("company_lang")
    public void setCompanyLang(String company_lang) {
        this.company_lang = company_lang;
    }

    @JsonSetter("tts_stt_status")
    public void setTts_stt_status(boolean tts_stt_status) {
        this.tts_stt_status = tts_stt_status;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(customer_lang) && !TextUtils.isEmpty(company_lang);
    }

    public boolean isValidCustomer() {
        return !TextUtils.isEmpty(customer_lang);
    }

    public boolean isValidCompany() {
        return !TextUtils.isEmpty(company_lang);
    }

}
