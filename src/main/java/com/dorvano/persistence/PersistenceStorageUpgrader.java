/*
 * Migrates a persisted key-value storage map in place, step by step, from any older layout to
 * layout version 6. upgrade reads the stored version and enters a fall-through switch, so every
 * step from that version onward runs in ascending order. Each step checks the version again under
 * the key its own layout uses, renames keys or re-encodes values, and then writes the next version
 * number, which the following step's check depends on. upgradeStorageKeys does the shared key
 * renaming. The version 6 step also reads logo images from a private app directory into the map
 * and deletes that directory.
 */
package com.dorvano.persistence;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.ExpertAssistanceRecord;
import com.dorvano.data.HistoryRecord;
import com.dorvano.data.SessionCode;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.Files;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; all state lives in the map passed to upgrade, which is changed
 * directly.
 */
class PersistenceStorageUpgrader
{
    // MARK: - Interface Methods
    public static boolean upgrade(Map<String, Object> storage)
    {
        // Reads the "version" key first and falls back to the older V3 version key, so layouts
        // from before and after the V4 rename both resolve.
        int oldVersion = getStorageVersion(storage);
        // Storage already at version 6 is left untouched, and false tells the caller nothing
        // changed.
        if (oldVersion == STORAGE_VERSION)
        {
            return false;
        }
        else
        {
            Logger.logInfo(TAG, "Upgrading storage.");

            // Each case falls through so that every following upgrade step is applied in order.
            switch (oldVersion)
            {
                // Example: a stored V3 version of 2 jumps to case 2, so upgradeToV3, upgradeToV4,
                // upgradeToV5 and upgradeToV6 run in that order. A version of 0 runs all six
                // steps.
                case 0:
                    upgradeToV1(storage);
                case 1:
                    upgradeToV2(storage);
                case 2:
                    upgradeToV3(storage);
                case 3:
                    upgradeToV4(storage);
                case 4:
                    upgradeToV5(storage);
                case 5:
                    upgradeToV6(storage);
            }

            // Both values are logged as strings, for example newVersion '6' and oldVersion '2'.
            Logger.logInfo(TAG, String.format(Locale.US, "Storage upgraded. [newVersion = '%s'; oldVersion = '%s']", String.valueOf(STORAGE_VERSION), String.valueOf(oldVersion)));

            // Returns true for any version other than 6, including a version above 6 or below 0,
            // where no case matches and no step runs.
            return true;
        }
    }

    // MARK: - File Helper Methods
    @Nullable
    private static byte[] readFile(@NonNull File directory, @NonNull String fileName)
    {
        // Only this file name inside directory is read; a missing file yields null so callers can
        // skip it.
        File file = new File(directory, fileName);
        return file.exists() ? Files.readFile(file, null) : null;
    }

    // MARK: - Version Methods
    private static int getStorageVersion(Map<String, Object> storage)
    {
        // Since version 4 the version lives under "version". Older layouts keep it under the V3
        // key, so a 0 here triggers the second lookup. A layout older than version 1 has neither
        // key and resolves to 0.
        int storageVersion = getStorageVersion(storage, KEY_VERSION);
        return storageVersion == 0 ? getStorageVersion(storage, PersistenceKeys.V3.VERSION) : storageVersion;
    }

    /**
     * Returns the Integer stored under versionKey, with 0 as the fallback when no Integer value is
     * found there.
     */
    private static int getStorageVersion(Map<String, Object> storage, @Nullable String versionKey)
    {
        return Utilities.replaceIfNull(Utilities.filterByType(storage.get(versionKey), Integer.class), 0);
    }

    // MARK: - Upgrade Methods
    private static void upgradeToV1(Map<String, Object> storage)
    {
        // Only storage with no V3 version, meaning the oldest layout, is migrated here; otherwise
        // the step does nothing.
        if (getStorageVersion(storage, PersistenceKeys.V3.VERSION) == 0)
        {
            // The old "Companies" entry is discarded rather than carried over.
            storage.remove("Companies");

            // Maps the oldest key names to their V3 names; a value stored under an old name moves
            // to the new key.
            Map<String, String> newKeysByOldKeys = new HashMap<>();
            newKeysByOldKeys.put("Users", PersistenceKeys.V3.CUSTOMERS);
            newKeysByOldKeys.put("CurrentUser", PersistenceKeys.V3.DEFAULT_CUSTOMER);
            newKeysByOldKeys.put("HistoryItems", PersistenceKeys.V3.HISTORY);
            newKeysByOldKeys.put("Privacy", PersistenceKeys.V3.SERVICE_AGREEMENT);

            upgradeStorageKeys(storage, newKeysByOldKeys);

            // Written under the V3 key, because upgradeToV2 through upgradeToV4 read the version
            // from there.
            storage.put(PersistenceKeys.V3.VERSION, 1);
        }
    }

    private static void upgradeToV2(Map<String, Object> storage)
    {
        if (getStorageVersion(storage, PersistenceKeys.V3.VERSION) == 1)
        {
            // The localized strings JSONObject is wrapped in a new JSONObject under the empty key.
            JSONObject localizedStrings = JSON.jsonObjectFromObject(storage.remove(PersistenceKeys.V3.APP_SKIN_LOCALIZED_STRINGS));
            // The entry was already removed above, so a value that does not convert to a
            // JSONObject ends up deleted rather than kept.
            if (localizedStrings != null)
            {
                // Example: {"title":"Hi"} becomes {"":{"title":"Hi"}} and is stored back as a
                // string.
                JSONObject newLocalizedStrings = JSON.newJSONObject(jsonObject -> jsonObject.put("", localizedStrings));
                // If the wrapper cannot be built, the localized strings stay removed from storage.
                if (newLocalizedStrings != null)
                {
                    storage.put(PersistenceKeys.V3.APP_SKIN_LOCALIZED_STRINGS, newLocalizedStrings.toString());
                }
            }

            storage.put(PersistenceKeys.V3.VERSION, 2);
        }
    }

    private static void upgradeToV3(Map<String, Object> storage)
    {
        if (getStorageVersion(storage, PersistenceKeys.V3.VERSION) == 2)
        {
            // The default company is stored as a string in the V2 format; it is decoded and
            // written back in the current company format under the same key.
            String defaultCompanyCode = Utilities.filterByType(storage.get(PersistenceKeys.V3.DEFAULT_COMPANY), String.class);
            if (defaultCompanyCode != null)
            {
                // Converts the company to the new persistence format.
                storage.put(PersistenceKeys.V3.DEFAULT_COMPANY, Company.encodePersistenceData(Company.decodePersistenceDataV2(defaultCompanyCode)));
            }

            // The favorited companies entry is a JSON string whose values are V2 company objects.
            String favoritedCompaniesJSON = Utilities.filterByType(storage.get(PersistenceKeys.V3.FAVORITED_COMPANIES), String.class);
            JSONObject favoritedCompaniesJSONObject = JSON.jsonObjectFromString(favoritedCompaniesJSON);
            // An absent, unparsable or empty object is left as it was.
            if (favoritedCompaniesJSONObject != null && favoritedCompaniesJSONObject.length() > 0)
            {
                JSONObject newFavoritedCompaniesJSONObject = new JSONObject();

                Iterator<String> keyIterator = favoritedCompaniesJSONObject.keys();
                while (keyIterator.hasNext())
                {
                    // The old keys are only used for lookup; the rebuilt object is keyed by each
                    // decoded company's code instead.
                    JSONObject companyJSONObject = JSON.optJSONObject(favoritedCompaniesJSONObject, keyIterator.next());
                    // Entries that do not decode to a company are left out of the new object.
                    Company company = Company.decodePersistenceDataV2(companyJSONObject);
                    if (company != null)
                    {
                        // Converts the company to the new persistence format.
                        JSON.put(newFavoritedCompaniesJSONObject, company.code, Company.encodePersistenceData(company));
                    }
                }

                // Replaces the whole entry, so only companies that decoded successfully survive.
                storage.put(PersistenceKeys.V3.FAVORITED_COMPANIES, JSON.stringFromJSONObject(newFavoritedCompaniesJSONObject));
            }

            storage.put(PersistenceKeys.V3.VERSION, 3);
        }
    }

    private static void upgradeToV4(Map<String, Object> storage)
    {
        // Still checks the V3 key, because the version key itself is only renamed inside this
        // step.
        if (getStorageVersion(storage, PersistenceKeys.V3.VERSION) == 3)
        {
            // Renames the V3 keys.
            Map<String, String> newKeysByOldKeys = new HashMap<>();
            newKeysByOldKeys.put(PersistenceKeys.V3.APP_SKIN, KEY_APP_SKIN);
            newKeysByOldKeys.put(PersistenceKeys.V3.APP_SKIN_INSTALLED_NOTIFICATION_NEEDED, KEY_APP_SKIN_INSTALLED_NOTIFICATION_NEEDED);
            newKeysByOldKeys.put(PersistenceKeys.V3.APP_SKIN_LOCALIZED_STRINGS, KEY_APP_SKIN_LOCALIZED_STRINGS);
            // This and the customer sign-up flag get literal names here that upgradeToV6 renames
            // again.
            newKeysByOldKeys.put(PersistenceKeys.V3.COMPANY_SELECTION_MANDATORY, "mandatoryCompanySelection");
            newKeysByOldKeys.put(PersistenceKeys.V3.CUSTOMER_LAST_VALIDATED_SESSION_CODE, KEY_CUSTOMER_LAST_VALIDATED_SESSION_CODE);
            newKeysByOldKeys.put(PersistenceKeys.V3.CUSTOMER_SIGN_UP_MANDATORY, "customer_registration_mandatory");
            newKeysByOldKeys.put(PersistenceKeys.V3.CUSTOMERS, KEY_CUSTOMERS);
            newKeysByOldKeys.put(PersistenceKeys.V3.DEFAULT_COMPANY, KEY_DEFAULT_COMPANY);
            newKeysByOldKeys.put(PersistenceKeys.V3.DEFAULT_CUSTOMER, KEY_DEFAULT_CUSTOMER);
            newKeysByOldKeys.put(PersistenceKeys.V3.DEFAULT_EXPERT, KEY_DEFAULT_EXPERT);
            newKeysByOldKeys.put(PersistenceKeys.V3.DEFERRED_DEEP_LINK_PLAY_STORE_INSTALL_REFERRER_DATA_FETCHED, KEY_DEFERRED_DEEP_LINK_PLAY_STORE_INSTALL_REFERRER_DATA_FETCHED);
            newKeysByOldKeys.put(PersistenceKeys.V3.EXPERT_ASSISTANCE_RECORDS, KEY_EXPERT_ASSISTANCE_RECORDS);
            newKeysByOldKeys.put(PersistenceKeys.V3.EXPERT_CHAT_CHANNELS_SYNCING_STATUS, KEY_EXPERT_CHAT_CHANNELS_SYNCING_STATUS);
            newKeysByOldKeys.put(PersistenceKeys.V3.EXPERT_CUSTOMER_INVITATION_EXPIRATION, KEY_EXPERT_CUSTOMER_INVITATION_EXPIRATION);
            newKeysByOldKeys.put(PersistenceKeys.V3.EXPERT_CUSTOMER_INVITATION_PHONE_PREFIX, KEY_EXPERT_CUSTOMER_INVITATION_PHONE_PREFIX);
            newKeysByOldKeys.put(PersistenceKeys.V3.EXPERT_CUSTOMER_INVITATION_PLATFORM, KEY_EXPERT_CUSTOMER_INVITATION_PLATFORM);
            newKeysByOldKeys.put(PersistenceKeys.V3.EXPERT_CUSTOMER_INVITATION_VISIBILITY, KEY_EXPERT_CUSTOMER_INVITATION_VISIBILITY);
            newKeysByOldKeys.put(PersistenceKeys.V3.EXPERT_MODE_ACTIVE, KEY_EXPERT_MODE_ACTIVE);
            newKeysByOldKeys.put(PersistenceKeys.V3.FAVORITED_COMPANIES, KEY_FAVORITED_COMPANIES);
            newKeysByOldKeys.put(PersistenceKeys.V3.HISTORY, KEY_HISTORY);
            newKeysByOldKeys.put(PersistenceKeys.V3.LAST_LAUNCH_APP_VERSION, KEY_LAST_LAUNCH_APP_VERSION);
            newKeysByOldKeys.put(PersistenceKeys.V3.SERVICE_AGREEMENT, KEY_SERVICE_AGREEMENT);
            newKeysByOldKeys.put(PersistenceKeys.V3.SETTINGS_MEDIA_PRIVACY_ALLOWED, KEY_SETTINGS_MEDIA_PRIVACY_ALLOWED);
            newKeysByOldKeys.put(PersistenceKeys.V3.SETTINGS_SERVER_HOST, KEY_SETTINGS_SERVER_HOST);
            newKeysByOldKeys.put(PersistenceKeys.V3.SETTINGS_SERVER_HOST_EXPIRATION_DATE, KEY_SETTINGS_SERVER_HOST_EXPIRATION_DATE);
            // After the rename, "version" still holds 3 until the write at the end of this step
            // sets it to 4.
            newKeysByOldKeys.put(PersistenceKeys.V3.VERSION, KEY_VERSION);

            // Moves each present value from its V3 key to the new key; V3 keys with no value
            // create nothing.
            upgradeStorageKeys(storage, newKeysByOldKeys);

            // Converts the expert to the new persistence format.
            Expert defaultExpert = Expert.decodePersistenceDataV3(Utilities.filterByType(storage.get(KEY_DEFAULT_EXPERT), String.class));
            // Runs even when no default expert string was stored; what gets stored then depends on
            // how Expert decodes and encodes a missing value.
            storage.put(KEY_DEFAULT_EXPERT, Expert.encodePersistenceData(defaultExpert));

            // From here on every step reads and writes "version" instead of the V3 key.
            storage.put(KEY_VERSION, 4);
        }
    }

    private static void upgradeToV5(Map<String, Object> storage)
    {
        // Reads "version", which upgradeToV4 introduced; the V3 key no longer exists at this
        // point.
        if (getStorageVersion(storage, KEY_VERSION) == 4)
        {
            // Converts the customers to the new persistence format.
            String customersJSONString = Utilities.filterByType(storage.get(KEY_CUSTOMERS), String.class);
            JSONObject customersJSONObject = JSON.jsonObjectFromString(customersJSONString);
            // Customers that are absent or do not parse as a JSON object are left untouched.
            if (customersJSONObject != null)
            {
                JSONObject newCustomersJSONObject = new JSONObject();

                Iterator<String> keysIterator = customersJSONObject.keys();
                while (keysIterator.hasNext())
                {
                    String customerCode = keysIterator.next();
                    JSONObject customerJSONObject = JSON.optJSONObject(customersJSONObject, customerCode);
                    // Entries whose value is not a JSON object are left out of the rebuilt map.
                    if (customerJSONObject != null)
                    {
                        // Keeps the original customer code as the key and re-encodes the V4
                        // customer data in the current format.
                        JSON.put(newCustomersJSONObject, customerCode, Customer.encodePersistenceData(Customer.decodePersistenceDataV4(customerJSONObject)));
                    }
                }

                // Stores an empty string if serialization returns null, so the key is still
                // present afterwards.
                String customers = Utilities.replaceIfNull(JSON.stringFromJSONObject(newCustomersJSONObject), "");
                storage.put(KEY_CUSTOMERS, customers);
            }

            // AppSkin's "lastModifiedDate" is now in ISO 8601 format.
            String appSkinJSONString = Utilities.filterByType(storage.get(KEY_APP_SKIN), String.class);
            JSONObject appSkinJSONObject = JSON.jsonObjectFromString(appSkinJSONString);
            if (appSkinJSONObject != null)
            {
                // Only a numeric millisecond value is converted; a missing or non-numeric date is
                // left as it is.
                Long lastModifiedDateTimeMillis = JSON.optLong(appSkinJSONObject, "lastModifiedDate");
                if (lastModifiedDateTimeMillis != null)
                {
                    // Converts the time in milliseconds to an ISO 8601 date string.
                    JSON.put(appSkinJSONObject, "lastModifiedDate", DateConverter.unlocalizedISO8601StringFromDate(DateConverter.dateFromTimeMillis(lastModifiedDateTimeMillis)));
                }

                // The app skin is rewritten even when no date was converted, with an empty string
                // as the fallback.
                String appSkin = Utilities.replaceIfNull(JSON.stringFromJSONObject(appSkinJSONObject), "");
                storage.put(KEY_APP_SKIN, appSkin);
            }

            // Written only after both customers and app skin have been processed.
            storage.put(KEY_VERSION, 5);
        }
    }

    private static void upgradeToV6(Map<String, Object> storage)
    {
        // Only storage left at version 5 by upgradeToV5 is migrated here.
        if (getStorageVersion(storage, KEY_VERSION) == 5)
        {
            // Moves the "app_skin_" keys under "app_skin." and renames the mandatory flags.
            Map<String, String> newKeysByOldKeys = new HashMap<>();
            // The first two entries undo the underscore names set in upgradeToV4 and move them
            // under the "app_skin." prefix.
            newKeysByOldKeys.put("app_skin_installed_notification_needed", "app_skin.installed_notification_needed");
            newKeysByOldKeys.put("app_skin_localized_strings", "app_skin.localized_strings");
            newKeysByOldKeys.put("mandatoryCompanySelection", KEY_COMPANY_SELECTION_MANDATORY);
            newKeysByOldKeys.put("customer_registration_mandatory", "customer_sign_up_mandatory");

            upgradeStorageKeys(storage, newKeysByOldKeys);

            // Flattening AppSkin object and its theme object into the storage dictionary.
            String appSkinJSONString = Utilities.filterByType(storage.get(KEY_APP_SKIN), String.class);
            JSONObject appSkinJSONObject = JSON.jsonObjectFromString(appSkinJSONString);
            // The serialized app skin object is split into separate "app_skin." entries, and the
            // old combined entry is then removed. If it does not parse, it stays as it was.
            if (appSkinJSONObject != null)
            {
                // app_skin.company_code
                String companyCode = JSON.optString(appSkinJSONObject, "companyCode");
                // Missing fields are skipped rather than stored as empty values.
                if (companyCode != null)
                {
                    storage.put("app_skin.company_code", companyCode);
                }

                // app_skin.last_modified_date
                String lastModifiedDate = JSON.optString(appSkinJSONObject, "lastModifiedDate");
                if (lastModifiedDate != null)
                {
                    storage.put("app_skin.last_modified_date", lastModifiedDate);
                }

                // app_skin.theme
                JSONObject theme = JSON.optJSONObject(appSkinJSONObject, "attributes");
                // The "attributes" object becomes the theme and is stored as its JSON string.
                if (theme != null)
                {
                    storage.put("app_skin.theme", theme.toString());
                }

                // Remove old app_skin
                storage.remove(KEY_APP_SKIN);
            }

            // app_skin.theme.logo_image & app_skin.theme.background_logo_image
            File customLayoutDirectory = AppRoot.getSharedContext().getDir("CustomLayout", Context.MODE_PRIVATE);
            // getDir creates the directory when it is missing, so this branch normally runs, and
            // the file checks below decide what is migrated.
            if (customLayoutDirectory.exists())
            {
                byte[] backgroundLogoData = readFile(customLayoutDirectory, "BackgroundLogo.png");
                if (backgroundLogoData != null)
                {
                    // Base64.DEFAULT inserts line breaks into long output, and the stored string
                    // keeps them.
                    String backgroundLogoBase64String = Base64.encodeToString(backgroundLogoData, Base64.DEFAULT);
                    if (backgroundLogoBase64String != null)
                    {
                        // Each image is stored only if its file exists and was read; a missing
                        // image leaves its key absent.
                        storage.put("app_skin.theme.background_logo_image", backgroundLogoBase64String);
                    }
                }

                byte[] logoData = readFile(customLayoutDirectory, "Logo.png");
                if (logoData != null)
                {
                    String logoBase64String = Base64.encodeToString(logoData, Base64.DEFAULT);
                    if (logoBase64String != null)
                    {
                        storage.put("app_skin.theme.logo_image", logoBase64String);
                    }
                }

                // The directory is deleted after both reads, so a file that could not be read is
                // lost instead of being retried on a later launch.
                Files.deleteFile(customLayoutDirectory);
            }

            // HistoryRecord's new persisted data
            String historyJSONString = Utilities.filterByType(storage.get(KEY_HISTORY), String.class);
            // History is a JSON array in the V5 format, re-encoded in the current format under the
            // same key.
            JSONArray historyJSONArray = JSON.jsonArrayFromString(historyJSONString);
            if (historyJSONArray != null)
            {
                String newHistoryJSONString = JSON.stringFromJSONArray(HistoryRecord.encodePersistenceData(HistoryRecord.decodePersistenceDataV5(historyJSONArray)));
                storage.put(KEY_HISTORY, newHistoryJSONString);
            }

            // Favorited companies
            String favoritedCompaniesJSONString = Utilities.filterByType(storage.get(KEY_FAVORITED_COMPANIES), String.class);
            JSONObject favoritedCompaniesJSONObject = JSON.jsonObjectFromString(favoritedCompaniesJSONString);
            // Each value in the old object is itself a JSON string; it is parsed so companies are
            // nested as objects.
            if (favoritedCompaniesJSONObject != null)
            {
                JSONObject newFavoritedCompaniesJSONObject = new JSONObject();
                Iterator<String> keyIterator = favoritedCompaniesJSONObject.keys();
                while (keyIterator.hasNext())
                {
                    String key = keyIterator.next();
                    // A value that is not a string or does not parse passes null to JSON.put, so
                    // that entry's outcome depends on how JSON.put handles null.
                    JSON.put(newFavoritedCompaniesJSONObject, key, JSON.jsonObjectFromString(JSON.optString(favoritedCompaniesJSONObject, key)));
                }
                // Unlike the other entries, this one is stored as a JSONObject rather than as its
                // string form.
                storage.put(KEY_FAVORITED_COMPANIES, newFavoritedCompaniesJSONObject);
            }

            // Customer Last validated Session Code
            String sessionCodeJSONString = Utilities.filterByType(storage.get(KEY_CUSTOMER_LAST_VALIDATED_SESSION_CODE), String.class);
            JSONObject sessionCodeJSONObject = JSON.jsonObjectFromString(sessionCodeJSONString);
            // Only the code of the last validated session survives; the rest of the session code
            // object is discarded.
            if (sessionCodeJSONObject != null)
            {
                SessionCode sessionCode  = new SessionCode(sessionCodeJSONObject);
                storage.put(KEY_CUSTOMER_LAST_VALIDATED_SESSION_CODE, sessionCode.getCode());
            }

            // Expert Assistance Records
            String expertAssistanceRecordsJSONString = Utilities.filterByType(storage.get(KEY_EXPERT_ASSISTANCE_RECORDS), String.class);
            JSONArray expertAssistanceRecordsJSONArray = JSON.jsonArrayFromString(expertAssistanceRecordsJSONString);
            // Assistance records follow the same decode V5, encode current, store as string
            // pattern as history.
            if (expertAssistanceRecordsJSONArray != null)
            {
                String newExpertAssistanceRecordsJSONString = JSON.stringFromJSONArray(ExpertAssistanceRecord.encodePersistenceData(ExpertAssistanceRecord.decodePersistenceDataV5(expertAssistanceRecordsJSONArray)));
                storage.put(KEY_EXPERT_ASSISTANCE_RECORDS, newExpertAssistanceRecordsJSONString);
            }

            // The final step sets the version to 6, which matches STORAGE_VERSION and ends the
            // upgrade chain.
            storage.put(KEY_VERSION, 6);
        }
    }

    // MARK: - Storage Helper Methods
    private static void upgradeStorageKeys(Map<String, Object> storage, Map<String, String> newKeysByOldKeys)
    {
        // Iteration order of the HashMap is unspecified, so each step's map must not use a new key
        // that is also an old key in the same map.
        for (String oldKey : newKeysByOldKeys.keySet())
        {
            String newKey = newKeysByOldKeys.get(oldKey);
            // The old key is always removed, even when newKey is null.
            Object value = storage.remove(oldKey);
            // A missing old value creates nothing; a present one overwrites any value already
            // stored under newKey.
            if (newKey != null && value != null)
            {
                storage.put(newKey, value);
            }
        }
    }

    // MARK: - Private Class Constants
    private static final String TAG = Logger.tagForClass(PersistenceStorageUpgrader.class);

    // MARK: - Private Class Properties
    private static final String KEY_APP_SKIN = "app_skin";
    /**
     * These two names are the ones upgradeToV4 writes; upgradeToV6 moves them under the
     * "app_skin." prefix.
     */
    private static final String KEY_APP_SKIN_INSTALLED_NOTIFICATION_NEEDED = "app_skin_installed_notification_needed";
    private static final String KEY_APP_SKIN_LOCALIZED_STRINGS = "app_skin_localized_strings";
    private static final String KEY_COMPANY_SELECTION_MANDATORY = "company_selection_mandatory";
    private static final String KEY_CUSTOMER_LAST_VALIDATED_SESSION_CODE = "customer_last_validated_session_code";
    private static final String KEY_CUSTOMERS = "customers";
    private static final String KEY_DEFAULT_COMPANY = "default_company";
    private static final String KEY_DEFAULT_CUSTOMER = "default_customer";
    private static final String KEY_DEFAULT_EXPERT = "default_expert";
    private static final String KEY_DEFERRED_DEEP_LINK_PLAY_STORE_INSTALL_REFERRER_DATA_FETCHED = "install_referrer_data_fetched";
    /**
     * The assistance records keep this key name, which differs from their constant name.
     */
    private static final String KEY_EXPERT_ASSISTANCE_RECORDS = "expert.last_session_codes";
    private static final String KEY_EXPERT_CHAT_CHANNELS_SYNCING_STATUS = "expert.chat_channels.syncing_status";
    private static final String KEY_EXPERT_CUSTOMER_INVITATION_EXPIRATION = "expert.customer_invitation.expiration";
    private static final String KEY_EXPERT_CUSTOMER_INVITATION_PHONE_PREFIX = "expert.customer_invitation.phone_prefix";
    private static final String KEY_EXPERT_CUSTOMER_INVITATION_PLATFORM = "expert.customer_invitation.platform";
    private static final String KEY_EXPERT_CUSTOMER_INVITATION_VISIBILITY = "expert.customer_invitation.visibility";
    private static final String KEY_EXPERT_MODE_ACTIVE = "expert_mode_active";
    private static final String KEY_FAVORITED_COMPANIES = "favorited_companies";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_LAST_LAUNCH_APP_VERSION = "last_launch_app_version";
    private static final String KEY_SERVICE_AGREEMENT = "service_agreement";
    private static final String KEY_SETTINGS_MEDIA_PRIVACY_ALLOWED = "settings.media_privacy_allowed";
    private static final String KEY_SETTINGS_SERVER_HOST = "settings.server_host";
    private static final String KEY_SETTINGS_SERVER_HOST_EXPIRATION_DATE = "settings.server_host_expiration_date";
    private static final String KEY_VERSION = "version";
    /**
     * Must equal the version written by the last step; a new step needs a matching case in upgrade
     * and a higher value here.
     */
    private static final int STORAGE_VERSION = 6;
}
