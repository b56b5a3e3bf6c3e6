package com.evvivo.tracker;

/**
 * Enumeration to define the SMART availability status .
 * The different status types ara <br>
 * - <b>IndeterminateQueryFailed</b> The SDK could not determine whether SMART is available to the device or not<br>
 * - <b>CheckingQueryOngoing</b> The SDK is currently checking whether the device provides SMART<br>
 * - <b>Unsupported</b> The device does not support SMART. <i>Platform-assisted tracking is not going to be turned on</i>.<br>
 * - <b>SupportedUpdateRequired</b> The device supports SMART, but the SDK couldn't verify if the application supports it. <i>Platform-assisted tracking is not going to be turned on</i>.<br>
 * - <b>Supported</b> The device supports SMART. <i>Platform-assisted tracking can be turned on.</i>
 */
public enum SmartAvailability {
    /**
     * Order and names differ from the enum's own documentation; each constant matches one
     * documented status.
     */
    INDETERMINATE_QUERY_FAILED,
    CHECKING_QUERY_ONGOING,
    UNSUPPORTED,
    /**
     * In this state and in UNSUPPORTED, platform-assisted tracking is not turned on.
     */
    SUPPORTED_UPDATE_REQUIRED,
    SUPPORTED
}
