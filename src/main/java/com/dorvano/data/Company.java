/*
 * Holds one company's settings (code, name, address, description, offline phone numbers and chat,
 * guest and queue flags) and converts them to and from several JSON layouts, an Android Parcel and
 * copies. Server data and three stored layouts each have their own decoder, and each reads
 * differently named keys into the same public fields. Only the current stored layout has an
 * encoder, whose output decodePersistenceData reads back. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, and equals and hashCode cover the same eleven fields,
 * so adding a field means touching all four.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Company
	extends AppObject
	implements	Copying, Parcelable
{
	/**
	 * Top-level constants name the keys of the current stored layout; V2 and V3Expert hold only
	 * the names that differ in those layouts.
	 */
	private abstract static class PersistenceKeys
	{
		public static final String ADDRESS = "address";
		public static final String CHAT_ALLOWED = "chat_allowed";
		public static final String CODE = "code";
		public static final String GUEST_ALLOWED = "guest_allowed";
		public static final String ID = "id";
		public static final String INFO = "info";
		public static final String NAME = "name";
		public static final String OFFLINE_PHONES = "offline_phones";
		public static final String QUEUE_ALLOWED = "queue_allowed";
		public static final String QUEUE_GROUPS_ENABLED = "queue_groups_enabled";
		public static final String QUEUE_PIN_NEEDED = "queue_pin_needed";
		
		public abstract static class V2
		{
			public static final String CHAT_ALLOWED = "company_chat_allowed";
			public static final String CODE = "company_code";
			public static final String GUEST_ALLOWED = "anonymous_allowed";
			public static final String ID = "_id";
			public static final String NAME = "company_name";
			public static final String QUEUE_ALLOWED = "company_queue_allowed";
		}
		
		public abstract static class V3Expert
		{
			public static final String CHAT_ALLOWED = "chatAllowed";
			public static final String GUEST_ALLOWED = "guestsAccepted";
			
			public static final String INFO = "description";
			
			public static final String QUEUE_ALLOWED = "queueAllowed";
			public static final String QUEUE_GROUPS_ENABLED = "company_queue_lists";
			public static final String QUEUE_PIN_NEEDED = "company_queue_askpin";
		}
	}
	
	public String		address; // Company
	public boolean		isChatAllowed; // Company
	public String		code; // Company
	public boolean		isGuestAllowed; // Company
	public String		infoText; // Company
	public String		name; // Company
	/**
	 * Every constructor leaves this non-null, and every decoder that fills it stores an
	 * unmodifiable list, so callers replace the list instead of editing it.
	 */
	public List<String>	offlinePhones; // Company
	public boolean		isQueueAllowed; // Company
	public boolean		isQueueGroupSelectionEnabled; // Company
	public boolean		isQueuePINNeeded; // Company
	public String		uniqueID; // Company
	
	public Company()
	{
		this("");
	}
	
	/**
	 * Starts with an empty phone list so iteration needs no null check; every flag stays false
	 * until a decoder sets it.
	 */
	public Company(String code)
	{
		super(false);
		
		this.code = code;
		offlinePhones = Collections.emptyList();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a null code becomes an empty
	 * string, a null phone list becomes empty, and the list is wrapped unmodifiable.
	 */
	public Company(Parcel parcel)
	{
		super(false);
		
		address = Utilities.readOptionalStringFromParcel(parcel);
		isChatAllowed = Utilities.readBooleanFromParcel(parcel);
		code = Utilities.replaceIfNull(parcel.readString(), "");
		isGuestAllowed = Utilities.readBooleanFromParcel(parcel);
		infoText = Utilities.readOptionalStringFromParcel(parcel);
		name = Utilities.readOptionalStringFromParcel(parcel);
		offlinePhones = Collections.unmodifiableList(Utilities.replaceIfNull(parcel.createStringArrayList(), Collections.emptyList()));
		isQueueAllowed = Utilities.readBooleanFromParcel(parcel);
		isQueueGroupSelectionEnabled = Utilities.readBooleanFromParcel(parcel);
		isQueuePINNeeded = Utilities.readBooleanFromParcel(parcel);
		uniqueID = Utilities.readOptionalStringFromParcel(parcel);
	}
	
	/**
	 * Adds the hashes of exactly the fields equals compares, so equal companies hash alike.
	 */
	@Override
	public int hashCode()
	{
		return
			Utilities.hashCode(address) +
			Utilities.hashCode(isChatAllowed) +
			Utilities.hashCode(code) +
			Utilities.hashCode(isGuestAllowed) +
			Utilities.hashCode(infoText) +
			Utilities.hashCode(name) +
			Utilities.hashCode(offlinePhones) +
			Utilities.hashCode(isQueueAllowed) +
			Utilities.hashCode(isQueueGroupSelectionEnabled) +
			Utilities.hashCode(isQueuePINNeeded) +
			Utilities.hashCode(uniqueID);
	}
	
	@Override
	public boolean equals(Object object)
	{
		// The instanceof test runs first, so null returns false before any cast.
		if (!(object instanceof Company)) return false;
		if (this == object) return true;

		Company company = (Company)object;

		if (isChatAllowed != company.isChatAllowed) return false;
		if (isGuestAllowed != company.isGuestAllowed) return false;
		if (isQueueAllowed != company.isQueueAllowed) return false;
		if (isQueueGroupSelectionEnabled != company.isQueueGroupSelectionEnabled) return false;
		if (isQueuePINNeeded != company.isQueuePINNeeded) return false;
		if (!Utilities.areObjectsEqual(address, company.address)) return false;
		if (!Utilities.areObjectsEqual(code, company.code)) return false;
		if (!Utilities.areObjectsEqual(infoText, company.infoText)) return false;
		if (!Utilities.areObjectsEqual(name, company.name)) return false;
		if (!Utilities.areObjectsEqual(uniqueID, company.uniqueID)) return false;
		if (!Utilities.areObjectsEqual(offlinePhones, company.offlinePhones)) return false;
		
		return true;
	}
	
	/**
	 * Server objects use the same key names as the V2 and V3Expert constants, written here as
	 * literals. Chat, guest and queue access get true as the default and group selection and PIN
	 * get false. The code goes through the constructor.
	 */
	public static Company decodeNetworkData(JSONObject jsonObject)
	{
		if (jsonObject == null) return null;
		
		Company company = new Company(JSON.getString(jsonObject, "company_code"));
		
		company.address = JSON.optString(jsonObject, "address");
		company.isChatAllowed = JSON.getBoolean(jsonObject, "company_chat_allowed", true);
		company.isGuestAllowed = JSON.getBoolean(jsonObject, "anonymous_allowed", true);
		company.infoText = JSON.optString(jsonObject, "info");
		company.name = JSON.optString(jsonObject, "company_name");
		company.offlinePhones = decodeNetworkDataOfflinePhones(JSON.optJSONArray(jsonObject, "phones_not_online"));
		company.isQueueAllowed = JSON.getBoolean(jsonObject, "company_queue_allowed", true);
		company.isQueueGroupSelectionEnabled = JSON.getBoolean(jsonObject, "company_queue_lists", false);
		company.isQueuePINNeeded = JSON.getBoolean(jsonObject, "company_queue_askpin", false);
		company.uniqueID = JSON.optString(jsonObject, "_id");
		
		return company;
	}
	
	/**
	 * The server sends phones as objects each with a phone key; entries that are not objects, or
	 * whose phone reads as null, are skipped, so [{"phone":"123"}, 5] yields ["123"].
	 */
	private static List<String> decodeNetworkDataOfflinePhones(JSONArray jsonArray)
	{
		if (jsonArray == null) return Collections.emptyList();
		
		List<String> offlinePhones = new ArrayList<>();
		
		for (int index = 0; index < jsonArray.length(); ++index)
		{
			JSONObject jsonObject = JSON.optJSONObject(jsonArray, index);
			
			if (jsonObject != null)
			{
				String offlinePhone = JSON.optString(jsonObject, "phone");

				if (offlinePhone != null)
					offlinePhones.add(offlinePhone);
			}
		}
		
		return Collections.unmodifiableList(offlinePhones);
	}
	
	/**
	 * Reads the keys encodePersistenceData writes. Group selection and PIN use the two-argument
	 * getBoolean, unlike the three-argument calls for the other flags.
	 */
	public static Company decodePersistenceData(JSONObject jsonObject)
	{
		if (jsonObject == null) return null;
		
		Company company = new Company();
		
		company.address = JSON.optString(jsonObject, PersistenceKeys.ADDRESS);
		company.isChatAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.CHAT_ALLOWED, true);
		company.code = JSON.getString(jsonObject, PersistenceKeys.CODE);
		company.isGuestAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.GUEST_ALLOWED, true);
		company.infoText = JSON.optString(jsonObject, PersistenceKeys.INFO);
		company.name = JSON.optString(jsonObject, PersistenceKeys.NAME);
		company.offlinePhones = decodePersistenceDataOfflinePhones(JSON.optJSONArray(jsonObject, PersistenceKeys.OFFLINE_PHONES));
		company.isQueueAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.QUEUE_ALLOWED, true);
		company.isQueueGroupSelectionEnabled = JSON.getBoolean(jsonObject, PersistenceKeys.QUEUE_GROUPS_ENABLED);
		company.isQueuePINNeeded = JSON.getBoolean(jsonObject, PersistenceKeys.QUEUE_PIN_NEEDED);
		company.uniqueID = JSON.optString(jsonObject, PersistenceKeys.ID);
		
		return company;
	}
	
	/**
	 * Each value of the object is one stored company and the keys are ignored; values that decode
	 * to null are dropped, so the list can be shorter than the key count. A null input returns
	 * null, not an empty list.
	 */
	public static List<Company> decodePersistenceDataFavoritedCompanies(JSONObject jsonObject)
	{
		if (jsonObject == null) return null;
		
		List<Company> companyList = new ArrayList<>(jsonObject.length());
		
		for (Iterator<String> keyIterator = jsonObject.keys(); keyIterator.hasNext(); )
		{
			String key = keyIterator.next();
			Company company = decodePersistenceData(JSON.optJSONObject(jsonObject, key));
			
			if (company != null) companyList.add(company);
		}
		
		return companyList;
	}
	
	/**
	 * Stored phones are a flat array of strings, unlike the server's array of objects.
	 */
	private static List<String> decodePersistenceDataOfflinePhones(JSONArray jsonArray)
	{
		if (jsonArray == null) return Collections.emptyList();
		
		List<String> offlinePhones = new ArrayList<>();
		
		for (int index = 0; index < jsonArray.length(); ++index)
		{
			String offlinePhone = JSON.getString(jsonArray, index);
			
			offlinePhones.add(offlinePhone);
		}
		
		return Collections.unmodifiableList(offlinePhones);
	}
	
	/**
	 * This layout carries no phones, group-selection or PIN setting, so those keep the constructor
	 * values: an empty list and false.
	 */
	public static Company decodePersistenceDataV2(JSONObject jsonObject)
	{
		if (jsonObject == null) return null;
		
		Company company = new Company();
		
		company.address = JSON.optString(jsonObject, PersistenceKeys.ADDRESS);
		company.isChatAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.V2.CHAT_ALLOWED, true);
		company.code = JSON.getString(jsonObject, PersistenceKeys.V2.CODE);
		company.isGuestAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.V2.GUEST_ALLOWED, true);
		company.infoText = JSON.optString(jsonObject, PersistenceKeys.INFO);
		company.name = JSON.optString(jsonObject, PersistenceKeys.V2.NAME);
		company.isQueueAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.V2.QUEUE_ALLOWED, true);
		company.uniqueID = JSON.optString(jsonObject, PersistenceKeys.V2.ID);
		
		return company;
	}
	
	/**
	 * Parses the text and delegates; a null parse result gives null.
	 */
	public static Company decodePersistenceDataV2(String persistenceData)
	{
		return decodePersistenceDataV2(JSON.jsonObjectFromString(persistenceData));
	}
	
	/**
	 * The literal keys equal the top-level PersistenceKeys values; V3Expert names cover the rest.
	 * Phones are not read and stay empty.
	 */
	public static Company decodePersistenceDataV3ExpertCompany(JSONObject jsonObject)
	{
		if (jsonObject == null) return null;
		
		Company company = new Company();

		company.address = JSON.optString(jsonObject, "address");
		company.isChatAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.V3Expert.CHAT_ALLOWED, true);
		company.code = JSON.getString(jsonObject, "code");
		company.isGuestAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.V3Expert.GUEST_ALLOWED, true);
		company.infoText = JSON.optString(jsonObject, PersistenceKeys.V3Expert.INFO);
		company.name = JSON.optString(jsonObject, "name");
		company.isQueueAllowed = JSON.getBoolean(jsonObject, PersistenceKeys.V3Expert.QUEUE_ALLOWED, true);
		company.isQueueGroupSelectionEnabled = JSON.getBoolean(jsonObject, PersistenceKeys.V3Expert.QUEUE_GROUPS_ENABLED, false);
		company.isQueuePINNeeded = JSON.getBoolean(jsonObject, PersistenceKeys.V3Expert.QUEUE_PIN_NEEDED, false);
		company.uniqueID = JSON.optString(jsonObject, "id");
		
		return company;
	}
	
	/**
	 * Null-safe form of the instance encoder.
	 */
	public static JSONObject encodePersistenceData(Company company)
	{
		return (company == null) ? null : company.encodePersistenceData();
	}
	
	/**
	 * Reads only the stored code, without building a Company.
	 */
	public static String extractCodeFromPersistenceData(JSONObject jsonObject)
	{
		return JSON.optString(jsonObject, PersistenceKeys.CODE);
	}
	
	/**
	 * Writes all eleven fields under the keys decodePersistenceData reads; an empty phone list is
	 * written as a null array, which that decoder turns back into an empty list.
	 */
	public JSONObject encodePersistenceData()
	{
		JSONObject jsonObject = new JSONObject();
		
		JSON.put(jsonObject, PersistenceKeys.ADDRESS, address);
		JSON.put(jsonObject, PersistenceKeys.CHAT_ALLOWED, isChatAllowed);
		JSON.put(jsonObject, PersistenceKeys.CODE, code);
		JSON.put(jsonObject, PersistenceKeys.GUEST_ALLOWED, isGuestAllowed);
		JSON.put(jsonObject, PersistenceKeys.INFO, infoText);
		JSON.put(jsonObject, PersistenceKeys.NAME, name);
		JSON.put(jsonObject, PersistenceKeys.OFFLINE_PHONES, encodePersistenceDataOfflinePhones());
		JSON.put(jsonObject, PersistenceKeys.QUEUE_ALLOWED, isQueueAllowed);
		JSON.put(jsonObject, PersistenceKeys.QUEUE_GROUPS_ENABLED, isQueueGroupSelectionEnabled);
		JSON.put(jsonObject, PersistenceKeys.QUEUE_PIN_NEEDED, isQueuePINNeeded);
		JSON.put(jsonObject, PersistenceKeys.ID, uniqueID);
		
		return jsonObject;
	}
	
	private JSONArray encodePersistenceDataOfflinePhones()
	{
		// Local copy gives the lambda a fixed reference to capture.
		List<String> offlinePhones = this.offlinePhones;
		
		if (offlinePhones.isEmpty()) return null;
		
		return JSON.newJSONArray
		(
			jsonArray ->
			{
				for (String offlinePhone : offlinePhones)
					jsonArray.put(offlinePhone);
			}
		);
	}
	
	/**
	 * Tries clone() first and, if cloning is refused, falls back to Utilities.copy with this
	 * class's CREATOR.
	 */
	@Override
	public Company copy()
	{
		Company company = null;
		
		try
		{
			company = (Company)clone();
		}
		catch (CloneNotSupportedException exception)
		{
			company = Utilities.copy(this, CREATOR);
		}
		
		return company;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * This order is the parcel format the Parcel constructor reads; code uses plain writeString,
	 * and the reader replaces null with an empty string.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		Utilities.writeOptionalStringToParcel(parcel, address);
		Utilities.writeBooleanToParcel(parcel, isChatAllowed);
		parcel.writeString(code);
		Utilities.writeBooleanToParcel(parcel, isGuestAllowed);
		Utilities.writeOptionalStringToParcel(parcel, infoText);
		Utilities.writeOptionalStringToParcel(parcel, name);
		parcel.writeStringList(offlinePhones);
		Utilities.writeBooleanToParcel(parcel, isQueueAllowed);
		Utilities.writeBooleanToParcel(parcel, isQueueGroupSelectionEnabled);
		Utilities.writeBooleanToParcel(parcel, isQueuePINNeeded);
		Utilities.writeOptionalStringToParcel(parcel, uniqueID);
	}

	/**
	 * Rebuilds companies from a parcel; copy also passes it to Utilities.copy.
	 */
	public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>()
	{
		@Override
		public Company createFromParcel(Parcel parcel)
		{
			return new Company(parcel);
		}

		@Override
		public Company[] newArray(int size)
		{
			return new Company[size];
		}
	};
}
