/*
 * Draws a translucent gray mask over the whole view with a clear rectangular hole in the center,
 * plus green L-shaped brackets at the hole's corners. It also exposes that hole as the scanner
 * rect that scan results are checked against. initialize creates the paints and computes the
 * geometry once. onSizeChanged recomputes the rect and both paths for the new size, and onDraw
 * only paints the cached paths. The hole is 300 by 300 points, shrunk evenly when the view is too
 * small.
 */
package com.dorvano.client.layout.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.dorvano.roots.AppView;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.utilities.Utilities;

class BarcodeScannerOverlayView extends AppView {

    // Constants
    private static final int SCANNER_RECT_SEGMENT_LENGTH = 30;
    /**
     * Sizes are in points and converted to pixels with getPixelsFromPoints when the geometry is
     * computed.
     */
    private static final int SCANNER_RECT_SIZE_HEIGHT = 300;
    private static final int SCANNER_RECT_SIZE_WIDTH = 300;

    // Public Access
    // Public Access: Fields
    private Paint backgroundPaint;

    private Path backgroundPath;
    private RectF _scannerRect; public RectF getScannerRect() { return _scannerRect; } protected void setScannerRect(RectF value) { _scannerRect = value; }
    private Paint scannerRectPaint;
    private Path scannerRectPath;

    // Initialization and Deallocation
    private static void initialize(BarcodeScannerOverlayView view, Context context) {

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.GRAY);
        // An alpha of 0x80 is about half opacity, so the camera preview shows through the mask.
        backgroundPaint.setAlpha(0x80);
        backgroundPaint.setStyle(Paint.Style.FILL);

        view.backgroundPaint = backgroundPaint;

        Paint scannerRectPaint = new Paint();
        scannerRectPaint.setColor(Color.GREEN);
        scannerRectPaint.setStrokeWidth(Utilities.getPixelsFromPoints(context, 2.0f));
        scannerRectPaint.setStyle(Paint.Style.STROKE);

        view.scannerRectPaint = scannerRectPaint;
        // At construction the view size is 0, so the first width check scales the rect by ratio 0
        // and gives (0,0,0,0). The paths still exist, so onDraw can run before the first size
        // change.
        view.updateScannerRectAndPaths();

        Views.setViewBackground(view, Color.TRANSPARENT);

    }
    public BarcodeScannerOverlayView(Context context) {

        super(context);
        initialize(this, context);

    }
    public BarcodeScannerOverlayView(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
        initialize(this, context);

    }
    public BarcodeScannerOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initialize(this, context);

    }
    public BarcodeScannerOverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(this, context);

    }

    // View
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The mask is drawn first, and the brackets on top of it.
        canvas.drawPath(backgroundPath, backgroundPaint);
        canvas.drawPath(scannerRectPath, scannerRectPaint);

    }

    // View: Layout
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Each resize replaces the rect object, so callers should read getScannerRect again rather
        // than keep an old one.
        updateScannerRectAndPaths();

    }

    // Internal
    private void updateScannerRectAndPaths() {

        Context context = getContext();
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float scannerRectWidth = Utilities.getPixelsFromPoints(context, SCANNER_RECT_SIZE_WIDTH);
        float scannerRectHeight = Utilities.getPixelsFromPoints(context, SCANNER_RECT_SIZE_HEIGHT);

        // Both checks scale width and height by the same ratio, so the rect stays square. Example:
        // a 600x600 px rect in a 400x1000 view gets ratio 0.667 and becomes 400x400. It is then
        // centered at left 0 and top 300.
        if (Float.compare(viewWidth, scannerRectWidth) < 0) {

            float ratio = viewWidth / scannerRectWidth;
            scannerRectWidth = viewWidth;
            scannerRectHeight = scannerRectHeight * ratio;

        }
        if (Float.compare(viewHeight, scannerRectHeight) < 0) {

            float ratio = viewHeight / scannerRectHeight;
            scannerRectWidth = scannerRectWidth * ratio;
            scannerRectHeight = viewHeight;

        }

        float scannerRectTop = (viewHeight - scannerRectHeight) / 2;
        float scannerRectLeft = (viewWidth - scannerRectWidth) / 2;

        RectF scannerRect = new RectF(scannerRectLeft, scannerRectTop, scannerRectLeft + scannerRectWidth, scannerRectTop + scannerRectHeight);
        setScannerRect(scannerRect);

        Path backgroundPath = new Path();
        backgroundPath.addRect(0 ,0, viewWidth, viewHeight, Path.Direction.CW);
        // The inner rect winds opposite to the outer one, so under the default non-zero fill rule
        // its area is not filled and stays a clear hole.
        backgroundPath.addRect(scannerRectLeft, scannerRectTop, scannerRectLeft + scannerRectWidth, scannerRectTop + scannerRectHeight, Path.Direction.CCW);
        this.backgroundPath = backgroundPath;

        float scannerRectSegmentLength = Utilities.getPixelsFromPoints(context, SCANNER_RECT_SEGMENT_LENGTH);

        Path path = new Path();
        // Each of the four subpaths draws one L at a corner, going clockwise from the top-left,
        // with legs of the segment length.
        path.moveTo(scannerRectLeft, scannerRectTop + scannerRectSegmentLength);
        path.lineTo(scannerRectLeft, scannerRectTop);
        path.lineTo(scannerRectLeft + scannerRectSegmentLength, scannerRectTop);

        path.moveTo(scannerRectLeft + scannerRectWidth - scannerRectSegmentLength, scannerRectTop);
        path.lineTo(scannerRectLeft + scannerRectWidth, scannerRectTop);
        path.lineTo(scannerRectLeft + scannerRectWidth, scannerRectTop + scannerRectSegmentLength);

        path.moveTo(scannerRectLeft + scannerRectWidth, scannerRectTop + scannerRectHeight - scannerRectSegmentLength);
        path.lineTo(scannerRectLeft + scannerRectWidth, scannerRectTop + scannerRectHeight);
        path.lineTo(scannerRectLeft + scannerRectWidth - scannerRectSegmentLength, scannerRectTop + scannerRectHeight);

        path.moveTo(scannerRectLeft + scannerRectSegmentLength, scannerRectTop + scannerRectHeight);
        path.lineTo(scannerRectLeft, scannerRectTop + scannerRectHeight);
        path.lineTo(scannerRectLeft, scannerRectTop + scannerRectHeight - scannerRectSegmentLength);

        this.scannerRectPath = path;

        // Requests a redraw so the new paths show.
        invalidate();

    }

}
