// Stand-in for the outside library ML Kit barcode scanning (com.google.mlkit:barcode-scanning, 16.x API): a
// barcode found in an image by the zxing-based scanner of this folder.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {

    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_QR_CODE = 256;

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;

    private final String rawValue;
    private final Rect boundingBox;
    private final int valueType;
    private final UrlBookmark url;

    Barcode(String rawValue, Rect boundingBox, int valueType, UrlBookmark url) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
        this.valueType = valueType;
        this.url = url;
    }

    /**
     * The box around the points zxing locates the code by (for a QR code, the centres of its finder patterns),
     * in the upright image; null when there are none.
     */
    public Rect getBoundingBox() {
        // Unlike ML Kit, whose box encloses the whole code, this box can fall inside the code's
        // edges, since the points it is built from lie within the code.
        return boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getValueType() {
        return valueType;
    }

    /**
     * The URL when getValueType() is TYPE_URL, else null.
     */
    public UrlBookmark getUrl() {
        return url;
    }

    public static class UrlBookmark {

        private final String url;

        UrlBookmark(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
