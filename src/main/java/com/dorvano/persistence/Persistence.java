/*
 * Stores the app's persisted state in PersistenceStorage under fixed string keys and announces
 * each change to registered observers. The state covers the launch version, app skin, deep-link
 * flags, customers, companies, experts, history, service agreement, settings and workflow values.
 * Getters read a key and decode it, replacing a missing value with an empty list or a fixed
 * default. Most mutators run inside PersistenceStorage.edit: they read the current value through
 * the editor and compare it with the new one, and only on a difference do they write, log and
 * notify observers through the shared OBSERVERS controller. Structured values reach observers as
 * Lazy wrappers around captured JSON or strings, and collections are changed on copies so the
 * previous snapshot stays intact for the old-value wrapper.
 */
package com.dorvano.persistence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.ExpertAssistanceRecord;
import com.dorvano.data.HistoryRecord;
import com.dorvano.data.agreements.ServiceAgreement;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Lazy;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members and a private constructor, so callers use the static getters and setters
 * directly. Its only fields are the two static constants, and every persisted value lives in
 * PersistenceStorage.
 */
public final class Persistence
    extends AppObject
{
    /* Statements */

    private static final int EXPERT_ASSISTANCE_RECORDS_THRESHOLD = 10;

    /**
     * One registry shared by every mutator in this class, so an observer added with addObserver
     * receives events from writes made through any of them. Notifications are sent from inside the
     * edit lambdas, after the write call for that change.
     */
    private static final ObserversController<Observer> OBSERVERS = new ObserversController<>();

    /*
     * All methods have empty default implementations, so observers only override the events they handle.
    **/
    public interface Observer
    {
        /* General */

        default void onPersistenceSettingsServerHostChanged(final String newVal,
                                                            final String oldVal)
        {}

        /**
         * A null argument means no expiration date string was stored on that side of the change.
         * Otherwise the Lazy wraps a parse of the stored ISO 8601 string.
         */
        default void onPersistenceSettingsServerHostExpirationDateChanged(final Lazy<Date> newVal,
                                                                          final Lazy<Date> oldVal)
        {}

        /**
         * Only the new value is passed, because for a boolean a change implies the old value was
         * its negation.
         */
        default void onPersistenceSettingsARCoreEnabledChanged(final boolean newVal)
        {}

        /**
         * Fired only when the stored flag actually flips; the setter compares against the same
         * default of true that the getter uses.
         */
        default void onPersistenceSettingsMediaPrivacyAllowedChanged(final boolean newVal)
        {}

        /* First launch & updates */

        default void onPersistenceLastLaunchAppVersionChanged(final String newVal,
                                                              final String oldVal)
        {}

        /* App skin */

        default void onPersistenceAppSkinCompanyCodeChanged(final String newVal,
                                                            final String oldVal)
        {}

        /**
         * Fired only on a real flip of the stored flag, compared against a default of false when
         * the key is absent.
         */
        default void onPersistenceAppSkinInstalledNotificationNeededChanged(final boolean newVal)
        {}

        /**
         * Either side is null when no date string was stored for it. A non-null Lazy parses the
         * stored string when its supplier runs.
         */
        default void onPersistenceAppSkinLastModifiedDateChanged(final Lazy<Date> newVal,
                                                                 final Lazy<Date> oldVal)
        {}

        /**
         * The Lazy suppliers return a further copy of the captured JSON, so an observer editing
         * the object it receives does not alter the snapshot held by the setter.
         */
        default void onPersistenceAppSkinLocalizedStringsChanged(final Lazy<JSONObject> newVal,
                                                                 final Lazy<JSONObject> oldVal)
        {}

        /**
         * Same null and copy rules as the localized strings event: a null side means no theme
         * object was stored.
         */
        default void onPersistenceAppSkinThemeChanged(final Lazy<JSONObject> newVal,
                                                      final Lazy<JSONObject> oldVal)
        {}

        /**
         * Images are stored as Base64 text of a PNG, so each side wraps a decode of that text. A
         * null side means no image string was stored.
         */
        default void onPersistenceAppSkinThemeBackgroundLogoImageChanged(final Lazy<Bitmap> newVal,
                                                                         final Lazy<Bitmap> oldVal)
        {}

        /**
         * Same contract as the background logo event, for the separate logo image key.
         */
        default void onPersistenceAppSkinThemeLogoImageChanged(final Lazy<Bitmap> newVal,
                                                               final Lazy<Bitmap> oldVal)
        {}

        /* Deferred deep links */

        default void onPersistenceDeferredDeepLinkFromFirebaseDynamicLinkDataFetchedChanged(final boolean newVal)
        {}

        /**
         * Only the new flag is passed; the setter fires this only when the stored flag changes
         * from its default of false or back.
         */
        default void onPersistenceDeferredDeepLinkFromPlayStoreInstallReferrerDataFetchedChanged(final boolean newVal)
        {}

        /* Customer */

        default void onPersistenceCustomerLastValidatedSessionCodeChanged(final String newVal,
                                                                          final String oldVal)
        {}

        /**
         * Once resolved, both lists are non-null: the suppliers substitute an empty list when
         * decoding yields null.
         */
        default void onPersistenceCustomersChanged(final Lazy<List<Customer>> newVal,
                                                   final Lazy<List<Customer>> oldVal)
        {}

        /**
         * Carries only the new flag, compared against a default of false when nothing is stored.
         */
        default void onPersistenceCustomerSignUpMandatoryChanged(final boolean newVal)
        {}

        /**
         * A side is null when its default code is null or has no entry in the customers map read
         * by the setter.
         */
        default void onPersistenceDefaultCustomerChanged(final Lazy<Customer> newVal,
                                                         final Lazy<Customer> oldVal)
        {}

        /* Company */

        default void onPersistenceCompanySelectionMandatoryChanged(final boolean newVal)
        {}

        /**
         * Fired only when the stored flag changes; an absent key reads as false.
         */
        default void onPersistenceDefaultCompanyChanged(final Lazy<Company> newVal,
                                                        final Lazy<Company> oldVal)
        {}

        /**
         * Both sides decode whole snapshots of the favorites object, so observers see full lists
         * rather than the codes that changed.
         */
        default void onPersistenceFavoritedCompaniesChanged(final Lazy<List<Company>> newVal,
                                                            final Lazy<List<Company>> oldVal)
        {}

        /* Expert */

        default void onPersistenceExpertModeActiveChanged(final boolean newVal)
        {}

        /**
         * A side is null when the encoded expert JSON on that side is null.
         */
        default void onPersistenceDefaultExpertChanged(final Lazy<Expert> newVal,
                                                       final Lazy<Expert> oldVal)
        {}

        /**
         * The new list is ordered newest first and is capped by
         * EXPERT_ASSISTANCE_RECORDS_THRESHOLD.
         */
        default void onPersistenceExpertAssistanceRecordsChanged(final Lazy<List<ExpertAssistanceRecord>> newVal,
                                                                 final Lazy<List<ExpertAssistanceRecord>> oldVal)
        {}

        /**
         * channelId names the entry in the syncing status map that changed. A date side is null
         * when no string was stored for that channel on that side.
         */
        default void onPersistenceExpertChatChannelSyncedChanged(final String channelId,
                                                                 final Lazy<Date> newVal,
                                                                 final Lazy<Date> oldVal)
        {}

        /**
         * Carries the raw stored strings, with no decoding involved.
         */
        default void onPersistenceExpertCustomerInvitationExpirationChanged(final String newVal,
                                                                            final String oldVal)
        {}

        /**
         * Raw strings as stored; either side may be null when the key was absent or set to null.
         */
        default void onPersistenceExpertCustomerInvitationPhonePrefixChanged(final String newVal,
                                                                             final String oldVal)
        {}

        /**
         * Raw strings as stored, passed only when they differ.
         */
        default void onPersistenceExpertCustomerInvitationPlatformChanged(final String newVal,
                                                                          final String oldVal)
        {}

        /**
         * Raw strings as stored, passed only when they differ.
         */
        default void onPersistenceExpertCustomerInvitationVisibilityChanged(final String newVal,
                                                                            final String oldVal)
        {}

        /* History */

        default void onPersistenceHistoryItemsChanged(final Lazy<List<HistoryRecord>> newVal,
                                                      final Lazy<List<HistoryRecord>> oldVal)
        {}

        /* Service agreement */

        default void onPersistenceServiceAgreementChanged(final Lazy<ServiceAgreement> newVal,
                                                          final Lazy<ServiceAgreement> oldVal)
        {}

        /* Workflows */

        default void onPersistenceWorkflowsJWTTokenChanged(final String newVal,
                                                           final String oldVal)
        {}

        /**
         * Plain ints are passed directly; an unset count reads as 0 on the old side.
         */
        default void onPersistenceWorkflowsOfflineCountChanged(final int newVal,
                                                               final int oldVal)
        {}
    }

    /* Construction */

    private Persistence()
    {
        // Private so no instance can be made; the class is used only through its static members.
        super();
    }

    /* Observation */

    public static void addObserver(final Observer observer)
    {
        // Once registered, the observer receives callbacks from every later mutation made through
        // this class.
        OBSERVERS.addObserver(observer);
    }

    public static void removeObserver(final Observer observer)
    {
        // After removal the observer gets no further callbacks from this controller.
        OBSERVERS.removeObserver(observer);
    }

    /* First launch & updates */

    public static boolean isFirstLaunch()
    {
        // Returns true while no version string is stored. It stays true until
        // setLastLaunchAppVersion stores a non-null value, and storing null again makes it true
        // again.
        return (getLastLaunchAppVersion() == null);
    }

    public static String getLastLaunchAppVersion()
    {
        // Returns the raw stored string, or null when it was never set.
        return PersistenceStorage.readString("last_launch_app_version");
    }

    public static void setLastLaunchAppVersion(final String val)
    {
        // Read, compare, write and notify all use the same editor inside one edit lambda. The
        // lambda returns true only after it has written a change, and false when the stored value
        // already matches.
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("last_launch_app_version");
            // Utilities.areObjectsEqual handles nulls on either side, so repeating the same
            // version, or null over null, writes, logs and notifies nothing.
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("last_launch_app_version", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Last launch app version changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceLastLaunchAppVersionChanged(val,
                                                                                                        oldVal));
                return true;
            }
            return false;
        });
    }

    /* App skin */

    public static String getAppSkinCompanyCode()
    {
        // Raw stored code string; null when no skin company code was saved.
        return PersistenceStorage.readString("app_skin.company_code");
    }

    public static void setAppSkinCompanyCode(final String val)
    {
        // Same compare, write and notify sequence as the version setter, under the
        // app_skin.company_code key.
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("app_skin.company_code");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("app_skin.company_code", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "App skin company code changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceAppSkinCompanyCodeChanged(val,
                                                                                                      oldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static boolean isAppSkinInstalledNotificationNeeded()
    {
        // Reads false when the key was never written. The setter uses the same default, so passing
        // false on a fresh install writes nothing and fires no event.
        return PersistenceStorage.readBoolean("app_skin.installed_notification_needed", false);
    }

    public static void setAppSkinInstalledNotificationNeeded(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("app_skin.installed_notification_needed", false);
            if (val != oldVal) {
                editor.writeBoolean("app_skin.installed_notification_needed", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "App skin installed notification needed changed. [isNeeded = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceAppSkinInstalledNotificationNeededChanged(val));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static Date getAppSkinLastModifiedDate()
    {
        // The date is stored as an ISO 8601 string and parsed back on each call.
        return DateConverter.dateFromISO8601String(PersistenceStorage.readString("app_skin.last_modified_date"));
    }

    public static void setAppSkinLastModifiedDate(final Date val)
    {
        // The Date is formatted before the edit, and the change test compares strings rather than
        // Date objects. Two Dates that format to the same text therefore count as unchanged.
        final String valString = DateConverter.unlocalizedISO8601StringFromDate(val);
        PersistenceStorage.edit(editor -> {
            final String oldValString = editor.readString("app_skin.last_modified_date");
            if (!Utilities.areObjectsEqual(valString, oldValString)) {
                editor.writeString("app_skin.last_modified_date", valString);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "App skin last modified date changed. [newVal = '%s'; oldVal = '%s']",
                                              valString,
                                              oldValString));
                // A null string yields a null Lazy rather than one that resolves to null.
                // Otherwise the captured string is parsed only when the supplier runs, and
                // requireNonNull turns an unparsable string into a NullPointerException there.
                final Lazy<Date> lazyNewVal = (valString == null
                                               ? null
                                               : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(DateConverter.dateFromISO8601String(valString))));
                final Lazy<Date> lazyOldVal = (oldValString == null
                                               ? null
                                               : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(DateConverter.dateFromISO8601String(oldValString))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceAppSkinLastModifiedDateChanged(lazyNewVal,
                                                                                                           lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static JSONObject getAppSkinLocalizedStrings()
    {
        // Returns the stored object as read; the setter keeps only copies, so the stored value is
        // not the object a caller passed in.
        return PersistenceStorage.readObject("app_skin.localized_strings");
    }

    public static void setAppSkinLocalizedStrings(final JSONObject val)
    {
        // From here on the method works with this copy, so the JSON that is compared, stored and
        // captured by the suppliers is not the caller's object.
        final JSONObject valCpy = JSON.copy(val);
        PersistenceStorage.edit(editor -> {
            final JSONObject oldVal = editor.readObject("app_skin.localized_strings");
            if (!JSON.areEqual(valCpy, oldVal)) {
                editor.writeObject("app_skin.localized_strings", valCpy);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "App skin localized strings changed. [newVal = '%s'; oldVal = '%s']",
                                              JSON.stringFromJSONObject(valCpy),
                                              JSON.stringFromJSONObject(oldVal)));
                // Each supplier copies again on resolution, so an observer that mutates its result
                // cannot change valCpy or the old snapshot.
                final Lazy<JSONObject> lazyNewVal = (valCpy == null
                                                     ? null
                                                     : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(JSON.copy(valCpy))));
                final Lazy<JSONObject> lazyOldVal = (oldVal == null
                                                     ? null
                                                     : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(JSON.copy(oldVal))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceAppSkinLocalizedStringsChanged(lazyNewVal,
                                                                                                           lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static JSONObject getAppSkinTheme()
    {
        return PersistenceStorage.readObject("app_skin.theme");
    }

    public static void setAppSkinTheme(final JSONObject val)
    {
        // Follows the same copy, compare, write and lazy-copy steps as setAppSkinLocalizedStrings,
        // under the app_skin.theme key.
        final JSONObject valCpy = JSON.copy(val);
        PersistenceStorage.edit(editor -> {
            final JSONObject oldVal = editor.readObject("app_skin.theme");
            if (!JSON.areEqual(valCpy, oldVal)) {
                editor.writeObject("app_skin.theme", valCpy);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "App skin theme changed. [newVal = '%s'; oldVal = '%s']",
                                              JSON.stringFromJSONObject(valCpy),
                                              JSON.stringFromJSONObject(oldVal)));
                final Lazy<JSONObject> lazyNewVal = (valCpy == null
                                                     ? null
                                                     : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(JSON.copy(valCpy))));
                final Lazy<JSONObject> lazyOldVal = (oldVal == null
                                                     ? null
                                                     : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(JSON.copy(oldVal))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceAppSkinThemeChanged(lazyNewVal,
                                                                                                lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static Bitmap getAppSkinThemeBackgroundLogoImage()
    {
        // Decodes the stored Base64 PNG text on every call; there is no cached Bitmap.
        return getBitmapFromBase64String(PersistenceStorage.readString("app_skin.theme.background_logo_image"));
    }

    public static void setAppSkinThemeBackgroundLogoImage(final Bitmap val)
    {
        // PNG and Base64 encoding happen before the edit, and the change test compares the
        // resulting strings. A Bitmap that encodes to the same text as the stored one is treated
        // as unchanged.
        final String valString = getBase64StringFromBitmap(val);
        PersistenceStorage.edit(editor -> {
            final String oldValString = editor.readString("app_skin.theme.background_logo_image");
            if (!Utilities.areObjectsEqual(valString, oldValString)) {
                editor.writeString("app_skin.theme.background_logo_image", valString);
                // Only string lengths go into the log, which keeps the Base64 image text out of
                // it.
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "App skin theme background logo image changed. [newVal.length = '%s'; oldVal.length = '%s']",
                                              (valString == null ? null : valString.length()),
                                              (oldValString == null ? null : oldValString.length())));
                // The decode is deferred into the supplier. If the text no longer decodes to an
                // image, requireNonNull throws when the observer resolves it.
                final Lazy<Bitmap> lazyNewVal = (valString == null
                                                 ? null
                                                 : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(getBitmapFromBase64String(valString))));
                final Lazy<Bitmap> lazyOldVal = (oldValString == null
                                                 ? null
                                                 : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(getBitmapFromBase64String(oldValString))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceAppSkinThemeBackgroundLogoImageChanged(lazyNewVal,
                                                                                                                   lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static Bitmap getAppSkinThemeLogoImage()
    {
        return getBitmapFromBase64String(PersistenceStorage.readString("app_skin.theme.logo_image"));
    }

    public static void setAppSkinThemeLogoImage(final Bitmap val)
    {
        // Same flow as setAppSkinThemeBackgroundLogoImage, under the app_skin.theme.logo_image
        // key.
        final String valString = getBase64StringFromBitmap(val);
        PersistenceStorage.edit(editor -> {
            final String oldValString = editor.readString("app_skin.theme.logo_image");
            if (!Utilities.areObjectsEqual(valString, oldValString)) {
                editor.writeString("app_skin.theme.logo_image", valString);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "App skin theme logo image changed. [newVal.length = '%s'; oldVal.length = '%s']",
                                              (valString == null ? null : valString.length()),
                                              (oldValString == null ? null : oldValString.length())));
                final Lazy<Bitmap> lazyNewVal = (valString == null
                                                 ? null
                                                 : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(getBitmapFromBase64String(valString))));
                final Lazy<Bitmap> lazyOldVal = (oldValString == null
                                                 ? null
                                                 : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(getBitmapFromBase64String(oldValString))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceAppSkinThemeLogoImageChanged(lazyNewVal,
                                                                                                         lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    private static String getBase64StringFromBitmap(final Bitmap bitmap)
    {
        // A null bitmap maps to null, which the setters store as the absent value. Otherwise the
        // PNG bytes are encoded with Base64.DEFAULT, the same flag getBitmapFromBase64String
        // decodes with, so the two stay symmetric.
        return (bitmap == null ? null : Base64.encodeToString(Images.newPNGRepresentationOfImage(bitmap), Base64.DEFAULT));
    }

    private static Bitmap getBitmapFromBase64String(final String str)
    {
        if (str == null) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on malformed text rather than returning
        // null, so that case is not covered by the null check below.
        final byte[] data = Base64.decode(str, Base64.DEFAULT);
        if (data == null) {
            return null;
        }
        // BitmapFactory.decodeByteArray returns null when the bytes do not form a decodable image,
        // so a non-null string can still produce null here.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /* Deferred deep links */

    public static boolean isDeferredDeepLinkFromFirebaseDynamicLinkDataFetched()
    {
        // Reads false until setDeferredDeepLinkFromFirebaseDynamicLinkDataFetched stores true.
        return PersistenceStorage.readBoolean("firebase_dynamic_link_data_fetched", false);
    }

    public static void setDeferredDeepLinkFromFirebaseDynamicLinkDataFetched(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("firebase_dynamic_link_data_fetched", false);
            if (val != oldVal) {
                editor.writeBoolean("firebase_dynamic_link_data_fetched", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Firebase dynamic link data fetched changed. [isFetched = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceDeferredDeepLinkFromFirebaseDynamicLinkDataFetchedChanged(val));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static boolean isDeferredDeepLinkFromPlayStoreInstallReferrerDataFetched()
    {
        // Reads false until the install referrer flag is stored as true; the setter compares
        // against the same default.
        return PersistenceStorage.readBoolean("install_referrer_data_fetched", false);
    }

    public static void setDeferredDeepLinkFromPlayStoreInstallReferrerDataFetched(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("install_referrer_data_fetched", false);
            if (val != oldVal) {
                editor.writeBoolean("install_referrer_data_fetched", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "PlayStore install referrer data fetched changed. [isFetched = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceDeferredDeepLinkFromPlayStoreInstallReferrerDataFetchedChanged(val));
                return true;
            }
            return false;
        });
    }

    /* Customer */

    public static String getCustomerLastValidatedSessionCode()
    {
        // Raw stored session code; null when none was saved.
        return PersistenceStorage.readString("customer_last_validated_session_code");
    }

    public static void setCustomerLastValidatedSessionCode(final String val)
    {
        // Compares the raw strings, writes only on a difference, and passes both raw values to
        // observers.
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("customer_last_validated_session_code");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("customer_last_validated_session_code", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Customer last validated session code changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceCustomerLastValidatedSessionCodeChanged(val,
                                                                                                                    oldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static List<Customer> getCustomers()
    {
        // Customers are kept as one JSON object keyed by customer code. It is decoded into a list
        // here, and a null decode result becomes an empty list.
        return Utilities.replaceIfNull(Customer.decodePersistenceDataCustomers(PersistenceStorage.readObject("customers")), Collections.emptyList()); // never 'null'
    }

    /* * */

    public static boolean isCustomerSignUpMandatory()
    {
        // Reads false when the key is absent, the same default its setter compares against.
        return PersistenceStorage.readBoolean("customer_sign_up_mandatory", false);
    }

    public static void setCustomerSignUpMandatory(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("customer_sign_up_mandatory", false);
            if (val != oldVal) {
                editor.writeBoolean("customer_sign_up_mandatory", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Customer sign up mandatory changed. [isMandatory = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceCustomerSignUpMandatoryChanged(val));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static Customer getDefaultCustomer()
    {
        // Both keys are read through the same reader r. The default is stored only as a code, and
        // its data is looked up under that code in the customers map; a code with no matching
        // entry hands null to decodePersistenceData.
        return PersistenceStorage.read(r -> {
            final String code = r.readString("default_customer");
            return (code == null
                    ? null
                    : Customer.decodePersistenceData(JSON.optJSONObject(r.readObject("customers"), code)));
        });
    }

    public static String getDefaultCustomerCode()
    {
        // Returns only the stored code, without touching the customers map.
        return PersistenceStorage.readString("default_customer");
    }

    public static void setDefaultCustomer(final Customer val)
    {
        // Only this code is stored under default_customer; the customer's full data lives in the
        // customers map that saveCustomer maintains.
        final String valCode = (val == null ? null : val.code);
        PersistenceStorage.edit(editor -> {
            // save the customer (if needed)
            if (val != null) {
                // saveCustomer runs before the code comparison. Re-setting the current default
                // with changed fields still saves those fields and raises a customers event, even
                // though no default-customer event follows.
                saveCustomer(val);
            }

            // update default customer
            final String oldValCode = editor.readString("default_customer");
            if (!Utilities.areObjectsEqual(valCode, oldValCode)) {
                editor.writeString("default_customer", valCode);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US, "Default customer changed. [newVal = '%s'; oldVal = '%s']", valCode, oldValCode));
                // delete old default customer (if needed)
                if (Strings.isEmptyString(oldValCode)) {
                    deleteCustomer(oldValCode);
                }
                // notify observers
                final JSONObject customers = editor.readObject("customers");
                final JSONObject newCustomerJSON = (valCode == null ? null : JSON.optJSONObject(customers, valCode));
                final Lazy<Customer> lazyNewVal = (newCustomerJSON == null
                                                   ? null
                                                   : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(Customer.decodePersistenceData(newCustomerJSON))));
                final JSONObject oldCustomerJSON = (oldValCode == null ? null : JSON.optJSONObject(customers, oldValCode));
                final Lazy<Customer> lazyOldVal = (oldCustomerJSON == null
                                                   ? null
                                                   : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(Customer.decodePersistenceData(oldCustomerJSON))));
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceDefaultCustomerChanged(lazyNewVal,
                                                                                                   lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* Company */

    public static boolean isCompanySelectionMandatory()
    {
        // Reads false when absent; the setter uses the same default, so storing false first writes
        // nothing.
        return PersistenceStorage.readBoolean("company_selection_mandatory", false);
    }

    public static void setCompanySelectionMandatory(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("company_selection_mandatory", false);
            if (val != oldVal) {
                editor.writeBoolean("company_selection_mandatory", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Company selection mandatory changed. [isMandatory = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceCompanySelectionMandatoryChanged(val));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static Company getDefaultCompany()
    {
        // default_company holds the full encoded company, unlike default_customer, which holds
        // only a code.
        return Company.decodePersistenceData(PersistenceStorage.readObject("default_company"));
    }

    public static String getDefaultCompanyCode()
    {
        // Pulls the code out of the stored JSON without decoding the whole company.
        return Company.extractCodeFromPersistenceData(PersistenceStorage.readObject("default_company"));
    }

    public static void setDefaultCompany(final Company val)
    {
        // Encoding happens before the edit. The private overload does the compare, write and
        // notify, so updateDefaultCompany can reuse it inside its own edit.
        final JSONObject valJSON = Company.encodePersistenceData(val);
        PersistenceStorage.edit(editor -> setDefaultCompany(editor, valJSON));
    }

    /**
     * Takes an open editor so it can run inside an edit started elsewhere. It returns true when it
     * wrote and notified, and false when the stored JSON already equals val.
     */
    private static boolean setDefaultCompany(final PersistenceStorage.Editor editor,
                                             final JSONObject val)
    {
        final JSONObject oldVal = editor.readObject("default_company");
        if (!JSON.areEqual(val, oldVal)) {
            editor.writeObject("default_company", val);
            Logger.logDebug(Persistence.class,
                            String.format(Locale.US,
                                          "Default company changed. [newVal = '%s'; oldVal = '%s']",
                                          JSON.stringFromJSONObject(val),
                                          JSON.stringFromJSONObject(oldVal)));
            final Lazy<Company> lazyNewVal = (val == null
                                              ? null
                                              : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(Company.decodePersistenceData(val))));
            final Lazy<Company> lazyOldVal = (oldVal == null
                                              ? null
                                              : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(Company.decodePersistenceData(oldVal))));
            // notify observers
            OBSERVERS.notifyObservers(observer -> observer.onPersistenceDefaultCompanyChanged(lazyNewVal,
                                                                                              lazyOldVal));
            return true;
        }
        return false;
    }

    public static boolean updateDefaultCompany(final Company val)
    {
        return PersistenceStorage.edit(editor -> {
            // val must be non-null, since its code is read before any check.
            final String valCode = val.code;
            JSONObject oldValJSON = editor.readObject("default_company");
            // Rewrites the stored default only when val has the same code. For example, with
            // stored default code X, passing company X with a new name rewrites it, while passing
            // company Y returns false and leaves X in place.
            if (isDefaultCompany(valCode, oldValJSON)) {
                return setDefaultCompany(editor, val.encodePersistenceData());
            }
            return false;
        });
    }

    public static boolean isDefaultCompany(final String companyCode)
    {
        return isDefaultCompany(companyCode, PersistenceStorage.readObject("default_company"));
    }

    /**
     * Compares a code against the one inside a stored company JSON. The public check and
     * updateDefaultCompany share it, the latter passing the JSON read from its own editor.
     */
    private static boolean isDefaultCompany(final String code,
                                            final JSONObject defaultVal)
    {
        return Utilities.areObjectsEqual(code, Company.extractCodeFromPersistenceData(defaultVal));
    }

    public static boolean hasDefaultCompany()
    {
        // Tests key presence only, without decoding the stored JSON.
        return PersistenceStorage.contains("default_company");
    }

    public static List<Company> getFavoritedCompanies()
    {
        return Utilities.replaceIfNull(Company.decodePersistenceDataFavoritedCompanies(PersistenceStorage.readObject("favorited_companies")), Collections.emptyList()); // never 'null'
    }

    public static boolean hasFavoritedCompanies()
    {
        // An empty object counts the same as a missing one, matching the emptiness test used by
        // addFavoritedCompanies and clearFavoritedCompanies.
        final JSONObject val = PersistenceStorage.readObject("favorited_companies");
        return (val != null && val.length() > 0);
    }

    public static boolean isCompanyFavorited(final String companyCode)
    {
        // Favorites are one JSON object keyed by company code, so membership is a key lookup.
        return JSON.hasValue(PersistenceStorage.readObject("favorited_companies"), companyCode);
    }

    public static void addFavoritedCompany(final Company company)
    {
        // Routes a single company through the batch path so one edit, one log line and at most one
        // event cover it.
        addFavoritedCompanies(Collections.singletonList(company));
    }

    public static void addFavoritedCompanies(final List<Company> companies)
    {
        // An empty list returns before any storage access, so it writes nothing and notifies
        // nobody.
        final int companiesCount = companies.size();
        if (companiesCount == 0) {
            return;
        }
        // Each company is encoded once, outside the edit. If two companies share a code, the later
        // one's data overwrites the earlier one in this map.
        final Map<String, JSONObject> companyJSONByCode = new HashMap<>(companiesCount);
        for (final Company company : companies) {
            companyJSONByCode.put(company.code,
                                  company.encodePersistenceData());
        }
        PersistenceStorage.edit(editor -> {
            final JSONObject favoritedCompaniesJSON = editor.readObject("favorited_companies");
            // changed companies by code: 'TRUE' means added, 'FALSE' means updated
            final Map<String, Boolean> favoritedCompanies;
            // With existing favorites, each incoming code is checked against its stored JSON, and
            // codes whose JSON already matches get no entry. For example, stored {A:a1, B:b1} with
            // input A→a1, B→b2, C→c1 yields B→FALSE and C→TRUE, and A is skipped.
            if (favoritedCompaniesJSON != null && favoritedCompaniesJSON.length() != 0) {
                favoritedCompanies = new HashMap<>();
                for (final String companyCode : companyJSONByCode.keySet()) {
                    final JSONObject companyJSON = JSON.optJSONObject(favoritedCompaniesJSON, companyCode);
                    if (companyJSON == null) {
                        favoritedCompanies.put(companyCode, Boolean.TRUE);
                    } else if (!JSON.areEqual(companyJSON, companyJSONByCode.get(companyCode))) {
                        favoritedCompanies.put(companyCode, Boolean.FALSE);
                    }
                }
            } else {
                // With nothing stored, every incoming code is new, so all of them map to TRUE.
                favoritedCompanies = Utilities.newMapWithDefaultValues(companyJSONByCode.keySet(),
                                                                       Boolean.TRUE);
            }
            // No additions and no updates means storage already holds this data, so nothing is
            // written or announced.
            if (favoritedCompanies.size() == 0) {
                return false;
            }
            // Starts from a copy, or a new object, and overwrites only the changed codes, leaving
            // favoritedCompaniesJSON intact for lazyOldVal. In the example above the written
            // object becomes {A:a1, B:b2, C:c1}.
            final JSONObject favoritedCompaniesJSONCpy = Utilities.replaceIfNull(JSON.copy(favoritedCompaniesJSON), JSONObject::new); // new mutable object // never 'null'
            for (final String companyCode : favoritedCompanies.keySet()) {
                JSON.put(favoritedCompaniesJSONCpy,
                         companyCode,
                         companyJSONByCode.get(companyCode));
            }
            editor.writeObject("favorited_companies", favoritedCompaniesJSONCpy);
            // Holds at most two parts, the added codes and the updated codes, joined with '; ' in
            // the log line. With the example this reads added = 'C'; updated = 'B'.
            final List<String> log = new ArrayList<>(2);
            // The == test works because the first branch puts the Boolean.TRUE and Boolean.FALSE
            // constants into the map, and the second branch passes Boolean.TRUE to
            // newMapWithDefaultValues.
            final Map<String, Boolean> favoritedCompaniesAdded = Utilities.filterMap(favoritedCompanies, entry -> entry.getValue() == Boolean.TRUE);
            if (favoritedCompaniesAdded.size() > 0) {
                log.add(String.format(Locale.US,
                                      "added = '%s'",
                                      Strings.newStringByJoiningElements(", ", favoritedCompaniesAdded.keySet())));
            }
            final Map<String, Boolean> favoritedCompaniesUpdated = Utilities.filterMap(favoritedCompanies, entry -> entry.getValue() == Boolean.FALSE);
            if (favoritedCompaniesUpdated.size() > 0) {
                log.add(String.format(Locale.US,
                                      "updated = '%s'",
                                      Strings.newStringByJoiningElements(", ", favoritedCompaniesUpdated.keySet())));
            }
            Logger.logDebug(Persistence.class,
                            String.format(Locale.US, "Favorited companies changed. [%s]", Strings.newStringByJoiningElements("; ", log)));
            // Both lists decode complete snapshots inside suppliers. The old one decodes the
            // untouched stored object and may resolve to an empty list when nothing was stored
            // before.
            final Lazy<List<Company>> lazyNewVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Company.decodePersistenceDataFavoritedCompanies(favoritedCompaniesJSONCpy), Collections.emptyList())); // never 'null'
            final Lazy<List<Company>> lazyOldVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Company.decodePersistenceDataFavoritedCompanies(favoritedCompaniesJSON), Collections.emptyList())); // never 'null'
            // notify observers
            OBSERVERS.notifyObservers(observer -> observer.onPersistenceFavoritedCompaniesChanged(lazyNewVal,
                                                                                                  lazyOldVal));
            return true;
        });
    }

    public static void removeFavoritedCompany(final String companyCode)
    {
        PersistenceStorage.edit(editor -> {
            final JSONObject favoritedCompaniesJSON = editor.readObject("favorited_companies");
            // JSON.hasValue gates the change, so removing a code that is not favorited writes
            // nothing and notifies nobody.
            if (JSON.hasValue(favoritedCompaniesJSON, companyCode)) {
                // The removal is made on a copy so favoritedCompaniesJSON still describes the
                // previous set for lazyOldVal.
                final JSONObject favoritedCompaniesJSONCpy = JSON.copy(favoritedCompaniesJSON);
                JSON.remove(favoritedCompaniesJSONCpy, companyCode);
                editor.writeObject("favorited_companies", favoritedCompaniesJSONCpy);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Favorited companies changed. [removed = '%s']",
                                              companyCode));
                final Lazy<List<Company>> lazyNewVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Company.decodePersistenceDataFavoritedCompanies(favoritedCompaniesJSONCpy), Collections.emptyList())); // never 'null'
                final Lazy<List<Company>> lazyOldVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Company.decodePersistenceDataFavoritedCompanies(favoritedCompaniesJSON), Collections.emptyList())); // never 'null'
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceFavoritedCompaniesChanged(lazyNewVal,
                                                                                                      lazyOldVal));
                return true;
            }
            return false;
        });
    }

    public static void clearFavoritedCompanies()
    {
        PersistenceStorage.edit(editor -> {
            final JSONObject favoritedCompaniesJSON = editor.readObject("favorited_companies");
            if (favoritedCompaniesJSON != null && favoritedCompaniesJSON.length() != 0) {
                final List<String> favoritedCompanyCodes = new ArrayList<>();
                // Codes are collected before the key is removed, so the log can list every company
                // that was dropped.
                for (final Iterator<String> it = favoritedCompaniesJSON.keys(); it.hasNext(); ) {
                    favoritedCompanyCodes.add(it.next());
                }
                // The key is removed outright rather than replaced with an empty object;
                // hasFavoritedCompanies treats both states as having no favorites.
                editor.remove("favorited_companies");
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Favorited companies changed. [removed = '%s']",
                                              Strings.newStringByJoiningElements(", ", favoritedCompanyCodes)));
                // The new value is known to be empty, so a plain Lazy over an empty list is used
                // instead of a decode.
                final Lazy<List<Company>> lazyNewVal = Lazy.newInstance(Collections::emptyList);
                final Lazy<List<Company>> lazyOldVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Company.decodePersistenceDataFavoritedCompanies(favoritedCompaniesJSON), Collections.emptyList())); // never 'null'
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceFavoritedCompaniesChanged(lazyNewVal,
                                                                                                      lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* Customers */

    public static void deleteCustomer(final String customerCode)
    {
        PersistenceStorage.edit(editor -> {
            final JSONObject customersJSON = editor.readObject("customers");
            // A code that is absent from the customers map leaves storage untouched and fires no
            // event.
            if (JSON.hasValue(customersJSON, customerCode)) {
                // update default user (if needed)
                final String defaultCustomerCode = editor.readString("default_customer");
                // When the deleted customer is the default one, the default is cleared through
                // setDefaultCustomer(null) along with the entry.
                if (Utilities.areObjectsEqual(customerCode, defaultCustomerCode)) {
                    setDefaultCustomer(null);
                }
                // The entry is removed from a copy so customersJSON keeps the previous map for
                // lazyOldVal.
                final JSONObject customersJSONCpy = JSON.copy(customersJSON);
                JSON.remove(customersJSONCpy, customerCode);
                editor.writeObject("customers", customersJSONCpy);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Customers changed. [removed = '%s']",
                                              customerCode));
                final Lazy<List<Customer>> lazyNewVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Customer.decodePersistenceDataCustomers(customersJSONCpy), Collections.emptyList())); // never 'null'
                final Lazy<List<Customer>> lazyOldVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Customer.decodePersistenceDataCustomers(customersJSON), Collections.emptyList())); // never 'null'
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceCustomersChanged(lazyNewVal,
                                                                                             lazyOldVal));
                return true;
            }
            return false;
        });
    }

    public static boolean isDefaultCustomer(final String customerCode)
    {
        // Compares against the stored code only; the customers map is not consulted.
        return Utilities.areObjectsEqual(customerCode, PersistenceStorage.readString("default_customer"));
    }

    public static void saveCustomer(final Customer customer)
    {
        // customer must be non-null, since its code and encoded data are read here before the
        // edit.
        final String customerCode = customer.code;
        final JSONObject customerJSON = customer.encodePersistenceData();
        PersistenceStorage.edit(editor -> {
            final JSONObject customersJSON = editor.readObject("customers");
            final JSONObject oldCustomerJSON = JSON.optJSONObject(customersJSON, customerCode);
            // Identical encoded data is not rewritten, so saving an unchanged customer fires no
            // customers event.
            if (!JSON.areEqual(customerJSON, oldCustomerJSON)) {
                // Writes into a copy, or a new object when nothing is stored, so customersJSON
                // stays the pre-change snapshot used by lazyOldVal.
                final JSONObject customersJSONCpy = Utilities.replaceIfNull(JSON.copy(customersJSON), JSONObject::new); // new mutable object // never 'null'
                JSON.put(customersJSONCpy,
                         customerCode,
                         customerJSON);
                editor.writeObject("customers", customersJSONCpy);
                // Logged as added when no entry existed under this code before, otherwise as
                // updated.
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Customers changed. [%s = '%s']",
                                              oldCustomerJSON == null
                                              ? "added"
                                              : "updated",
                                              customerCode));
                final Lazy<List<Customer>> lazyNewVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Customer.decodePersistenceDataCustomers(customersJSONCpy), Collections.emptyList())); // never 'null'
                final Lazy<List<Customer>> lazyOldVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(Customer.decodePersistenceDataCustomers(customersJSON), Collections.emptyList())); // never 'null'
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceCustomersChanged(lazyNewVal,
                                                                                             lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* Expert */

    public static boolean isExpertModeActive()
    {
        // Reads false when absent; the setter compares against the same default.
        return PersistenceStorage.readBoolean("expert_mode_active", false);
    }

    public static void setExpertModeActive(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("expert_mode_active", false);
            if (val != oldVal) {
                editor.writeBoolean("expert_mode_active", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Expert mode active changed. [isActive = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceExpertModeActiveChanged(val));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static Expert getDefaultExpert()
    {
        return Expert.decodePersistenceData(PersistenceStorage.readObject("default_expert"));
    }

    public static void setDefaultExpert(final Expert val)
    {
        // The static encoder receives val as given. When the resulting JSON is null, null is
        // written, and the new-value Lazy passed to observers is null as well.
        final JSONObject valJSON = Expert.encodePersistenceData(val);
        PersistenceStorage.edit(editor -> {
            final JSONObject oldValJSON = editor.readObject("default_expert");
            if (!JSON.areEqual(valJSON, oldValJSON)) {
                editor.writeObject("default_expert", valJSON);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Default expert changed. [newVal = '%s'; oldVal = '%s']",
                                              JSON.stringFromJSONObject(valJSON),
                                              JSON.stringFromJSONObject(oldValJSON)));
                final Lazy<Expert> lazyNewVal = (valJSON == null
                                                 ? null
                                                 : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(Expert.decodePersistenceData(valJSON))));
                final Lazy<Expert> lazyOldVal = (oldValJSON == null
                                                 ? null
                                                 : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(Expert.decodePersistenceData(oldValJSON))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceDefaultExpertChanged(lazyNewVal,
                                                                                                 lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static void addExpertAssistanceRecord(final ExpertAssistanceRecord val)
    {
        // val must be non-null, since it is encoded before the edit begins.
        final JSONObject valJSON = val.encodePersistenceData();
        PersistenceStorage.edit(editor -> {
            // Records are stored as a JSON array under the expert.last_session_codes key, newest
            // first.
            final JSONArray oldLastExpertAssistanceRecords = editor.readArray("expert.last_session_codes");
            // keep at most EXPERT_ASSISTANCE_RECORDS_THRESHOLD records, the newest one first
            final JSONArray lastExpertAssistanceRecordsJSONCpy = Utilities.replaceIfNull(JSON.copy(oldLastExpertAssistanceRecords, 0, EXPERT_ASSISTANCE_RECORDS_THRESHOLD - 1), JSONArray::new); // new mutable array // never 'null'
            // Holds whatever lies past the kept range and is used only to name the dropped records
            // in the log. Null or empty means nothing was dropped.
            final JSONArray removedLastExpertAssistanceRecordsJSON = JSON.copy(oldLastExpertAssistanceRecords, EXPERT_ASSISTANCE_RECORDS_THRESHOLD - 1);
            // The kept records move one slot up and the new record goes at index 0. Together with
            // the truncation above, the list never grows past EXPERT_ASSISTANCE_RECORDS_THRESHOLD,
            // for example at most 10 entries.
            for (int i = lastExpertAssistanceRecordsJSONCpy.length(); i > 0; i--) {
                // The loop walks down from the end, so each element is copied one index higher
                // before its source slot is overwritten; going upward would copy the first element
                // into every slot. With [A, B, C]: i=3 appends C giving [A, B, C, C], i=2 gives
                // [A, B, B, C], i=1 gives [A, A, B, C], and the put at index 0 then yields [N, A,
                // B, C].
                JSON.put(lastExpertAssistanceRecordsJSONCpy, i, JSON.get(lastExpertAssistanceRecordsJSONCpy, i - 1));
            }
            JSON.put(lastExpertAssistanceRecordsJSONCpy,
                     0,
                     valJSON);
            editor.writeArray("expert.last_session_codes", lastExpertAssistanceRecordsJSONCpy);
            Logger.logDebug(Persistence.class,
                            String.format(Locale.US,
                                          "Expert assistance records changed. [added = '%s'%s]",
                                          JSON.stringFromJSONObject(valJSON),
                                          (removedLastExpertAssistanceRecordsJSON == null || removedLastExpertAssistanceRecordsJSON.length() == 0
                                           ? ""
                                           : String.format("; removed = '%s'",
                                                           JSON.stringFromJSONArray(removedLastExpertAssistanceRecordsJSON)))));
            final Lazy<List<ExpertAssistanceRecord>> lazyNewVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(ExpertAssistanceRecord.decodePersistenceData(lastExpertAssistanceRecordsJSONCpy), Collections.emptyList())); // never 'null'
            final Lazy<List<ExpertAssistanceRecord>> lazyOldVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(ExpertAssistanceRecord.decodePersistenceData(oldLastExpertAssistanceRecords), Collections.emptyList())); // never 'null'
            // notify observers
            OBSERVERS.notifyObservers(observer -> observer.onPersistenceExpertAssistanceRecordsChanged(lazyNewVal,
                                                                                                       lazyOldVal));
            // Adding always counts as a change: the lambda writes and returns true without
            // comparing against the existing records.
            return true;
        });
    }

    public static List<ExpertAssistanceRecord> getExpertAssistanceRecords()
    {
        // Reads the array that addExpertAssistanceRecord writes, so index 0 is the most recently
        // added record.
        return Utilities.replaceIfNull(ExpertAssistanceRecord.decodePersistenceData(PersistenceStorage.readArray("expert.last_session_codes")), Collections.emptyList()); // never 'null'
    }

    /* * */

    public static boolean isExpertChatChannelSynced(final String channelID)
    {
        // A channel counts as synced when its ID has any entry in the syncing status object,
        // whatever date is stored there.
        return JSON.hasValue(PersistenceStorage.readObject("expert.chat_channels.syncing_status"), channelID);
    }

    public static void setExpertChatChannelSynced(final String channelID,
                                                  final Date val)
    {
        // This is the only date setter that passes the extra true argument to the formatter. The
        // comparison and the suppliers below all use this string form.
        final String valStr = DateConverter.unlocalizedISO8601StringFromDate(val, true);
        PersistenceStorage.edit(editor -> {
            final JSONObject syncingStatusJSON = editor.readObject("expert.chat_channels.syncing_status");
            // Every channel's date lives under its ID inside one shared object. Only this key is
            // compared and replaced, and the other channels' entries carry over through the copy.
            final String oldValStr = JSON.optString(syncingStatusJSON, channelID);
            if (!Utilities.areObjectsEqual(valStr, oldValStr)) {
                final JSONObject syncingStatusJSONCpy = Utilities.replaceIfNull(JSON.copy(syncingStatusJSON), JSONObject::new); // new mutable object // never 'null'
                JSON.put(syncingStatusJSONCpy,
                         channelID,
                         valStr);
                editor.writeObject("expert.chat_channels.syncing_status", syncingStatusJSONCpy);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Expert chat channel synced changed. [channelID = '%s'; newVal = '%s'; oldVal = '%s']",
                                              channelID,
                                              valStr,
                                              oldValStr));
                final Lazy<Date> lazyNewVal = (valStr == null
                                               ? null
                                               : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(DateConverter.dateFromISO8601String(valStr))));
                final Lazy<Date> lazyOldVal = (oldValStr == null
                                               ? null
                                               : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(DateConverter.dateFromISO8601String(oldValStr))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceExpertChatChannelSyncedChanged(channelID,
                                                                                                           lazyNewVal,
                                                                                                           lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static String getExpertCustomerInvitationExpiration()
    {
        // Raw stored string; null when never set.
        return PersistenceStorage.readString("expert.customer_invitation.expiration");
    }

    public static void setExpertCustomerInvitationExpiration(final String val)
    {
        // Like the other invitation string setters, it compares raw strings and hands both raw
        // values to observers, with no parsing.
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("expert.customer_invitation.expiration");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("expert.customer_invitation.expiration", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Expert customer invitation expiration changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceExpertCustomerInvitationExpirationChanged(val,
                                                                                                                      oldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static String getExpertCustomerInvitationPhonePrefix()
    {
        // Raw stored string, not validated here.
        return PersistenceStorage.readString("expert.customer_invitation.phone_prefix");
    }

    public static void setExpertCustomerInvitationPhonePrefix(final String val)
    {
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("expert.customer_invitation.phone_prefix");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("expert.customer_invitation.phone_prefix", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Expert customer invitation phone prefix changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceExpertCustomerInvitationPhonePrefixChanged(val,
                                                                                                                       oldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static String getExpertCustomerInvitationPlatform()
    {
        // Raw stored string; null when never set.
        return PersistenceStorage.readString("expert.customer_invitation.platform");
    }

    public static void setExpertCustomerInvitationPlatform(final String val)
    {
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("expert.customer_invitation.platform");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("expert.customer_invitation.platform", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Expert customer invitation platform changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceExpertCustomerInvitationPlatformChanged(val,
                                                                                                                    oldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static String getExpertCustomerInvitationVisibility()
    {
        // Raw stored string; null when never set.
        return PersistenceStorage.readString("expert.customer_invitation.visibility");
    }

    public static void setExpertCustomerInvitationVisibility(final String val)
    {
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("expert.customer_invitation.visibility");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("expert.customer_invitation.visibility", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Expert customer invitation visibility changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceExpertCustomerInvitationVisibilityChanged(val,
                                                                                                                      oldVal));
                return true;
            }
            return false;
        });
    }

    /* History */

    public static void addHistoryRecord(final HistoryRecord val)
    {
        final JSONObject valJSON = val.encodePersistenceData();
        PersistenceStorage.edit(editor -> {
            // A missing history array is replaced by an empty one first, so the old-value supplier
            // decodes an empty array rather than null.
            final JSONArray oldHistoryRecordsJSON = Utilities.replaceIfNull(editor.readArray("history"), JSONArray::new); // never 'null'
            final JSONArray historyRecordsJSONCpy = Utilities.replaceIfNull(JSON.copy(oldHistoryRecordsJSON), JSONArray::new); // new mutable array // never 'null'
            // The new record is appended at the end, so unlike expert assistance records the
            // history runs oldest first and has no size cap.
            historyRecordsJSONCpy.put(valJSON);
            editor.writeArray("history", historyRecordsJSONCpy);
            Logger.logDebug(Persistence.class,
                            String.format(Locale.US,
                                          "History records changed. [added = '%s']",
                                          JSON.stringFromJSONObject(valJSON)));
            // notify observers
            final Lazy<List<HistoryRecord>> lazyNewVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(HistoryRecord.decodePersistenceData(historyRecordsJSONCpy), Collections.emptyList())); // never 'null'
            final Lazy<List<HistoryRecord>> lazyOldVal = Lazy.newSynchronizedInstance(() -> Utilities.replaceIfNull(HistoryRecord.decodePersistenceData(oldHistoryRecordsJSON), Collections.emptyList())); // never 'null'
            OBSERVERS.notifyObservers(observer -> observer.onPersistenceHistoryItemsChanged(lazyNewVal,
                                                                                            lazyOldVal));
            // Every call counts as a change; no duplicate check is made against earlier records.
            return true;
        });
    }

    public static List<HistoryRecord> getHistoryRecords()
    {
        return Utilities.replaceIfNull(HistoryRecord.decodePersistenceData(PersistenceStorage.readArray("history")),
                                       Collections.emptyList()); // never 'null'
    }

    /* Service agreement */

    public static ServiceAgreement getServiceAgreement(final String customerCode,
                                                       final String jsonDataURLString,
                                                       final String ticketServiceCompanyDefaultSubject,
                                                       final String ticketServiceCustomerDefaultSubject)
    {
        // The stored JSON is decoded together with four values the caller supplies on each call;
        // none of them are read from storage.
        return ServiceAgreement.decodePersistenceData(PersistenceStorage.readObject("service_agreement"),
                                                      customerCode,
                                                      jsonDataURLString,
                                                      ticketServiceCompanyDefaultSubject,
                                                      ticketServiceCustomerDefaultSubject);
    }

    public static void setServiceAgreement(final ServiceAgreement val,
                                           final String customerCode,
                                           final String jsonDataURLString,
                                           final String ticketServiceCompanyDefaultSubject,
                                           final String ticketServiceCustomerDefaultSubject)
    {
        // The four context arguments are not stored. They are captured only so both suppliers
        // decode the new and old agreements the same way getServiceAgreement would.
        final JSONObject valJSON = ServiceAgreement.encodePersistenceData(val);
        PersistenceStorage.edit(editor -> {
            final JSONObject oldValJSON = editor.readObject("service_agreement");
            if (!JSON.areEqual(valJSON, oldValJSON)) {
                editor.writeObject("service_agreement", valJSON);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Service agreement changed. [newVal = '%s'; oldVal = '%s']",
                                              JSON.stringFromJSONObject(valJSON),
                                              JSON.stringFromJSONObject(oldValJSON)));
                final Lazy<ServiceAgreement> lazyNewVal = (valJSON == null ? null : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(ServiceAgreement.decodePersistenceData(valJSON, customerCode, jsonDataURLString, ticketServiceCompanyDefaultSubject, ticketServiceCustomerDefaultSubject))));
                final Lazy<ServiceAgreement> lazyOldVal = (oldValJSON == null ? null : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(ServiceAgreement.decodePersistenceData(oldValJSON, customerCode, jsonDataURLString, ticketServiceCompanyDefaultSubject, ticketServiceCustomerDefaultSubject))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceServiceAgreementChanged(lazyNewVal, lazyOldVal));
                return true;
            }
            return false;
        });
    }

    public static boolean isServiceAgreementAccepted()
    {
        // Acceptance is judged by the key being present, not by what the stored agreement
        // contains.
        return PersistenceStorage.contains("service_agreement");
    }

    /* Settings */

    public static boolean isSettingsARCoreEnabled()
    {
        // Defaults to true, and the setter reads with the same default. On a fresh install,
        // passing true writes nothing and notifies nobody, while passing false writes and
        // notifies.
        return PersistenceStorage.readBoolean("arcore_enabled", true);
    }

    public static void setSettingsARCoreEnabled(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("arcore_enabled", true);
            if (val != oldVal) {
                editor.writeBoolean("arcore_enabled", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Settings ARCore enabled changed. [isEnabled = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceSettingsARCoreEnabledChanged(val));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static boolean isSettingsMediaPrivacyAllowed()
    {
        // Defaults to true, the same default its setter compares against.
        return PersistenceStorage.readBoolean("settings.media_privacy_allowed", true);
    }

    public static void setSettingsMediaPrivacyAllowed(final boolean val)
    {
        PersistenceStorage.edit(editor -> {
            final boolean oldVal = editor.readBoolean("settings.media_privacy_allowed", true);
            if (val != oldVal) {
                editor.writeBoolean("settings.media_privacy_allowed", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Settings media privacy allowed changed. [isAllowed = '%s']",
                                              val));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceSettingsMediaPrivacyAllowedChanged(val));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static String getSettingsServerHost()
    {
        // Raw stored host string; null when never set.
        return PersistenceStorage.readString("settings.server_host");
    }

    public static void setSettingsServerHost(final String val)
    {
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("settings.server_host");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("settings.server_host", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Settings server host changed. [newVal = '%s'; oldVal = '%s']",
                                              val,
                                              oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceSettingsServerHostChanged(val,
                                                                                                      oldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static Date getSettingsServerHostExpirationDate()
    {
        return DateConverter.dateFromISO8601String(PersistenceStorage.readString("settings.server_host_expiration_date"));
    }

    public static void setSettingsServerHostExpirationDate(final Date val)
    {
        // Stored and compared as an ISO 8601 string, like the app skin date. Dates that format
        // identically count as no change.
        final String valString = DateConverter.unlocalizedISO8601StringFromDate(val);
        PersistenceStorage.edit(editor -> {
            final String oldValString = editor.readString("settings.server_host_expiration_date");
            if (!Utilities.areObjectsEqual(valString, oldValString)) {
                editor.writeString("settings.server_host_expiration_date", valString);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Settings server host expiration date changed. [newVal = '%s'; oldVal = '%s']",
                                              valString,
                                              oldValString));
                final Lazy<Date> lazyNewVal = (valString == null
                                               ? null
                                               : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(DateConverter.dateFromISO8601String(valString))));
                final Lazy<Date> lazyOldVal = (oldValString == null
                                               ? null
                                               : Lazy.newSynchronizedInstance(() -> Objects.requireNonNull(DateConverter.dateFromISO8601String(oldValString))));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceSettingsServerHostExpirationDateChanged(lazyNewVal,
                                                                                                                    lazyOldVal));
                return true;
            }
            return false;
        });
    }

    /* Workflows */

    public static String getWorkflowsJWTToken()
    {
        // Returns the full stored token string; the setter keeps it out of the log but stores it
        // unchanged.
        return PersistenceStorage.readString("workflows_jwt_token");
    }

    public static void setWorkflowsJWTToken(final String val)
    {
        PersistenceStorage.edit(editor -> {
            final String oldVal = editor.readString("workflows_jwt_token");
            if (!Utilities.areObjectsEqual(val, oldVal)) {
                editor.writeString("workflows_jwt_token", val);
                // Only lengths are logged, so the token text stays out of the log; observers still
                // receive the full strings.
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US,
                                              "Workflows JWT token changed. [newVal.length = '%s'; oldVal.length = '%s']",
                                              (val == null ? null : val.length()),
                                              (oldVal == null ? null : oldVal.length())));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceWorkflowsJWTTokenChanged(val,
                                                                                                     oldVal));
                return true;
            }
            return false;
        });
    }

    /* * */

    public static int getWorkflowsOfflineCount()
    {
        // Reads 0 when unset. The setter compares against the same default, so storing 0 the first
        // time writes nothing and fires no event.
        return PersistenceStorage.readInt("workflows_offline_count", 0);
    }

    public static void setWorkflowsOfflineCount(final int val)
    {
        PersistenceStorage.edit(editor -> {
            final int oldVal = editor.readInt("workflows_offline_count", 0);
            // A plain int comparison decides the change. For example, going from 2 to 3 writes and
            // notifies with newVal 3 and oldVal 2.
            if (val != oldVal) {
                editor.writeInt("workflows_offline_count", val);
                Logger.logDebug(Persistence.class,
                                String.format(Locale.US, "Workflows offline count changed. [newVal = '%s'; oldVal = '%s']", val, oldVal));
                // notify observers
                OBSERVERS.notifyObservers(observer -> observer.onPersistenceWorkflowsOfflineCountChanged(val,
                                                                                                         oldVal));
                return true;
            }
            return false;
        });
    }
}
