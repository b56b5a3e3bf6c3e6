/*
 * Shows remote assistance pictures full screen in a swipeable ViewPager. onCreate reads the
 * picture list and the starting index from the launching intent, then builds an adapter over a
 * copy of that list. The activity registers itself as the adapter's loader, so each page calls
 * back into loadFullScreenImage. That method downloads the full-size image with the current
 * operator's credentials and sets the bitmap on the UI thread. A broadcast receiver listens for
 * the "finish_image_full_gallery_activity" action from onCreate until onDestroy.
 */
package com.dorvano.client.layout.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.client.R;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.adapters.FullScreenImageGalleryAdapter;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Expert;
import com.dorvano.data.RemoteCommandPicture;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;

import java.util.ArrayList;

/**
 * Implements the adapter's loader interface so the adapter can hand each page's download back to
 * the activity, which holds access to the core manager.
 */
public class ExpertFullScreenImageGalleryActivity extends BaseActivity
		implements FullScreenImageGalleryAdapter.FullScreenImageLoader {
	private Toolbar toolbar;
	private ViewPager viewPager;
	private ArrayList<RemoteCommandPicture> images;
	/**
	 * Index of the page shown first; it stays 0 when the intent lacks the extra.
	 */
	private int position;
	private static FullScreenImageGalleryAdapter.FullScreenImageLoader fullScreenImageLoader;

	// region LifeCycle Methods Section

	@Override
	protected boolean isExpertModeActive() {
		return true;
	}

	@Override
	protected RootViewInstaller getRootViewInstaller()
	{
		return RootViewInstaller.newWithResID(R.layout.expert_full_screen_image_gallery_activity);
	}

	@Override
	protected void onPrepareLayout()
	{
		super.onPrepareLayout();
		setActionBarHomeButtonContentDescription(getString(R.string.general_back));
		setActionBarHomeButtonHidden(false);
		// Uses the back-arrow icon in its expert variant, because isExpertModeActive here always
		// returns true.
		setActionBarHomeButtonImage(LayoutResourcesFactory.getSharedInstance().getNavigationBackIcon(this, isExpertModeActive()));
		setDrawerLocked(true);
	}

	@Override
	protected int getSupportedInterfaceOrientations() {
		return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setDrawerLocked(true);
		setStatusBarHidden(true);
		setSystemNavigationBarHidden(true);
		setWindowKeepScreenOnModeActive(true);
		// Paired with unregisterReceiver in onDestroy; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so the two calls must stay matched.
		registerReceiver(broadcastReceiverImageActivity, new IntentFilter("finish_image_full_gallery_activity"));

		// Must run before setUpViewPager, which dereferences viewPager.
		bindViews();

		// fetch images from bundle
		Intent intent = getIntent();
		if(intent != null) {
			// The keys belong to the grid activity, whose click handler sends a one-element list
			// with position 0.
			images = intent.getParcelableArrayListExtra(ExpertImageGalleryActivity.KEY_IMAGES);
			position = intent.getIntExtra(ExpertImageGalleryActivity.KEY_POSITION, 0);
		}

		setUpViewPager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, but viewPager is still bound, so the listener can be
		// detached here.
		removeListeners();
		unregisterReceiver(broadcastReceiverImageActivity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == android.R.id.home) {
			// The toolbar's home button behaves like the system back button and closes this
			// screen.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// endregion

	// region FullScreenImageLoader Overrides Section

	@Override
	public void loadFullScreenImage(ImageView iv, RemoteCommandPicture picture) {
		ExpertCoreManager coreManager = ExpertCoreManager.getSharedInstance();
		Expert expert = coreManager.getOperator();
		// With no signed-in operator the page is left blank and no error is shown.
		if (expert == null) {
			return;
		}

		String expertUserName = expert.userName;
		String expertWebToken = expert.webToken;
		String assistanceId = picture.getAssistanceId();
		String imageId = picture.getAttachmentId();
		// Any missing credential or id ends the load silently, with no toast and no log.
		if (Strings.isEmptyString(expertUserName) || Strings.isNullOrEmptyString(expertWebToken) || Strings.isNullOrEmptyString(assistanceId) || Strings.isNullOrEmptyString(imageId)) {
			return;
		}

		Blocks.SuccessBlock<Image> successBlock = image -> {
			// The completion may run off the main thread, so the bitmap is posted through
			// runOnUiThread; getImage gives the full-size picture.
			runOnUiThread(() -> iv.setImageBitmap(image.getImage()));
		};
		Blocks.ErrorBlock errorBlock = error -> {
			Logger.logError(getLogTag(), "Failed to download image.", error);
			runOnUiThread(() -> Toast.makeText(this, R.string.assistance_image_download_failed, Toast.LENGTH_LONG).show());
		};
		Blocks.Completion<Image> completion = new Blocks.Completion<>(successBlock, errorBlock);

		// Passes false and reads getImage on success, while the grid activity passes true and
		// reads getThumbnail.
		coreManager.getNetworkInterface().downloadAssistanceImage(expertUserName, expertWebToken, assistanceId, imageId, false, completion);
	}

	// endregion

	// region UI Controls Handlers Section

	// region UI Elements Code Section

	private void bindViews() {
		viewPager = findViewById(R.id.vp);
		toolbar = findViewById(R.id.toolbar);
	}

	/**
	 * Sets up the view pager
	 */
	private void setUpViewPager() {
		// keep a copy of previous Images
		ArrayList<RemoteCommandPicture> copyImages = new ArrayList<>(images);
		// The adapter gets its own list, so later changes to the images field do not alter the
		// pages it shows.
		FullScreenImageGalleryAdapter fullScreenImageGalleryAdapter = new FullScreenImageGalleryAdapter(copyImages);
		fullScreenImageGalleryAdapter.setFullScreenImageLoader(this);
		viewPager.setAdapter(fullScreenImageGalleryAdapter);
		viewPager.addOnPageChangeListener(viewPagerOnPageChangeListener);
		// displaying the selected image first
		viewPager.setCurrentItem(position);
	}

	/**
	 * Removing listeners
	 */
	private void removeListeners() {
		// Removing the listeners
		viewPager.removeOnPageChangeListener(viewPagerOnPageChangeListener);
	}

	// endregion

	// region UI Elements Handlers Section

	private final ViewPager.OnPageChangeListener viewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int i) {
			if (viewPager != null) {
				viewPager.setCurrentItem(i);
			}
		}
	};

	// endregion

	// endregion

	// region Static Methods Section

	public static void setFullScreenImageLoader(FullScreenImageGalleryAdapter.FullScreenImageLoader fullScreenImageLoader) {
		ExpertFullScreenImageGalleryActivity.fullScreenImageLoader = fullScreenImageLoader;
	}

	// endregion
}
