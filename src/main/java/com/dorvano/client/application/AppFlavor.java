/*
 * Holds one process-wide Implementation, chosen statically, that answers the app's feature and
 * configuration questions; callers reach it through get(). Implementation supplies defaults that
 * subclasses may override. CloneImplementation turns on the clone-specific flags and lets a string
 * replace the about URI. The three final expert-mode checks all derive from getExpertMode, so
 * subclasses can change the mode but not how it is interpreted.
 */
package com.dorvano.client.application;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import com.dorvano.client.layout.fragments.customer.CustomerAssistanceFeedbackFragment;
import com.dorvano.network.utilities.URIs;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.Device;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.data.Strings;

import java.util.Locale;

public final class AppFlavor {

    /* Constants */

    private static final Implementation IMPLEMENTATION = new AppFlavorImplementation();

    /* Enumerations */

    public enum ChatMessagePolicy {
        COLLECT,
        HANDLE,
        IGNORE
    }

    public enum ExpertMode {
        DISABLED,
        NATIVE_ONLY,
        WEB_ONLY,
        WEB_AND_NATIVE
    }

    public enum HomeType {
        DEFAULT,
        SESSION_CODE,
        WEB
    }

    /* Nested Types */

    public static abstract class Implementation {

        /**
         * Minimum version passed to Device.isChromeInstalled when deciding whether web expert mode
         * is available.
         */
        private static final int TRUSTED_WEB_ACTIVITY_CHROME_MIN_VERSION = 72;

        public Implementation() {

        }

        public abstract String getCompanyCode();

        public ChatMessagePolicy getChatMessagePolicy() {
            return ChatMessagePolicy.HANDLE;
        }

        public ExpertMode getExpertMode() {
            return ExpertMode.WEB_AND_NATIVE;
        }

        public Uri getAboutURI() {
            Locale locale = Locale.getDefault();
            // Locale.US keeps the formatting itself locale-neutral. With the default locale en_US
            // the path is about/en/US; a locale with no country yields about/en/ with a trailing
            // slash.
            String path = String.format(Locale.US, "about/%s/%s", locale.getLanguage(), locale.getCountry());

            return URIs.buildURI(URIs.URI_DEFAULT_SERVER_PRODUCTION, "fecli", path);
        }

        public Uri getHelpURI() {
            Locale locale = Locale.getDefault();
            String path = String.format(Locale.US, "help/%s/%s", locale.getLanguage(), locale.getCountry());

            return URIs.buildURI(URIs.URI_DEFAULT_SERVER_PRODUCTION, "fecli", path);
        }

        public HomeType getHomeType() {
            return HomeType.DEFAULT;
        }

        public abstract String getEvvivoLicenseKey();

        public boolean isCloneApp() {
            return false;
        }

        public boolean isCompanySelectionEnabled() {
            return true;
        }

        public boolean isCompanySelectionForcedFavoritesModeActive() {
            return false;
        }

        public boolean isIdentityScanningEnabled() {
            return true;
        }

        public boolean isIdentitySignUpEnabled() {
            return !Smartglasses.IS_FOCUSABLE_MODE_ACTIVE;
        }

        public boolean isIdentitySharingEnabled() {
            return true;
        }

        public boolean isWebSocketSupportEnabled() {
            return true;
        }

        public boolean isUSBCameraSupportEnabled() {
            return true;
        }

        /**
         * Example: WEB_ONLY on a device where the browser check fails gives false, because native
         * mode is not allowed and web mode is unavailable.
         */
        public final boolean isExpertModeEnabled() {
            return getExpertMode() != ExpertMode.DISABLED && (isNativeExpertModeEnabled() || isWebExpertModeEnabled());
        }

        public final boolean isNativeExpertModeEnabled() {
            ExpertMode expertMode = getExpertMode();

            return expertMode == ExpertMode.NATIVE_ONLY || expertMode == ExpertMode.WEB_AND_NATIVE;
        }

        public final boolean isWebExpertModeEnabled() {
            ExpertMode expertMode = getExpertMode();

            // Web mode also requires the browser check to pass, so the same flavor can give
            // different answers on different devices.
            return (expertMode == ExpertMode.WEB_ONLY || expertMode == ExpertMode.WEB_AND_NATIVE)
                    && Device.isChromeInstalled(AppRoot.getSharedContext(), TRUSTED_WEB_ACTIVITY_CHROME_MIN_VERSION);
        }

        public Typeface getFont(Context context) {
            return null;
        }

        public CustomerAssistanceFeedbackFragment newCustomerAssistanceFeedbackFragment() {
            // Generic fragment. Override to return a custom feedback fragment.
            return new CustomerAssistanceFeedbackFragment();
        }

        public WebConfiguration getWebConfiguration() {
            return null;
        }
    }

    /**
     * Base for clone flavors: it reports itself as a clone and forces favorites mode in company
     * selection, while subclasses still supply the company code, licence key and about string.
     */
    public static abstract class CloneImplementation extends Implementation {

        public CloneImplementation() {
            super();
        }

        @Override
        public boolean isCloneApp() {
            return true;
        }

        @Override
        public boolean isCompanySelectionForcedFavoritesModeActive() {
            return true;
        }

        @Override
        public Uri getAboutURI() {
            String aboutURIString = this.getAboutURIString();

            // An empty about string falls back to the locale-based default URI from
            // Implementation.
            return Strings.isEmptyString(aboutURIString) ? super.getAboutURI() : Uri.parse(aboutURIString);
        }

        public abstract String getAboutURIString();
    }

    /**
     * Settings for a web home; getWebConfiguration returns null unless a flavor overrides it.
     */
    public static abstract class WebConfiguration {

        public abstract Uri getURI();

        public abstract boolean isCacheEnabled();

        public abstract boolean isFullScreen();
    }

    /* Methods */

    public static Implementation get() {
        // Always returns the same instance, created when the class is initialised.
        return IMPLEMENTATION;
    }
}
