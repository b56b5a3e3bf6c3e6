/*
 * Shows the picture attached to a one-to-one chat message inside a zoomable layout, with a loading
 * indicator and a not-found label. Setting a message starts a chain on a private serial queue:
 * show indicator, try the local image store, download from the network if the store had nothing,
 * then publish the result and hide the indicator on the main queue. A downloaded image is saved to
 * the store under the message identifier. When no bitmap results, the error label is shown and a
 * dark logo placeholder fills the zoomable layout.
 */
package com.dorvano.client.layout.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dorvano.assistance.drawings.shapes.old.Size;
import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.views.ZoomableLayout;
import com.dorvano.client.layout.ActivityIndicatorView;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.Expert;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ImagesStore;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Arrays;

public class ChatO2OPictureFragment extends DialogFragment {
  /**
   * One serial queue per fragment; each new load cancels whatever is still queued from the
   * previous message.
   */
  private OperationQueue _serialQueue = OperationQueue.newSerialQueue(getClass().getSimpleName());

  private OperationQueue getSerialQueue() {
    return _serialQueue;
  }

  @Nullable
  private TextView _errorLabel;

  /**
   * Kept separately from the label so a state set before the view exists can be applied when the
   * label is found in onViewCreated.
   */
  private boolean _errorLabelHidden = true;

  private Bitmap _picture;

  @Nullable
  private ChatO2OMessage _message;

  @Nullable
  private ZoomableLayout _zoomableLayout;

  @Nullable
  public ChatO2OMessage getMessage() {
    return _message;
  }

  /**
   * An equal message is ignored, so repeated calls do not restart the load chain.
   */
  public void setMessage(@Nullable ChatO2OMessage message) {
    if (Utilities.areObjectsEqual(_message, message)) {
      return;
    }

    _message = message;

    updatePicture();
  }

  public Bitmap getPicture() {
    return _picture;
  }

  /**
   * Compared by identity; the image view is only rebuilt once a view exists, otherwise
   * onViewCreated picks up the stored bitmap.
   */
  public void setPicture(Bitmap picture) {
    if (_picture == picture) {
      return;
    }

    _picture = picture;

    if (getView() != null) {
      updatePictureImageView();
    }
  }

  @Nullable
  private TextView getErrorLabel() {
    return _errorLabel;
  }

  private boolean isErrorLabelHidden() {
    return _errorLabelHidden;
  }

  private void setErrorLabelHidden(boolean errorLabelHidden) {
    if (_errorLabelHidden == errorLabelHidden) {
      return;
    }

    _errorLabelHidden = errorLabelHidden;

    TextView errorLabel = getErrorLabel();

    if (errorLabel != null) {
      errorLabel.setVisibility(errorLabelHidden ? View.GONE : View.VISIBLE);
    }
  }

  @Nullable
  private ZoomableLayout getZoomableLayout() {
    return _zoomableLayout;
  }

  /**
   * Needs both an attached activity and a message; otherwise the picture is cleared and nothing is
   * queued.
   */
  private void updatePicture() {
    final FragmentActivity activity = getActivity();
    final ChatO2OMessage message = getMessage();

    if (activity == null || message == null) {
      setPicture(null);
      return;
    }

    OperationQueue serialQueue = getSerialQueue();

    // Cancels a load still pending for a previously set message before queuing the new chain.
    serialQueue.cancelAllOperations();

    // Single-element arrays let the lambdas below share and replace values that Java would
    // otherwise require to be effectively final.
    final Bitmap[] bitmaps = new Bitmap[1];

    setErrorLabelHidden(true);

    // Each operation's body refers to its own array slot, which is filled only after construction,
    // so the lambdas can check their own cancellation and the load step can cancel the download.
    final Operation[] loadImageOperations = new Operation[1];
    final Operation[] downloadImageOperations = new Operation[1];

    // The queued operation itself runs off the main thread, so the UI change is posted to the main
    // queue.
    Operation showIndicatorOperation = new BlockOperation(() ->
        OperationQueue.getMainQueue().addOperation(() -> setActivityIndicatorViewHidden(false)));

    final String tag = Logger.tagForObject(this);

    loadImageOperations[0] = new BlockOperation(() -> {
      if (loadImageOperations[0].isCanceled()) {
        return;
      }

      Error error;

      try {
        bitmaps[0] = ImagesStore.loadImage(activity, message.getIdentifier(), "chatO2O");
        error = null;
      }
      catch (Error e) {
        error = e;
      }

      // A store miss only logs and returns, leaving the download operation to run next.
      if (bitmaps[0] == null) {
        Logger.logError(tag, "Failed to load image from store.", error);
        return;
      }

      // A stored image makes the network step unnecessary, so it is cancelled before it starts.
      downloadImageOperations[0].cancel();
    });

    loadImageOperations[0].setCompletion(() -> loadImageOperations[0] = null);

    // Lets the download body, which cannot name its own operation while it is being built, finish
    // that operation once its asynchronous work ends.
    final Hook<AsynchronousBlockOperation> finishDownloadHook = new Hook<>();

    downloadImageOperations[0] = new AsynchronousBlockOperation(() -> {
      // Every exit path of the download body calls this, since an asynchronous operation stays
      // running until finish is called on it.
      Blocks.Block finish = () -> {
        AsynchronousBlockOperation operation = finishDownloadHook.get();

        if (operation != null) {
          operation.finish();
        }
      };

      if (downloadImageOperations[0].isCanceled()) {
        finish.execute();
        return;
      }

      final String chatMessageID = message.getIdentifier();

      if (Strings.isEmptyString(chatMessageID)) {
        Logger.logError(tag, "Missing chatMessageID.");
        finish.execute();
        return;
      }

      ExpertCoreManager sharedManager = ExpertCoreManager.getSharedInstance();

      Expert operator = sharedManager.getOperator();

      if (operator == null) {
        Logger.logError(tag, "Missing operator.");
        finish.execute();
        return;
      }

      final String operatorName = operator.userName;

      if (Strings.isEmptyString(operatorName)) {
        Logger.logError(tag, "Missing operator name.");
        finish.execute();
        return;
      }

      final String webToken = operator.webToken;

      if (Strings.isNullOrEmptyString(webToken)) {
        Logger.logError(tag, "Missing webToken.");
        finish.execute();
        return;
      }

      final String roomID = message.getRoomID();

      if (Strings.isNullOrEmptyString(roomID)) {
        Logger.logError(tag, "Missing roomID.");
        finish.execute();
        return;
      }

      // finish is passed as the completion's last block so the operation ends after the network
      // call reports back.
      Blocks.Completion<Image> completion = new Blocks.Completion<>(
          (Image result) -> {
            final Bitmap image = result.getImage();
            bitmaps[0] = image;
            // A null image leaves bitmaps[0] null, which later shows the error label.
            if (image == null) {
              Logger.logError(tag, "Failed to convert downloaded data to image.");
              return;
            }

            // Saving under the message identifier lets the next load of the same message come from
            // the store.
            try {
              ImagesStore.saveImage(activity, image, chatMessageID, "chatO2O");
            }
            catch (Error error) {
              Logger.logError(tag, "Failed to save image in store.", error);
            }
          },
          (Error error) -> Logger.logError(tag, "Failed to download chat channel image.", error),
          finish);

      sharedManager.getNetworkInterface().downloadChatChannelImage(operatorName, webToken, roomID,
          chatMessageID, completion);
    });

    AsynchronousBlockOperation downloadImageBlockOperation =
        (AsynchronousBlockOperation)downloadImageOperations[0];

    // Clearing the hook drops the reference from the hook back to the finished operation.
    downloadImageBlockOperation.setCompletion(() -> {
      downloadImageOperations[0] = null;
      finishDownloadHook.set(null);
    });

    // Set only now because the operation must exist before the hook can point at it.
    finishDownloadHook.set(downloadImageBlockOperation);

    // Runs after the download step whether it ran or was cancelled, and publishes the single
    // result on the main queue: a non-null bitmap hides the error label, null shows it.
    Operation finishEmptyOperation = new BlockOperation(() ->
        OperationQueue.getMainQueue().addOperation(() -> {
          final boolean errorLabelHidden = bitmaps[0] != null;

          setErrorLabelHidden(errorLabelHidden);

          setPicture(bitmaps[0]);
        }));

    Operation hideIndicatorOperation = new BlockOperation(() ->
        OperationQueue.getMainQueue().addOperation(() -> setActivityIndicatorViewHidden(true)));

    // The dependencies fix the order show, load, download, publish, hide, on top of the serial
    // queue's own ordering.
    loadImageOperations[0].addDependency(showIndicatorOperation);
    downloadImageOperations[0].addDependency(loadImageOperations[0]);
    finishEmptyOperation.addDependency(downloadImageOperations[0]);
    hideIndicatorOperation.addDependency(finishEmptyOperation);

    serialQueue.addOperations(Arrays.asList(
        showIndicatorOperation,
        loadImageOperations[0],
        downloadImageOperations[0],
        finishEmptyOperation,
        hideIndicatorOperation));
  }

  @Override
  protected void updateLayout() {
    super.updateLayout();

    updatePictureImageView();
  }

  /**
   * Builds a fresh ImageView on each call and swaps it into the zoomable layout; does nothing
   * until the activity and the layout are both available.
   */
  private void updatePictureImageView() {
    final Context activity = getActivity();

    if (activity == null) {
      return;
    }

    ZoomableLayout zoomableLayout = getZoomableLayout();

    if (zoomableLayout == null) {
      return;
    }

    ImageView pictureImageView = new ImageView(getActivity());

    Bitmap picture = getPicture();

    if (picture != null) {
      Size size = new Size(zoomableLayout.getWidth(), zoomableLayout.getHeight());
      Size pictureSize = new Size(picture.getWidth(), picture.getHeight());

      // For a 1080x1920 layout, a 2000x1000 picture exceeds the width and gets CENTER_INSIDE,
      // while a 500x400 one stays CENTER at its own size. A layout not yet measured reports 0x0,
      // so any picture counts as larger.
      boolean pictureLargerThanSize =
          (pictureSize.width > size.width) || (pictureSize.height > size.height);

      ImageView.ScaleType scaleType =
          pictureLargerThanSize ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER;

      pictureImageView.setScaleType(scaleType);

      Drawable drawable = new BitmapDrawable(activity.getResources(), picture);

      pictureImageView.setImageDrawable(drawable);
    }
    else {
      // No bitmap yet, or none found: show the skin's dark background logo as a placeholder.
      pictureImageView.setScaleType(ImageView.ScaleType.CENTER);

      LayoutResourcesFactory resources= LayoutResourcesFactory.getSharedInstance();

      pictureImageView.setImageDrawable(resources.getBackgroundLogoDark(activity));
    }

    zoomableLayout.setZoomedView(pictureImageView);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_chat_picture, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Hides the bottom navigation that the superclass call just made visible.
    setVisibilityBottomNavigation(false);

    ActivityIndicatorView activityIndicatorView = getActivityIndicatorView();

    if (activityIndicatorView != null) {
      activityIndicatorView.setText(getString(R.string.general_loading));
    }

    // The label is synced with the stored hidden flag, since setErrorLabelHidden may have run
    // before the view existed.
    TextView errorLabel = view.findViewById(R.id.error_label);

    if (errorLabel != null) {
      errorLabel.setVisibility(isErrorLabelHidden() ? View.GONE : View.VISIBLE);
      errorLabel.setText(R.string.chat_picture_not_found);
    }

    View closeButton = view.findViewById(R.id.close_button);

    // The close button only makes sense when shown as a dialog, so inline use hides it.
    closeButton.setVisibility(getShowsDialog() ? View.VISIBLE : View.GONE);

    closeButton.setOnClickListener(v -> dismissAllowingStateLoss());

    // Stored after setup so setErrorLabelHidden can update the label from now on.
    _errorLabel = errorLabel;

    ZoomableLayout zoomableLayout = view.findViewById(R.id.zoomable_layout);

    if (zoomableLayout != null) {
      _zoomableLayout = zoomableLayout;
    }

    // The superclass's updateLayout ran before the zoomable layout was stored and returned early,
    // so the load and the image view are started here once it is known.
    updatePicture();

    updatePictureImageView();
  }
}
