/*
 * Runs ML Kit barcode detection on images and reports a decoded value only once it has been read
 * enough times, so a single misread is never passed on. Each scanImage call starts an asynchronous
 * detection task whose listeners call back into the caller's Delegate. A per-value hit count is
 * kept across calls in a shared map guarded by its own lock, and reset clears it.
 */
package com.dorvano.client.utilities;

import android.graphics.Rect;

import com.dorvano.roots.AppObject;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner extends AppObject {
    /**
     * Number of reads a value needs, counted across all images since the last report or reset.
     */
    private static final int THRESHOLD = 5;
    private final Map<String, Integer> scannedBarcodes;
    private final com.google.mlkit.vision.barcode.BarcodeScanner scanner;

    /**
     * Builds a scanner that looks for every barcode format ML Kit supports.
     */
    public static BarcodeScanner newScannerWithDefaultOptions() {
        final BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();
        builder.setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS);
        return new BarcodeScanner(builder.build());
    }

    public BarcodeScanner(BarcodeScannerOptions options) {
        scannedBarcodes = new HashMap<>();
        scanner = BarcodeScanning.getClient(options);
    }

    public void reset() {
        synchronized (scannedBarcodes) {
            scannedBarcodes.clear();
        }
    }

    public void scanImage(InputImage inputImage, Delegate delegate) {
        final Map<String, Integer> scannedBarcodes = this.scannedBarcodes;
        final Task<List<Barcode>> task = scanner.process(inputImage);
        // onCompleted is registered for success and failure alike, so the delegate gets it for
        // every image.
        task.addOnCompleteListener(task1 -> delegate.onCompleted());
        task.addOnFailureListener(delegate::onError);
        task.addOnSuccessListener(barcodes -> {
            if (barcodes.isEmpty()) {
                return;
            }
            for (Barcode barcode : barcodes) {
                Rect boundingBox = barcode.getBoundingBox();
                // Barcodes with no bounding box, or whose box the delegate rejects, are ignored
                // and not counted.
                if (boundingBox != null && delegate.checkBoundingBox(boundingBox)) {
                    final String value = barcode.getRawValue();
                    if (value == null) {
                        continue;
                    }
                    // A value is reported only after it has been seen THRESHOLD times.
                    synchronized (scannedBarcodes) {
                        // Example: a value already counted 4 times gets count 5 here and reaches
                        // THRESHOLD. Every count is then cleared, other values' included, and the
                        // value is reported. At a previous count of 3 it would instead be stored
                        // as 4 and the loop would go on.
                        final Integer previousCount = Utilities.replaceIfNull(scannedBarcodes.get(value), 0);
                        final int count = previousCount + 1;
                        if (count < THRESHOLD) {
                            scannedBarcodes.put(value, count);
                            continue;
                        }
                        scannedBarcodes.clear();
                    }
                    delegate.onBarcodeFound(value);
                    // At most one value is reported per image; the rest of this result is not
                    // counted.
                    break;
                }
            }
        });
    }

    public interface Delegate {
        void onBarcodeFound(String data);

        /**
         * By default every box is accepted.
         */
        @SuppressWarnings("SameReturnValue")
        default boolean checkBoundingBox(Rect rect) { return true; }

        default void onCompleted() {
        }

        default void onError(Exception e) {
        }
    }
}
