/*
 * Shows a grid of thumbnails for pictures collected in a static list through addImage. onCreate
 * takes a snapshot of that list and binds it to a RecyclerView whose column count follows the
 * screen width. The adapter calls back into loadImageThumbnail to size each cell and download its
 * thumbnail, and into onImageClick to open the full-screen activity with only the tapped picture.
 * The static list outlives each activity instance until clear is called. A receiver listens for
 * "finish_image_gallery_activity" from onCreate until onDestroy.
 */
package com.dorvano.client.layout.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.adapters.ImageGalleryAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Expert;
import com.dorvano.data.RemoteCommandPicture;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the click listener and the thumbnail loader for its own adapter.
 */
public class ExpertImageGalleryActivity extends BaseActivity  implements ImageGalleryAdapter.OnImageClickListener,
		ImageGalleryAdapter.ImageThumbnailLoader {
	private RecyclerView recyclerView;
	/**
	 * Recomputed on every setUpRecyclerView call, including after configuration changes.
	 */
	private int numOfColumns;
	/**
	 * Snapshot of mediaGallery taken in onCreate; it stays null when the launching intent carries
	 * no extras.
	 */
	private ArrayList<RemoteCommandPicture> mImages;

	/**
	 * These keys are read by the full-screen activity to get its picture list and starting page.
	 */
	public static final String KEY_IMAGES = "KEY_IMAGES";
	public static final String KEY_POSITION = "KEY_POSITION";
	/**
	 * Static, so pictures added before launch are still there when onCreate takes its snapshot,
	 * and they stay until clear is called.
	 */
	private static final List<RemoteCommandPicture> mediaGallery = new ArrayList<>();
	private static ImageGalleryAdapter.ImageThumbnailLoader imageThumbnailLoader;

	// region LifeCycle Methods Section

	@Override
	protected boolean isExpertModeActive() {
		return true;
	}

	@Override
	protected RootViewInstaller getRootViewInstaller()
	{
		return RootViewInstaller.newWithResID(R.layout.expert_image_gallery_activity);
	}

	@Override
	protected void onPrepareLayout()
	{
		super.onPrepareLayout();
		setActionBarHomeButtonContentDescription(getString(R.string.general_close));
		setActionBarHomeButtonHidden(false);
		setActionBarHomeButtonImage(LayoutResourcesFactory.getSharedInstance().getNavigationCloseIcon(this, isExpertModeActive()));
		setDrawerLocked(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setDrawerLocked(true);
		setStatusBarHidden(true);
		setSystemNavigationBarHidden(true);
		setWindowKeepScreenOnModeActive(true);
		registerReceiver(broadcastReceiverImageActivity, new IntentFilter("finish_image_gallery_activity"));

		Intent intent = getIntent();
		if(intent != null) {
			// The extras are only checked for presence; their contents are never read.
			if(intent.getExtras() != null) {
				// Images are taken from the static gallery instead of the intent extras.
				mImages = getImages();
			}
		}

		// Views are bound before setUpRecyclerView, which dereferences recyclerView.
		bindViews();
		setUpRecyclerView();
	}

	@Override
	protected void onDestroy() {
		// clear the recycler

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Swaps in an empty one-column adapter before teardown so that the grid no longer points
		// at the pictures or their loaded bitmaps.
		recyclerView.setAdapter(new ImageGalleryAdapter(this, new ArrayList<>(), 1, displaymetrics));
		unregisterReceiver(broadcastReceiverImageActivity);
		System.gc();
		super.onDestroy();
	}

	@Override
	protected int getSupportedInterfaceOrientations() {
		return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When the activity handles the change itself, this rebuilds the grid with a fresh column
		// count and a new adapter, so the thumbnails are downloaded again.
		setUpRecyclerView();

	}

	// endregion

	// region ImageGalleryAdapter Overrides Section

	@Override
	public void onImageClick(int position) {
		// The position indexes mImages, the same list handed to the adapter in setUpRecyclerView.
		RemoteCommandPicture imageReference = mImages.get(position);

		// Only the clicked image is sent to the full screen activity.
		ArrayList<RemoteCommandPicture> dataToSend = new ArrayList<>();
		dataToSend.add(imageReference);

		Intent i = new Intent(this, ExpertFullScreenImageGalleryActivity.class);
		i.putParcelableArrayListExtra(KEY_IMAGES, dataToSend);
		// Position 0 because the list sent holds only the tapped picture.
		i.putExtra(KEY_POSITION, 0);
		startActivity(i);
	}

	@Override
	public void loadImageThumbnail(FrameLayout containerLayout, ImageView imageView, RemoteCommandPicture picture, int width, int height) {
		// The width and height come from the adapter, and the dimension resource margin is applied
		// to all four sides of the container.
		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(width, height);
		int layoutMargins = (int) getResources().getDimension(R.dimen.margin_gallery_thumbnail);
		imageViewParams.setMargins(layoutMargins, layoutMargins, layoutMargins, layoutMargins);

		// The size is applied before the credential checks, so the cell keeps its layout even when
		// no download follows.
		containerLayout.setLayoutParams(imageViewParams);

		ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
		Expert expert = coreManager.getOperator();
		if (expert == null) {
			return;
		}

		String expertUserName = expert.userName;
		String expertWebToken = expert.webToken;
		String assistanceId = picture.getAssistanceId();
		String imageId = picture.getAttachmentId();
		if (Strings.isEmptyString(expertUserName) || Strings.isNullOrEmptyString(expertWebToken) || Strings.isNullOrEmptyString(assistanceId) || Strings.isNullOrEmptyString(imageId)) {
			return;
		}

		Blocks.SuccessBlock<Image> successBlock = image -> {
			// Posted to the UI thread because the completion may run elsewhere; getThumbnail gives
			// the small bitmap.
			runOnUiThread(() -> imageView.setImageBitmap(image.getThumbnail()));
		};
		Blocks.ErrorBlock errorBlock = error -> {
			Logger.logError(getLogTag(), "Failed to download image.", error);
			runOnUiThread(() -> Toast.makeText(this, R.string.assistance_image_download_failed, Toast.LENGTH_LONG).show());
		};
		Blocks.Completion<Image> completion = new Blocks.Completion<>(successBlock, errorBlock);

		// Passes true and reads getThumbnail on success, while the full-screen activity passes
		// false and reads getImage.
		coreManager.getNetworkInterface().downloadAssistanceImage(expertUserName, expertWebToken, assistanceId, imageId, true, completion);
	}

	// endregion

	// region UI Controls Handlers Section

	private void bindViews() {
		recyclerView = findViewById(R.id.recyclerViewImages);
	}

	private void setUpRecyclerView() {
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		float dpWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
				displaymetrics);
		// Columns are the whole number of 100dp cells that fit across the screen: at density
		// 2.625, 100dp is 262.5px, so a 1080px width gives floor(4.11) = 4 columns.
		numOfColumns = (int) Math.round(Math.floor(displaymetrics.widthPixels / dpWidth));
		RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, numOfColumns);
		recyclerView.setLayoutManager(mLayoutManager);

		ImageGalleryAdapter mAdapter = new ImageGalleryAdapter(this, mImages, numOfColumns, displaymetrics);
		mAdapter.setOnImageClickListener(this);
		mAdapter.setImageThumbnailLoader(this);
		recyclerView.setAdapter(mAdapter);
	}

	// endregion

	// region Static Methods Section

	public static void addImage(RemoteCommandPicture image) {
		// Null pictures are ignored, but duplicates are kept and appear twice in the grid.
		if (image == null) {
			return;
		}

		mediaGallery.add(image);
	}

	public static ArrayList<RemoteCommandPicture> getImages() {
		// Returns a copy, so callers and open grids are unaffected by later additions or clears.
		return new ArrayList<>(mediaGallery);
	}

	public static void clear(){
		// Empties the shared list; a grid that is already open keeps the snapshot it took in
		// onCreate.
		mediaGallery.clear();
	}

	// endregion
}
