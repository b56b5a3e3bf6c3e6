// Stand-in for the outside library com.jackfelle.jfkit (data types), written from the app's call sites.
package com.jackfelle.jfkit.data;

import java.util.Objects;

/** A language code (ISO 639) with an optional country code (ISO 3166); a value object. */
public class Language {

    private final String _code;
    private final String _countryCode;

    public Language(String code, String countryCode) {
        _code = code;
        _countryCode = countryCode;
    }

    public String getCode() {
        return _code;
    }

    public String getCountryCode() {
        return _countryCode;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Language)) {
            return false;
        }
        Language other = (Language) object;
        return Objects.equals(_code, other._code) && Objects.equals(_countryCode, other._countryCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_code, _countryCode);
    }

    @Override
    public String toString() {
        return (_countryCode == null || _countryCode.isEmpty()) ? String.valueOf(_code) : (_code + "-" + _countryCode);
    }
}
