/*
 * Holds an expert account: its credentials, names, a license value, a unique ID, an optional
 * Company, and a linked customer code and token. It converts them to and from stored JSON, a
 * camelCase JSON string layout, and Android Parcels. userName is the one field treated as
 * required: both constructors set it, both decoders read it with getString, and the Parcel writes
 * it without the optional marker. The nested Company goes through its own persistence methods and
 * its own CREATOR.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.utilities.Utilities;

import org.json.JSONObject;

public class Expert extends AppObject implements Copying, Parcelable
{

    //// Static Constants

    ////// Persistence

    private static final String PERSISTENCE_COMPANY = "company";
    /**
     * encodePersistenceData writes these keys and decodePersistenceData reads them, so they must
     * stay in step for stored experts to decode.
     */
    private static final String PERSISTENCE_CUSTOMER_CODE = "customer_code";
    private static final String PERSISTENCE_CUSTOMER_WEBTOKEN = "customer_webtoken";
    private static final String PERSISTENCE_FIRST_NAME = "first_name";
    private static final String PERSISTENCE_LAST_NAME = "last_name";
    private static final String PERSISTENCE_LICENSE = "license";
    private static final String PERSISTENCE_PASSWORD = "password";
    private static final String PERSISTENCE_ID = "id";
    private static final String PERSISTENCE_USERNAME = "username";
    private static final String PERSISTENCE_WEBTOKEN = "webtoken";

    //// Variables - Static Parcelable Creator

    public static final Parcelable.Creator<Expert> CREATOR = new Parcelable.Creator<Expert>()
    {

        //// Implemented: Parcelable.Creator<Expert>

        @Override
        public Expert createFromParcel(final Parcel source)
        {
            // Android finds this public static CREATOR when rebuilding an Expert from a Parcel,
            // and copy() passes it to Utilities.copy as its fallback.
            return new Expert(source);
        }

        @Override
        public Expert[] newArray(final int size)
        {
            return new Expert[size];
        }

    };

    //// Variables - Instance

    public Company company;
    /**
     * Every field except userName may be null. The Parcel path keeps nulls through the optional
     * helpers, and userName becomes "" if it was null.
     */
    public String customerCode;
    public String customerWebToken;
    public String firstName;
    public String lastName;
    public String license;
    public String password;
    public String uniqueID;
    public String userName;
    public String webToken;

    //// Constructor - Parcel

    public Expert(final Parcel source)
    {
        super(false);
        // Fields are read in the exact order writeToParcel writes them, starting with the optional
        // Company rebuilt through Company.CREATOR.
        this.company = Utilities.readOptionalTypedObjectFromParcel(source, Company.CREATOR);
        this.customerCode = Utilities.readOptionalStringFromParcel(source);
        this.customerWebToken = Utilities.readOptionalStringFromParcel(source);
        this.firstName = Utilities.readOptionalStringFromParcel(source);
        this.lastName = Utilities.readOptionalStringFromParcel(source);
        this.license = Utilities.readOptionalStringFromParcel(source);
        this.password = Utilities.readOptionalStringFromParcel(source);
        this.uniqueID = Utilities.readOptionalStringFromParcel(source);
        // userName was written with plain writeString, so a null value reads back as "".
        this.userName = Utilities.replaceIfNull(source.readString(), "");
        this.webToken = Utilities.readOptionalStringFromParcel(source);
    }

    public Expert()
    {
        // The default constructor starts with an empty userName. Both persistence decoders then
        // overwrite it from the stored data.
        this("");
    }

    //// Constructor

    public Expert(final String userName)
    {
        super(false);
        this.userName = userName;
    }

    //// Methods

    @Override
    public boolean equals(final Object object)
    {
        if (!(object instanceof Expert))
        {
            return false;
        }
        if (this == object)
        {
            return true;
        }
        // Compares all ten fields. company is compared through areObjectsEqual, so the result
        // depends on Company's own equals.
        final Expert expert = (Expert)object;
        if (!Utilities.areObjectsEqual(this.company, expert.company))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.customerCode, expert.customerCode))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.customerWebToken, expert.customerWebToken))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.firstName, expert.firstName))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.lastName, expert.lastName))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.license, expert.license))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.password, expert.password))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.uniqueID, expert.uniqueID))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.userName, expert.userName))
        {
            return false;
        }
        return (
            Utilities.areObjectsEqual(this.webToken, expert.webToken)
        );
    }

    @Override
    public int hashCode()
    {
        // Adds the hashes of the same ten fields that equals compares, so equal experts hash
        // equally. The sum wraps on overflow.
        return (
            Utilities.hashCode(this.company) +
                Utilities.hashCode(this.customerCode) +
                Utilities.hashCode(this.customerWebToken) +
                Utilities.hashCode(this.firstName) +
                Utilities.hashCode(this.lastName) +
                Utilities.hashCode(this.license) +
                Utilities.hashCode(this.password) +
                Utilities.hashCode(this.uniqueID) +
                Utilities.hashCode(this.userName) +
                Utilities.hashCode(this.webToken)
        );
    }

    //// Methods - Persistence

    public static Expert decodePersistenceData(final JSONObject expertDataInPersistence)
    {
        if (expertDataInPersistence == null)
        {
            return null;
        }
        // The result is built with the default constructor, and userName is then replaced with the
        // value from getString. The other fields come through optString, and company through
        // Company's own decoder.
        final Expert result = new Expert();
        result.company = Company.decodePersistenceData(JSON.optJSONObject(expertDataInPersistence, PERSISTENCE_COMPANY));
        result.customerCode = JSON.optString(expertDataInPersistence, PERSISTENCE_CUSTOMER_CODE);
        result.customerWebToken = JSON.optString(expertDataInPersistence, PERSISTENCE_CUSTOMER_WEBTOKEN);
        result.firstName = JSON.optString(expertDataInPersistence, PERSISTENCE_FIRST_NAME);
        result.lastName = JSON.optString(expertDataInPersistence, PERSISTENCE_LAST_NAME);
        result.license = JSON.optString(expertDataInPersistence, PERSISTENCE_LICENSE);
        result.password = JSON.optString(expertDataInPersistence, PERSISTENCE_PASSWORD);
        result.uniqueID = JSON.optString(expertDataInPersistence, PERSISTENCE_ID);
        result.userName = JSON.getString(expertDataInPersistence, PERSISTENCE_USERNAME);
        result.webToken = JSON.optString(expertDataInPersistence, PERSISTENCE_WEBTOKEN);
        return result;
    }

    public static Expert decodePersistenceDataV3(final String expertDataInPersistenceV3)
    {
        // Parses the string and reads camelCase keys such as "customerNumericID", "licenseType"
        // and "numericID". customerWebToken is never read and stays null. company goes through
        // Company's matching decodePersistenceDataV3ExpertCompany. Re-saving the result always
        // uses the snake_case keys.
        final JSONObject expertDataInPersistenceV3JSONObject = JSON.jsonObjectFromString(expertDataInPersistenceV3);
        if (expertDataInPersistenceV3JSONObject == null)
        {
            return null;
        }
        final Expert result = new Expert();
        result.company = Company.decodePersistenceDataV3ExpertCompany(JSON.optJSONObject(expertDataInPersistenceV3JSONObject, "company"));
        result.customerCode = JSON.optString(expertDataInPersistenceV3JSONObject, "customerNumericID");
        result.firstName = JSON.optString(expertDataInPersistenceV3JSONObject, "firstName");
        result.lastName = JSON.optString(expertDataInPersistenceV3JSONObject, "lastName");
        result.license = JSON.optString(expertDataInPersistenceV3JSONObject, "licenseType");
        result.password = JSON.optString(expertDataInPersistenceV3JSONObject, "password");
        result.uniqueID = JSON.optString(expertDataInPersistenceV3JSONObject, "numericID");
        result.userName = JSON.getString(expertDataInPersistenceV3JSONObject, "userName");
        result.webToken = JSON.optString(expertDataInPersistenceV3JSONObject, "webToken");
        return result;
    }

    public static JSONObject encodePersistenceData(final Expert expert)
    {
        if (expert == null)
        {
            return null;
        }
        // Null-tolerant static form: a null expert gives null instead of throwing.
        return expert.encodePersistenceData();
    }

    public JSONObject encodePersistenceData()
    {
        // Writes every field, including the nested company, through the JSON.put helper. The
        // result is always a new object, never null.
        final JSONObject result = new JSONObject();
        JSON.put(result, PERSISTENCE_COMPANY, Company.encodePersistenceData(this.company));
        JSON.put(result, PERSISTENCE_CUSTOMER_CODE, this.customerCode);
        JSON.put(result, PERSISTENCE_CUSTOMER_WEBTOKEN, this.customerWebToken);
        JSON.put(result, PERSISTENCE_FIRST_NAME, this.firstName);
        JSON.put(result, PERSISTENCE_LAST_NAME, this.lastName);
        JSON.put(result, PERSISTENCE_LICENSE, this.license);
        JSON.put(result, PERSISTENCE_PASSWORD, this.password);
        JSON.put(result, PERSISTENCE_ID, this.uniqueID);
        JSON.put(result, PERSISTENCE_USERNAME, this.userName);
        JSON.put(result, PERSISTENCE_WEBTOKEN, this.webToken);
        return result;
    }

    //// Implemented: Copying

    @Override
    public Expert copy()
    {
        try
        {
            // If clone() throws CloneNotSupportedException, Utilities.copy is given CREATOR to
            // build the copy instead.
            return (Expert)this.clone();
        }
        catch (final CloneNotSupportedException exception)
        {
            final Expert result = Utilities.copy(this, CREATOR);
            return result;
        }
    }

    //// Implemented: Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel destination, final int flags)
    {
        // This order, with company first written with flags 0 and userName written plainly,
        // defines the layout the Parcel constructor reads. Both must change together.
        Utilities.writeOptionalTypedObjectToParcel(destination, this.company, 0);
        Utilities.writeOptionalStringToParcel(destination, this.customerCode);
        Utilities.writeOptionalStringToParcel(destination, this.customerWebToken);
        Utilities.writeOptionalStringToParcel(destination, this.firstName);
        Utilities.writeOptionalStringToParcel(destination, this.lastName);
        Utilities.writeOptionalStringToParcel(destination, this.license);
        Utilities.writeOptionalStringToParcel(destination, this.password);
        Utilities.writeOptionalStringToParcel(destination, this.uniqueID);
        destination.writeString(this.userName);
        Utilities.writeOptionalStringToParcel(destination, this.webToken);
    }

}
