/*
 * Lets the user draw over a bitmap and returns the composited image to the launching activity. The
 * input and output images do not travel in the Intent: they pass through the static DataHolder
 * map. startActivityForResult fills that map, onCreate finishes cancelled when it is empty, and
 * onPrepareLayout builds the HUD fragment and a zoomable image view from it.
 * saveAndDismissPhotoEditing then paints the board's drawings over a copy of the image and
 * replaces the map. The HUD's active tool drives the board and the zoom mode, and the zoomable
 * container's content rect drives the board's padding so drawings stay aligned with the image. The
 * two updatePicture overloads chain a store lookup, a download and the editor launch on one serial
 * queue.
 */
package com.dorvano.client.layout.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.dorvano.assistance.Feature;
import com.dorvano.assistance.drawings.Tool;
import com.dorvano.assistance.drawings.shapes.flat.FlatShape;
import com.dorvano.assistance.drawings.shapes.model.ModelShape;
import com.dorvano.client.R;
import com.dorvano.client.application.AppResources;
import com.dorvano.client.databinding.ImageEditorActivityBinding;
import com.dorvano.client.dependencies.webrtc.fragments.AssistanceHUDFragment;
import com.dorvano.client.dependencies.webrtc.fragments.ImageEditorHUDFragment;
import com.dorvano.client.dependencies.webrtc.views.BoardView;
import com.dorvano.client.dependencies.webrtc.views.ZoomableLayout;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.data.old.OldChatMessageTranslation;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ImagesStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.utilities.Views;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only clearing, undo, tool changes and switching freeze off do anything among the HUD callbacks;
 * the remaining HUD and board callbacks are empty or return null or an error.
 */
public class ImageEditorActivity extends DrawerActivity implements AssistanceHUDFragment.Delegate, AssistanceHUDFragment.Observer, BoardView.Delegate, LayoutResourcesFactory.Observer, ZoomableLayout.Observer {

	/**
	 * The result comes back to the launching activity under this request code.
	 */
	public static final int EDIT_IMAGE_REQUEST = 1001;

	/**
	 * Under this key DataHolder holds the input bitmap at launch and, after a send, the composited
	 * bitmap.
	 */
	public static final String BITMAP_KEY = "bitmap";
	/**
	 * Holds a Boolean: false from the OldChatMessage overload of updatePicture, true from the
	 * ChatO2OMessage overload, copied unchanged into the result map.
	 */
	public static final String TYPE_O2O_KEY = "O2Otype";

	/**
	 * A process-wide single slot: setData replaces any earlier map, so a second launch overwrites
	 * the first one's data.
	 */
	public enum DataHolder {

		INSTANCE;

		private Map<String, Object> _data;

		public static boolean hasData() {
			return (INSTANCE._data != null);
		}

		public static void setData(Map<String, Object> data) {
			INSTANCE._data = data;
		}

		public static Map<String, Object> getData() {
			return INSTANCE._data;
		}

		/**
		 * Returns null when no map is stored; otherwise the value under key is passed through
		 * Utilities.filterByType against clazz.
		 */
		public static <T> T getData(String key, Class<T> clazz) {
			Map<String, Object> data = INSTANCE._data;
			if (data == null) {
				return null;
			}
			Object object = data.get(key);
			return Utilities.filterByType(object, clazz);
		}

		public static void clear() {
			INSTANCE._data = null;
		}
	}

	/**
	 * Shared by both updatePicture overloads; each call cancels whatever the previous call left
	 * pending.
	 */
	private static final OperationQueue QUEUE = OperationQueue.newSerialQueue("ImageEditorActivity");

	/**
	 * Created in getRootViewInstaller and set to null in onDestroy, so every later use checks it
	 * first.
	 */
	private ImageEditorActivityBinding viewBinding;
	/**
	 * Set in onPrepareLayout; saveAndDismissPhotoEditing reads its drawable as the base image.
	 */
	private ImageView imageView;

	private ImageEditorHUDFragment hudFragment;

	@Override
	protected boolean isExpertModeActive() {
		return Persistence.isExpertModeActive();
	}

	@Override
	protected RootViewInstaller getRootViewInstaller() {
		this.viewBinding = ImageEditorActivityBinding.inflate(this.getLayoutInflater());
		return RootViewInstaller.newWithView(this.viewBinding.getRoot());
	}

	// Bitmaps

	private ImageView newImageView(Bitmap bitmap) {
		// With wrap-content bounds and adjusted view bounds, the view keeps the bitmap's aspect
		// ratio; CENTER_INSIDE only scales down, so the whole image stays visible without
		// cropping.
		ImageView imageView = new ImageView(this);
		imageView.setAdjustViewBounds(true);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		Views.setImageBitmap(imageView, bitmap);
		return imageView;
	}

	// Active drawing tool

	private void synchronizeActiveDrawingTool() {
		// Does nothing until onPrepareLayout has created the HUD fragment.
		Utilities.ifLet(this.hudFragment, hudFragment -> {
			Tool tool = hudFragment.getActiveDrawingTool();
			this.synchronizeActiveDrawingTool(tool);
		});
	}

	private void synchronizeActiveDrawingTool(Tool tool) {
		Utilities.ifLet(this.viewBinding, vb -> {
			vb.boardView.setActiveTool(tool);
			// Zoom and pan gestures are enabled only for META_ZOOM; any other tool leaves the
			// container inactive so touches reach the board.
			vb.zoomableViewContainer.setActive(tool == Tool.META_ZOOM);
		});
	}

	// Board View

	protected void updateBoardViewPaddings() {
		// Fits the board's drawable area to the image's on-screen rect. Example, with the
		// container at its parent's origin and 1000x800: content origin (-100, 50), size 1200x700
		// gives left -100, top 50, right 1000-1100 = -100, bottom 800-750 = 50. The left fix turns
		// this into translationX -100, right -200, left 0. Then width becomes 1200 with right 0,
		// and height stays -1.
		ImageEditorActivityBinding vb = this.viewBinding;
		if (vb == null) {
			return;
		}

		BoardView boardView = vb.boardView;
		ZoomableLayout zoomableViewContainer = vb.zoomableViewContainer;

		// Paddings and translation

		Geometry.Rect geometryRect = zoomableViewContainer.getContentRect();
		Geometry.Point origin = geometryRect.getOrigin();
		Geometry.Size size = geometryRect.getSize();

		float translationX = 0.0f;
		float translationY = 0.0f;
		int paddingLeft = Math.round(origin.getX());
		int paddingTop = Math.round(origin.getY());
		// getRight and getBottom are in the parent's coordinates, so these equal the container's
		// width and height only when it sits at the parent's origin.
		int paddingRight = Math.round(zoomableViewContainer.getRight() - (origin.getX() + size.getWidth()));
		int paddingBottom = Math.round(zoomableViewContainer.getBottom() - (origin.getY() + size.getHeight()));

		// Padding cannot be negative, so an image that starts left of the container is handled by
		// shifting the board instead. The right slack shrinks by the same amount to keep the
		// image's right edge in place.
		if (paddingLeft < 0) {
			translationX = paddingLeft;
			paddingRight += paddingLeft;
			paddingLeft = 0;
		}

		if (paddingTop < 0) {
			translationY = paddingTop;
			paddingBottom += paddingTop;
			paddingTop = 0;
		}

		int width, height;
		// Once the image overflows the far edge, the board takes the image's explicit size instead
		// of -1 (MATCH_PARENT) so it can extend past the container.
		if (paddingRight < 0) {
			width = Math.round(size.getWidth());
			paddingRight = 0;
		} else {
			width = -1;
		}
		if (paddingBottom < 0) {
			height = Math.round(size.getHeight());
			paddingBottom = 0;
		} else {
			height = -1;
		}

		// Layout params

		ViewGroup.LayoutParams layoutParams = boardView.getLayoutParams();
		// Layout params are reapplied only when the size actually changes, which avoids a fresh
		// layout request on every zoom step that keeps the same size.
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(width, height);
		} else if ((layoutParams.width == width) && (layoutParams.height == height)) {
			layoutParams = null;
		} else {
			layoutParams.width = width;
			layoutParams.height = height;
		}

		// Apply

		if (layoutParams != null) {
			boardView.setLayoutParams(layoutParams);
		}
		boardView.setTranslationX(translationX);
		boardView.setTranslationY(translationY);
		boardView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	// DrawerActivity

	@Override
	public void onBackPressed() {
		// Does not call super, so back never leaves directly: it opens a prompt whose cancel
		// button discards the edits and whose send button composites and returns them.
		Dialogs.Button negativeButton = new Dialogs.Button(this, R.string.general_cancel, () -> this.saveAndDismissPhotoEditing(false));
		Dialogs.Button positiveButton = new Dialogs.Button(this, R.string.general_send, () -> this.saveAndDismissPhotoEditing(true));
		DialogManager.presentAlert(this.getString(R.string.chat_action_edit_image_title), null, positiveButton, null, negativeButton);
	}

	@Override
	protected void onActionBarLeftButtonPressed() {
		// Left and right action bar buttons are labelled cancel and send in onPrepareLayout and
		// map to the two outcomes of saveAndDismissPhotoEditing.
		super.onActionBarLeftButtonPressed();
		this.saveAndDismissPhotoEditing(false);
	}

	@Override
	protected void onActionBarRightButtonPressed() {
		super.onActionBarRightButtonPressed();
		this.saveAndDismissPhotoEditing(true);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without DataHolder data there is nothing to edit, so the activity finishes cancelled
		// before registering any observer.
		if ( ! DataHolder.hasData()) {
			this.setResult(RESULT_CANCELED);
			this.finish();
			return;
		}

		// Removed again in onDestroy.
		LayoutResourcesFactory.getSharedInstance().addObserver(this);
	}

	@Override
	protected void onDestroy() {
		// Detaches from the factory, HUD and zoom container and drops the view references, so
		// later callbacks find null and do nothing.
		LayoutResourcesFactory.getSharedInstance().removeObserver(this);
		Utilities.ifLet(this.hudFragment, hudFragment -> {
			hudFragment.removeObserver(this);
			this.hudFragment = null;
		});
		Utilities.ifLet(this.viewBinding, vb -> {
			vb.zoomableViewContainer.removeObserver(this);
			this.viewBinding = null;
		});
		this.imageView = null;
		super.onDestroy();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onPrepareLayout() {
		super.onPrepareLayout();

		this.setActionBarHomeButtonHidden(true);

		this.setActionBarLeftButtonHidden(false);
		this.setActionBarLeftButtonTitle(this.getString(R.string.general_cancel));

		this.setActionBarRightButtonHidden(false);
		this.setActionBarRightButtonTitle(this.getString(R.string.general_send));

		// Landscape hides the status bar; onInterfaceOrientationChanged repeats this rule on
		// rotation.
		boolean fullscreenMode = (this.getInterfaceOrientation() == Configuration.ORIENTATION_LANDSCAPE);
		this.setStatusBarHidden(fullscreenMode);

		Utilities.ifLet(this.viewBinding, vb -> {
			vb.boardView.setDelegate(this);
			// The delegate and observer are set before the fragment is added, so the HUD can query
			// getActiveFeature and report tool changes from the start.
			this.hudFragment = new ImageEditorHUDFragment();
			ImageEditorHUDFragment hudFragment = this.hudFragment;
			hudFragment.setDelegate(this);
			hudFragment.addObserver(this);
			FrameLayout container = vb.hudFragmentContainer;
			this.getSupportFragmentManager().beginTransaction()
					.add(container.getId(), hudFragment)
					.commit();

			// The stored bitmap may be null, because updatePicture launches the editor even when
			// both loading and downloading failed; a send then ends as cancelled with a
			// missing-photo error.
			ImageView imageView = this.newImageView(DataHolder.getData(BITMAP_KEY, Bitmap.class));
			this.imageView = imageView;
			ZoomableLayout zoomableViewContainer = vb.zoomableViewContainer;
			// Registered before the zoomed view is set, so any content-rect change reported while
			// setting it already reaches updateBoardViewPaddings.
			zoomableViewContainer.addObserver(this);
			zoomableViewContainer.setZoomedView(imageView);
		});

		// Runs after the HUD exists so the board and zoom mode start with the HUD's current tool.
		this.synchronizeActiveDrawingTool();
	}

	@Override
	protected void onInterfaceOrientationChanged(int interfaceOrientation, int oldInterfaceOrientation) {
		super.onInterfaceOrientationChanged(interfaceOrientation, oldInterfaceOrientation);
		this.setStatusBarHidden(interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	@Override
	protected int getSupportedInterfaceOrientations() {
		return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
	}

	// AssistanceHUDFragment.Delegate

	@Override
	public Feature getActiveFeature(AssistanceHUDFragment assistanceHUDFragment) {
		// FREEZE is always reported as active; onToggleFeature treats switching it off as a
		// request to leave the editor.
		return Feature.FREEZE;
	}

	@Override
	public void onClearShapes(AssistanceHUDFragment assistanceHUDFragment) {
		Utilities.ifLet(this.viewBinding, viewBinding -> {
			viewBinding.boardView.clearShapes();
		});
	}

	@Override
	public void onToggleFeature(AssistanceHUDFragment assistanceHUDFragment, Feature feature, boolean active) {
		// Shows the same send or cancel prompt as back; the isFinishing check keeps the prompt
		// from appearing while the activity is already closing.
		if ((feature == Feature.FREEZE) && ( ! active) && ( ! this.isFinishing())) {
			this.onBackPressed();
		}
	}

	@Override
	public void onUndoLastShape(AssistanceHUDFragment assistanceHUDFragment) {
		Utilities.ifLet(this.viewBinding, viewBinding -> {
			viewBinding.boardView.undoLastShape();
		});
	}

	@Override
	public void onActiveDrawingToolValueChanged(AssistanceHUDFragment assistanceHUDFragment, Tool activeTool, Tool oldActiveTool) {
		this.synchronizeActiveDrawingTool(activeTool);
	}

	/**
	 * Camera, microphone, recording, chat and translation callbacks have no meaning for a still
	 * image and are left empty.
	 */
	@Override
	public void onMicrophoneActiveValueChanged(AssistanceHUDFragment assistanceHUDFragment, boolean microphoneActive, boolean oldMicrophoneActive) {}

	@Override
	public void onScreenRecordActiveValueChanged(AssistanceHUDFragment assistanceHUDFragment, boolean screenRecordActive, boolean oldScreenRecordActive) {}

	@Override
	public void onToggleTorch(AssistanceHUDFragment assistanceHUDFragment, boolean enabled) {}

	@Override
	public void onTakingPictureValueChanged(AssistanceHUDFragment assistanceHUDFragment, boolean takingPicture, boolean oldTakingPicture) {}

	@Override
	public void onBandwidthValueChanged(AssistanceHUDFragment assistanceHUDFragment, int bandwidth, int oldBandwidth) {}

	@Override
	public void onSwitchCamera(AssistanceHUDFragment assistanceHUDFragment) {}

	@Override
	public void onStopAssistance(AssistanceHUDFragment assistanceHUDFragment) {}

	@Override
	public void onTakePicture(AssistanceHUDFragment assistanceHUDFragment) {}

	@Override
	public void onSendChatMessage(AssistanceHUDFragment assistanceHUDFragment, String text) {}

	@Override
	public void toggleSpeechRecord(AssistanceHUDFragment assistanceHUDFragment) {}

	@Override
	public void closeTranslatingDialog(AssistanceHUDFragment assistanceHUDFragment) {}

	@Override
	public void showTranslatingDialog(AssistanceHUDFragment assistanceHUDFragment, String text) {}

	@Override
	public void showRecognizedDialog(AssistanceHUDFragment assistanceHUDFragment, String oldText, String newText, OldChatMessageTranslation messageTranslation, boolean append) {}


	// BoardView.Delegate

	@Override
	public void onLivePointerActiveChanged(BoardView boardView, boolean livePointerActive) {}

	@Override
	public void onSendShape(BoardView boardView, FlatShape shape) {}

	@Override
	public void clearShape(BoardView boardView, String tag) {}

	/**
	 * Every 3D trackable factory returns null, and onSendShape and clearShape do nothing here.
	 */
	@Override
	public ModelShape.Trackable newModelTextTrackable(BoardView boardView, ModelShape.Trackable trackable, String tag, Integer duration) {
		return null;
	}

	@Override
	public ModelShape.Trackable newModelBlinkTrackable(BoardView boardView, Geometry.Point anchor, float size) {
		return null;
	}

	@Override
	public ModelShape.Trackable newModelMarkTrackable(BoardView boardView, Geometry.Point anchor, float size) {
		return null;
	}

	@Override
	public ModelShape.Trackable newModelArrowTrackable(BoardView boardView, Geometry.Point origin, Geometry.Point destination) {
		return null;
	}

	@Override
	public ModelShape.Trackable newModelSymbolTrackable(BoardView boardView, Geometry.Point anchor, float size, int tag) {
		return null;
	}

	@Override
	public ModelShape.Trackable newModelLineTrackable(BoardView boardView, List<Geometry.Point> points) {
		return null;
	}

	@Override
	public ModelShape.Trackable newModelImageTrackable(BoardView boardView, Geometry.Rect unitRect, int imageID) {
		return null;
	}

	@Override
	public Integer getShapePrimaryColor(BoardView boardView) {
		// New shapes use the app's green as primary colour and black as secondary colour.
		return AppResources.getColor(this, R.color.ActyGreen);
	}

	@Override
	public Integer getShapeSecondaryColor(BoardView boardView) {
		return AppResources.getColor(this, R.color.ActyBlack);
	}

	@Override
	public void raycastPoint(BoardView boardView, String tag, Geometry.Point point, Blocks.Completion<Geometry.Point3D> completion) {
		// Raycasts always fail at once with an error carrying the class name and Integer.MAX_VALUE
		// as code.
		completion.executeWithError(new com.jackfelle.jfkit.data.Error(this.getClass().getSimpleName(), Integer.MAX_VALUE));
	}

	@Override
	public void prepareAnchor3D(BoardView boardView, String tag, Geometry.Point anchor, Blocks.Completion<ModelShape.Trackable> completion) {}

	// LayoutResourcesFactory.Observer

	@Override
	public void onAppSkinAppliedChanged(LayoutResourcesFactory resourcesFactory, boolean appSkinApplied) {
		// Posts to the UI thread so the layout refresh runs there whichever thread the factory
		// notifies on.
		this.runOnUiThread(this::setNeedsUpdateLayout);
	}

	@Override
	public void onAppSkinChanged(LayoutResourcesFactory resourcesFactory) {
		this.runOnUiThread(this::setNeedsUpdateLayout);
	}

	// ZoomableLayout.Observer

	@Override
	public void onContentRectValueChanged(ZoomableLayout zoomableLayout, @Nullable Geometry.Rect newRect, @Nullable Geometry.Rect oldRect) {
		// Called on every content-rect change, such as a zoom or pan, so the board padding follows
		// the image.
		this.runOnUiThread(this::updateBoardViewPaddings);
	}

	// Navigation

	public static void startActivityForResult(Activity context, Bitmap bitmap, boolean channelPhotoSharing) {
		// The Intent carries no extras; the bitmap and flag go into DataHolder, replacing any map
		// still stored there.
		final Intent intent = new Intent(context, ImageEditorActivity.class);

		Map<String, Object> data = new HashMap<>();
		data.put(BITMAP_KEY, bitmap);
		data.put(TYPE_O2O_KEY, channelPhotoSharing);
		DataHolder.setData(data);

		context.startActivityForResult(intent, EDIT_IMAGE_REQUEST);
	}

	// Actions

	protected void saveAndDismissPhotoEditing(boolean save) {
		// Cancelling leaves DataHolder as it was, so it still holds the input map.
		if ( ! save) {
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		}

		ImageView imageView = this.imageView;
		ImageEditorActivityBinding viewBinding = this.viewBinding;
		// Both views come from onPrepareLayout and are cleared in onDestroy; without them there is
		// nothing to composite.
		if ((viewBinding == null) || (imageView == null)) {
			Logger.logError(this, "Failed to save photo sharing preview: missing layout components.");
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		}

		// Requests a collection before a second full-size bitmap is allocated below.
		System.gc();

		Bitmap bitmap;
		{
			// A null drawable or one that is not a BitmapDrawable yields a null bitmap, which ends
			// the editor as cancelled.
			BitmapDrawable drawable = Utilities.filterByType(imageView.getDrawable(), BitmapDrawable.class);
			if (drawable == null) {
				bitmap = null;
			} else {
				bitmap = drawable.getBitmap();
			}
		}
		if (bitmap == null) {
			Logger.logError(this, "Failed to save photo sharing preview: missing photo.");
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Covers the image at its native resolution, not its on-screen size.
		Rect rect = new Rect(0, 0, width, height);

		// A same-sized copy with the same config, so the input bitmap itself is not drawn on.
		final Bitmap newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(bitmap, rect, rect, null);

		BoardView boardView = viewBinding.boardView;
		// The drawing cache is the board's rendering at its on-screen size, padding included, and
		// is disabled again on both paths below.
		boardView.setDrawingCacheEnabled(true);
		boardView.buildDrawingCache();

		Bitmap drawings = boardView.getDrawingCache();
		// When the drawing cache is unavailable, this cleans up and closes the editor as
		// cancelled, like the other failure paths.
		if (drawings == null) {
			Logger.logError(this, "Failed to save photo sharing preview: missing drawings.");
			newBitmap.recycle();
			boardView.setDrawingCacheEnabled(false);
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
			return;
		}

		// Crops away the padding so only the area over the image is kept, then scales it up to the
		// image. Example: a 1080x1200 board with 240 top and bottom padding over a 3000x2000 image
		// gives the crop (0, 240, 1080, 960), a 1080x720 area scaled by about 2.78 on both axes.
		Rect drawingsRect = new Rect();
		drawingsRect.bottom = drawings.getHeight() - boardView.getPaddingBottom();
		drawingsRect.left = boardView.getPaddingLeft();
		drawingsRect.right = drawings.getWidth() - boardView.getPaddingRight();
		drawingsRect.top = boardView.getPaddingTop();
		canvas.drawBitmap(drawings, drawingsRect, rect, null);
		boardView.setDrawingCacheEnabled(false);

		// The flag is copied into a fresh map whose bitmap is the composite, so the holder no
		// longer references the input bitmap.
		Boolean type = DataHolder.getData(TYPE_O2O_KEY, Boolean.class);
		Map<String, Object> data = new HashMap<>();
		data.put(BITMAP_KEY, newBitmap);
		data.put(TYPE_O2O_KEY, type);

		DataHolder.setData(data);

		this.setResult(Activity.RESULT_OK);
		this.finish();
	}

	// Loads the image from the store or, if missing, downloads it; then opens the editor.
	public static void updatePicture(Activity context, OldChatMessage chatMessage) {
		// Cancels the previous request first so only the latest call launches the editor. The
		// one-element arrays let each lambda reach the operations, including itself, once they are
		// built.
		OperationQueue queue = QUEUE;
		queue.cancelAllOperations();

		final Bitmap[] bitmapHolder = new Bitmap[1];
		bitmapHolder[0] = null;

		final Operation[] openPhotoPreviewOperation = new Operation[1];
		final Operation[] downloadChatRoomImageOperation = new Operation[1];

		// When the store has the image, the pending download is cancelled so it finishes at once;
		// otherwise the failure is logged and the download runs. The logged error is null if
		// loadImage returned null without throwing.
		openPhotoPreviewOperation[0] = new BlockOperation(() -> {
			if (openPhotoPreviewOperation[0].isCanceled()) {
				return;
			}
			com.jackfelle.jfkit.data.Error imageLoadError = null;
			try {
				bitmapHolder[0] = ImagesStore.loadImage(context, chatMessage.getUniqueID(), "chat");
			} catch (com.jackfelle.jfkit.data.Error error) {
				imageLoadError = error;
			}
			if (bitmapHolder[0] == null) {
				Logger.logError(ImageEditorActivity.class, "Failed to load image from store.", imageLoadError);
				return;
			}
			downloadChatRoomImageOperation[0].cancel();
		});
		// Clears the slot once the load step ends; the download step only runs after this
		// operation because of its dependency.
		openPhotoPreviewOperation[0].setCompletion(() -> openPhotoPreviewOperation[0] = null);

		// The asynchronous download stays running until finish calls op.finish(). Every early exit
		// calls it, and it is also passed as the completion's final block.
		Hook asynchronousOperation = new Hook<>();

		downloadChatRoomImageOperation[0] = new AsynchronousBlockOperation(() -> {
			Blocks.Block finish = () -> {
				AsynchronousBlockOperation op = (AsynchronousBlockOperation) asynchronousOperation.get();
				if (op != null) {
					op.finish();
				}
			};
			// A download cancelled by the store hit still has to finish so that presentEditor can
			// run.
			if (downloadChatRoomImageOperation[0].isCanceled()) {
				finish.execute();
				return;
			}

			String attachmentGUID = chatMessage.getUniqueID();
			if (Strings.isEmptyString(attachmentGUID)) {
				Logger.logError(ImageEditorActivity.class, "Missing chatMessageID.");
				finish.execute();
				return;
			}

			// A downloaded image is cached under the attachment ID in the chat store, so the next
			// call for the same message is answered by the load step.
			Blocks.Completion<Image> completion = new Blocks.Completion<>(image -> {
				Bitmap bitmap = image.getImage();
				bitmapHolder[0] = bitmap;

				if (bitmap == null) {
					Logger.logError(ImageEditorActivity.class, "Failed to convert downloaded data to image.");
					return;
				}

				com.jackfelle.jfkit.data.Error imageSaveError = null;
				try {
					ImagesStore.saveImage(context, bitmap, attachmentGUID, "chat");
				} catch (com.jackfelle.jfkit.data.Error error) {
					imageSaveError = error;
				}
				if (imageSaveError != null) {
					Logger.logError(ImageEditorActivity.class, "Failed to save image in store.", imageSaveError);
				}
			}, error -> {
				Logger.logError(ImageEditorActivity.class, "Failed to download chat room image.", error);
			}, finish);

			// Experts download using their user name, web token and the message's user code;
			// customers use their customer code, web token and the message's company code.
			if (Persistence.isExpertModeActive()) {
				ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();
				Expert expert = expertCoreManager.getOperator();
				if (expert == null) {
					Logger.logError(ImageEditorActivity.class, "Missing operator.");
					finish.execute();
					return;
				}

				String expertCode = expert.userName;
				if (Strings.isEmptyString(expertCode)) {
					Logger.logError(ImageEditorActivity.class, "Missing operator name.");
					finish.execute();
					return;
				}

				String token = expert.webToken;
				if (Strings.isNullOrEmptyString(token)) {
					Logger.logError(ImageEditorActivity.class, "Missing webToken.");
					finish.execute();
					return;
				}

				String roomCode = chatMessage.getUserCode();
				if (Strings.isNullOrEmptyString(roomCode)) {
					Logger.logError(ImageEditorActivity.class, "Missing roomID.");
					finish.execute();
					return;
				}

				expertCoreManager.getNetworkInterface().downloadChatRoomImage(expertCode, token, roomCode, attachmentGUID, completion);
				return;
			}

			CustomerCoreManager customerCoreManager = CustomerCoreManager.getSharedInstance();
			Customer customer = customerCoreManager.getCustomer();
			if (customer == null) {
				Logger.logError(ImageEditorActivity.class, "Missing customer.");
				finish.execute();
				return;
			}

			String customerCode = customer.code;
			if (Strings.isEmptyString(customerCode)) {
				Logger.logError(ImageEditorActivity.class, "Missing customer code.");
				finish.execute();
				return;
			}

			String customerToken = customer.webToken;
			if (Strings.isNullOrEmptyString(customerToken)) {
				Logger.logError(ImageEditorActivity.class, "Missing webToken.");
				finish.execute();
				return;
			}

			String companyCode = chatMessage.getCompanyCode();
			if (Strings.isNullOrEmptyString(companyCode)) {
				Logger.logError(ImageEditorActivity.class, "Missing company code.");
				finish.execute();
				return;
			}

			customerCoreManager.getNetworkInterface().downloadChatRoomImage(customerCode, customerToken, companyCode, attachmentGUID, completion);
		});
		// Clears the slot and the hook, so a finish block that runs later finds no operation and
		// does nothing.
		downloadChatRoomImageOperation[0].setCompletion(() -> {
			downloadChatRoomImageOperation[0] = null;
			asynchronousOperation.set(null);
		});
		asynchronousOperation.set(downloadChatRoomImageOperation[0]);

		// Runs after the download ends for any reason and hops to the main queue to launch the
		// editor with whatever bitmapHolder holds, possibly null, and the flag false.
		final Operation presentEditor = new BlockOperation(() -> OperationQueue.getMainQueue().addOperation(() -> startActivityForResult(context, bitmapHolder[0], false)));

		// Sets the order load, download, present; the serial queue also receives them in this
		// order.
		downloadChatRoomImageOperation[0].addDependency(openPhotoPreviewOperation[0]);
		presentEditor.addDependency(downloadChatRoomImageOperation[0]);

		queue.addOperations(Arrays.asList(openPhotoPreviewOperation[0], downloadChatRoomImageOperation[0], presentEditor));
	}

	// Loads the image from the store or, if missing, downloads it; then opens the editor.
	public static void updatePicture(Activity context, ChatO2OMessage chatMessage) {
		// Same flow as the OldChatMessage overload, but the image is keyed by the message
		// identifier in the chatO2O store. It always takes the expert path, downloads the channel
		// image by room ID and launches with the flag true.
		OperationQueue queue = QUEUE;
		queue.cancelAllOperations();

		final Bitmap[] bitmapHolder = new Bitmap[1];
		bitmapHolder[0] = null;

		final Operation[] openPhotoPreviewOperation = new Operation[1];
		final Operation[] downloadChatRoomImageOperation = new Operation[1];

		openPhotoPreviewOperation[0] = new BlockOperation(() -> {
			if (openPhotoPreviewOperation[0].isCanceled()) {
				return;
			}
			com.jackfelle.jfkit.data.Error imageLoadError = null;
			try {
				bitmapHolder[0] = ImagesStore.loadImage(context, chatMessage.getIdentifier(), "chatO2O");
			} catch (com.jackfelle.jfkit.data.Error error) {
				imageLoadError = error;
			}
			if (bitmapHolder[0] == null) {
				Logger.logError(ImageEditorActivity.class, "Failed to load image from store.", imageLoadError);
				return;
			}
			// A store hit makes the download step finish without a network call.
			downloadChatRoomImageOperation[0].cancel();
		});
		openPhotoPreviewOperation[0].setCompletion(() -> openPhotoPreviewOperation[0] = null);

		Hook asynchronousOperation = new Hook<>();

		downloadChatRoomImageOperation[0] = new AsynchronousBlockOperation(() -> {
			Blocks.Block finish = () -> {
				AsynchronousBlockOperation op = (AsynchronousBlockOperation) asynchronousOperation.get();
				if (op != null) {
					op.finish();
				}
			};
			if (downloadChatRoomImageOperation[0].isCanceled()) {
				finish.execute();
				return;
			}

			String messageId = chatMessage.getIdentifier();
			if (Strings.isEmptyString(messageId)) {
				Logger.logError(ImageEditorActivity.class, "Missing chatMessageID.");
				finish.execute();
				return;
			}

			ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();
			Expert expert = expertCoreManager.getOperator();
			if (expert == null) {
				Logger.logError(ImageEditorActivity.class, "Missing operator.");
				finish.execute();
				return;
			}

			String expertCode = expert.userName;
			if (Strings.isEmptyString(expertCode)) {
				Logger.logError(ImageEditorActivity.class, "Missing operator name.");
				finish.execute();
				return;
			}

			String token = expert.webToken;
			if (Strings.isNullOrEmptyString(token)) {
				Logger.logError(ImageEditorActivity.class, "Missing webToken.");
				finish.execute();
				return;
			}

			String channelCode = chatMessage.getRoomID();
			if (Strings.isNullOrEmptyString(channelCode)) {
				Logger.logError(ImageEditorActivity.class, "Missing roomID.");
				finish.execute();
				return;
			}

			// On success the bitmap is stored for presentEditor and cached under messageId; finish
			// runs as the completion's final block so the operation always ends.
			expertCoreManager.getNetworkInterface().downloadChatChannelImage(expertCode, token, channelCode, messageId, new Blocks.Completion<>(image -> {
				Bitmap bitmap = image.getImage();
				bitmapHolder[0] = bitmap;

				if (bitmap == null) {
					Logger.logError(ImageEditorActivity.class, "Failed to convert downloaded data to image.");
					return;
				}

				com.jackfelle.jfkit.data.Error imageSaveError = null;
				try {
					ImagesStore.saveImage(context, bitmap, messageId, "chatO2O");
				} catch (com.jackfelle.jfkit.data.Error error) {
					imageSaveError = error;
				}
				if (imageSaveError != null) {
					Logger.logError(ImageEditorActivity.class, "Failed to save image in store.", imageSaveError);
				}
			}, error -> {
				Logger.logError(ImageEditorActivity.class, "Failed to download chat channel image.", error);
			}, finish));
		});
		downloadChatRoomImageOperation[0].setCompletion(() -> {
			downloadChatRoomImageOperation[0] = null;
			asynchronousOperation.set(null);
		});
		asynchronousOperation.set(downloadChatRoomImageOperation[0]);

		// Launches on the main queue with the flag true; a null bitmap here means a later send
		// ends as cancelled.
		final Operation presentEditor = new BlockOperation(() -> OperationQueue.getMainQueue().addOperation(() -> startActivityForResult(context, bitmapHolder[0], true)));

		downloadChatRoomImageOperation[0].addDependency(openPhotoPreviewOperation[0]);
		presentEditor.addDependency(downloadChatRoomImageOperation[0]);

		queue.addOperations(Arrays.asList(openPhotoPreviewOperation[0], downloadChatRoomImageOperation[0], presentEditor));
	}
}
