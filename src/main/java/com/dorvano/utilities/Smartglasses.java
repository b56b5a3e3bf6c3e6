/*
 * Works out once, when the class loads, which known smart-glasses model the app is running on,
 * from the normalized manufacturer and model strings. It then derives a fixed set of capability
 * flags from that device. Every value is a static final, so callers only read the constants and
 * nothing changes while the process runs.
 */
package com.dorvano.utilities;

import android.os.Build;

import java.util.Locale;

/**
 * Identifies the smart glasses the app runs on, from Build.MANUFACTURER and Build.MODEL, and the
 * flags derived from them. On any other device every flag is false.
 */
public final class Smartglasses {

    /* Devices */

    public static final int NONE = 0;
    /**
     * Identifiers returned by detectDevice; NONE means no known glasses, and every flag checks
     * against it.
     */
    public static final int ALMER_ARC = 1;
    public static final int ALMER_ARC_V1 = 2;
    public static final int ALMER_ARC_V2 = 3;
    public static final int EPSON_BOIC400 = 4;
    public static final int REALWEAR = 5;
    public static final int VUZIX_BLADE2 = 6;

    public static final int CURRENT_DEVICE;

    /* Flags */

    /**
     * The app runs on smart glasses.
     */
    public static final boolean IS_SUPPORT_ACTIVE;

    /**
     * The glasses understand WearML voice commands.
     */
    public static final boolean IS_WEARML_READY;

    /**
     * The screens are driven by focus (buttons, voice) rather than by touch.
     */
    public static final boolean IS_FOCUSABLE_MODE_ACTIVE;

    /**
     * The glasses have no touch input at all.
     */
    public static final boolean IS_TOUCHLESS_MODE_ACTIVE;

    /**
     * The display is see-through, so the camera image is not shown behind the drawings.
     */
    public static final boolean IS_SEETHROUGH_MODE_ENABLED;

    public static final boolean IS_PORTRAIT_MODE_ACTIVE;
    public static final boolean IS_AR_READY;
    public static final boolean IS_BARCODE_SCANNING_SUPPORTED;
    public static final boolean IS_TORCH_SUPPORTED;
    public static final boolean IS_ZOOM_SUPPORTED;

    static {
        // Both strings are normalized before matching, so differences in case, spacing,
        // underscores and hyphens do not matter.
        final String manufacturer = normalize(Build.MANUFACTURER);
        final String model = normalize(Build.MODEL);

        CURRENT_DEVICE = detectDevice(manufacturer, model);

        // The order matters: later flags read IS_SUPPORT_ACTIVE and IS_WEARML_READY, so those two
        // must be assigned first.
        IS_SUPPORT_ACTIVE = (CURRENT_DEVICE != NONE);
        IS_WEARML_READY = (CURRENT_DEVICE == REALWEAR);
        // True only for REALWEAR and VUZIX_BLADE2.
        IS_TOUCHLESS_MODE_ACTIVE = IS_WEARML_READY || (CURRENT_DEVICE == VUZIX_BLADE2);
        IS_FOCUSABLE_MODE_ACTIVE = IS_SUPPORT_ACTIVE;
        // True only for EPSON_BOIC400 and VUZIX_BLADE2.
        IS_SEETHROUGH_MODE_ENABLED = (CURRENT_DEVICE == EPSON_BOIC400) || (CURRENT_DEVICE == VUZIX_BLADE2);
        IS_PORTRAIT_MODE_ACTIVE = false;
        IS_AR_READY = false;
        IS_BARCODE_SCANNING_SUPPORTED = IS_SUPPORT_ACTIVE;
        // True only for REALWEAR, since IS_WEARML_READY holds only for that device.
        IS_TORCH_SUPPORTED = IS_WEARML_READY;
        IS_ZOOM_SUPPORTED = IS_SUPPORT_ACTIVE;
    }

    private Smartglasses() {
    }

    private static String normalize(String string) {
        // Null becomes an empty string, which matches no device; for example, " Model X-1_A "
        // becomes "modelx1a".
        return (string == null) ? "" : string.trim().toLowerCase(Locale.US).replaceAll("[\\s_-]+", "");
    }

    private static int detectDevice(String manufacturer, String model) {
        // Once the manufacturer matches here, the other branches are never tried; the "v2" test
        // comes before "v1", and a model containing neither version nor "arc" gives NONE.
        if (manufacturer.contains("almer")) {
            if (model.contains("v2")) { return ALMER_ARC_V2; }
            if (model.contains("v1")) { return ALMER_ARC_V1; }
            return model.contains("arc") ? ALMER_ARC : NONE;
        }

        if (manufacturer.contains("epson") && model.contains("boic400")) {
            return EPSON_BOIC400;
        }

        // REALWEAR is chosen from the manufacturer alone, whatever the model is.
        if (manufacturer.contains("realwear")) {
            return REALWEAR;
        }

        if (manufacturer.contains("vuzix") && model.contains("blade2")) {
            return VUZIX_BLADE2;
        }

        return NONE;
    }
}
