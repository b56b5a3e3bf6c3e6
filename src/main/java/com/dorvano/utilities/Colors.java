package com.dorvano.utilities;

import android.graphics.Color;
import android.os.Build;

import androidx.core.graphics.ColorUtils;

import java.util.regex.Pattern;

/**
 * This class provides operations for color manipulations.
 */
public abstract class Colors {

    /**
     * Creates a color from the given hexadecimal color string.
     *
     * @param hexString hexadecimal color string, with or without the leading "#".
     * @return the color int represented by the given hexadecimal color string, or null if the string is null.
     *
     * @see #getHexStringFromColor(Integer)
     */
    public static Integer getColorFromHexString(String hexString) {

        // Color.parseColor throws IllegalArgumentException on an unknown color, so only a null
        // string yields null; a missing "#" is added first, so "FF0000" and "#FF0000" give the
        // same color.
        return (hexString != null)
            ? Color.parseColor(hexString.startsWith("#") ? hexString : ("#" + hexString))
            : null;
    }

    /**
     * Returns the hexadecimal code for the given color.
     *
     * @param color the color to get hex value from it.
     * @return the hexadecimal color string, or null if the color is null or the result is not a valid hex color.
     *
     * @see #getColorFromHexString(String)
     */
    public static String getHexStringFromColor(Integer color) {

        if (color == null) {
            return null;
        }

        String hexColor = Integer.toHexString(color);

        // Integer.toHexString drops leading zeros, so only colors with a nonzero alpha byte exceed
        // six digits; stripping two digits turns "ff00ff00" into "00ff00".
        if (hexColor.length() > 6) {
            hexColor = hexColor.substring(2);
        }

        if (!hexColor.startsWith("#")) {
            hexColor = "#" + hexColor;
        }

        // A color with zero alpha and a small RGB value gives fewer than six digits, such as "#ff"
        // for 0x000000FF, which fails the pattern and returns null.
        return hexColorValidator.isValid(hexColor) ? hexColor : null;
    }

    /** Determines whether the given color is a dark one. */
    public static boolean isDarkColor(int color) {

        boolean isDark;

        // Color::luminance is only available from API level 24, so older versions use ColorUtils.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // SDK_INT 24
            // Colors with luminance of exactly 0.5 count as light; both branches use the same
            // threshold so results match across API levels.
            isDark = (ColorUtils.calculateLuminance(color) < .5d);
        } else {
            isDark = (Color.luminance(color) < .5d);
        }

        return isDark;
    }

    /** Determines whether the given color is a light one. */
    public static boolean isLightColor(int color) {

        // Use isDarkColor.
        return (!isDarkColor(color));
    }

    /**
     * Makes the given color a differentially darker one.
     *
     * @param color the color.
     * @param factor how much darker the specified color should be (greather than 0 for darker colors and lower than zero for lighter colors).
     *
     * @return the derived (differentially darker) color.
     *
     * @see #makeLighter(int, float)
     */
    public static int makeDarker(int color, float factor) {

        int newColor;

        final float[] hsvFactor = new float[3];
        Color.colorToHSV(color, hsvFactor);
        // The value component is a fraction from 0 to 1; clamping at 0 keeps a large factor from
        // producing a negative value. With value 0.3 and factor 0.5 the result is black at 0.
        hsvFactor[2] = Math.max(0, hsvFactor[2] - factor);
        newColor = Color.HSVToColor(hsvFactor);

        return newColor;
    }

    /**
     * Makes the given color a differentially lighter one.
     *
     * @param color the color.
     * @param factor how much lighter the specified color should be (greather than 0 for lighter colors and lower than zero for darker colors).
     *
     * @return the derived (differentially lighter) color.
     *
     * @see #makeDarker(int, float)
     */
    public static int makeLighter(int color, float factor) {

        int newColor;

        final float[] hsvFactor = new float[3];
        Color.colorToHSV(color, hsvFactor);
        // Clamped at 1 for the same reason; value 0.8 plus factor 0.5 becomes 1.0.
        hsvFactor[2] = Math.min(1, hsvFactor[2] + factor);
        newColor = Color.HSVToColor(hsvFactor);

        return newColor;
    }

    /**
     * Sets the brightness (of the HSV color value) for the given color.
     *
     * @param rgbColor the color to set brightness to it.
     * @param brightnessValue the value to set as brightness.
     *
     * @return rgbColor (color), but with the specified brightness.
     */
    public static int setBrightness(int rgbColor, float brightnessValue) {

        int resultColor;

        final float[] hsvAdjustedFactors = new float[3];
        Color.colorToHSV(rgbColor, hsvAdjustedFactors);
        // The value is not clamped here, so callers must pass a brightness between 0 and 1.
        hsvAdjustedFactors[2] = brightnessValue;
        resultColor = Color.HSVToColor(hsvAdjustedFactors);

        return resultColor;
    }

    /** Cached instance of the hex color validator used by {@link #getHexStringFromColor(Integer)}. */
    private static final HexColorValidator hexColorValidator = new HexColorValidator();

    /**
     * The hexadecimal color string validator.
     */
    private static class HexColorValidator {

        /** Compiled pattern to test against for every hexadecimal color string. */
        private final Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

        /** Determines whether the given hexadecimal color string is valid. */
        public boolean isValid(String hexColorString) {
            // Only "#" followed by exactly three or six hex digits matches; an alpha channel
            // (eight digits) never passes.
            return pattern.matcher(hexColorString).matches();
        }
    }
}
