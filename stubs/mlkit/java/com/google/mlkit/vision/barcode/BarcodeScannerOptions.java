// Stand-in for the outside library ML Kit barcode scanning (com.google.mlkit:barcode-scanning, 16.x API): the
// barcode formats a scanner looks for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    private final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    /**
     * Barcode.FORMAT_* flags; Barcode.FORMAT_ALL_FORMATS (0) for all.
     */
    int getFormats() {
        return formats;
    }

    public static class Builder {

        private int formats = Barcode.FORMAT_ALL_FORMATS;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            int value = format;
            for (int other : moreFormats) {
                value |= other;
            }
            formats = value;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
