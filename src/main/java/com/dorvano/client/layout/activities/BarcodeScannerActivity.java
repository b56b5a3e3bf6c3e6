/*
 * Shows a CameraX preview with a framing overlay and returns the company code and QR code read
 * from a QR URL once that code has been seen enough times inside the frame. onCreate calls
 * prepareCamera, which binds a preview and an image analysis use case to the back camera and feeds
 * each frame to scanBarcodes on the main thread. scanBarcodes maps ML Kit bounding boxes into
 * overlay coordinates, keeps URL codes that lie inside the overlay's scanner rect and carry both
 * query values, and counts sightings per raw value. The fifth sighting sets RESULT_OK with both
 * extras and finishes. Other outcomes drive a message in an indefinite Snackbar that a 2 second
 * timer clears. A camera setup failure finishes with RESULT_ERROR and the home button with
 * RESULT_CANCELED.
 */
package com.dorvano.client.layout.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.dorvano.client.R;
import com.dorvano.client.application.AppFlavor;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Timers;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeScannerActivity extends DrawerActivity {

    // Constants
    public static final String EXTRA_COMPANYCODE = "company";
    public static final String EXTRA_QRCODE = "qrcode";
    /**
     * Result code for a camera setup failure, separate from RESULT_OK (-1) and RESULT_CANCELED
     * (0); no intent data is attached.
     */
    public static final int RESULT_ERROR = 1;
    /**
     * The first sighting makes a count of 1, so the result is returned on the fifth sighting of
     * the same raw value, when the count reaches 5 and is no longer below it.
     */
    private static final int SCANNING_THRESHOLD = 5;

    // Fields: Internal
    protected CountDownTimer messageTextTimer;
    protected Snackbar messageTextToast;
    protected BarcodeScannerOverlayView overlayView;
    protected PreviewView previewView;
    protected String _messageText = ""; protected String getMessageText() { return _messageText; }
    /**
     * value must be non-null, since isEmpty is called on it. A non-empty text restarts the 2
     * second clear timer, while an empty text cancels it. The Snackbar is touched only once the
     * activity is started and the text has actually changed; onStart catches up on text set
     * earlier.
     */
    protected void setMessageText(String value) {

        String oldValue = _messageText;
        _messageText = value;

        if (value.isEmpty()) invalidateMessageTextTimer();
        else resetMessageTextTimer();

        if (isActivityStarted() && !(oldValue.equals(value))) updateMessageTextToast();

    }
    /**
     * Keyed by the barcode's raw value; counts build up across frames for as long as the activity
     * lives.
     */
    protected Map<String, Integer> scannedBarcodes = new HashMap<>(); // TODO: Clear this occasionally.
    protected BarcodeScanner scanner;

    @Override
    protected boolean isExpertModeActive() {
        return Persistence.isExpertModeActive();
    }

    @Override
    protected RootViewInstaller getRootViewInstaller() {

        // Both views are created inside this call and stored in the fields at once, so the fields
        // are set by the time the root view is installed.
        return RootViewInstaller.newWithViews(Arrays.asList(
                previewView = new PreviewView(this),
                overlayView = new BarcodeScannerOverlayView(this)
        ));

    }

    // Initialization and Deallocation
    public BarcodeScannerActivity() {

        // The client is built once in the constructor and limited to QR codes, so every processed
        // frame yields only QR results.
        BarcodeScannerOptions scannerOptions = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();

        scanner = BarcodeScanning.getClient(scannerOptions);

    }

    // View Events
    private void scanBarcodes(ImageProxy imageProxy_stack) {

        // Validate that the image and overlay view are still available.
        @SuppressLint("UnsafeOptInUsageError") Image image = imageProxy_stack.getImage();
        // A frame with no image, or one arriving while finishing, is closed at once so the
        // analyzer can deliver the next frame.
        if (image == null || isFinishing()) {
            imageProxy_stack.close();
            return;
        }
        if (overlayView == null) return;
        float overlayWidth = overlayView.getWidth();
        float overlayHeight = overlayView.getHeight();

        // Computing a centered crop region taking into account the necessary rotation.
        float width = image.getWidth();
        float height = image.getHeight();
        int rotationDegrees = imageProxy_stack.getImageInfo().getRotationDegrees();

        // At 90 or 270 degrees width and height are swapped, so the aspect ratio matches the
        // upright image. Example: a 640x480 frame at 90 degrees is treated as 480x640.
        if (rotationDegrees != 0 && rotationDegrees != 180) {
            float tpl_width = height;
            float tpl_height = width;
            width = tpl_width;
            height = tpl_height;
        }
        float imageAspectRatio = width / height;

        float scale;
        float offsetX;
        float offsetY;
        // The math models an image scaled to fill the overlay and centered, with the overflowing
        // side cropped. Example: overlay 1080x1920 (ratio 0.5625) and image 480x640 (0.75) take
        // the else branch. That gives scale 1920/640 = 3, a scaled width of 1440 and offsetX
        // (1440-1080)/2 = 180.
        if (Float.compare((overlayWidth / overlayHeight), imageAspectRatio) > 0) {
            scale = overlayWidth / width;
            float scaledImageHeight = overlayWidth / imageAspectRatio;
            offsetX = 0f;
            offsetY = (scaledImageHeight - overlayHeight) / 2f;
        } else {
            scale = overlayHeight / height;
            float scaledImageWidth = overlayHeight * imageAspectRatio;
            offsetX = (scaledImageWidth - overlayWidth) / 2f;
            offsetY = 0f;
        }

        // Read now, on the main thread, and captured for the asynchronous success listener below.
        RectF scannerRect = overlayView.getScannerRect();

        InputImage inputImage = InputImage.fromMediaImage(image, rotationDegrees);
        Task<List<Barcode>> task = scanner.process(inputImage);
        task.addOnSuccessListener(barcodes_stack -> {

            // An empty result leaves the current message and the counts unchanged.
            if (barcodes_stack.isEmpty()) return;

            boolean invalidQRCode = true;
            Map<String, Integer> _scannedBarcodes = scannedBarcodes;

            for (Barcode barcode : barcodes_stack) {

                // A box outside the frame, or a code that is not a URL, is skipped here.
                RectF barcodeBoundingBox = translateBoundingBox(barcode.getBoundingBox(), scale, offsetX, offsetY);
                if (barcodeBoundingBox == null) continue;
                if (!(scannerRect.contains(barcodeBoundingBox))) continue;

                if ((barcode.getValueType() == Barcode.TYPE_URL) == false) continue;

                Barcode.UrlBookmark barcodeLink = barcode.getUrl();
                if (barcodeLink == null) continue;
                // Example: a URL whose query is c=ABC&qr=123 gives company code ABC and QR code
                // 123. The parameters companycode and qrcode are used only when the short ones are
                // absent or empty.
                Uri barcodeUri = Uri.parse(barcodeLink.getUrl());
                String companyCode = barcodeUri.getQueryParameter("c");
                if (Strings.isNullOrEmptyString(companyCode)) companyCode = barcodeUri.getQueryParameter("companycode");
                String qrCode = barcodeUri.getQueryParameter("qr");
                if (Strings.isNullOrEmptyString(qrCode)) qrCode = barcodeUri.getQueryParameter("qrcode");

                // Every code skipped by these checks leaves invalidQRCode true, so a frame in
                // which no code passes shows the not-valid message.
                if (Strings.isNullOrEmptyString(companyCode) || Strings.isNullOrEmptyString(qrCode)) continue;
                String barcodeCode = barcode.getRawValue();
                // A value not yet seen counts as 0, so its first sighting stores 1.
                int scannedBarcode = Utilities.replaceIfNull(_scannedBarcodes.get(barcodeCode), 0) + 1;
                // Below the threshold, the sighting is counted and the message is cleared, because
                // invalidQRCode becomes false.
                if (scannedBarcode < SCANNING_THRESHOLD) {
                    invalidQRCode = false;
                    _scannedBarcodes.put(barcodeCode, scannedBarcode);
                    continue;
                }

                // Reached only on the sighting that meets the threshold.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_COMPANYCODE, companyCode);
                intent.putExtra(EXTRA_QRCODE, qrCode);

                setResult(RESULT_OK, intent);
                finish();

                invalidQRCode = false;
                // The first returned code stops the loop; invalidQRCode is false, so the message
                // is cleared while finishing.
                break;

            }

            // We aren't displaying errors for not scanned barcodes.
            setMessageText(invalidQRCode ? getString(R.string.barcode_scanner_text_qrcode_not_valid, getString(R.string.app_name)) : "");

        });
        // Runs after success or failure, releasing the frame so the analyzer can deliver the next
        // one.
        task.addOnCompleteListener(task_stack -> imageProxy_stack.close());

    }
    /**
     * Maps a box from upright image pixels to overlay coordinates by multiplying by scale and
     * subtracting the crop offset. Example: left 100 with scale 3 and offsetX 180 becomes 120. A
     * null box gives null, which the caller skips.
     */
    private RectF translateBoundingBox(Rect barcodeBoundingBox, float scale, float offsetX, float offsetY) {

        if (barcodeBoundingBox == null) return null;

        RectF result = new RectF();

        result.bottom = scale * barcodeBoundingBox.bottom - offsetY;
        result.left =   scale * barcodeBoundingBox.left - offsetX;
        result.right =  scale * barcodeBoundingBox.right - offsetX;
        result.top =    scale * barcodeBoundingBox.top - offsetY;

        return result;

    }

    // Lifecycle
    @Override
    protected void onPrepareLayout() {

        super.onPrepareLayout();

        setActionBarHomeButtonContentDescription(getString(R.string.general_close));
        setActionBarHomeButtonHidden(false);

        // The Snackbar is anchored to the overlay and stays up until dismissed. If the overlay is
        // null, no Snackbar exists and the message update methods return early.
        Utilities.ifLet(overlayView, overlayView_stack -> {

            messageTextToast = Snackbar.make(overlayView_stack, getMessageText(), Snackbar.LENGTH_INDEFINITE);

        });

    }
    @Override
    protected void onUpdateLayout() {

        super.onUpdateLayout();

        setActionBarHomeButtonImage(LayoutResourcesFactory.getSharedInstance().getNavigationCloseIcon(this));
        // The icon and the Snackbar font are reapplied on every layout update.
        updateMessageTextToastLayout();

    }

    // Content
    private void updateMessageTextToast() {

        if (messageTextToast == null) return;
        String messageText = getMessageText();

        // The text is set every time, even when the Snackbar is being dismissed. The Snackbar is
        // shown only when there is text and it is not already visible.
        if (messageText.isEmpty()) { if (messageTextToast.isShown()) messageTextToast.dismiss(); }
        else if (!(messageTextToast.isShown())) messageTextToast.show();
        messageTextToast.setText(messageText);

    }

    private void updateMessageTextToastLayout() {

        if (messageTextToast == null) return;

        Typeface appFont = AppFlavor.get().getFont(this);
        if (appFont == null) return;

        // The Snackbar's own text view is looked up by id; if it is missing or not a TextView, the
        // styling is skipped.
        TextView messageTextToastTextView = Utilities.filterByType(messageTextToast.getView().findViewById(R.id.snackbar_text), TextView.class);
        if (messageTextToastTextView == null) return;

        messageTextToastTextView.setTextSize(16.0f);
        messageTextToastTextView.setTypeface(appFont);

    }

    // Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prepareCamera();

    }
    @Override
    protected void onDestroy() {

        // The references are dropped before super, so later callbacks see null. scanBarcodes then
        // returns, the camera listener finishes with an error, and Snackbar updates are skipped.
        messageTextToast = null;
        overlayView = null;
        previewView = null;

        super.onDestroy();

    }
    @Override
    protected void onPause() {

        // Clearing the text also cancels the pending clear timer.
        setMessageText("");

        super.onPause();

    }
    @Override
    protected void onStart() {

        super.onStart();
        // Shows any text set while the activity was stopped, since setMessageText skips the
        // Snackbar until the activity is started.
        updateMessageTextToast();

    }

    // Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The home button ends scanning with RESULT_CANCELED.
                cancelScanning(false);
                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    // Internal
    private void cancelScanning(boolean errorCode) {

        // true gives RESULT_ERROR and false gives RESULT_CANCELED; the result carries no intent
        // data in either case.
        setResult(errorCode ? RESULT_ERROR : RESULT_CANCELED);
        finish();

    }

    // Internal: Camera
    protected void prepareCamera() {

        String logTag = getLogTag();
        Logger.logInfo(logTag, "Preparing camera.");

        ListenableFuture<ProcessCameraProvider> processCameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so view access and finishing happen on the UI
        // thread.
        processCameraProviderFuture.addListener(() -> {

            // The preview view is null if onDestroy already ran; scanning then ends with
            // RESULT_ERROR.
            if (previewView == null) {

                cancelScanning(true);
                return;

            }

            ProcessCameraProvider processCameraProvider = getProcessCameraProvider(processCameraProviderFuture);
            if (processCameraProvider == null) {

                cancelScanning(true);
                return;

            }

            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
            // The analyzer runs on the main thread, and the ML Kit task listeners also default to
            // it. As a result, scannedBarcodes and the message state are only touched from the UI
            // thread.
            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), this::scanBarcodes);

            Logger.logInfo(logTag, "Binding use cases to activity lifecycle.");
            try {

                // Unbinding first keeps earlier use cases from staying bound if the camera is
                // prepared again.
                processCameraProvider.unbindAll();
                processCameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);

            } catch (Exception e) {

                Logger.logError(logTag, "Failed to bind use cases through process camera provider.", e);
                cancelScanning(true);

            }

        }, ContextCompat.getMainExecutor(this));

    }

    // Internal: Timer
    private void invalidateMessageTextTimer() {

        if (messageTextTimer == null) return;
        messageTextTimer.cancel();
        messageTextTimer = null;

    }
    private void resetMessageTextTimer() {

        // Only one timer exists at a time, so a new message restarts the 2 second countdown.
        if (messageTextTimer != null) invalidateMessageTextTimer();
        // A weak reference keeps a pending timer from holding the activity; once the activity is
        // collected, the callback does nothing.
        final WeakReference<BarcodeScannerActivity> _this = new WeakReference<>(this);

        messageTextTimer = Timers.newCountDownTimer(2000L, timer -> {

            BarcodeScannerActivity this_stack = _this.get();
            if (this_stack == null) return;
            this_stack.setMessageText("");

        });

        messageTextTimer.start();

    }

    // Utility
    @Nullable
    protected ProcessCameraProvider getProcessCameraProvider(ListenableFuture<ProcessCameraProvider> future) {

        try {

            // Called from the future's own listener, when the future is already done, so get
            // returns without blocking. Any failure gives null, and the caller finishes with
            // RESULT_ERROR.
            return future.get();

        } catch (Exception e) {

            Logger.logError(getLogTag(), "Failed to get process camera provider.", e);
            return null;

        }

    }

}
