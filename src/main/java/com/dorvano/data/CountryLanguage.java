/*
 * Holds a language code and a country code and converts them to and from an underscore-joined
 * string such as "en_US", a Locale and a Parcel. The string parser checks each part against the
 * ISO lists Locale provides and blanks unknown parts, while toString rejoins the non-empty parts.
 * Both codes are private and set only by constructors.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Locale;

public class CountryLanguage
	extends AppObject
	implements Copying, Parcelable
{
	/**
	 * Neither code is null after any constructor; a missing part is an empty string.
	 */
	private String _iso3166CountryCode;
	private String _iso639LanguageCode;
	
	public String getISO3166CountryCode()
	{
		return _iso3166CountryCode;
	}
	
	public String getISO639LanguageCode()
	{
		return _iso639LanguageCode;
	}
	
	/**
	 * Splits on the first underscore only, language first: " en_us " gives language "en" and
	 * country "us", uppercased by the constructor to "US". "en_US_POSIX" gives country "US_POSIX",
	 * which fails the case-insensitive ISO check and becomes empty. An unknown language becomes
	 * empty without affecting the country.
	 */
	public static CountryLanguage newFromCountryLanguageString(String countryLanguageString)
	{
		if (countryLanguageString == null) return null;
		
		countryLanguageString = countryLanguageString.trim();
		
		String[] countryLanguageStringComponents = countryLanguageString.split("_", 2);
		String iso639LanguageCode = countryLanguageStringComponents[0];
		String iso3166CountryCode = null;
		
		if (!Utilities.contains(Locale.getISOLanguages(), iso639LanguageCode, String::equalsIgnoreCase))
			iso639LanguageCode = "";
		
		if (countryLanguageStringComponents.length > 1)
			iso3166CountryCode = countryLanguageStringComponents[1];
		
		if (iso3166CountryCode != null)
		{
			if (!Utilities.contains(Locale.getISOCountries(), iso3166CountryCode, String::equalsIgnoreCase))
				iso3166CountryCode = null;
		}
		
		return new CountryLanguage(iso639LanguageCode, Utilities.replaceIfNull(iso3166CountryCode, ""));
	}
	
	public CountryLanguage()
	{
		this("", "");
	}
	
	/**
	 * Locale.US keeps case mapping independent of the device locale; both arguments must be
	 * non-null.
	 */
	public CountryLanguage(String iso639LanguageCode, String iso3166CountryCode)
	{
		super(false);
		
		_iso3166CountryCode = iso3166CountryCode.toUpperCase(Locale.US);
		_iso639LanguageCode = iso639LanguageCode.toLowerCase(Locale.US);
	}
	
	/**
	 * Copies the Locale's codes without re-casing them.
	 */
	public CountryLanguage(Locale locale)
	{
		super(false);
		
		_iso3166CountryCode = locale.getCountry();
		_iso639LanguageCode = locale.getLanguage();
	}
	
	/**
	 * Reads country then language, matching writeToParcel.
	 */
	public CountryLanguage(Parcel parcel)
	{
		super(false);
		
		_iso3166CountryCode = Utilities.replaceIfNull(parcel.readString(), "");
		_iso639LanguageCode = Utilities.replaceIfNull(parcel.readString(), "");
	}
	
	@Override
	public int hashCode()
	{
		return
			Utilities.hashCode(getISO3166CountryCode()) +
			Utilities.hashCode(getISO639LanguageCode());
	}
	
	@Override
	public boolean equals(Object object)
	{
		if (!(object instanceof CountryLanguage)) return false;
		if (this == object) return true;

		CountryLanguage countryLanguage = (CountryLanguage)object;

		if (!Utilities.areObjectsEqual(getISO3166CountryCode(), countryLanguage.getISO3166CountryCode())) return false;
		if (!Utilities.areObjectsEqual(getISO639LanguageCode(), countryLanguage.getISO639LanguageCode())) return false;

		return true;
	}
	
	/**
	 * Joins as language_country when both exist, otherwise returns whichever is non-empty, so
	 * ("en", "us") prints "en_US" and a country-only value prints just "US".
	 */
	@Override
	public String toString()
	{
		String countryPart = getISO3166CountryCode();
		String languagePart = getISO639LanguageCode();
		boolean countryPresent;
		boolean languagePresent;
		
		countryPresent = !Strings.isEmptyString(countryPart);
		languagePresent = !Strings.isEmptyString(languagePart);
		
		if (!countryPresent && !languagePresent)
			return "";
		
		if (!countryPresent)
			return languagePart;
		
		if (!languagePresent)
			return countryPart;
		
		return String.format(Locale.US, "%s_%s", languagePart, countryPart);
	}
	
	/**
	 * Clones when allowed, otherwise copies through CREATOR.
	 */
	@Override
	public CountryLanguage copy()
	{
		CountryLanguage countryLanguage = null;
		
		try
		{
			countryLanguage = (CountryLanguage)clone();
		}
		catch (CloneNotSupportedException exception)
		{
			countryLanguage = Utilities.copy(this, CREATOR);
		}
		
		return countryLanguage;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(getISO3166CountryCode());
		parcel.writeString(getISO639LanguageCode());
	}
	
	public static final Parcelable.Creator<CountryLanguage> CREATOR = new Parcelable.Creator<CountryLanguage>()
	{
		@Override
		public CountryLanguage createFromParcel(Parcel parcel)
		{
			return new CountryLanguage(parcel);
		}

		@Override
		public CountryLanguage[] newArray(int size)
		{
			return new CountryLanguage[size];
		}
	};
}
