/*
 * Six constants naming assistance features, with no data or behavior.
 */
package com.dorvano.assistance;

public enum Feature {
    NONE,
    AUGMENTED_REALITY,
    BARCODE_SCANNING,
    FREEZE,
    PHOTO_SHARING,
    SCREEN_SHARING
}
