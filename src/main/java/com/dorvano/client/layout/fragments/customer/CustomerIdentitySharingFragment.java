/*
 * Renders a stored string as a QR code bitmap matching the image view's size and shows it with
 * rounded corners, under a page text built from a format string and the app name. setQRCodeString
 * stores the code and redraws only when the view exists. onPrepareLayout registers a layout-change
 * listener that redraws whenever the image view is laid out. createQRCode encodes with ZXing into
 * a BitMatrix and maps each cell to a black or white pixel. onUpdateLayout applies the QR box
 * background, the page background and the text colours.
 */
package com.dorvano.client.layout.fragments.customer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.logs.Logger;
import com.dorvano.utilities.Views;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;

public class CustomerIdentitySharingFragment extends Fragment {

	/**
	 * Held weakly, so getQRCodeImageView returns null before onPrepareLayout or once the view is
	 * collected.
	 */
	private WeakReference<ImageView> _qrCodeImageView;
	protected ImageView getQRCodeImageView() { return Utilities.unwrapObject(_qrCodeImageView); }
	protected void setQRCodeImageView(ImageView imageView) { _qrCodeImageView = Utilities.weakWrapObject(imageView); }

	private String mQRCodeString = null;
	public String getQRCodeString()
	{
		return this.mQRCodeString;
	}
	public void setQRCodeString(String code) {
		this.mQRCodeString = code;
		// Without a view, the code is only stored; the layout-change listener draws it once the
		// image view is laid out.
		if (this.getView() != null) {
			updateQRCodeImageView();
		}
	}

	protected void updateQRCodeImageView() {
		ImageView imageView = getQRCodeImageView();
		if (imageView == null) {
			return;
		}

		// Before layout the view's width and height are 0, so createQRCode returns null and the
		// image is cleared to transparent.
		final Bitmap bitmap = this.createQRCode(this.getQRCodeString(), imageView.getWidth(), imageView.getHeight());
		if (bitmap == null) {
			imageView.setImageResource(android.R.color.transparent);
			return;
		}

		Resources res = getResources();
		RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
		// 10 dp converted to pixels, e.g. 20 px on a screen with density 2.0.
		float px = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
		drawable.setCornerRadius(px);
		imageView.setImageDrawable(drawable);
	}

	public static CustomerIdentitySharingFragment newInstance() {

		return new CustomerIdentitySharingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_link_other_device, container, false);
	}

	@Override
	protected void onPrepareLayout(View view, Bundle savedInstanceState) {
		super.onPrepareLayout(view, savedInstanceState);

		ImageView qrCodeImageView = view.findViewById(R.id.iv_qrcode);
		this.setQRCodeImageView(qrCodeImageView);

		if (qrCodeImageView != null) {
			CustomerIdentitySharingFragment fragment = this;
			// The listener reaches the fragment through a weak reference, so the image view does
			// not hold the fragment strongly.
			WeakReference<CustomerIdentitySharingFragment> weakThis = new WeakReference<>(fragment);

			// The code is rendered at the view's size, so redraw it when the layout changes
			qrCodeImageView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
				CustomerIdentitySharingFragment fragmentInner = weakThis.get();
				if (fragmentInner != null) {
					fragmentInner.updateQRCodeImageView();
				}
			});
		}

		String format = this.getResources().getString(R.string.link_device_text_other);
		// The format string's placeholder is filled with the app name.
		String text = String.format(format, this.getResources().getString(R.string.app_name));
		android.widget.TextView pageText = view.findViewById(R.id.pageText);
		Views.setText(pageText, text);
	}

	@Override
	protected void onUpdateLayout(View view) {
		super.onUpdateLayout(view);

		Context context = view.getContext();
		LayoutResourcesFactory factory = LayoutResourcesFactory.getSharedInstance();
		Integer backgroundColor = LayoutResourcesFactory.Helper.getBackgroundColor(context);
		Integer mainTextColor = LayoutResourcesFactory.Helper.getTextColor(context);
		Integer titleTextColor = LayoutResourcesFactory.Helper.getTitleTextColor(context);

		Views.setViewBackground(this.getQRCodeImageView(), factory.getQRCodeBoxBackground(context));
		Views.setViewBackground(view, backgroundColor);

		View mainBox = view.findViewById(R.id.main_box);
		if (mainBox != null) {
			Views.setTextColor((TextView) mainBox.findViewById(R.id.pageTitle), titleTextColor);
			Views.setTextColor((TextView) mainBox.findViewById(R.id.pageText), mainTextColor);
		}
	}

	private Bitmap createQRCode(String contents, final int width, final int height) {
		// Null, empty or zero-sized requests return null, which the caller turns into a
		// transparent image.
		if (contents == null || width == 0 || height == 0 || contents.equals("")) {
			return null;
		}

		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, width, height);
		}
		catch (IllegalArgumentException | WriterException iae) {
			Logger.logError(this, "Failed to create QR code.", iae);
			return null;
		}

		// The bitmap takes its size from the matrix that ZXing returns rather than from the
		// requested width and height.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];

		for (int y = 0; y < h; y++) {
			// Pixels are stored row by row: with w = 200, cell (5, 3) lands at index 3 * 200 + 5 =
			// 605.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A stride of w matches the row-by-row layout of the pixels array.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
