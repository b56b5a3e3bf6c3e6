package com.dorvano.client.application;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.Company;
import com.dorvano.data.CountryLanguage;
import com.dorvano.data.Customer;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.DateConverter;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.MutableCopying;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents the {@code AppSkin} of the {@code AppRoot}.
 */
public final class AppSkin
        extends AppObject {

    /**
     * Manages {@code AppSkin.Observer}s for the {@code AppSkin} singleton.
     */
    private static final ObserversController<Observer> _observersController = new ObserversController<>();

    /**
     * Holds the {@code OperationQueue} for controlling network activity for the {@code AppSkin} singleton.
     */
    private static final OperationQueue _queue = OperationQueue.newSerialQueue("AppSkin");

    /**
     * Contains the code for the {@code Company} to which the {@code AppRoot}'s skin should be applied.
     *
     * <p>This property is initialized with the corresponding value from {@link Persistence#getAppSkinCompanyCode()}
     * when the {@code AppSkin} singleton is loaded.</p>
     */
    private static String _companyCode;

    /**
     * Indicates that the {@code AppRoot} requires the user to choose a {@code Company} when <em>not</em> already
     * logged-in.
     *
     * <p>This property is initialized with the corresponding value from
     * {@link Persistence#isCompanySelectionMandatory()} when the {@code AppSkin} singleton is loaded.</p>
     */
    private static boolean _companySelectionMandatory;

    /**
     * Contains the date when the {@code AppSkin}'s associated {@code Company} was last modified.
     *
     * <p>This property is initialized with the corresponding value from
     * {@link Persistence#getAppSkinLastModifiedDate()} when the {@code AppSkin} singleton is loaded.</p>
     */
    private static Date _lastModifiedDate;

    /**
     * Contains all {@code Map} of {@link CountryLanguage} to {@link LocalizedStrings} for the {@code AppSkin} singleton
     * to use.
     *
     * <p>This property is initialized with the corresponding values from
     * {@link Persistence#getAppSkinLocalizedStrings()} and
     * {@link #loadLocalizedStringsFromPersistence()} when the {@code AppSkin} singleton is loaded.</p>
     */
    private static final Map<CountryLanguage, LocalizedStrings> _localizedStrings;

    /**
     * Indicates that the {@code AppRoot} requires the user to sign-up before <em>any</em> other user-interaction.
     *
     * <p>This property is initialized with the corresponding value from
     * {@link Persistence#isCustomerSignUpMandatory()} when the {@code AppSkin} singleton is loaded.</p>
     */
    private static boolean _signUpMandatory;

    /**
     * Contains the {@code Theme} for the {@code AppRoot}.
     *
     * <p>This property is initialized with the corresponding values from the following attributes from
     * {@link Persistence} when the {@code AppSkin} singleton is loaded:
     * {@link Persistence#getAppSkinTheme()},
     * {@link Persistence#getAppSkinThemeBackgroundLogoImage()}, and
     * {@link Persistence#getAppSkinThemeLogoImage()}.</p>
     *
     * @see #loadThemeFromPersistence()
     */
    private static Theme _theme;

    /**
     * Initializes the {@code AppSkin} singleton.
     */
    static {
        // Assign the last-persisted app skin company code.
        final String companyCode = Persistence.getAppSkinCompanyCode();
        // Every other persisted skin value is read only when a company code exists, so a stale
        // flag, date, strings or theme left in persistence without a code is ignored and the
        // defaults (false, null, an empty map) are used instead.
        final boolean companyCodeExists = companyCode != null;
        AppSkin._companyCode = companyCode;

        // Assign the last-persisted 'company selection mandatory' value.
        AppSkin._companySelectionMandatory = companyCodeExists && Persistence.isCompanySelectionMandatory();

        // Assign the last-persisted app skin last modified date.
        AppSkin._lastModifiedDate = companyCodeExists ? Persistence.getAppSkinLastModifiedDate() : null;

        // Assign the last-persisted 'localized strings'.
        _localizedStrings = companyCodeExists ? AppSkin.loadLocalizedStringsFromPersistence() : new HashMap<>();

        // Assign the last-persisted 'sign up mandatory' value.
        AppSkin._signUpMandatory = companyCodeExists && Persistence.isCustomerSignUpMandatory();

        // Assign the last-persisted theme.
        AppSkin._theme = companyCodeExists ? AppSkin.loadThemeFromPersistence() : null;
    }

    /**
     * Gets the {@code OperationQueue} for controlling network activity for the {@code AppSkin} singleton.
     *
     * @return the {@code OperationQueue} for controlling network activity for the {@code AppSkin} singleton.
     */
    private static OperationQueue getQueue() { return AppSkin._queue; }

    /**
     * Returns whether the {@code AppSkin} is currently applied to the {@code AppRoot} (i.e., whether the
     * {@code AppSkin} is currently associated with a {@code Company}).
     *
     * @return {@link <code>true</code>} if the {@code AppSkin} is currently applied to the {@code AppRoot}; otherwise,
     * {@link <code>false</code>}.
     */
    public static boolean isApplied() { return AppSkin.getCompanyCode() != null; }

    /**
     * Gets the code for the {@code Company} to which the {@code AppSkin} is associated to the {@code AppRoot}.
     *
     * @return the code for the {@code Company} to which the {@code AppSkin} is associated to the {@code AppRoot}.
     */
    public static synchronized String getCompanyCode() { return AppSkin._companyCode; }

    /**
     * Sets the code for the {@code Company} to which the {@code AppSkin} is associated to the {@code AppRoot}.
     *
     * @param companyCode the code for the {@code Company} to which the {@code AppSkin} should be associated.
     */
    @SuppressWarnings("UnusedAssignment")
    private static synchronized void setCompanyCode(String companyCode) {
        // Prevent unnecessary set operations.
        final String previousCompanyCode = AppSkin._companyCode;
        // Equal codes, including null to null, return early, so neither persistence nor observers
        // are touched; a reset on an unskinned app therefore notifies nobody.
        if (Utilities.areObjectsEqual(previousCompanyCode, companyCode)) { return; }

        // Set the company code.
        AppSkin._companyCode = companyCode;
        // Persistence is written before observers are notified, so an observer that reads
        // persistence during the callback sees the new value.
        Persistence.setAppSkinCompanyCode(companyCode);

        // Notify observers.
        AppSkin.getObserversController().notifyObservers((observer) -> observer.onAppSkinCompanyCodeChanged(companyCode, previousCompanyCode));
    }

    /**
     * Returns whether the application requires the user to choose a company when <em>not</em> already logged-in.
     *
     * @return {@link <code>true</code>} if the application requires the user to choose a company when <em>not</em>
     * already logged-in; otherwise, {@link <code>false</code>}.
     */
    public static synchronized boolean isCompanySelectionMandatory() { return AppSkin._companySelectionMandatory; }

    /**
     * Sets whether the application requires the user to choose a company when <em>not</em> already logged-in.
     *
     * @param companySelectionMandatory indicates whether the application should require the user to choose a company
     *                                  when <em>not</em> already logged-in.
     */
    private static synchronized void setCompanySelectionMandatory(boolean companySelectionMandatory) {
        // Prevent unnecessary set operations.
        if (AppSkin._companySelectionMandatory == companySelectionMandatory) { return; }

        // Set the value.
        AppSkin._companySelectionMandatory = companySelectionMandatory;
        // The write happens while the class lock is held, so it cannot interleave with another
        // synchronized setter or with saveData.
        Persistence.setCompanySelectionMandatory(companySelectionMandatory);

        // Notify observers.
        AppSkin.getObserversController().notifyObservers((observer) -> observer.onAppSkinCompanySelectionMandatoryChanged(companySelectionMandatory));
    }

    /**
     * Gets the date when the {@code AppSkin}'s associated {@code Company} was last modified.
     *
     * @return the date when the {@code AppSkin}'s associated {@code Company} was last modified.
     */
    public static synchronized Date getLastModifiedDate() { return AppSkin._lastModifiedDate; }

    /**
     * Sets the date when the {@code AppSkin}'s associated {@code Company} was last modified.
     *
     * @param lastModifiedDate the date when the {@code AppSkin}'s associated {@code Company} was last modified.
     */
    @SuppressWarnings("UnusedAssignment")
    private static synchronized void setLastModifiedDate(Date lastModifiedDate) {
        // Prevent unnecessary set operations.
        final Date previousLastModifiedDate = AppSkin._lastModifiedDate;
        // Dates are compared by value, so a refreshed date equal to the stored one triggers
        // neither a write nor a notification.
        if (Utilities.areObjectsEqual(previousLastModifiedDate, lastModifiedDate)) { return; }

        // Set the date.
        AppSkin._lastModifiedDate = lastModifiedDate;
        Persistence.setAppSkinLastModifiedDate(lastModifiedDate);

        // Notify observers.
        AppSkin.getObserversController().notifyObservers((observer) -> observer.onAppSkinLastModifiedDateChanged(lastModifiedDate, previousLastModifiedDate));
    }

    /**
     * Gets all {@code Map} of {@link CountryLanguage} to {@link LocalizedStrings} for the {@code AppSkin} singleton to
     * use.
     *
     * @return all {@code Map} of {@link CountryLanguage} to {@link LocalizedStrings} for the {@code AppSkin} singleton
     * to use.
     */
    private static Map<CountryLanguage, LocalizedStrings> getLocalizedStrings() { return AppSkin._localizedStrings; }

    /**
     * Gets the {@link LocalizedStrings} in the {@code CountryLanguage} specified.
     *
     * @param language the {@code CountryLanguage} in which to get localized the strings.
     *
     * @return the {@code LocalizedStrings} in the {@code CountryLanguage} specified.
     */
    public static LocalizedStrings getLocalizedStrings(CountryLanguage language) {
        // Synchronize here to prevent race-conditions.
        final Map<CountryLanguage, LocalizedStrings> localizedStrings = AppSkin.getLocalizedStrings();
        // The store map is final and is never replaced, only cleared and refilled, so locking on
        // it orders this read against the clear-then-putAll in setLocalizedString. Without the
        // lock a reader could see the empty map in between.
        synchronized (localizedStrings) {
            return localizedStrings.get(language);
        }
    }

    /**
     * Sets the {@code LocalizedStrings} for the {@code AppSkin}'s associated {@code Company}.
     *
     * @param localizedStrings the {@code LocalizedStrings} for the {@code AppSkin}'s associated {@code Company}.
     */
    private static void setLocalizedString(Map<CountryLanguage, LocalizedStrings> localizedStrings) {
        // Prevent unnecessary set operations.
        final Map<CountryLanguage, LocalizedStrings> newLocalizedStrings = Utilities.replaceIfNull(localizedStrings, HashMap::new);
        // A null argument becomes an empty map, so a reset empties the store in memory;
        // persistence, however, still receives the original null through
        // saveLocalizedStringsIntoPersistence.
        final Map<CountryLanguage, LocalizedStrings> localizedStringStore = AppSkin.getLocalizedStrings();
        // The synchronization here is so that the same base map object is referenced, since the reference to the store
        // will not be changing; meaning, the synchronization prevents race-conditions.
        synchronized (localizedStringStore) {
            // The snapshot is taken before the clear, so observers receive the old contents as
            // their own map and not a view that has since been emptied.
            final Map<CountryLanguage, LocalizedStrings> previousLocalizedStrings = new HashMap<>(localizedStringStore);
            // Map equality uses the LocalizedStrings equals, which compares language and all three
            // strings, so a download with identical text changes nothing.
            if (Utilities.areObjectsEqual(previousLocalizedStrings, newLocalizedStrings)) { return; }

            // Set the localized strings.
            localizedStringStore.clear();
            localizedStringStore.putAll(newLocalizedStrings);
            // The possibly-null argument is saved, not the normalized map; a null argument stores
            // null JSON, while an empty map stores an empty object.
            AppSkin.saveLocalizedStringsIntoPersistence(newLocalizedStrings);

            // Notify observers.
            AppSkin.getObserversController().notifyObservers((observer) -> observer.onAppSkinLocalizedStringsChanged(newLocalizedStrings, previousLocalizedStrings));
        }
    }

    /**
     * Returns whether the application requires the user to sign-up before <em>any</em> other user-interaction.
     *
     * @return {@link <code>true</code>} if the application requires the user to sign-up before <em>any</em> other
     * user-interaction; otherwise, {@link <code>false</code>}.
     */
    public static synchronized boolean isSignUpMandatory() { return AppSkin._signUpMandatory; }

    /**
     * Sets whether the application requires the user to sign-up before <em>any</em> other user-interaction.
     *
     * @param signUpMandatory indicates whether the application should require the user to sign-up before <em>any</em>
     *                        other user-interaction.
     */
    private static synchronized void setSignUpMandatory(boolean signUpMandatory) {
        // Prevent unnecessary set operations.
        if (AppSkin._signUpMandatory == signUpMandatory) { return; }

        // Set the value.
        AppSkin._signUpMandatory = signUpMandatory;
        // The same ordering as the other setters: field first, persistence next, observers last.
        Persistence.setCustomerSignUpMandatory(signUpMandatory);

        // Notify observers.
        AppSkin.getObserversController().notifyObservers((observer) -> observer.onAppSkinSignUpMandatoryChanged(signUpMandatory));
    }

    /**
     * Gets the {@code Theme} for the {@code AppRoot}.
     *
     * @return the {@code Theme} for the {@code AppRoot}.
     */
    public static synchronized Theme getTheme() { return AppSkin._theme; }

    /**
     * Sets the {@code Theme} for the {@code AppRoot}.
     *
     * @param theme the {@code Theme} for the {@code AppRoot}.
     */
    private static synchronized void setTheme(Theme theme) {
        // Prevent unnecessary set operations.
        final Theme previousTheme = AppSkin._theme;
        // Theme equality covers all seven colours and both images; image equality depends on
        // Image.equals, so a new Image wrapping identical pixels may still count as a change.
        if (Utilities.areObjectsEqual(previousTheme, theme)) { return; }

        // Set the theme.
        AppSkin._theme = theme;
        // A null theme clears the JSON and both images in persistence; see
        // saveThemeIntoPersistence.
        AppSkin.saveThemeIntoPersistence(theme);

        // Notify observers.
        AppSkin.getObserversController().notifyObservers((observer) -> observer.onAppSkinThemeChanged(theme, previousTheme));
    }

    /**
     * Gets the {@code ObserverController} for {@code AppSkin.Observer}s of the {@code AppRoot}.
     *
     * @return the {@code ObserverController} for {@code AppSkin.Observer}s of the {@code AppRoot}.
     */
    private static ObserversController<Observer> getObserversController() { return AppSkin._observersController; }

    /**
     * Adds an {@code AppSkin.Observer} for the {@code AppSkin} singleton.
     *
     * @param observer the {@code AppSkin.Observer} to be added for the {@code AppSkin} singleton.
     */
    public static void addObserver(Observer observer) { AppSkin.getObserversController().addObserver(observer); }

    /**
     * Removes an {@code AppSkin.Observer} for the {@code AppSkin} singleton.
     *
     * @param observer the {@code AppSkin.Observer} to be removed from the {@code AppSkin} singleton.
     */
    public static void removeObserver(Observer observer) { AppSkin.getObserversController().removeObserver(observer); }

    /**
     * Applies a skin to the client application for the {@code company} specified.
     *
     * @param companyCode the code for the {@code Company} to which the {@code AppSkin} should be applied.
     * @param completion the completion handler to be executed once the skin has been applied.
     */
    public static synchronized void applySkin(String companyCode, Blocks.Completion<Company> completion) {
        // Hooks carry results from one operation to the next; every operation checks errorHook
        // first, so the first error wins and later steps are skipped.
        final Hook<Throwable> errorHook = new Hook<>();
        final Hook<Company> companyHook = new Hook<>();

        // A null or empty code builds only the reset operation. Any other code builds the chain
        // check updates, compare the date, then download. The order matters because each step
        // reads the hooks filled by the previous one.
        final List<Operation> operations = new ArrayList<>();
        if (Strings.isNullOrEmptyString(companyCode)) {
            operations.add(AppSkin.newResetSkinOperation());
        } else {
            final Hook<Date> lastModifiedDateHook = new Hook<>();
            operations.add(AppSkin.newCheckSkinUpdatesOperation(companyCode, lastModifiedDateHook, errorHook));

            final Hook<Boolean> shouldDownloadHook = new Hook<>();
            operations.add(AppSkin.newCheckSkinLastModifiedDateOperation(companyCode, lastModifiedDateHook, shouldDownloadHook, errorHook));

            operations.add(AppSkin.newDownloadSkinUpdatesOperation(companyCode, lastModifiedDateHook, shouldDownloadHook, companyHook, errorHook));
        }

        // The serial queue runs these in insertion order. cancelAllOperations drops any chain
        // still pending from an earlier call, so only the latest request applies a skin.
        final OperationQueue operationQueue = AppSkin.getQueue();
        operationQueue.cancelAllOperations();
        operationQueue.addOperations(operations);

        // Without a completion nothing waits on the operations; they still run.
        if (completion == null) { return; }

        // On success with no downloaded company (a reset, or a skipped download), the caller gets
        // an empty Company and never null.
        final Operation completionOperation = new BlockOperation(() -> {
            final Throwable error = errorHook.get();
            if (error == null) {
                final Company company = companyHook.get();
                completion.executeWithResult(Utilities.replaceIfNull(company, Company::new));
            } else {
                completion.executeWithError(error);
            }
        });
        // The completion depends on every queued operation and runs on the background queue, not
        // the serial queue, so it does not occupy the skin queue's slot. It therefore fires after
        // all of them finish or are cancelled.
        completionOperation.addDependencies(operations);
        OperationQueue.getBackgroundQueue().addOperation(completionOperation);
    }

    /**
     * Loads the last-persisted {@code Map} of {@code CountryLanguage}s to {@link LocalizedStrings} instances.
     *
     * @return the last-persisted {@code Map} of {@code CountryLanguage}s to {@link LocalizedStrings} instances.
     */
    private static Map<CountryLanguage, LocalizedStrings> loadLocalizedStringsFromPersistence() {
        final Map<CountryLanguage, LocalizedStrings> countryLanguageToLocalizedStringsMap = new HashMap<>();
        final JSONObject localizedStringsJSONObject = Persistence.getAppSkinLocalizedStrings();
        // With no stored JSON, an empty map is returned, which matches the value used when no
        // company code exists.
        if (localizedStringsJSONObject == null) { return countryLanguageToLocalizedStringsMap; }

        final Iterator<String> countryLanguageIterator = localizedStringsJSONObject.keys();
        while (countryLanguageIterator.hasNext()) {
            final String countryLanguageString = countryLanguageIterator.next();
            // An entry that is not a JSON object, or whose key does not parse as a
            // CountryLanguage, is skipped instead of failing the whole load.
            final JSONObject languageJSONObject = JSON.optJSONObject(localizedStringsJSONObject, countryLanguageString);
            if (languageJSONObject == null) { continue; }

            final CountryLanguage countryLanguage =
                    CountryLanguage.newFromCountryLanguageString(countryLanguageString);
            if (countryLanguage == null) { continue; }

            // These keys must match those written in saveLocalizedStringsIntoPersistence.
            final String buttonTitle = JSON.optString(languageJSONObject, "button");
            final String text = JSON.optString(languageJSONObject, "text");
            final String title = JSON.optString(languageJSONObject, "title");
            final LocalizedStrings localizedStrings =
                    new LocalizedStrings(countryLanguage, buttonTitle, text, title);
            countryLanguageToLocalizedStringsMap.put(countryLanguage, localizedStrings);
        }

        return countryLanguageToLocalizedStringsMap;
    }

    /**
     * Loads the last-persisted {@link Theme} instance.
     *
     * @return the last-persisted {@code Theme} instance.
     */
    private static Theme loadThemeFromPersistence() {
        final JSONObject themeJSONObject = Persistence.getAppSkinTheme();
        // With no stored theme JSON, an empty Theme is returned, not null. It is not equal to
        // null, so a first setTheme(null) after this still counts as a change.
        if (themeJSONObject == null) { return new Theme(); }

        final MutableTheme theme = new MutableTheme();
        // The keys and integer form mirror saveThemeIntoPersistence; a missing key becomes a null
        // colour.
        theme.setBackgroundColor(JSON.optInteger(themeJSONObject, "backgroundColor"));
        theme.setButtonBackgroundColor(JSON.optInteger(themeJSONObject, "buttonBackgroundColor"));
        theme.setButtonTextColor(JSON.optInteger(themeJSONObject, "buttonTextColor"));
        theme.setStatusBarBackgroundColor(JSON.optInteger(themeJSONObject, "statusBarBackgroundColor"));
        theme.setTextColor(JSON.optInteger(themeJSONObject, "textColor"));
        theme.setTitleTextColor(JSON.optInteger(themeJSONObject, "titleTextColor"));
        theme.setTopBarBackgroundColor(JSON.optInteger(themeJSONObject, "topBarBackgroundColor"));
        // The images are wrapped around loaders of the persisted bitmaps instead of data read now,
        // so they load from persistence lazily.
        theme.setBackgroundImage(new Image(Persistence::getAppSkinThemeBackgroundLogoImage, null));
        theme.setLogoImage(new Image(Persistence::getAppSkinThemeLogoImage, null));
        // The mutable builder is turned into an immutable Theme, so later setter calls on the
        // builder cannot change the stored theme.
        return theme.copy();
    }

    /**
     * Creates an {@link Operation} to check if a {@code Company} skin should be downloaded for the client application.
     *
     * @param companyCode the code for the {@code Company} the download the skin of.
     * @param lastModifiedDateHook the {@code Hook} to be set with the last modified date of the skin's associated
     *                             {@code Company}.
     * @param shouldDownloadHook the {@code Hook} to be set with whether the {@code AppSkin} should be downloaded.
     * @param errorHook the {@code Hook} to be set with the {@code Error} that occurred when checking if skin updates
     *                  exist.
     *
     * @return the {@code Operation} that was created to check if a {@code Company} skin should be downloaded for the
     * client application.
     */
    private static Operation newCheckSkinLastModifiedDateOperation(String companyCode,
                                                                   Hook<Date> lastModifiedDateHook,
                                                                   Hook<Boolean> shouldDownloadHook,
                                                                   Hook<Throwable> errorHook) {
        return new BlockOperation(() -> {
            // If the update check failed, this step does nothing and leaves shouldDownloadHook
            // null. The download step then sees the existing error first.
            if (errorHook.get() != null) { return; }

            final Date newLastModifiedDate = lastModifiedDateHook.get();
            // A successful check without a date is turned into an error, because the date is both
            // the comparison key and the value later persisted.
            if (newLastModifiedDate == null) {
                errorHook.set(new com.jackfelle.jfkit.data.Error("AppSkin", Integer.MAX_VALUE, "Missing last modified date."));
                return;
            }

            final String oldCompanyCode = AppSkin.getCompanyCode();
            boolean shouldDownload = false;
            Logger.logDebug(AppSkin.class, String.format(Locale.US, "Checking app skin company code. [new = '%s'; old = '%s']", companyCode, oldCompanyCode));
            // A download happens when the code differs from the applied one, when no date is
            // stored, or when the server date is strictly later. An equal date skips the download.
            if ((oldCompanyCode != null) && Utilities.areObjectsEqual(oldCompanyCode, companyCode)) {
                final Date oldLastModifiedDate = AppSkin.getLastModifiedDate();
                Logger.logDebug(AppSkin.class, String.format(Locale.US, "Checking app skin last modified date. [new = '%s'; old = '%s']", DateConverter.unlocalizedISO8601StringFromDate(newLastModifiedDate), DateConverter.unlocalizedISO8601StringFromDate(oldLastModifiedDate)));
                // If the dates are equal, shouldDownload is false, so the same company is not
                // downloaded again.
                shouldDownload = (oldLastModifiedDate == null) || newLastModifiedDate.after(oldLastModifiedDate);
            } else {
                shouldDownload = true;
            }

            shouldDownloadHook.set(shouldDownload);
        });
    }

    /**
     * Creates an {@link Operation} to check if updates exist for a {@code Company} skin that is to be downloaded.
     *
     * @param companyCode the code for the {@code Company} to download the associated skin for.
     * @param lastModifiedDateHook the {@code Hook} to be set with the last modified date of the {@code Company} to
     *                             check updates for its skin.
     * @param errorHook the {@code Hook} to be set with the {@code Error} that occurred when checking if skin updates
     *                  exist.
     *
     * @return the {@code Operation} that was created to check if updates exist for a {@code Company} skin that is to be
     * downloaded.
     */
    private static Operation newCheckSkinUpdatesOperation(String companyCode,
                                                          Hook<Date> lastModifiedDateHook,
                                                          Hook<Throwable> errorHook) {
        // The hook lets the network callbacks reach the operation they must finish, since the
        // lambda cannot refer to the variable being declared.
        final Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
        final AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> {
            Logger.logInfo(AppSkin.class, String.format(Locale.US, "Checking app skin updates. [companyCode = '%s']", companyCode));
            // The third block runs after success or failure, so the asynchronous operation is
            // finished exactly once on either path.
            final Blocks.Completion<Date> completion = new Blocks.Completion<>((lastModifiedDate) -> {
                Logger.logInfo(AppSkin.class, String.format(Locale.US, "App skin updates checked. [lastModifiedDate = '%s']", DateConverter.unlocalizedISO8601StringFromDate(lastModifiedDate)));
                lastModifiedDateHook.set(lastModifiedDate);
            }, (error) -> {
                Logger.logError(AppSkin.class, "Failed to check app skin updates.", error);
                errorHook.set(error);
            }, () -> AsynchronousBlockOperation.finishOperation(operationHook.get()));

            CustomerCoreManager.getSharedInstance().getNetworkInterface().checkSkinUpdates(companyCode, completion);
        });
        // The hook is cleared on completion so the callbacks no longer refer to the finished
        // operation.
        operation.setCompletion(() -> operationHook.set(null));
        operationHook.set(operation);
        return operation;
    }

    /**
     * Creates an {@link Operation} to download and install updates for a {@code Company} skin that is to be downloaded.
     *
     * @param companyCode the code for the {@code Company} to download the skin of.
     * @param lastModifiedDateHook the {@code Hook} that contains the last modified date of the {@code Company} that
     *                             its skin is to be downloaded.
     * @param shouldDownloadHook the {@code Hook} that indicates whether the {@code Company} skin should be downloaded.
     * @param companyHook the {@code Hook} to be set with the {@code Company} created from the downloaded skin data.
     * @param errorHook the {@code Hook} to be set with the {@code Error} that occurred when downloading and installing
     *                  the updates for the {@code Company} that is to be downloaded.
     *
     * @return the {@code Operation} that was created to download and install updates for a {@code Company} skin that is
     * to be downloaded.
     */
    private static Operation newDownloadSkinUpdatesOperation(String companyCode,
                                                             Hook<Date> lastModifiedDateHook,
                                                             Hook<Boolean> shouldDownloadHook,
                                                             Hook<Company> companyHook,
                                                             Hook<Throwable> errorHook) {
        final Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
        // Every exit path must call finishOperation; otherwise the asynchronous operation never
        // completes, and neither the serial queue nor the dependent completion operation moves on.
        final Blocks.FailureBlock failure = (error) -> {
            Logger.logError(AppSkin.class, String.format(Locale.US, "Failed to install app skin updates. [companyCode = '%s']", companyCode), error);
            errorHook.set(error);
            AsynchronousBlockOperation.finishOperation(operationHook.get());
        };
        final Blocks.Block success = () -> {
            Logger.logDebug(AppSkin.class, String.format(Locale.US, "App skin updates installed. [companyCode = '%s']", companyCode));
            AsynchronousBlockOperation.finishOperation(operationHook.get());
        };

        final AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> {
            // An earlier error stops this step without downloading, but it still finishes the
            // operation.
            if (errorHook.get() != null) {
                AsynchronousBlockOperation.finishOperation(operationHook.get());
                return;
            }

            final Boolean shouldDownload = shouldDownloadHook.get();
            // A null value means the date check did not run to completion. It is reported as an
            // error instead of being treated as false.
            if (shouldDownload == null) {
                failure.execute(new com.jackfelle.jfkit.data.Error("AppSkin", Integer.MAX_VALUE, "Missing should download value."));
                return;
            }

            // Skipping counts as success. No data is saved and companyHook stays null, so the
            // caller receives an empty Company.
            if (!shouldDownload) {
                Logger.logDebug(AppSkin.class, String.format(Locale.US, "Skipping app skin updates. [companyCode = '%s']", companyCode));
                success.execute();
                return;
            }

            Logger.logDebug(AppSkin.class, String.format(Locale.US, "Downloading app skin updates. [companyCode = '%s']", companyCode));
            final Blocks.Completion<JSONObject> completion = new Blocks.Completion<>((skinJSONObject) -> {
                final Company company = AppSkin.newCompanyFromJSONObject(skinJSONObject, companyCode);
                companyHook.set(company);

                // Parse the localized strings, if they exist.
                final Map<CountryLanguage, LocalizedStrings> localizedStrings;
                // Without a "session" object, localizedStrings stays null. saveData then empties
                // the in-memory store and stores null in persistence.
                final JSONObject sessionJSONObject = JSON.optJSONObject(skinJSONObject, "session");
                if (sessionJSONObject != null) {
                    localizedStrings = new HashMap<>();

                    // The session's own strings are stored under a default CountryLanguage.
                    // Per-language entries from "translations" are stored beside them under their
                    // own keys.
                    final CountryLanguage defaultCountryLanguage = new CountryLanguage();
                    final LocalizedStrings defaultLocalizedStrings =
                            AppSkin.newLocalizedStringsFromJSONObject(sessionJSONObject, defaultCountryLanguage);
                    if (defaultLocalizedStrings != null) {
                        localizedStrings.put(defaultCountryLanguage, defaultLocalizedStrings);
                    }

                    // This uses getJSONObject, not the opt variant, so "session" is expected to
                    // contain "translations".
                    final JSONObject translationsJSONObject =
                            JSON.getJSONObject(sessionJSONObject, "translations");
                    final Iterator<String> countryLanguageIterator = translationsJSONObject.keys();
                    while (countryLanguageIterator.hasNext()) {
                        final String countryLanguageString = countryLanguageIterator.next();
                        final CountryLanguage countryLanguage =
                                CountryLanguage.newFromCountryLanguageString(countryLanguageString);
                        // Keys that do not parse as a CountryLanguage, and entries that are not
                        // objects, are skipped.
                        if (countryLanguage == null) { continue; }

                        final JSONObject countryLanguageJSONObject =
                                JSON.optJSONObject(translationsJSONObject, countryLanguageString);
                        final LocalizedStrings languageLocalizedStrings =
                                AppSkin.newLocalizedStringsFromJSONObject(countryLanguageJSONObject, countryLanguage);
                        if (languageLocalizedStrings != null) {
                            localizedStrings.put(countryLanguage, languageLocalizedStrings);
                        }
                    }
                } else {
                    localizedStrings = null;
                }

                final Theme theme = AppSkin.newThemeFromJSONObject(skinJSONObject);
                final List<Company> linkedCompanies =
                        AppSkin.newLinkedCompaniesFromJSONArray(JSON.optJSONArray(skinJSONObject, "linkedCompanies"));

                // A shared clone app tolerates one linked company before selection becomes
                // mandatory; any other app requires selection as soon as there is at least one.
                // For example, with two linked companies both apps get true, with one only the
                // non-clone app does, and with none neither does.
                final boolean isSharedCloneApp = AppRoot.isSharedCloneApp();
                final boolean isForcingFavoritesMode =
                        AppFlavor.get().isCompanySelectionForcedFavoritesModeActive();

                final int countToUseToDetermineCompanySelectionMandatory;
                if (isSharedCloneApp) {
                    // In forced favourites mode a clone app clears its favourites unconditionally
                    // here, so the branch below must not clear them a second time.
                    if (isForcingFavoritesMode) {
                        Persistence.clearFavoritedCompanies();
                    }
                    countToUseToDetermineCompanySelectionMandatory = 1;
                } else {
                    countToUseToDetermineCompanySelectionMandatory = 0;
                }

                // Do NOT make the 'companySelectionMandatory' variable 'final'.
                boolean companySelectionMandatory =
                        (linkedCompanies != null) && (linkedCompanies.size() > countToUseToDetermineCompanySelectionMandatory);
                // The linked companies replace the favourites, except in a clone app in forced
                // mode, where they were already cleared above and are only added now.
                if (companySelectionMandatory) {
                    if (!isSharedCloneApp || !isForcingFavoritesMode) {
                        Persistence.clearFavoritedCompanies();
                    }

                    Persistence.addFavoritedCompanies(linkedCompanies);

                    // If the stored default company is among the linked ones, no choice is needed
                    // and selection is not mandatory. This is why the flag is not final.
                    final Company defaultCompany = Persistence.getDefaultCompany();
                    if (defaultCompany != null) {
                        for (Company linkedCompany : linkedCompanies) {
                            if (Utilities.areObjectsEqual(defaultCompany.code, linkedCompany.code)) {
                                companySelectionMandatory = false;
                                break;
                            }
                        }
                    }
                }

                // This uses getBoolean without a default, whereas the chat and queue flags pass
                // TRUE as their default.
                final boolean signUpMandatory = JSON.getBoolean(skinJSONObject, "mandatoryRegistration");
                // The server may return a different company code than the one requested. That
                // returned code is what gets applied and persisted.
                final String appliedCompanyCode = JSON.optString(skinJSONObject, "company", companyCode);
                // The date comes from the hook filled by the check step, so the persisted date
                // matches the one that was compared.
                AppSkin.saveData(appliedCompanyCode, companySelectionMandatory, lastModifiedDateHook.get(), signUpMandatory, theme, localizedStrings);

                // The server is told of the installed skin once there is a customer to tell it as.
                final Customer customer = CustomerCoreManager.getSharedInstance().getCustomer();
                if (customer != null) {
                    CustomerCoreManager.getSharedInstance().getNetworkInterface().notifySkinInstalled(customer.code, customer.webToken, appliedCompanyCode,
                            new Blocks.SimpleCompletion(error -> Logger.logWarning(AppSkin.class, "Failed to notify the installed app skin.", error)));
                }

                success.execute();
            }, failure);

            CustomerCoreManager.getSharedInstance().getNetworkInterface().downloadSkinUpdates(companyCode, completion);
        });
        // A cancelled download is reported through errorHook, so the caller's completion gets an
        // error instead of an empty Company.
        operation.setCompletion(() -> {
            final AsynchronousBlockOperation currentOperation = operationHook.get();
            if ((currentOperation != null) && currentOperation.isCanceled()) {
                errorHook.set(new com.jackfelle.jfkit.data.Error("AppSkin", Integer.MAX_VALUE, "Operation cancelled."));
            }
            operationHook.set(null);
        });
        operationHook.set(operation);
        return operation;
    }

    /**
     * Creates an {@link Operation} to reset all {@code AppSkin} properties to default values.
     *
     * @return the {@code Operation} that was created to reset all {@code AppSkin} properties to default values.
     */
    private static Operation newResetSkinOperation() {
        return new BlockOperation(() -> {
            final String oldCompanyCode = AppSkin.getCompanyCode();
            // Passing null and false resets every field. Each setter notifies only for fields that
            // actually change.
            AppSkin.saveData(null,
                             false,
                             null,
                             false,
                             null,
                             null);
            if (oldCompanyCode != null) {
                Logger.logDebug(AppSkin.class, String.format(Locale.US, "App skin uninstalled. [companyCode = '%s']", oldCompanyCode));
            }
        });
    }

    /**
     * Removes the current skin that is applied to the client application.
     *
     * @param completion the completion handler to be executed once the skin has been removed.
     */
    public static void removeSkin(Blocks.SimpleCompletion completion) {
        // A null completion stays null; otherwise the Company result is dropped and only success
        // or the error is passed on.
        applySkin(null, (completion == null) ? null : new Blocks.Completion<>((ignoredCompany) -> completion.execute(), completion::executeWithError));
    }

    /**
     * Saves the data that is requested to be saved.
     *
     * @param companyCode the code for the {@code Company} to which the {@code AppSkin} should be associated.
     * @param companySelectionMandatory indicates whether the application should require the user to choose a company
     *                                  when <em>not</em> already logged-in.
     * @param lastModifiedDate the last modified date of the {@code Company} to which the {@code AppSkin} is
     *                         associated.
     * @param signUpMandatory indicates whether the application should require the user to sign-up before <em>any</em>
     *                        other user-interaction.
     * @param theme the {@code Theme} of the {@code AppSkin}.
     * @param localizedStrings the {@code Map} of {@link CountryLanguage}s to {@link LocalizedStrings} of the
     *                         {@code AppSkin}'s associated {@code Company}.
     */
    private static synchronized void saveData(String companyCode,
                                              boolean companySelectionMandatory,
                                              Date lastModifiedDate,
                                              boolean signUpMandatory,
                                              Theme theme,
                                              Map<CountryLanguage, LocalizedStrings> localizedStrings) {
        // The setters run in this fixed order under the class lock. The code is set first, so
        // observers of later fields already see the new company.
        AppSkin.setCompanyCode(companyCode);
        AppSkin.setCompanySelectionMandatory(companySelectionMandatory);
        AppSkin.setLastModifiedDate(lastModifiedDate);
        AppSkin.setLocalizedString(localizedStrings);
        AppSkin.setSignUpMandatory(signUpMandatory);
        AppSkin.setTheme(theme);
    }

    /**
     * Saves a JSONObject containing the {@link Map} of {@link CountryLanguage}s and {@link LocalizedStrings} for the
     * {@code AppSkin}'s associated {@code Company} into {@link Persistence}.
     *
     * @param localizedStrings the {@code Map} of {@link CountryLanguage}s and {@link LocalizedStrings} for the
     *                         {@code AppSkin}'s associated {@code Company}.
     */
    private static void saveLocalizedStringsIntoPersistence(Map<CountryLanguage, LocalizedStrings> localizedStrings) {
        // A null map stores null. A non-null map becomes an object keyed by
        // CountryLanguage.toString(), which loadLocalizedStringsFromPersistence reads back with
        // newFromCountryLanguageString.
        final JSONObject localizedStringsJSONObject =
                (localizedStrings == null) ? null :
                        JSON.newJSONObject((it) -> {
                            for (CountryLanguage countryLanguage : localizedStrings.keySet()) {
                                final LocalizedStrings localizedStringsForCountryLanguage =
                                        localizedStrings.get(countryLanguage);
                                if (localizedStringsForCountryLanguage == null) { continue; }

                                final JSONObject localizedStringsForCountryLanguageJSONObject =
                                        JSON.newJSONObject((itIt) -> {
                                            // putOpt leaves out null strings; on reload, optString
                                            // then reads them back as missing.
                                            itIt.putOpt("button", localizedStringsForCountryLanguage.getButtonTitle());
                                            itIt.putOpt("text", localizedStringsForCountryLanguage.getText());
                                            itIt.putOpt("title", localizedStringsForCountryLanguage.getTitle());
                                        });
                                it.putOpt(countryLanguage.toString(), localizedStringsForCountryLanguageJSONObject);
                            }
                        });
        Persistence.setAppSkinLocalizedStrings(localizedStringsJSONObject);
    }

    /**
     * Saves a JSONObject containing the {@code Theme} for the {@code AppRoot} into {@link Persistence}.
     *
     * @param theme the {@code Theme} for the {@code AppRoot}.
     */
    private static void saveThemeIntoPersistence(Theme theme) {
        if (theme == null) {
            Persistence.setAppSkinTheme(null);
            Persistence.setAppSkinThemeBackgroundLogoImage(null);
            Persistence.setAppSkinThemeLogoImage(null);
            return;
        }

        // The colours are stored as integers. getColorFromJSONValue has already turned strings
        // into ints, so the reload can use optInteger.
        final JSONObject themeJSONObject = JSON.newJSONObject((it) -> {
            it.put("backgroundColor", theme.getBackgroundColor());
            it.put("buttonBackgroundColor", theme.getButtonBackgroundColor());
            it.put("buttonTextColor", theme.getButtonTextColor());
            it.put("statusBarBackgroundColor", theme.getStatusBarBackgroundColor());
            it.put("textColor", theme.getTextColor());
            it.put("titleTextColor", theme.getTitleTextColor());
            it.put("topBarBackgroundColor", theme.getTopBarBackgroundColor());
        });
        Persistence.setAppSkinTheme(themeJSONObject);

        final Image backgroundImage = theme.getBackgroundImage();
        // This persists whatever Image.getImage returns, and the reload wraps it again in an
        // Image.
        Persistence.setAppSkinThemeBackgroundLogoImage((backgroundImage == null) ? null : backgroundImage.getImage());

        final Image logoImage = theme.getLogoImage();
        Persistence.setAppSkinThemeLogoImage((logoImage == null) ? null : logoImage.getImage());
    }

    /**
     * Gets the {@link Color} value represented by the {@code Integer} or {@link String} value provided.
     *
     * @param value the {@link Integer} or {@code String} from which to get a {@code Color} value.
     *
     * @return the {@code Color} value represented by {@link Integer} or {@code String} value provided; or {@code null}
     * if the {@code value} provided cannot represent a {@code Color} value.
     */
    private static Integer getColorFromJSONValue(Object value) {
        if (value == null) { return null; }

        // An integer is taken as an already-packed colour. A string goes to Color.parseColor,
        // which accepts forms such as "#RRGGBB" and known colour names.
        final Integer intValue = Utilities.filterByType(value, Integer.class);
        if (intValue != null) { return intValue; }

        final String stringValue = Utilities.filterByType(value, String.class);
        if (stringValue == null) { return null; }

        Integer colorValue = null;
        try {
            colorValue = Color.parseColor(stringValue);
        } catch (IllegalArgumentException exception) {
            Logger.logError(AppSkin.class,
                            String.format(Locale.US, "Failed to parse color string. [string = '%s']", stringValue),
                            exception);
        }

        return colorValue;
    }

    /**
     * Creates a {@link Company} from the {@link JSONObject} containing the skin data for the {@code companyCode}
     * associated to it.
     *
     * @param skinJSONObject the {@code JSONObject} containing the skin data for the {@code companyCode} associated to
     *                       it.
     * @param companyCode the code for the associated {@code Company} represented by the {@code skinJSONObject}.
     *
     * @return a {@code Company} that was created from the {@code skinJSONObject} and {@code companyCode} provided.
     */
    private static Company newCompanyFromJSONObject(JSONObject skinJSONObject, String companyCode) {
        // Returns null when there is no JSON or no code. In that case applySkin's completion
        // substitutes an empty Company.
        if ((skinJSONObject == null) || (companyCode == null)) { return null; }

        final Company company = new Company(companyCode);
        // Chat and queue are allowed unless the skin explicitly sets them to false.
        company.isChatAllowed = JSON.getBoolean(skinJSONObject, "company_chat_allowed", Boolean.TRUE);
        company.name = JSON.optString(skinJSONObject, "company_name");
        company.isQueueAllowed = JSON.getBoolean(skinJSONObject, "company_queue_allowed", Boolean.TRUE);
        return company;
    }

    /**
     * Creates an {@link Image} instance from the image data {@link String} provided.
     *
     * @param imageDataString the {@code String} containing all of the base-64 encoded data for an {@link Image} to be
     *                        created from it; or {@code null}.
     *
     * @return the {@code Image} created from the {@code imageDataString} provided; or {@code null} if the
     * {@code imageDataString} provided does <em>NOT</em> contain any image data.
     */
    private static Image newImageFromJSONString(String imageDataString) {
        if (Strings.isNullOrEmptyString(imageDataString)) { return null; }

        // The decoded bytes are turned into a bitmap lazily through the Image loader. Bytes that
        // are not an image surface only when the image is requested.
        final byte[] imageData = Base64.decode(imageDataString, Base64.DEFAULT);
        return (imageData == null) ? null :
                new Image(() -> BitmapFactory.decodeByteArray(imageData, 0, imageData.length), null);
    }

    /**
     * Creates a {@link List} of {@link Company} instances from the {@link JSONArray} containing the data for the
     * array of linked {@code Company}s.
     *
     * @param linkedCompaniesJSONArray the {@link JSONArray} containing the data for the array of linked {@code
     *                                 Company}s.
     *
     * @return the {@code List} of {@code Company}s created from the array of {@code Company} data
     * {@code JSONObject}s that were decoded.
     */
    private static List<Company> newLinkedCompaniesFromJSONArray(JSONArray linkedCompaniesJSONArray) {
        // A missing array gives null, not an empty list, and the caller treats null as "no linked
        // companies".
        if (linkedCompaniesJSONArray == null) { return null; }

        final List<Company> linkedCompanyList = new ArrayList<>();
        for (int index = 0, length = linkedCompaniesJSONArray.length(); index < length; index += 1) {
            final JSONObject linkedCompanyJSONObject =
                    JSON.optJSONObject(linkedCompaniesJSONArray, index);
            // Entries that Company.decodeNetworkData rejects are dropped, so the list can be
            // shorter than the array.
            final Company linkedCompany = Company.decodeNetworkData(linkedCompanyJSONObject);
            if (linkedCompany != null) {
                linkedCompanyList.add(linkedCompany);
            }
        }
        return linkedCompanyList;
    }

    /**
     * Creates a {@link LocalizedStrings} from the {@link JSONObject} containing the localized strings data for the
     * associated {@link CountryLanguage}.
     *
     * @param localizedStringsJSONObject the {@code JSONObject} containing the localized strings data specified by the
     *                                   {@link CountryLanguage} it is associated with.
     * @param countryLanguage the {@code CountryLanguage} associated to the {@code localizedStringsJSONObject}.
     *
     * @return the {@code LocalizedStrings} instance that was created from the {@code localizedStringsJSONObject} and
     * {@code countryLanguage} provided.
     */
    private static LocalizedStrings newLocalizedStringsFromJSONObject(JSONObject localizedStringsJSONObject, CountryLanguage countryLanguage) {
        // A missing object gives null, and callers then leave that language out of the map.
        if (localizedStringsJSONObject == null) { return null; }

        final MutableLocalizedStrings localizedStrings = new MutableLocalizedStrings(countryLanguage);
        localizedStrings.setButtonTitle(JSON.optString(localizedStringsJSONObject, "button"));
        localizedStrings.setText(JSON.optString(localizedStringsJSONObject, "text"));
        localizedStrings.setTitle(JSON.optString(localizedStringsJSONObject, "title"));
        // The builder is turned into an immutable LocalizedStrings before it is stored.
        return localizedStrings.copy();
    }

    /**
     * Creates an {@link Theme} instance from the skin data {@link JSONObject} instance provided that represents the
     * theme attributes for an associated {@code Company}.
     *
     * @param skinJSONObject the {@code JSONObject} that contains the {@code Theme}'s attributes; or {@code null}.
     *
     * @return the {@code Theme} created from the {@code skinJSONObject} provided; or {@code null} if the
     * {@code skinJSONObject} provided is {@code null}.
     */
    private static Theme newThemeFromJSONObject(JSONObject skinJSONObject) {
        // A null skin gives a null theme. Missing "attributes" or "resources" still give a theme
        // with those fields null.
        if (skinJSONObject == null) { return null; }

        final MutableTheme theme = new MutableTheme();

        final JSONObject attributesJSONObject = JSON.optJSONObject(skinJSONObject, "attributes");
        if (attributesJSONObject != null) {
            theme.setBackgroundColor(AppSkin.getColorFromJSONValue(JSON.opt(attributesJSONObject, "backgroundColor")));
            theme.setButtonBackgroundColor(AppSkin.getColorFromJSONValue(JSON.opt(attributesJSONObject, "buttonBackgroundColor")));
            theme.setButtonTextColor(AppSkin.getColorFromJSONValue(JSON.opt(attributesJSONObject, "buttonTextColor")));
            theme.setStatusBarBackgroundColor(AppSkin.getColorFromJSONValue(JSON.opt(attributesJSONObject, "statusBarBackgroundColor")));
            theme.setTextColor(AppSkin.getColorFromJSONValue(JSON.opt(attributesJSONObject, "textColor")));
            theme.setTitleTextColor(AppSkin.getColorFromJSONValue(JSON.opt(attributesJSONObject, "titleTextColor")));
            theme.setTopBarBackgroundColor(AppSkin.getColorFromJSONValue(JSON.opt(attributesJSONObject, "topBarBackgroundColor")));
        }

        final JSONObject resourcesJSONObject = JSON.optJSONObject(skinJSONObject, "resources");
        if (resourcesJSONObject != null) {
            theme.setBackgroundImage(AppSkin.newImageFromJSONString(JSON.optString(resourcesJSONObject, "background")));
            theme.setLogoImage(AppSkin.newImageFromJSONString(JSON.optString(resourcesJSONObject, "logo")));
        }

        return theme.copy();
    }

    /**
     * Receives updates related to the {@code AppSkin} singleton.
     */
    public interface Observer {

        /**
         * Executed when the associated {@code Company} code for the {@code AppSkin} singleton changes.
         *
         * @param companyCode the code for the {@code Company} to which the {@code AppSkin} singleton is to be
         *                    associated.
         * @param previousCompanyCode the previous code for the {@code Company} to which the {@code AppSkin} singleton
         *                            was associated.
         */
        void onAppSkinCompanyCodeChanged(String companyCode, String previousCompanyCode);

        /**
         * Executed when whether the application requires the user to choose a company when <em>not</em> already logged-in changes.
         *
         * @param companySelectionMandatory indicates whether the application requires the user to choose a company when
         *                                  <em>not</em> already logged-in.
         */
        void onAppSkinCompanySelectionMandatoryChanged(boolean companySelectionMandatory);

        /**
         * Executed when the last modified date of the {@code AppSkin}'s associated {@code Company} changes.
         *
         * @param lastModifiedDate the new last modified date of the {@code AppSkin}'s associated {@code Company}.
         * @param previousLastModifiedDate the previous last modified date of the {@code AppSkin}'s associated
         *                                 {@code Company}.
         */
        void onAppSkinLastModifiedDateChanged(Date lastModifiedDate, Date previousLastModifiedDate);

        /**
         * Executed when the {@code Map} of {@link CountryLanguage} to {@link LocalizedStrings} changes.
         *
         * @param localizedStrings the new {@code Map} of {@link CountryLanguage} to {@link LocalizedStrings}.
         * @param previousLocalizedStrings the previous {@code Map} of {@link CountryLanguage} to {@link
         *                                 LocalizedStrings}.
         */
        void onAppSkinLocalizedStringsChanged(Map<CountryLanguage, LocalizedStrings> localizedStrings,
                                              Map<CountryLanguage, LocalizedStrings> previousLocalizedStrings);

        /**
         * Executed when whether the application requires the user to sign-up before <em>any</em> other user-interaction
         * changes.
         *
         * @param signUpMandatory indicates whether the application requires the user to sign-up before <em>any</em>
         *                        other user-interaction.
         */
        void onAppSkinSignUpMandatoryChanged(boolean signUpMandatory);

        /**
         * Executed when the {@code AppSkin}'s {@code Theme} changes.
         *
         * @param theme the new {@code Theme} for the {@code AppSkin}.
         * @param previousTheme the previous {@code Theme} for the {@code AppSkin}.
         */
        void onAppSkinThemeChanged(Theme theme, Theme previousTheme);

    }

    /**
     * Provides a base class for {@code Observer} implementations to inherit from for receiving updates related to the
     * {@code AppSkin}.
     *
     * <p>The methods of this base implementation class do nothing so that inheriting classes can conform to
     * {@code Observer} to receive updates related to the {@code AppSkin} without having to implement <em>all</em> of
     * its methods.</p>
     *
     * @param <T> the type of the observed object.
     */
    public static abstract class BaseObserver<T>
           extends com.jackfelle.jfkit.utilities.BaseObserver<T>
        implements Observer {

        /**
         * Creates a new {@code AppSkin.BaseObserver} associated with {@code observed}.
         *
         * @param observed the object for which the new {@code Observer} created is associated.
         */
        public BaseObserver(T observed) { super(observed); }

        /** {@inheritDoc} */
        @Override
        public void onAppSkinCompanyCodeChanged(String companyCode, String previousCompanyCode) { }

        /** {@inheritDoc} */
        @Override
        public void onAppSkinCompanySelectionMandatoryChanged(boolean companySelectionMandatory) { }

        /** {@inheritDoc} */
        @Override
        public void onAppSkinLastModifiedDateChanged(Date lastModifiedDate, Date previousLastModifiedDate) { }

        /** {@inheritDoc} */
        @Override
        public void onAppSkinLocalizedStringsChanged(Map<CountryLanguage, LocalizedStrings> localizedStrings,
                                                     Map<CountryLanguage, LocalizedStrings> previousLocalizedStrings) { }

        /** {@inheritDoc} */
        @Override
        public void onAppSkinSignUpMandatoryChanged(boolean signUpMandatory) { }

        /** {@inheritDoc} */
        @Override
        public void onAppSkinThemeChanged(Theme theme, Theme previousTheme) { }

    }

    /**
     * Represents a mutable {@code LocalizedStrings}.
     *
     * <p>This class is intended to be used to create an <em>immutable</em> {@link LocalizedStrings} instance via the
     * method {@link LocalizedStrings#copy()}.</p>
     */
    public static class MutableLocalizedStrings
              extends LocalizedStrings {

        /**
         * Sets the title to use for the property {@link #getButtonTitle()}.
         *
         * @param buttonTitle the title to use for the corresponding {@link #getButtonTitle()} property.
         */
        public void setButtonTitle(String buttonTitle) { this._buttonTitle = buttonTitle; }

        /**
         * Sets the {@code CountryLanguage} to use for the property {@link #getLanguage()}.
         *
         * @param language the {@code CountryLanguage} to use for the corresponding {@link #getLanguage()} property.
         */
        public void setLanguage(CountryLanguage language) { this._language = language; }

        /**
         * Sets the text to use for the property {@link #getText()}.
         *
         * @param text the text to use for the corresponding {@link #getText()} property.
         */
        public void setText(String text) { this._text = text; }

        /**
         * Sets the title to use for the property {@link #getTitle()}.
         *
         * @param title the title to use for the corresponding {@link #getTitle()} property.
         */
        public void setTitle(String title) { this._title = title; }

        /**
         * Creates a new empty {@code AppSkin.MutableLocalizedStrings} for the {@code language} specified.
         *
         * @param language the {@code CountryLanguage} to use when creating the new empty
         *                 {@code AppSkin.MutableLocalizedStrings}.
         */
        public MutableLocalizedStrings(CountryLanguage language) { super(language); }

        /**
         * Creates a new {@code AppSkin.MutableLocalizedStrings} with the attributes specified.
         *
         * @param language the {@code CountryLanguage} for the new {@code AppSkin.MutableLocalizedStrings}.
         * @param buttonTitle the associated value for the {@link #getButtonTitle()} property.
         * @param text the associated value for the {@link #getText()} property.
         * @param title the associated value for the {@link #getTitle()} property.
         */
        public MutableLocalizedStrings(CountryLanguage language, String buttonTitle, String text, String title) {
            // The value constructor lets the builder start prefilled.
            super(language, buttonTitle, text, title);
        }

        /**
         * Creates and returns an <em>immutable</em> {@link LocalizedStrings} instance for the {@code MutableLocalizedStrings}.
         *
         * @return the newly created {@code LocalizedStrings} instance.
         */
        @Override
        public LocalizedStrings copy() {
            // The language is passed to the constructor because copyProperties copies only the
            // three strings, not the language.
            final LocalizedStrings copy = new LocalizedStrings(this.getLanguage());
            LocalizedStrings.copyProperties(this, copy);
            return copy;
        }

    }

    /**
     * Contains localized strings for a {@link CountryLanguage}.
     */
    public static class LocalizedStrings
                    extends AppObject
                 implements MutableCopying {

        /**
         * Contains the text to be shown on a button.
         */
        protected String _buttonTitle;

        /**
         * Contains the code for the country and language to which the values of this {@code LocalizedStrings} are
         * localized.
         */
        protected CountryLanguage _language;

        /**
         * Contains a description for something.
         */
        protected String _text;

        /**
         * Contains the title for something.
         */
        protected String _title;

        /**
         * Gets the text to be shown on a button.
         *
         * @return the text to be shown on a button.
         */
        public String getButtonTitle() { return this._buttonTitle; }

        /**
         * Gets the code for the country and language to which the values of this {@code LocalizedStrings} are
         * localized.
         *
         * @return the code for the country and language to which the values of this {@code LocalizedStrings} are
         * localized.
         */
        public CountryLanguage getLanguage() { return this._language; }

        /**
         * Gets a description for something.
         *
         * @return a description for something.
         */
        public String getText() { return this._text; }

        /**
         * Gets the title for something.
         *
         * @return the title for something.
         */
        public String getTitle() { return this._title; }

        /**
         * Creates a new {@link LocalizedStrings} for the {@code language} specified.
         *
         * @param language the {@code CountryLanguage} of the new {@link LocalizedStrings}.
         */
        protected LocalizedStrings(CountryLanguage language) {
            // The values are stored directly in the protected fields; the public class exposes no
            // setters, so only the Mutable subclass changes them.
            super(false);

            this._language = language;
        }

        /**
         * Creates a new {@link LocalizedStrings} for the {@code language} specified.
         *
         * @param buttonTitle the text to be shown on a button.
         * @param language the {@code CountryLanguage} of the new {@link LocalizedStrings}.
         * @param text a description for something.
         * @param title the title for something.
         */
        public LocalizedStrings(CountryLanguage language, String buttonTitle, String text, String title) {
            this(language);

            this._buttonTitle = buttonTitle;
            this._text = text;
            this._title = title;
        }

        /**
         * Generates a hash code for the {@code LocalizedStrings}.
         *
         * @return the generated hash code.
         */
        @Override
        public int hashCode() {
            // The sum of the field hashes is consistent with equals, which compares the same four
            // fields.
            return Utilities.hashCode(this.getButtonTitle()) +
                   Utilities.hashCode(this.getLanguage()) +
                   Utilities.hashCode(this.getText()) +
                   Utilities.hashCode(this.getTitle());
        }

        /**
         * Tests the {@code LocalizedStrings} object for equality with the provided object.
         *
         * @param object the object to be tested for equality with the {@code LocalizedStrings}.
         *
         * @return {@code true} if the objects match in value; otherwise {@code false}.
         */
        @Override
        public boolean equals(Object object) {
            // Any subclass, including the mutable one, can compare equal to an immutable instance
            // with the same values.
            if (!(object instanceof LocalizedStrings)) { return false; }
            if (this == object) { return true; }

            final LocalizedStrings localizedStrings = (LocalizedStrings) object;
            if (!Utilities.areObjectsEqual(this.getButtonTitle(), localizedStrings.getButtonTitle())) { return false; }
            if (!Utilities.areObjectsEqual(this.getLanguage(), localizedStrings.getLanguage())) { return false; }
            if (!Utilities.areObjectsEqual(this.getText(), localizedStrings.getText())) { return false; }

            return Utilities.areObjectsEqual(this.getTitle(), localizedStrings.getTitle());
        }

        /**
         * Copies the property values of the {@code source} {@code LocalizedStrings} to the {@code target}
         * {@code LocalizedStrings}.
         *
         * @param source the source {@code LocalizedStrings} from which to copy its property values.
         * @param target the target {@code LocalizedStrings} to which to copy the property values of the
         *               {@code source}.
         */
        protected static void copyProperties(LocalizedStrings source, LocalizedStrings target) {
            // The language is not copied; both copy paths set it through the constructor first.
            target._buttonTitle = source._buttonTitle;
            target._text = source._text;
            target._title = source._title;
        }

        /** {@inheritDoc} */
        @Override
        public MutableLocalizedStrings mutableCopy() {
            // The result is a fresh builder, so changing it never alters this instance.
            final MutableLocalizedStrings mutableCopy = new MutableLocalizedStrings(this.getLanguage());
            copyProperties(this, mutableCopy);
            return mutableCopy;
        }

        /** {@inheritDoc} */
        @Override
        public LocalizedStrings copy() {
            // Since the current instance of 'LocalizedStrings' is actually 'immutable', just return 'this'.
            return this;
        }

    }

    /**
     * Represents a mutable {@code Theme}.
     *
     * <p>This class is intended to be used to create an <em>immutable</em> {@link Theme} instance via the
     * method {@link Theme#copy()}.</p>
     */
    public static class MutableTheme
              extends Theme {

        /**
         * Sets the {@code Color} to use for the property {@link #getBackgroundColor()}.
         *
         * @param backgroundColor the {@code Color} to use for the corresponding {@link #getBackgroundColor()}
         *                        property.
         */
        public void setBackgroundColor(Integer backgroundColor) { this._backgroundColor = backgroundColor; }

        /**
         * Sets the {@code Color} to use for the property {@link #getButtonBackgroundColor()}.
         *
         * @param buttonBackgroundColor the {@code Color} to use for the corresponding {@link
         *                              #getButtonBackgroundColor()} property.
         */
        public void setButtonBackgroundColor(Integer buttonBackgroundColor) { this._buttonBackgroundColor = buttonBackgroundColor; }

        /**
         * Sets the {@code Color} to use for the property {@link #getButtonTextColor()}.
         *
         * @param buttonTextColor the {@code Color} to use for the corresponding {@link #getButtonTextColor()} property.
         */
        public void setButtonTextColor(Integer buttonTextColor) { this._buttonTextColor = buttonTextColor; }

        /**
         * Sets the {@code Color} to use for the property {@link #getStatusBarBackgroundColor()}.
         *
         * @param statusBarBackgroundColor the {@code Color} to use for the corresponding {@link
         *                                 #getStatusBarBackgroundColor()} property.
         */
        public void setStatusBarBackgroundColor(Integer statusBarBackgroundColor) { this._statusBarBackgroundColor = statusBarBackgroundColor; }

        /**
         * Sets the {@code Color} to use for the property {@link #getTextColor()}.
         *
         * @param textColor the {@code Color} to use for the corresponding {@link #getTextColor()} property.
         */
        public void setTextColor(Integer textColor) { this._textColor = textColor; }

        /**
         * Sets the {@code Color} to use for the property {@link #getTitleTextColor()}.
         *
         * @param titleTextColor the {@code Color} to use for the corresponding {@link #getTitleTextColor()} property.
         */
        public void setTitleTextColor(Integer titleTextColor) { this._titleTextColor = titleTextColor; }

        /**
         * Sets the {@code Color} to use for the property {@link #getTopBarBackgroundColor()}.
         *
         * @param topBarBackgroundColor the {@code Color} to use for the corresponding {@link
         *                              #getTopBarBackgroundColor()} property.
         */
        public void setTopBarBackgroundColor(Integer topBarBackgroundColor) { this._topBarBackgroundColor = topBarBackgroundColor; }

        /**
         * Sets the {@code Image} to use for the property {@link #getBackgroundImage()}.
         *
         * @param backgroundImage the {@code Image} to use for the corresponding {@link #getBackgroundImage()}
         *                        property.
         */
        public void setBackgroundImage(Image backgroundImage) { this._backgroundImage = backgroundImage; }

        /**
         * Sets the {@code Image} to use for the property {@link #getLogoImage()}.
         *
         * @param logoImage the {@code Image} to use for the corresponding {@link #getLogoImage()} property.
         */
        public void setLogoImage(Image logoImage) { this._logoImage = logoImage; }

        /**
         * Creates a new empty {@code AppSkin.MutableTheme}.
         */
        public MutableTheme() { super(); }

        /**
         * Creates a new {@code AppSkin.MutableTheme} with the {@code Color}s and {@code Image}s specified.
         *
         * @param backgroundColor the {@code Color} associated to the {@link #getBackgroundColor()} property.
         * @param buttonBackgroundColor the {@code Color} associated to the {@link #getButtonBackgroundColor()} property.
         * @param buttonTextColor the {@code Color} associated to the {@link #getButtonTextColor()} property.
         * @param statusBarBackgroundColor the {@code Color} associated to the {@link #getStatusBarBackgroundColor()}
         *                                 property.
         * @param textColor the {@code Color} associated to the {@link #getTextColor()} property.
         * @param titleTextColor the {@code Color} associated to the {@link #getTitleTextColor()} property.
         * @param topBarBackgroundColor the {@code Color} associated to the {@link #getTopBarBackgroundColor()} property.
         * @param backgroundImage the {@code Image} associated to the {@link #getBackgroundImage()} property.
         * @param logoImage the {@code Image} associated to the {@link #getLogoImage()} property.
         */
        public MutableTheme(Integer backgroundColor,
                            Integer buttonBackgroundColor,
                            Integer buttonTextColor,
                            Integer statusBarBackgroundColor,
                            Integer textColor,
                            Integer titleTextColor,
                            Integer topBarBackgroundColor,
                            Image backgroundImage,
                            Image logoImage) {
            super(backgroundColor, buttonBackgroundColor, buttonTextColor, statusBarBackgroundColor, textColor, titleTextColor, topBarBackgroundColor, backgroundImage, logoImage);
        }

        /**
         * Creates and returns an <em>immutable</em> {@link Theme} instance for the {@code MutableTheme}.
         *
         * @return the newly created {@code Theme} instance.
         */
        @Override
        public Theme copy() {
            // All nine fields are copied by copyProperties, so an empty Theme is a complete
            // target. The images are shared by reference, not duplicated.
            final Theme copy = new Theme();
            Theme.copyProperties(this, copy);
            return copy;
        }

    }

    /**
     * Represents the theme for the client application.
     */
    public static class Theme
                    extends AppObject
                 implements MutableCopying {

        /**
         * Contains the {@code Color} associated with the application's background.
         */
        protected Integer _backgroundColor;

        /**
         * Contains the image associated with the application's background.
         */
        protected Image _backgroundImage;

        /**
         * Contains the {@code Color} associated with any button's background.
         */
        protected Integer _buttonBackgroundColor;

        /**
         * Contains the {@code Color} associated with any button's text.
         */
        protected Integer _buttonTextColor;

        /**
         * Contains the {@code Image} associated with the application's logo.
         */
        protected Image _logoImage;

        /**
         * Contains the {@code Color} associated with the status bar's background.
         */
        protected Integer _statusBarBackgroundColor;

        /**
         * Contains the {@code Color} associated with any body text.
         */
        protected Integer _textColor;

        /**
         * Contains the {@code Color} associated with all title text.
         */
        protected Integer _titleTextColor;

        /**
         * Contains the {@code Color} associated with the background of the navigation bars positioned at the top of
         * screens.
         */
        protected Integer _topBarBackgroundColor;

        /**
         * Gets the {@code Color} associated with the application's background.
         *
         * @return the {@code Color} associated with the application's background.
         */
        public Integer getBackgroundColor() { return this._backgroundColor; }

        /**
         * Gets the {@code Color} associated with any button's background.
         *
         * @return the {@code Color} associated with any button's background.
         */
        public Integer getButtonBackgroundColor() { return this._buttonBackgroundColor; }

        /**
         * Gets the {@code Color} associated with any button's text.
         *
         * @return the {@code Color} associated with any button's text.
         */
        public Integer getButtonTextColor() { return this._buttonTextColor; }

        /**
         * Gets the {@code Color} associated with the status bar's background.
         *
         * @return the {@code Color} associated with the status bar's background.
         */
        public Integer getStatusBarBackgroundColor() { return this._statusBarBackgroundColor; }

        /**
         * Gets the {@code Color} associated with any body text.
         *
         * @return the {@code Color} associated with any body text.
         */
        public Integer getTextColor() { return this._textColor; }

        /**
         * Gets the {@code Color} associated with all title text.
         *
         * @return the {@code Color} associated with all title text.
         */
        public Integer getTitleTextColor() { return this._titleTextColor; }

        /**
         * Gets the {@code Color} associated with the background of the navigation bars positioned at the top of
         * screens.
         *
         * @return the {@code Color} associated with the background of the navigation bars positioned at the top of
         * screens.
         */
        public Integer getTopBarBackgroundColor() { return this._topBarBackgroundColor; }

        /**
         * Gets the {@code Image} associated with the application's background.
         *
         * @return the {@code Image} associated with the application's background.
         */
        public Image getBackgroundImage() { return this._backgroundImage; }

        /**
         * Gets the {@code Image} associated with the application's logo.
         *
         * @return the {@code Image} associated with the application's logo.
         */
        public Image getLogoImage() { return this._logoImage; }

        /**
         * Creates a new empty {@code AppSkin.Theme}.
         */
        protected Theme() { super(false); }

        /**
         * Creates a new {@code AppSkin.Theme}.
         *
         * @param backgroundColor the {@code Color} associated to the {@link #getBackgroundColor()} property.
         * @param buttonBackgroundColor the {@code Color} associated to the {@link #getButtonBackgroundColor()} property.
         * @param buttonTextColor the {@code Color} associated to the {@link #getButtonTextColor()} property.
         * @param statusBarBackgroundColor the {@code Color} associated to the {@link #getStatusBarBackgroundColor()}
         *                                 property.
         * @param textColor the {@code Color} associated to the {@link #getTextColor()} property.
         * @param titleTextColor the {@code Color} associated to the {@link #getTitleTextColor()} property.
         * @param topBarBackgroundColor the {@code Color} associated to the {@link #getTopBarBackgroundColor()} property.
         * @param backgroundImage the {@code Image} associated to the {@link #getBackgroundImage()} property.
         * @param logoImage the {@code Image} associated to the {@link #getLogoImage()} property.
         */
        public Theme(Integer backgroundColor,
                     Integer buttonBackgroundColor,
                     Integer buttonTextColor,
                     Integer statusBarBackgroundColor,
                     Integer textColor,
                     Integer titleTextColor,
                     Integer topBarBackgroundColor,
                     Image backgroundImage,
                     Image logoImage) {
            // The value constructor delegates to the protected empty constructor, which calls
            // super(false).
            this();

            this._backgroundColor = backgroundColor;
            this._buttonBackgroundColor = buttonBackgroundColor;
            this._buttonTextColor = buttonTextColor;
            this._statusBarBackgroundColor = statusBarBackgroundColor;
            this._textColor = textColor;
            this._titleTextColor = titleTextColor;
            this._topBarBackgroundColor = topBarBackgroundColor;
            this._backgroundImage = backgroundImage;
            this._logoImage = logoImage;
        }

        /**
         * Generates a hash code for the {@code AppSkin.Theme}.
         *
         * @return the generated hash code.
         */
        @Override
        public int hashCode() {
            // This covers the same nine fields as equals, with images hashed through Image's own
            // hashCode.
            return Utilities.hashCode(this.getBackgroundColor()) +
                   Utilities.hashCode(this.getButtonBackgroundColor()) +
                   Utilities.hashCode(this.getButtonTextColor()) +
                   Utilities.hashCode(this.getStatusBarBackgroundColor()) +
                   Utilities.hashCode(this.getTextColor()) +
                   Utilities.hashCode(this.getTitleTextColor()) +
                   Utilities.hashCode(this.getTopBarBackgroundColor()) +
                   Utilities.hashCode(this.getBackgroundImage()) +
                   Utilities.hashCode(this.getLogoImage());
        }

        /**
         * Tests the {@code AppSkin.Theme} object for equality with the provided object.
         *
         * @param object the object to be tested for equality with the {@code AppSkin.Theme}.
         *
         * @return {@code true} if the objects match in value; otherwise {@code false}.
         */
        @Override
        public boolean equals(Object object) {
            if (object == this) { return true; }

            // filterByType accepts any Theme, including a MutableTheme, so builders and immutable
            // themes with equal values compare equal.
            final Theme theme = Utilities.filterByType(object, Theme.class);
            if (theme == null) { return false; }

            if (!Utilities.areObjectsEqual(this.getBackgroundColor(), theme.getBackgroundColor())) { return false; }
            if (!Utilities.areObjectsEqual(this.getButtonBackgroundColor(), theme.getButtonBackgroundColor())) { return false; }
            if (!Utilities.areObjectsEqual(this.getButtonTextColor(), theme.getButtonTextColor())) { return false; }
            if (!Utilities.areObjectsEqual(this.getStatusBarBackgroundColor(), theme.getStatusBarBackgroundColor())) { return false; }
            if (!Utilities.areObjectsEqual(this.getTextColor(), theme.getTextColor())) { return false; }
            if (!Utilities.areObjectsEqual(this.getTitleTextColor(), theme.getTitleTextColor())) { return false; }
            if (!Utilities.areObjectsEqual(this.getTopBarBackgroundColor(), theme.getTopBarBackgroundColor())) { return false; }
            if (!Utilities.areObjectsEqual(this.getBackgroundImage(), theme.getBackgroundImage())) { return false; }

            return Utilities.areObjectsEqual(this.getLogoImage(), theme.getLogoImage());
        }

        /**
         * Copies the property values of the {@code source} {@code Theme} to the {@code target} {@code Theme}.
         *
         * @param source the source {@code Theme} from which to copy its property values.
         * @param target the target {@code Theme} to which to copy the property values of the {@code source}.
         */
        protected static void copyProperties(Theme source, Theme target) {
            target._backgroundColor = source._backgroundColor;
            target._buttonBackgroundColor = source._buttonBackgroundColor;
            target._buttonTextColor = source._buttonTextColor;
            target._statusBarBackgroundColor = source._statusBarBackgroundColor;
            target._textColor = source._textColor;
            target._titleTextColor = source._titleTextColor;
            target._topBarBackgroundColor = source._topBarBackgroundColor;
            // The images are shared by reference between source and target.
            target._backgroundImage = source._backgroundImage;
            target._logoImage = source._logoImage;
        }

        /** {@inheritDoc} */
        @Override
        public MutableTheme mutableCopy() {
            // The result is a new builder, so edits to it do not reach this instance.
            final MutableTheme mutableCopy = new MutableTheme();
            copyProperties(this, mutableCopy);
            return mutableCopy;
        }

        /** {@inheritDoc} */
        @Override
        public Theme copy() {
            // Since the current instance of 'Theme' is actually 'immutable', just return 'this'.
            return this;
        }

    }

}
