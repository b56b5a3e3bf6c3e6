/*
 * Holds the string keys for persisted entries, and PersistenceStorage itself uses VERSION to stamp
 * a new store. Nested groups hold the names that some of the same entries carry under the layouts
 * labelled V0, V3 and V5, all below the current PersistenceStorage.VERSION of 6. Only the stored
 * string locates data, not the field name, so changing a value makes entries saved under the old
 * string unreachable. The class and its groups are abstract and package-private, and they hold
 * constants only.
 */
package com.dorvano.persistence;

import com.dorvano.roots.AppRoot;

abstract class PersistenceKeys {

    /**
     * Current keys are lower case with underscores, and related entries share a dotted group
     * prefix such as "app_skin." or "expert.". A few, such as "arcore_enabled", have no prefix.
     */
    static final String COMPANY_SELECTION_MANDATORY = "company_selection_mandatory";
    static final String CUSTOMER_SIGN_UP_MANDATORY = "customer_sign_up_mandatory";
    static final String EXPERT_MODE_ACTIVE = "expert_mode_active";

    static final String APP_SKIN_COMPANY_CODE = "app_skin.company_code";
    static final String APP_SKIN_INSTALLED_NOTIFICATION_NEEDED = "app_skin.installed_notification_needed";
    static final String APP_SKIN_LAST_MODIFIED_DATE = "app_skin.last_modified_date";
    static final String APP_SKIN_LOCALIZED_STRINGS = "app_skin.localized_strings";
    static final String APP_SKIN_THEME = "app_skin.theme";
    /**
     * The two theme image keys extend the APP_SKIN_THEME string with a further dotted part, so
     * their names nest under it.
     */
    static final String APP_SKIN_THEME_BACKGROUND_LOGO_IMAGE = "app_skin.theme.background_logo_image";
    static final String APP_SKIN_THEME_LOGO_IMAGE = "app_skin.theme.logo_image";

    static final String CUSTOMER_LAST_VALIDATED_SESSION_CODE = "customer_last_validated_session_code";
    static final String CUSTOMERS = "customers";
    static final String DEFAULT_COMPANY = "default_company";
    static final String DEFAULT_CUSTOMER = "default_customer";
    static final String DEFAULT_EXPERT = "default_expert";
    static final String FAVORITED_COMPANIES = "favorited_companies";
    static final String HISTORY = "history";

    static final String LAST_LAUNCH_APP_VERSION = "last_launch_app_version";

    static final String SERVICE_AGREEMENT = "service_agreement";

    /**
     * PersistenceStorage stores its layout number under this key and sets it to 6 when it creates
     * an empty store.
     */
    static final String VERSION = "version";

    static final String WORKFLOWS_JWT_TOKEN = "workflows_jwt_token";
    static final String WORKFLOWS_OFFLINE_COUNT = "workflows_offline_count";

    static final String SETTINGS_ARCORE_ENABLED = "arcore_enabled";
    static final String SETTINGS_MEDIA_PRIVACY_ALLOWED = "settings.media_privacy_allowed";
    static final String SETTINGS_SERVER_HOST = "settings.server_host";
    static final String SETTINGS_SERVER_HOST_EXPIRATION_DATE = "settings.server_host_expiration_date";

    static final String DEFERRED_DEEP_LINK_FIREBASE_DYNAMIC_LINK_DATA_FETCHED = "firebase_dynamic_link_data_fetched";
    static final String DEFERRED_DEEP_LINK_PLAY_STORE_INSTALL_REFERRER_DATA_FETCHED = "install_referrer_data_fetched";

    /**
     * This string does not follow the constant's name ("last_session_codes" rather than assistance
     * records). The string is what reads and writes match on.
     */
    static final String EXPERT_ASSISTANCE_RECORDS = "expert.last_session_codes";
    static final String EXPERT_CHAT_CHANNELS_SYNCING_STATUS = "expert.chat_channels.syncing_status";
    static final String EXPERT_CUSTOMER_INVITATION_PLATFORM = "expert.customer_invitation.platform";
    static final String EXPERT_CUSTOMER_INVITATION_EXPIRATION = "expert.customer_invitation.expiration";
    static final String EXPERT_CUSTOMER_INVITATION_VISIBILITY = "expert.customer_invitation.visibility";
    static final String EXPERT_CUSTOMER_INVITATION_PHONE_PREFIX = "expert.customer_invitation.phone_prefix";

    /**
     * V0 names are capitalized words with no prefix. For example, the customer list sits under
     * "Users" here and under "customers" in the current keys.
     */
    static abstract class V0 {

        static final String CUSTOMERS = "Users";
        static final String DEFAULT_CUSTOMER = "CurrentUser";
        static final String FAVORITED_COMPANIES = "Companies";
        static final String HISTORY = "HistoryItems";
        static final String SERVICE_AGREEMENT = "Privacy";

    }

    /**
     * V5 mixes camel-case and underscore names. The two image values carry ".png" themselves,
     * unlike the names passed to ImagesStore, which appends it.
     */
    static abstract class V5 {

        static final String APP_SKIN = "app_skin";

        static final String APP_SKIN_COMPANY_CODE = "companyCode";
        static final String APP_SKIN_INSTALLED_NOTIFICATION_NEEDED = "app_skin_installed_notification_needed";
        static final String APP_SKIN_LAST_MODIFIED_DATE = "lastModifiedDate";
        static final String APP_SKIN_LOCALIZED_STRINGS = "app_skin_localized_strings";
        static final String APP_SKIN_THEME_IMAGES_FOLDER = "CustomLayout";
        static final String APP_SKIN_THEME = "attributes";
        static final String APP_SKIN_THEME_BACKGROUND_LOGO_IMAGE = "BackgroundLogo.png";
        static final String APP_SKIN_THEME_LOGO_IMAGE = "Logo.png";

        static final String COMPANY_SELECTION_MANDATORY = "mandatoryCompanySelection";
        static final String CUSTOMER_SIGN_UP_MANDATORY = "customer_registration_mandatory";

    }

    static abstract class V3 {

        /**
         * Computed once, when V3 is first used, so AppRoot.getSharedAppID must be able to answer
         * by then. Every V3 key starts with this value.
         */
        private static final String PREFIX = AppRoot.getSharedAppID() + ".persistenceManager.";
        /**
         * Most V3 keys sit under this longer prefix. CUSTOMERS, for example, becomes
         * <appID>.persistenceManager.userInfo.users.
         */
        private static final String USER_INFO_PREFIX = PREFIX + "userInfo.";

        static final String APP_SKIN = USER_INFO_PREFIX + "customLayout";
        static final String APP_SKIN_INSTALLED_NOTIFICATION_NEEDED = USER_INFO_PREFIX + "notifySkinAppInstalled";
        static final String APP_SKIN_LOCALIZED_STRINGS = USER_INFO_PREFIX + "session_code_settings";

        static final String COMPANY_SELECTION_MANDATORY = USER_INFO_PREFIX + "mandatoryCompanySelection";
        static final String CUSTOMER_LAST_VALIDATED_SESSION_CODE = USER_INFO_PREFIX + "customerLastValidatedSessionCode";
        static final String CUSTOMER_SIGN_UP_MANDATORY = USER_INFO_PREFIX + "mandatoryRegistration";

        static final String CUSTOMERS = USER_INFO_PREFIX + "users";
        static final String DEFAULT_COMPANY = USER_INFO_PREFIX + "defaultCompany";
        static final String DEFAULT_CUSTOMER = USER_INFO_PREFIX + "currentUser";
        static final String DEFAULT_EXPERT = USER_INFO_PREFIX + "currentOperator";
        static final String FAVORITED_COMPANIES = USER_INFO_PREFIX + "favoritedCompanies";
        static final String HISTORY = USER_INFO_PREFIX + "historyItems";

        static final String LAST_LAUNCH_APP_VERSION = USER_INFO_PREFIX + "lastLaunchAppVersion";

        static final String SERVICE_AGREEMENT = USER_INFO_PREFIX + "privacy";

        static final String SETTINGS_MEDIA_PRIVACY_ALLOWED = USER_INFO_PREFIX + "privacyAllowed";
        static final String SETTINGS_SERVER_HOST = USER_INFO_PREFIX + "customServer";
        static final String SETTINGS_SERVER_HOST_EXPIRATION_DATE = USER_INFO_PREFIX + "customServerExpiryDate";

        static final String VERSION = USER_INFO_PREFIX + "version";

        static final String DEFERRED_DEEP_LINK_PLAY_STORE_INSTALL_REFERRER_DATA_FETCHED = USER_INFO_PREFIX + "installReferrerDataFetched";

        static final String EXPERT_MODE_ACTIVE = USER_INFO_PREFIX + "operatorMode";
        /**
         * Unlike its neighbours, this key uses PREFIX alone, which gives
         * <appID>.persistenceManager.recent_sessions_codes with no userInfo part.
         */
        static final String EXPERT_ASSISTANCE_RECORDS = PREFIX + "recent_sessions_codes";
        static final String EXPERT_CHAT_CHANNELS_SYNCING_STATUS = USER_INFO_PREFIX + "operatorChatChannels";
        static final String EXPERT_CUSTOMER_INVITATION_PLATFORM = USER_INFO_PREFIX + "customerInvitation.platform";
        static final String EXPERT_CUSTOMER_INVITATION_EXPIRATION = USER_INFO_PREFIX + "customerInvitation.expiration";
        static final String EXPERT_CUSTOMER_INVITATION_VISIBILITY = USER_INFO_PREFIX + "customerInvitation.visibility";
        static final String EXPERT_CUSTOMER_INVITATION_PHONE_PREFIX = USER_INFO_PREFIX + "customerInvitation.phonePrefix";

    }

}
