/*
 * Models a user account and converts it to and from several forms: network sign-in and sign-up
 * replies, stored JSON (single records, a map of them keyed by customer code, and a camelCase
 * layout), a compact JSON string for QR codes, and Android Parcels. Each decoder builds a Customer
 * through a constructor and then fills only the fields its source carries, so the other strings
 * stay null and the flags stay false. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Static filters split lists by the guest and validation flags, and
 * getDisplayName picks the best available label.
 */
package com.dorvano.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Copying;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Customer extends AppObject implements Copying, Parcelable
{

    //// Static Constants

    ////// Network

    private static final String NETWORK_CODE = "numeriqid";
    private static final String NETWORK_USERNAME = "username";
    private static final String NETWORK_PASSWORD = "password";
    /**
     * Replies to an SMS sign-up carry the first name under "name" and the user name under "email",
     * not under the keys the other network decoders use.
     */
    private static final String NETWORK_FIRST_NAME_SIGN_UP_SMS = "name";
    private static final String NETWORK_LAST_NAME = "lastname";
    private static final String NETWORK_USERNAME_SIGN_UP_SMS = "email";
    private static final String NETWORK_FIRST_NAME = "firstname";
    private static final String NETWORK_WEBTOKEN = "webtoken";

    ////// Persistence

    private static final String PERSISTENCE_CODE = "code";
    /**
     * encodePersistenceData writes these keys and decodePersistenceData reads them, so renaming
     * one here stops stored customers from decoding that field.
     */
    private static final String PERSISTENCE_USERNAME = "username";
    private static final String PERSISTENCE_FIRST_NAME = "first_name";
    private static final String PERSISTENCE_GUEST = "guest";
    private static final String PERSISTENCE_LAST_NAME = "last_name";
    private static final String PERSISTENCE_PASSWORD = "password";
    private static final String PERSISTENCE_SOCIAL = "social";
    private static final String PERSISTENCE_VALIDATING = "validating";
    private static final String PERSISTENCE_WEBTOKEN = "webtoken";

    ////// QRCode

    private static final String QRCODE_CODE = "n";
    /**
     * These single-letter keys are used only by encodeQRCodeData and decodeQRCodeData, which must
     * agree. There is no key for webToken, so a token never travels in a QR code.
     */
    private static final String QRCODE_USERNAME = "u";
    private static final String QRCODE_PASSWORD = "p";
    private static final String QRCODE_FIRST_NAME = "f";
    private static final String QRCODE_LAST_NAME = "l";
    private static final String QRCODE_GUEST = "k";
    private static final String QRCODE_SOCIAL = "s";
    private static final String QRCODE_VALIDATING = "v";

    //// Variables - Static Parcelable Creator

    public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>()
    {

        //// Implemented: Parcelable.Creator<Customer>

        @Override
        public Customer createFromParcel(final Parcel source)
        {
            // Android finds this public static CREATOR when rebuilding a Customer from a Parcel,
            // and copy() also passes it to Utilities.copy as its fallback.
            return new Customer(source);
        }

        @Override
        public Customer[] newArray(final int size)
        {
            return new Customer[size];
        }

    };

    //// Variables - Instance

    public String code;
    /**
     * The String constructor stores code as given, so it can be null. Only the Parcel path turns a
     * null code into "".
     */
    public String userName;
    public String password;
    public String firstName;
    public String lastName;
    /**
     * The three flags default to false. Each decoder sets only the flags its source defines, such
     * as isValidating in the waiting-validation decoder or isSocial in the social sign-up decoder.
     */
    public boolean isGuest;
    public boolean isSocial;
    public boolean isValidating;
    public String webToken;

    //// Constructor - Parcel

    public Customer(final Parcel source)
    {
        super(false);
        // Reading order must mirror writeToParcel exactly. code was written with plain writeString
        // rather than the optional helper, so a null code comes back as "", not null.
        this.code = Utilities.replaceIfNull(source.readString(), "");
        this.firstName = Utilities.readOptionalStringFromParcel(source);
        this.isGuest = Utilities.readBooleanFromParcel(source);
        this.lastName = Utilities.readOptionalStringFromParcel(source);
        this.password = Utilities.readOptionalStringFromParcel(source);
        this.isSocial = Utilities.readBooleanFromParcel(source);
        this.userName = Utilities.readOptionalStringFromParcel(source);
        this.isValidating = Utilities.readBooleanFromParcel(source);
        this.webToken = Utilities.readOptionalStringFromParcel(source);
    }

    public Customer()
    {
        // The default constructor gives an empty code. The waiting-validation decoder relies on
        // this, because its reply carries no code.
        this("");
    }

    //// Constructor

    public Customer(final String code)
    {
        super(false);
        this.code = code;
    }

    //// Methods - Getters

    public String getDisplayName()
    {
        // Falls back in three steps: the full name if it is non-empty, otherwise a non-empty
        // userName, otherwise code. For example, if getFullName() yields "" and userName is "ana",
        // the result is "ana". If userName is also null or empty, the result is code, which may
        // itself be "" or null.
        final String displayName;
        final String fullName = this.getFullName();
        if (!Strings.isNullOrEmptyString(fullName))
        {
            displayName = fullName;
        }
        else
        {
            final String userName = this.userName;
            if (!Strings.isNullOrEmptyString(userName))
            {
                displayName = userName;
            }
            else
            {
                displayName = this.code;
            }
        }
        return displayName;
    }

    public String getFullName()
    {
        // Passes null for the middle name. How the parts are joined, and what comes back when both
        // are missing, is left to Strings.newStringFromPersonName.
        return Strings.newStringFromPersonName(this.firstName, null, this.lastName);
    }

    //// Methods - Object

    @Override
    public boolean equals(final Object object)
    {
        // The instanceof test also rejects null, before the identity shortcut runs.
        if (!(object instanceof Customer))
        {
            return false;
        }
        if (this == object)
        {
            return true;
        }
        final Customer customer = (Customer)object;
        // The cheap boolean comparisons run first. The string fields go through
        // Utilities.areObjectsEqual so that two null values compare as equal.
        if (this.isGuest != customer.isGuest)
        {
            return false;
        }
        if (this.isSocial != customer.isSocial)
        {
            return false;
        }
        if (this.isValidating != customer.isValidating)
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.code, customer.code))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.firstName, customer.firstName))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.lastName, customer.lastName))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.password, customer.password))
        {
            return false;
        }
        if (!Utilities.areObjectsEqual(this.userName, customer.userName))
        {
            return false;
        }
        return Utilities.areObjectsEqual(this.webToken, customer.webToken);
    }

    @Override
    public int hashCode()
    {
        // Adds the hashes of exactly the fields that equals compares, so equal customers always
        // hash equally. Integer overflow in the sum simply wraps.
        return (
            Utilities.hashCode(this.code) +
                Utilities.hashCode(this.firstName) +
                Utilities.hashCode(this.isGuest) +
                Utilities.hashCode(this.lastName) +
                Utilities.hashCode(this.password) +
                Utilities.hashCode(this.isSocial) +
                Utilities.hashCode(this.userName) +
                Utilities.hashCode(this.isValidating) +
                Utilities.hashCode(this.webToken)
        );
    }

    @Override
    public String toString()
    {
        // Locale.US keeps the output independent of the device locale. getLogTag() supplies the
        // class prefix.
        return String.format(
            Locale.US,
            "%s { code = '%s'; userName = '%s'; password = '%s'; firstName = '%s'; lastName = '%s'; isGuest = '%s'; isSocial = '%s'; " +
                "isValidating = '%s'; webToken = '%s' }",
            this.getLogTag(), this.code, this.userName, this.password, this.firstName, this.lastName, this.isGuest, this.isSocial,
            this.isValidating, this.webToken
        );
    }

    //// Methods - Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    //// Methods

    ////// Network

    public static Customer decodeNetworkDataForSignIn(final JSONObject customerDataInNetworkResponse)
    {
        // A null reply gives null. code goes through getString and the names and token through
        // optString. userName, password and all three flags stay at their defaults.
        if (customerDataInNetworkResponse == null)
        {
            return null;
        }
        final Customer result = new Customer(JSON.getString(customerDataInNetworkResponse, NETWORK_CODE));
        result.firstName = JSON.optString(customerDataInNetworkResponse, NETWORK_FIRST_NAME);
        result.lastName = JSON.optString(customerDataInNetworkResponse, NETWORK_LAST_NAME);
        result.webToken = JSON.optString(customerDataInNetworkResponse, NETWORK_WEBTOKEN);
        return result;
    }

    public static Customer decodeNetworkDataForSignInWaitingValidation(final JSONObject customerDataInNetworkResponse)
    {
        if (customerDataInNetworkResponse == null)
        {
            return null;
        }
        // No code key is read, so the result keeps the "" code from the default constructor.
        // isValidating is forced to true whatever the reply contains.
        final Customer result = new Customer();
        result.firstName = JSON.optString(customerDataInNetworkResponse, NETWORK_FIRST_NAME);
        result.lastName = JSON.optString(customerDataInNetworkResponse, NETWORK_LAST_NAME);
        result.isValidating = true;
        return result;
    }

    public static Customer decodeNetworkDataForSignUpSMS(final JSONObject customerDataInNetworkResponse)
    {
        if (customerDataInNetworkResponse == null)
        {
            return null;
        }
        // Unlike the sign-in decoder, this one fills password and userName and leaves webToken
        // null.
        final Customer result = new Customer(JSON.getString(customerDataInNetworkResponse, NETWORK_CODE));
        result.firstName = JSON.optString(customerDataInNetworkResponse, NETWORK_FIRST_NAME_SIGN_UP_SMS);
        result.lastName = JSON.optString(customerDataInNetworkResponse, NETWORK_LAST_NAME);
        result.password = JSON.optString(customerDataInNetworkResponse, NETWORK_PASSWORD);
        result.userName = JSON.optString(customerDataInNetworkResponse, NETWORK_USERNAME_SIGN_UP_SMS);
        return result;
    }

    public static Customer decodeNetworkDataForSignUpSocial(final JSONObject customerDataInNetworkResponse)
    {
        if (customerDataInNetworkResponse == null)
        {
            return null;
        }
        final Customer result = new Customer(JSON.getString(customerDataInNetworkResponse, NETWORK_CODE));
        result.firstName = JSON.optString(customerDataInNetworkResponse, NETWORK_FIRST_NAME);
        result.lastName = JSON.optString(customerDataInNetworkResponse, NETWORK_LAST_NAME);
        result.password = JSON.optString(customerDataInNetworkResponse, NETWORK_PASSWORD);
        // isSocial is set to true unconditionally. A Customer built here is always marked social,
        // even though the reply has no such field.
        result.isSocial = true;
        result.userName = JSON.optString(customerDataInNetworkResponse, NETWORK_USERNAME);
        return result;
    }

    ////// Persistence

    public static Customer decodePersistenceData(final JSONObject customerDataInPersistence)
    {
        if (customerDataInPersistence == null)
        {
            return null;
        }
        // Reads back what encodePersistenceData writes, using the same snake_case keys. The flags
        // go through getBoolean and the optional strings through optString.
        final Customer result = new Customer(JSON.getString(customerDataInPersistence, PERSISTENCE_CODE));
        result.firstName = JSON.optString(customerDataInPersistence, PERSISTENCE_FIRST_NAME);
        result.isGuest = JSON.getBoolean(customerDataInPersistence, PERSISTENCE_GUEST);
        result.lastName = JSON.optString(customerDataInPersistence, PERSISTENCE_LAST_NAME);
        result.password = JSON.optString(customerDataInPersistence, PERSISTENCE_PASSWORD);
        result.isSocial = JSON.getBoolean(customerDataInPersistence, PERSISTENCE_SOCIAL);
        result.userName = JSON.optString(customerDataInPersistence, PERSISTENCE_USERNAME);
        result.isValidating = JSON.getBoolean(customerDataInPersistence, PERSISTENCE_VALIDATING);
        result.webToken = JSON.optString(customerDataInPersistence, PERSISTENCE_WEBTOKEN);
        return result;
    }

    public static List<Customer> decodePersistenceDataCustomers(final JSONObject customersDataInPersistence)
    {
        if (customersDataInPersistence == null)
        {
            return null;
        }
        // length() counts the top-level keys. Zero returns the shared immutable empty list, so
        // callers must not add to it.
        final int nbCustomers = customersDataInPersistence.length();
        if (nbCustomers == 0)
        {
            return Collections.emptyList();
        }
        final List<Customer> result = new ArrayList<>(nbCustomers);
        // Each key is taken as a customer code whose value is one stored record. A value that
        // optJSONObject does not return as an object decodes to null and is skipped. For example,
        // 3 keys with one non-object value give a list of 2. The order follows the JSONObject's
        // key iteration.
        final Iterator<String> customerCodes = customersDataInPersistence.keys();
        while (customerCodes.hasNext())
        {
            final String customerCode = customerCodes.next();
            final Customer customer = Customer.decodePersistenceData(JSON.optJSONObject(customersDataInPersistence, customerCode));
            if (customer != null)
            {
                result.add(customer);
            }
        }
        return result;
    }

    public static Customer decodePersistenceDataV4(final JSONObject customerDataInPersistence)
    {
        if (customerDataInPersistence == null)
        {
            return null;
        }
        // Reads a camelCase layout ("numericID", "firstName", "userName"…) instead of the
        // PERSISTENCE_ keys. encodePersistenceData always writes the snake_case layout, so
        // re-saving a customer decoded here changes its stored form.
        final Customer result = new Customer(JSON.getString(customerDataInPersistence, "numericID"));
        result.firstName = JSON.optString(customerDataInPersistence, "firstName");
        result.isGuest = JSON.getBoolean(customerDataInPersistence, "guest");
        result.lastName = JSON.optString(customerDataInPersistence, "lastName");
        result.password = JSON.optString(customerDataInPersistence, "password");
        result.isSocial = JSON.getBoolean(customerDataInPersistence, "social");
        result.userName = JSON.optString(customerDataInPersistence, "userName");
        result.isValidating = JSON.getBoolean(customerDataInPersistence, "validating");
        result.webToken = JSON.optString(customerDataInPersistence, "webToken");
        return result;
    }

    public static JSONObject encodePersistenceData(final Customer customer)
    {
        if (customer == null)
        {
            return null;
        }
        // Null-tolerant static form: a null customer gives null instead of throwing.
        return customer.encodePersistenceData();
    }

    public JSONObject encodePersistenceData()
    {
        // code and the three flags are always put. The optional strings go through putOpt, which
        // leaves a key out when its value is null. If the builder yields null, replaceIfNull
        // substitutes a new empty JSONObject, so the result is never null.
        final JSONObject result = Utilities.replaceIfNull(
            JSON.newJSONObject(
                o -> {
                    o.put(PERSISTENCE_CODE, this.code);
                    o.putOpt(PERSISTENCE_FIRST_NAME, this.firstName);
                    o.put(PERSISTENCE_GUEST, this.isGuest);
                    o.putOpt(PERSISTENCE_LAST_NAME, this.lastName);
                    o.putOpt(PERSISTENCE_PASSWORD, this.password);
                    o.put(PERSISTENCE_SOCIAL, this.isSocial);
                    o.putOpt(PERSISTENCE_USERNAME, this.userName);
                    o.put(PERSISTENCE_VALIDATING, this.isValidating);
                    o.putOpt(PERSISTENCE_WEBTOKEN, this.webToken);
                }
            ),
            JSONObject::new
        );
        return result;
    }

    ////// QRCode

    public static Customer decodeQRCodeData(final String qrCodeData)
    {
        // When the string yields no JSON object, the result is null. webToken is never read here
        // and stays null.
        final JSONObject json = JSON.jsonObjectFromString(qrCodeData);
        if (json == null)
        {
            return null;
        }
        final Customer customer = new Customer(JSON.getString(json, QRCODE_CODE));
        customer.firstName = JSON.optString(json, QRCODE_FIRST_NAME);
        customer.isGuest = JSON.getBoolean(json, QRCODE_GUEST);
        customer.lastName = JSON.optString(json, QRCODE_LAST_NAME);
        customer.password = JSON.optString(json, QRCODE_PASSWORD);
        customer.isSocial = JSON.getBoolean(json, QRCODE_SOCIAL);
        customer.userName = JSON.optString(json, QRCODE_USERNAME);
        customer.isValidating = JSON.getBoolean(json, QRCODE_VALIDATING);
        return customer;
    }

    public String encodeQRCodeData()
    {
        // Builds the same shape as the QR decoder reads, without webToken, and falls back to "" if
        // building or serialising yields null. Because the token is dropped,
        // decodeQRCodeData(c.encodeQRCodeData()) is not equals to c when c.webToken is non-null.
        final String result = Utilities.replaceIfNull(
            JSON.stringFromJSONObject(
                JSON.newJSONObject(
                    o -> {
                        o.put(QRCODE_CODE, this.code);
                        o.putOpt(QRCODE_FIRST_NAME, this.firstName);
                        o.put(QRCODE_GUEST, this.isGuest);
                        o.putOpt(QRCODE_LAST_NAME, this.lastName);
                        o.putOpt(QRCODE_PASSWORD, this.password);
                        o.put(QRCODE_SOCIAL, this.isSocial);
                        o.putOpt(QRCODE_USERNAME, this.userName);
                        o.put(QRCODE_VALIDATING, this.isValidating);
                    }
                )
            ),
            ""
        );
        return result;
    }

    ////// Misc

    public static List<Customer> filterByMembership(final List<Customer> customers, final boolean isGuest)
    {
        // customers must not be null, since size() is called on it. Empty input returns the
        // immutable empty list; any other input returns a new ArrayList, which may be empty if
        // nothing matched.
        if (customers.size() == 0)
        {
            return Collections.emptyList();
        }
        final List<Customer> filteredCustomers = new ArrayList<>();
        for (final Customer customer: customers)
        {
            if (customer.isGuest == isGuest)
            {
                filteredCustomers.add(customer);
            }
        }
        return filteredCustomers;
    }

    public static List<Customer> filterByMembershipValidationState(final List<Customer> customers, final boolean isWaitingValidation)
    {
        if (customers.size() == 0)
        {
            return Collections.emptyList();
        }
        final List<Customer> filteredCustomers = new ArrayList<>();
        for (final Customer customer: customers)
        {
            // Guests are always excluded, so isWaitingValidation only selects among non-guest
            // members. For example, a guest with isValidating true is dropped even when
            // isWaitingValidation is true.
            if (!customer.isGuest && (customer.isValidating == isWaitingValidation))
            {
                filteredCustomers.add(customer);
            }
        }
        return filteredCustomers;
    }

    //// Implemented: Copying

    @Override
    public Customer copy()
    {
        try
        {
            // All fields are Strings or booleans, so sharing them with a field-level clone does
            // not tie the copy to the original. If clone() throws CloneNotSupportedException,
            // Utilities.copy is given CREATOR to build the copy instead.
            return (Customer)this.clone();
        }
        catch (final CloneNotSupportedException exception)
        {
            final Customer result = Utilities.copy(this, CREATOR);
            return result;
        }
    }

    //// Implemented: Parcelable

    @Override
    public void writeToParcel(final Parcel destination, final int flags)
    {
        // This order defines the Parcel layout that the Parcel constructor reads back. A new field
        // must be added at the same position in both places, or later fields will be read from the
        // wrong slots.
        destination.writeString(this.code);
        Utilities.writeOptionalStringToParcel(destination, this.firstName);
        Utilities.writeBooleanToParcel(destination, this.isGuest);
        Utilities.writeOptionalStringToParcel(destination, this.lastName);
        Utilities.writeOptionalStringToParcel(destination, this.password);
        Utilities.writeBooleanToParcel(destination, this.isSocial);
        Utilities.writeOptionalStringToParcel(destination, this.userName);
        Utilities.writeBooleanToParcel(destination, this.isValidating);
        Utilities.writeOptionalStringToParcel(destination, this.webToken);
    }

}
