package com.evvivo.common.util;

import java.util.Locale;
import java.util.Objects;

/**
 * Defines an extent with minimum and maximum float limit.
 */
public final class ExtentF {
    /**
     * No check that min is not above max; the two values are stored exactly as given.
     */
    private float min;
    private float max;

    /**
     * Constructor for extent, specifying maximum and minimum allowed float value.
     *
     * @param min minimum allowed value
     * @param max maximum allowed value
     */
    public ExtentF(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof ExtentF) {
            ExtentF that = (ExtentF) obj;
            // Uses float == comparison, so NaN never equals itself and 0.0f equals -0.0f, while
            // hashCode boxes both values and treats them the other way round.
            return this.min == that.min && this.max == that.max;
        }
        return false;
    }

    /**
     * @return the maximum allowed value
     */
    public float getMax() {
        return max;
    }

    /**
     * @return the minimum allowed value
     */
    public float getMin() {
        return min;
    }

    @Override
    public int hashCode() {
        return Objects.hash(min, max);
    }

    @Override
    public String toString() {
        // Formatting follows the default locale, so the decimal separator can be a comma, e.g.
        // "[min=0,500000, max=1,000000]".
        return String.format(Locale.getDefault(), "[min=%f, max=%f]", min, max);
    }
}
