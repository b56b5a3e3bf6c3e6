// Stand-in for the outside library ML Kit barcode scanning (com.google.mlkit:barcode-scanning, 16.x API),
// whose detector is a native library: this client decodes the image's luminance with zxing
// (com.google.zxing:core) instead, in the calling thread, and hands the barcodes found on as a gms Task.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Unlike ML Kit, which keeps to the formats asked for, only the QR flag counts here: with
        // it only QR codes are read, and without it every zxing format is tried.
        if ((options.getFormats() & Barcode.FORMAT_QR_CODE) != 0) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        return image -> {
            try {
                return Tasks.forResult(scan(image, hints));
            } catch (RuntimeException e) {
                return Tasks.<List<Barcode>>forException(e);
            }
        };
    }

    private static List<Barcode> scan(InputImage image, Map<DecodeHintType, Object> hints) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(), image.getWidth(), image.getHeight(),
                                                                       0, 0, image.getWidth(), image.getHeight(), false);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints.isEmpty() ? null : hints);
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
        List<Barcode> barcodes = new ArrayList<>();
        for (Result result : results) {
            ParsedResult parsed = ResultParser.parseResult(result);
            // Email, phone, Wi-Fi and other parsed kinds stay TYPE_UNKNOWN here, whereas ML Kit
            // gives them types of their own.
            int valueType = Barcode.TYPE_UNKNOWN;
            Barcode.UrlBookmark url = null;
            if (parsed.getType() == ParsedResultType.URI) {
                valueType = Barcode.TYPE_URL;
                url = new Barcode.UrlBookmark(((URIParsedResult) parsed).getURI());
            } else if (parsed.getType() == ParsedResultType.TEXT) {
                valueType = Barcode.TYPE_TEXT;
            }
            barcodes.add(new Barcode(result.getText(), boundingBox(result.getResultPoints()), valueType, url));
        }
        return barcodes;
    }

    private static Rect boundingBox(ResultPoint[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            if (point == null) {
                continue;
            }
            left = Math.min(left, point.getX());
            top = Math.min(top, point.getY());
            right = Math.max(right, point.getX());
            bottom = Math.max(bottom, point.getY());
        }
        return left > right ? null : new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }
}
