/*
 * Shows one chat message's picture in a zoomable view, loading it from the local image store first
 * and downloading it only when the store has none. Setting a message, or creating the view, runs
 * updatePicture, which chains five operations on a private serial queue: show the indicator, read
 * the store, download, publish the result, hide the indicator. Each step waits on the one before
 * it, and a new call cancels the chain still queued. The result comes back through setPicture,
 * which rebuilds the zoomed image view only once the fragment's view exists, while the error label
 * reflects whether any picture was found.
 */
package com.dorvano.client.layout.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorvano.assistance.drawings.shapes.old.Size;
import com.dorvano.client.R;
import com.dorvano.client.dependencies.webrtc.views.ZoomableLayout;
import com.dorvano.client.layout.ActivityIndicatorView;
import com.dorvano.client.layout.LayoutResourcesFactory;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ImagesStore;
import com.dorvano.persistence.Persistence;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.Completion;
import com.jackfelle.jfkit.data.Error;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.Arrays;

/**
 * Fragment that shows a chat picture.
 */
public class ImageViewerFragment extends DialogFragment
{
    // ----------------------------------------------------------------------
    // MARK: - Private Properties
    // ----------------------------------------------------------------------

    private final OperationQueue _serialQueue = OperationQueue.newSerialQueue(getClass().getSimpleName());

    private OldChatMessage _message;
    private Bitmap _picture;
    private TextView _errorLabel;
    private boolean _errorLabelHidden = true;
    private ZoomableLayout _zoomableLayout;

    // ----------------------------------------------------------------------
    // MARK: - Accessors
    // ----------------------------------------------------------------------

    private OperationQueue getSerialQueue()
    {
        return _serialQueue;
    }

    public OldChatMessage getMessage()
    {
        return _message;
    }

    public void setMessage(OldChatMessage message)
    {
        // Setting an equal message again keeps the current picture and starts no new load.
        if (Utilities.areObjectsEqual(_message, message)) {
            return;
        }

        _message = message;

        updatePicture();
    }

    public Bitmap getPicture()
    {
        return _picture;
    }

    public void setPicture(Bitmap picture)
    {
        // Compared by identity, so only a different Bitmap instance refreshes the image view.
        if (_picture == picture) {
            return;
        }

        _picture = picture;

        // Before the view exists the picture is only stored; onViewCreated draws it later.
        if (getView() != null) {
            updatePictureImageView();
        }
    }

    private TextView getErrorLabel()
    {
        return _errorLabel;
    }

    private boolean isErrorLabelHidden()
    {
        return _errorLabelHidden;
    }

    /**
     * The flag is kept even while no label exists yet, and onViewCreated applies it when the label
     * is found.
     */
    private void setErrorLabelHidden(boolean errorLabelHidden)
    {
        if (_errorLabelHidden == errorLabelHidden) {
            return;
        }

        _errorLabelHidden = errorLabelHidden;

        TextView errorLabel = getErrorLabel();

        if (errorLabel != null) {
            errorLabel.setVisibility(errorLabelHidden ? View.GONE : View.VISIBLE);
        }
    }

    private ZoomableLayout getZoomableLayout()
    {
        return _zoomableLayout;
    }

    // ----------------------------------------------------------------------
    // MARK: - Helper Methods
    // ----------------------------------------------------------------------

    private void updatePicture()
    {
        FragmentActivity activity = getActivity();
        OldChatMessage message = getMessage();

        // Without an activity or a message nothing can be loaded, so the old picture is cleared
        // instead.
        if ((activity == null) || (message == null)) {
            setPicture(null);
            return;
        }

        OperationQueue serialQueue = getSerialQueue();

        // Stops the chain of a previous message, so its late result cannot overwrite this one.
        serialQueue.cancelAllOperations();

        // One-slot arrays let the lambdas below share and reassign values across operations, which
        // captured locals cannot.
        Bitmap[] loadedPicture = new Bitmap[] { null };

        setErrorLabelHidden(true);

        Operation[] storeOperation = new Operation[] { null };
        Operation[] downloadOperation = new Operation[] { null };

        Block showIndicatorBlock = () -> OperationQueue.getMainQueue().addOperation(() -> setActivityIndicatorViewHidden(false));

        Operation showIndicatorOperation = new BlockOperation(showIndicatorBlock);

        String logTag = Logger.tagForObject(this);

        // Store lookup; when it finds the picture it cancels the download, so the network is used
        // only on a miss.
        storeOperation[0] = new BlockOperation(() -> {
            if (storeOperation[0].isCanceled()) {
                return;
            }

            Error exception = null;

            try {
                // Pictures are keyed by the message's unique ID under the "chat" group, the same
                // key the download saves under.
                loadedPicture[0] = ImagesStore.loadImage(activity, message.getUniqueID(), "chat");
            }
            catch (Error e) {
                exception = e;
            }

            if (loadedPicture[0] == null) {
                Logger.logError(logTag, "Failed to load image from store.", exception);
            }
            else {
                downloadOperation[0].cancel();
            }
        });

        // Drops the reference once the operation ends, so the array holds no finished operation.
        storeOperation[0].setCompletion(() -> storeOperation[0] = null);

        // The hook gives the asynchronous body a handle to its own operation so it can finish
        // itself.
        Hook<AsynchronousBlockOperation> downloadSelf = new Hook<>();

        // Every exit from this body must call finishSelf; an operation left unfinished would block
        // the publish and hide-indicator steps behind it on the serial queue.
        AsynchronousBlockOperation downloadImageOperation = new AsynchronousBlockOperation(() -> {
            Block finishSelf = () -> {
                AsynchronousBlockOperation operation = downloadSelf.get();
                if (operation != null) {
                    operation.finish();
                }
            };

            // Cancelled by a store hit, or by a newer load, so the operation finishes without
            // downloading.
            if (downloadOperation[0].isCanceled()) {
                finishSelf.execute();
                return;
            }

            String uniqueID = message.getUniqueID();

            if (Strings.isEmptyString(uniqueID)) {
                Logger.logError(logTag, "Missing chatMessageID.");
                finishSelf.execute();
                return;
            }

            // On success the bitmap is saved under the message ID so the next view hits the store;
            // a null bitmap leaves loadedPicture null, which later shows the error label.
            Completion<Image> completion = new Completion<>(image -> {
                Bitmap bitmap = image.getImage();

                loadedPicture[0] = bitmap;

                if (bitmap == null) {
                    Logger.logError(logTag, "Failed to convert downloaded data to image.");
                } else {
                    Error exception = null;

                    try {
                        ImagesStore.saveImage(activity, bitmap, uniqueID, "chat");
                    } catch (Error e) {
                        exception = e;
                    }

                    if (exception != null) {
                        Logger.logError(logTag, "Failed to save image in store.", exception);
                    }
                }
            }, error -> {
                Logger.logError(logTag, "Failed to download chat room image.", error);
            }, finishSelf);

            // Expert mode authenticates with the operator's name and token and names the room by
            // the message's user code; customer mode uses the customer's code and token and the
            // message's company code.
            if (Persistence.isExpertModeActive()) {
                ExpertCoreManager expertCoreManager = ExpertCoreManager.getSharedInstance();

                Expert operator = expertCoreManager.getOperator();

                if (operator == null) {
                    Logger.logError(logTag, "Missing operator.");
                    finishSelf.execute();
                    return;
                }

                String operatorName = operator.userName;

                if (Strings.isEmptyString(operatorName)) {
                    Logger.logError(logTag, "Missing operator name.");
                    finishSelf.execute();
                    return;
                }

                String authCode = operator.webToken;

                if (Strings.isNullOrEmptyString(authCode)) {
                    Logger.logError(logTag, "Missing webToken.");
                    finishSelf.execute();
                    return;
                }

                String roomID = message.getUserCode();

                if (Strings.isNullOrEmptyString(roomID)) {
                    Logger.logError(logTag, "Missing roomID.");
                    finishSelf.execute();
                    return;
                }

                expertCoreManager.getNetworkInterface().downloadChatRoomImage(operatorName, authCode, roomID, uniqueID, completion);
            }
            else { /*customerModeActive*/
                CustomerCoreManager customerCoreManager = CustomerCoreManager.getSharedInstance();

                Customer customer = customerCoreManager.getCustomer();

                if (customer == null) {
                    Logger.logError(logTag, "Missing customer.");
                    finishSelf.execute();
                    return;
                }

                String customerCode = customer.code;

                if (Strings.isEmptyString(customerCode)) {
                    Logger.logError(logTag, "Missing customer code.");
                    finishSelf.execute();
                    return;
                }

                String authCode = customer.webToken;

                if (Strings.isNullOrEmptyString(authCode)) {
                    Logger.logError(logTag, "Missing webToken.");
                    finishSelf.execute();
                    return;
                }

                String companyID = message.getCompanyCode();

                if (Strings.isNullOrEmptyString(companyID)) {
                    Logger.logError(logTag, "Missing company code.");
                    finishSelf.execute();
                    return;
                }

                customerCoreManager.getNetworkInterface().downloadChatRoomImage(customerCode, authCode, companyID, uniqueID, completion);
            }
        });

        // Clears both references to the download once it ends, so the lambdas no longer point at a
        // finished operation.
        downloadImageOperation.setCompletion(() -> {
            downloadOperation[0] = null;
            downloadSelf.set(null);
        });

        downloadOperation[0] = downloadImageOperation;
        downloadSelf.set(downloadImageOperation);

        // Runs on the main queue because it touches views; the label is shown exactly when both
        // store and download left no picture.
        Block updatePictureBlock = () -> {
            OperationQueue.getMainQueue().addOperation(() -> {
                setErrorLabelHidden(loadedPicture[0] != null);
                setPicture(loadedPicture[0]);
            });
        };

        Operation updatePictureOperation = new BlockOperation(updatePictureBlock);

        Block hideIndicatorBlock = () -> OperationQueue.getMainQueue().addOperation(() -> setActivityIndicatorViewHidden(true));

        Operation hideIndicatorOperation = new BlockOperation(hideIndicatorBlock);

        // The dependencies duplicate the queue's serial order and keep the steps ordered even if
        // the queue changes.
        storeOperation[0].addDependency(showIndicatorOperation);

        downloadOperation[0].addDependency(storeOperation[0]);

        updatePictureOperation.addDependency(downloadOperation[0]);

        hideIndicatorOperation.addDependency(updatePictureOperation);

        serialQueue.addOperations(Arrays.asList(
            showIndicatorOperation,
            storeOperation[0],
            downloadOperation[0],
            updatePictureOperation,
            hideIndicatorOperation
        ));
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void updateLayout()
    {
        super.updateLayout();

        updatePictureImageView();
    }

    private void updatePictureImageView()
    {
        Context context = getActivity();

        if (context == null) {
            return;
        }

        // If the view is not already set up.
        ZoomableLayout zoomableLayout = getZoomableLayout();

        if (zoomableLayout == null) {
            return;
        }

        // A fresh ImageView is built on each refresh and handed to the zoomable layout in place of
        // the previous one.
        ImageView contentView = new ImageView(getActivity());
        Bitmap picture = getPicture();

        if (picture != null)
        {
            Size viewSize = new Size(zoomableLayout.getWidth(), zoomableLayout.getHeight());
            Size pictureSize = new Size(picture.getWidth(), picture.getHeight());
            // Picture 2000x1000 in a 1080x1920 layout: the width exceeds, so it is shrunk to fit
            // with CENTER_INSIDE; a 500x400 picture keeps its native size with CENTER. A layout
            // not yet measured reports 0 by 0, so any picture is shrunk.
            boolean scaleDown = (pictureSize.width > viewSize.width) || (pictureSize.height > viewSize.height);

            contentView.setScaleType(scaleDown ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER);
            contentView.setImageDrawable(new BitmapDrawable(context.getResources(), picture));
        }
        else
        {
            contentView.setScaleType(ImageView.ScaleType.CENTER);
            // With no picture, the dark background logo fills the view as a placeholder.
            contentView.setImageDrawable(LayoutResourcesFactory.getSharedInstance().getBackgroundLogoDark(context));
        }

        zoomableLayout.setZoomedView(contentView);
    }

    // ----------------------------------------------------------------------
    // MARK: - Protocol Fragment
    // ----------------------------------------------------------------------

    /**
     * @inheritDoc
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.fragment_chat_picture, container, false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setVisibilityBottomNavigation(false);

        ActivityIndicatorView activityIndicatorView = getActivityIndicatorView();

        if (activityIndicatorView != null) {
            activityIndicatorView.setText(getString(R.string.general_loading));
        }

        TextView errorLabel = view.findViewById(R.id.error_label);

        if (errorLabel != null) {
            errorLabel.setVisibility(isErrorLabelHidden() ? View.GONE : View.VISIBLE);
            errorLabel.setText(R.string.chat_picture_not_found);
        }

        View dismissButton = view.findViewById(R.id.close_button);

        // The close button appears only when the fragment is shown as a dialog.
        dismissButton.setVisibility(getShowsDialog() ? View.VISIBLE : View.GONE);

        dismissButton.setOnClickListener(view1 -> dismissAllowingStateLoss());

        _errorLabel = errorLabel;

        ZoomableLayout zoomableLayout = view.findViewById(R.id.zoomable_layout);

        if (zoomableLayout != null) {
            _zoomableLayout = zoomableLayout;
        }

        // Starts the load, then draws right away, so the placeholder shows while the chain runs.
        updatePicture();

        updatePictureImageView();
    }
}
