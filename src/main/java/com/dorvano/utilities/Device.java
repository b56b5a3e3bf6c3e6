package com.dorvano.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorvano.client.R;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Locale;
import java.util.UUID;

/**
 * This class provides operations and information about the mobile device.
 */
public abstract class Device {
    public static final String MANUFACTURER;
    public static final String MODEL;
    public static final String NAME;

    static {
        String manufacturer = Build.MANUFACTURER;

        String model;
        String modelString = Build.MODEL;

        // When the model string already begins with the manufacturer, it is not repeated;
        // otherwise "Acme" and "X1" become "Acme X1".
        if (modelString.startsWith(manufacturer)) {
            model = modelString;
        } else {
            model = String.format(Locale.getDefault(), "%s %s", manufacturer, modelString);
        }

        // Each field is trimmed and null is replaced with an empty string, so these constants are
        // never null.
        MANUFACTURER = ((String) Utilities.replaceIfNull(manufacturer, "")).trim();
        MODEL = ((String) Utilities.replaceIfNull(modelString, "")).trim();
        NAME = ((String) Utilities.replaceIfNull(model, "")).trim();
    }

    /** A unique identifier for the device. */
    public static final String UNIQUE_ID = UUID.randomUUID().toString();

    /** Returns the number of CPU cores for the device. */
    public static int getCPUCoresCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Returns the total size of the RAM.
     *
     * @return the RAM size in bytes.
     */
    public static long getRAMSize(Context context) {

        long size;

        ActivityManager manager = Utilities.filterByType(context.getSystemService(Context.ACTIVITY_SERVICE),
                ActivityManager.class);

        if (manager == null) {
            // The JVM heap size is used only as a fallback when the activity service is
            // unavailable; it is far smaller than device RAM.
            size = Runtime.getRuntime().totalMemory();
        } else {

            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);

            size = info.totalMem;
        }

        return size;
    }

    /** Determines whether the device is tablet or not. */
    public static boolean isTablet(Context context) {

        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    // Chrome operations.

    /** Determines whether the Chrome browser is installed on the user device. */
    public static boolean isChromeInstalled(Context context) {

        // Use `isChromeInstalled(Context, Integer)`.
        return isChromeInstalled(context,  null);
    }

    /**
     * Determines whether the Chrome browser supporting or superior to the given version is installed on the user device.
     *
     * @param minMajorVersion if nonnull, then the Chrome version should be >= this specified value. Use `null` to ignore this check.
     */
    public static boolean isChromeInstalled(Context context, Integer minMajorVersion) {

        ApplicationInfo applicationInfo = getChromeApplicationInfo(context);

        if (applicationInfo == null) {
            Logger.logDebug(Device.class, "Chrome application is not installed.");
            return false;
        }

        // An installed but disabled Chrome counts as not installed.
        if (!applicationInfo.enabled) {
            Logger.logDebug(Device.class, "Chrome application is not enabled.");
            return false;
        }

        PackageInfo packageInfo = getChromePackageInfo(context);

        if (packageInfo == null) {
            Logger.logDebug(Device.class, "Chrome package is not installed.");
            return false;
        }

        if (minMajorVersion != null) {

            final String chromeVersion = packageInfo.versionName;

            // Chrome version contains multiple dots. Parse only the major version.
            // Example: 60.0.3112.105 where 60 is the major version.
            final int dotIndex = chromeVersion.indexOf(".");
            final String chromeMajorVersion = (dotIndex >= 0)
                    ? chromeVersion.substring(0, dotIndex)
                    : chromeVersion;

            // The version check runs only when a minimum is given, so a null minimum accepts any
            // installed version.
            if (!checkChromeMajorVersion(chromeMajorVersion, minMajorVersion)) {

                final String template = "Chrome is installed but this version is not supported. [required = '%s'; installed = '%s']";
                final String message = String.format(Locale.US, template, minMajorVersion, chromeVersion);
                Logger.logDebug(Device.class, message);

                return false;
            }
        }

        Logger.logDebug(Device.class, "Chrome is installed and enabled.");
        return true;
    }

    /** Determines whether the given major chrome version is supported (>= minSDKVersion). */
    private static boolean checkChromeMajorVersion(String majorVersion, int minSDKVersion) {

        boolean isVersionSupported;

        try {
            int majorVersionNumber = Integer.parseInt(majorVersion);
            isVersionSupported = majorVersionNumber >= minSDKVersion;
        } catch (NumberFormatException exception) {

            Logger.logDebug(Device.class, "Failed to retrieve chrome version: parsing error.", exception);

            isVersionSupported = false;
        }

        return isVersionSupported;
    }

    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";

    /** Returns Chrome application information. */
    private static ApplicationInfo getChromeApplicationInfo(Context context) {

        ApplicationInfo info;

        try {
            // Flags 0 request only basic info; NameNotFoundException means the package is absent
            // and maps to null.
            info = context.getPackageManager().getApplicationInfo(CHROME_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException exception) {

            Logger.logDebug(Device.class, "Failed to retrieve chrome info: application not found.", exception);

            info = null;
        }

        return info;
    }

    /** Returns Chrome package information. */
    private static PackageInfo getChromePackageInfo(Context context) {

        PackageInfo info;

        try {
            info = context.getPackageManager().getPackageInfo(CHROME_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException exception) {

            Logger.logDebug(Device.class, "Failed to retrieve chrome info: package not found.", exception);

            info = null;
        }

        return info;
    }

}
