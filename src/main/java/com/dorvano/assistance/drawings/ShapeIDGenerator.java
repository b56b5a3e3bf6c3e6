package com.dorvano.assistance.drawings;

import com.dorvano.utilities.Device;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates drawing shape IDs and provides access to special-case IDs.
 */
public final class ShapeIDGenerator
{
    /** The unique ID to use for all shapes created while drawing blink shapes. */
    public static final String BLINK_SHAPE_ID = newShapeID("BLINK");

    /** The unique ID to use for all shapes created while drawing live pointer shapes. */
    public static final String LIVEPOINTER_SHAPE_ID = newShapeID("LIVEPOINTER");

    /** The unique ID to use for all shapes created while drawing mark shapes. */
    public static final String MARK_SHAPE_ID = newShapeID("MARK");

    /**
     * Counter for generated IDs; starts at 1 and is shared across threads, so concurrent calls
     * never reuse a suffix. The fixed BLINK, LIVEPOINTER and MARK IDs are built from words, so
     * they cannot collide with these numeric suffixes.
     */
    private static final AtomicLong SUFFIX = new AtomicLong(1);

    /**
     * Generates new shape IDs.
     *
     * @return - Newly generated shape ID.
     */
    public static String newShapeID()
    {
        return newShapeID(String.valueOf(SUFFIX.getAndIncrement()));
    }

    /**
     * Generates new shape IDs.
     *
     * @return - Newly generated shape ID.
     */
    private static String newShapeID(String suffix)
    {
        // Produces "<device id><suffix>", for example a device ID followed by "<7>", so IDs stay
        // distinct across devices that share drawings.
        return String.format(Locale.US, "%s<%s>", Device.UNIQUE_ID, suffix); // $NON-NLS$
    }
}
