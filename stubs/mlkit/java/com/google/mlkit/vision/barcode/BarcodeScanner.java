// Stand-in for the outside library ML Kit barcode scanning (com.google.mlkit:barcode-scanning, 16.x API): a
// barcode scanner client; this folder's one decodes with zxing (com.google.zxing:core).
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Unlike ML Kit's BarcodeScanner, this one has no close().
 */
public interface BarcodeScanner {

    Task<List<Barcode>> process(InputImage image);
}
