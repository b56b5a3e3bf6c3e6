/*
 * Shows a camera scanner view that decodes only QR codes and hands the first decoded text back to
 * the calling activity as its result. onCreate builds the scanner view and asks for the camera
 * permission. The view is given its formats and attached to the content frame only after the
 * permission is granted. onResume and onPause start and stop the camera around the visible period.
 * Permission results are forwarded to Permissions so the callback registered in onCreate can run.
 */
package com.dorvano.client.layout;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.dorvano.client.R;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.logs.Logger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Represents an activity that asynchronously presents a UI that scans for barcodes and brings them to the calling
 * activity.
 */
public class ScanBarcodeActivity extends BaseScannerActivity implements ZXingScannerView.ResultHandler {

    /**
     * Key under which the decoded text is put in the result intent; callers read the barcode from
     * it.
     */
    public static final String EXTRA_BARCODE = "barcode";

    /**
     * Created in onCreate before the permission request, so onResume and onPause find a non-null
     * view even while the permission is pending.
     */
    private ZXingScannerView mScannerView;

    /**
     * We now have requested and are granted a camera permission, so we may complete the rest of the initialization.
     */
    private void onPermissionsGranted() {

        // Add the scanner to the top-level layout.
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        setUpFormats();
        contentFrame.addView(mScannerView);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        setupToolbar();

        mScannerView = new ZXingScannerView(this);

        // The view work is posted to the UI thread because it changes the view hierarchy; on a
        // denial nothing is attached and no scanner is shown.
        Permissions.requestPermissionIfNotGrantedYet(this, null, Manifest.permission.CAMERA, (res) -> {

            if (res) this.runOnUiThread(this::onPermissionsGranted);

        });

    }

    private void setUpFormats() {

        // Only QR codes are decoded; other barcode formats produce no result.
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);

    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        mScannerView.setAutoFocus(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(final Result rawResult) {

        Logger.logDebug(this, rawResult.getText()); // Prints scan results
        Logger.logDebug(this, rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

        // Both log lines run before the result is built; only the text, not the format, reaches
        // the caller.
        Intent resultData = new Intent();
        resultData.putExtra(EXTRA_BARCODE, rawResult.getText());

        setResult(RESULT_OK, resultData);
        finish();

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        // Checks the orientation of the screen
        if (newConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateActionBar(false);
        } else if (newConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            updateActionBar(true);
        }
        // The camera is stopped and started again on every configuration change that reaches this
        // method, after the action bar is updated.
        mScannerView.stopCamera();
        mScannerView.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, the permission callback from onCreate would never learn the
        // user's answer.
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

}
