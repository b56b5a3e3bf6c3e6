/*
 * Shows one chat room as a scrolling message list with a text field and buttons for sending text,
 * photos and files, and keeps the list in step with the chat rooms store. Store notifications and
 * lifecycle events raise a reload flag, a serial message queue clears it and loads the newest
 * batch, and the adapter receives that batch on the UI thread with any pending local messages
 * appended. Outgoing messages appear at once as temporary entries, are handed to the activity
 * listener, then removed. Camera, gallery and file pickers return through onActivityResult, and
 * pictures are processed on a serial picture queue.
 */
package com.dorvano.client.layout.fragments.customer;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.WearML;
import com.dorvano.client.core.CustomerIncomingChatMessageHandler;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.activities.CustomerActivity;
import com.dorvano.client.layout.adapters.ChatRecyclerViewAdapter;
import com.dorvano.client.layout.dialogs.DialogManager;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.dialogs.contents.DialogErrorContent;
import com.dorvano.client.layout.dialogs.contents.DialogSheetContent;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.client.layout.helpers.FileUtils;
import com.dorvano.client.layout.helpers.Utils;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.ChatRoomMessage;
import com.dorvano.data.ChatRoomMutableMessage;
import com.dorvano.data.ChatRoomUploadMessageAttachmentResult;
import com.dorvano.data.Customer;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ChatRoomsStore;
import com.dorvano.persistence.ImagesStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.persistence.PhotoGallery;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.DateFormatFactory;
import com.dorvano.utilities.Files;
import com.dorvano.utilities.Smartglasses;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Acts both as the list adapter's listener, for image and workflow taps and infinite-scroll
 * outcomes, and as a chat rooms store observer. The observer is registered only between onStart
 * and onStop.
 */
public class CustomerChatRoomFragment extends Fragment implements
        ChatRecyclerViewAdapter.Listener,
        ChatRoomsStore.Observer
{
    /**
     * Created once in the constructor and kept across view recreations; onPrepareLayout attaches
     * it to each new list view.
     */
    private final ChatRecyclerViewAdapter _adapter;
    /**
     * Number of newest messages a reload asks the store for. Starts at 100, grows by BATCH_SIZE
     * with each infinite-scroll fetch, and goes back to 100 in resetMessages.
     */
    private int _batchSize;
    /**
     * Argument key for the receiver code read by getReceiver.
     */
    public static final String CUSTOMER_CODE = "sticky_code";
    /**
     * Argument key for the receiver display name read by getReceiverDisplayName.
     */
    public static final String CUSTOMER_NAME = "client_name";
    @SuppressWarnings("FieldCanBeLocal")
    private final DateFormat _dateFormat;
    /**
     * Serial queue for reloads and for saving image messages, so those jobs run one at a time and
     * never overlap.
     */
    private final OperationQueue _messageQueue;
    @Nullable
    private String _peer;
    /**
     * Starts true, so the caption stays hidden until a caller clears this flag.
     */
    private boolean _peerWritingLabelHidden;
    /**
     * Serial queue for decoding, resizing and thumbnailing pictures away from the UI thread.
     */
    private final OperationQueue _pictureQueue;
    @Nullable
    private WeakReference<ViewGroup> _peerWritingContainer;
    @Nullable
    private WeakReference<TextView> _peerWritingLabel;
    @Nullable
    private WeakReference<ImageButton> _sendButton;
    @Nullable
    private WeakReference<RecyclerView> _recyclerView;
    @Nullable
    private WeakReference<LinearLayoutManager> _recyclerViewLayoutManager;
    /**
     * Held strongly so onStop can remove the exact instance that onStart added.
     */
    @Nullable
    private RecyclerView.OnScrollListener _scrollListener;
    @Nullable
    private WeakReference<EditText> _textField;
    /**
     * Delegates are held weakly as well; a collected delegate makes the related tap or picture
     * result do nothing.
     */
    @Nullable
    private WeakReference<ChatRoomsDelegate> _chatRoomsDelegate;
    @Nullable
    private WeakReference<ImageDelegate> _imageDelegate;
    @Nullable
    private WeakReference<WorkInstructionsDelegate> _workInstructionsDelegate;
    /**
     * Guarded by the fragment's monitor: the accessors are synchronized, and reloadMessages tests
     * and clears the flag inside a synchronized block on the same instance.
     */
    private boolean _needsReloadRecyclerData;
    /**
     * True from the moment a scroll-triggered fetch starts until the adapter reports that it
     * finished or aborted; while true, further scroll fetches are blocked.
     */
    private boolean _fetchingForInfiniteScrolling;
    /**
     * Set when the adapter aborts an infinite-scroll update, which stops later fetches; cleared by
     * resetMessages and by every store change.
     */
    private boolean _loadedAllMessages;
    /**
     * Last reported typing state; setWriting notifies the listener only when this changes.
     */
    private boolean _writing;

    @Nullable
    private File _capturedPictureFile;

    @NonNull
    protected OperationQueue getMessageQueue() {
        return _messageQueue;
    }

    @NonNull
    protected OperationQueue getPictureQueue() {
        return _pictureQueue;
    }

    @NonNull
    protected ChatRecyclerViewAdapter getAdapter() {
        return _adapter;
    }

    protected int getBatchSize() {
        return _batchSize;
    }

    protected void setBatchSize(int value) {
        _batchSize = value;
    }

    @Nullable
    protected File getCapturedPictureFile() {
        return _capturedPictureFile;
    }

    protected void setCapturedPictureFile(@Nullable File file) {
        _capturedPictureFile = file;
    }

    protected boolean isFetchingForInfiniteScrolling() {
        return _fetchingForInfiniteScrolling;
    }

    protected void setFetchingForInfiniteScrolling(boolean value) {
        _fetchingForInfiniteScrolling = value;
    }

    protected boolean hasLoadedAllMessages() {
        return _loadedAllMessages;
    }

    protected void setLoadedAllMessages(boolean value) {
        _loadedAllMessages = value;
    }

    /**
     * Converts what the adapter currently shows back to the old message type, including pending
     * temporary messages. A null conversion result becomes an empty list.
     */
    @NonNull
    public List<OldChatMessage> getMessages() {
        final List<OldChatMessage> messages = OldChatMessage.newOldChatMessagesFromChatRoomMessages(getAdapter().getMessages(),
                true
        );

        return Utilities.replaceIfNull(messages,Collections.emptyList());
    }

    public void setMessages(@Nullable List<OldChatMessage> oldChatMessages) {
        setMessages(oldChatMessages,false);
    }

    /**
     * Conversion and adapter update both run on the UI thread. Temporary messages are appended
     * after the converted list, so local sends stay visible across reloads; if the conversion
     * yields null, only the temporary messages remain.
     */
    protected void setMessages(@Nullable List<OldChatMessage> oldChatMessages, boolean animated) {
        runOnUiThread(() -> {
            final List<ChatRoomMessage> chatRoomMessages = OldChatMessage.newChatRoomMessagesFromOldChatMessages(oldChatMessages);

            getAdapter().setMessages(prepareAdapterMessages(chatRoomMessages),animated);
        });
    }

    protected synchronized boolean needsReloadRecyclerData() {
        return _needsReloadRecyclerData;
    }

    /**
     * Only a change from false to true posts a reload to the main queue. Setting true again while
     * a reload is pending does nothing, so a burst of store notifications collapses into one load.
     * Clearing the flag never posts anything.
     */
    protected synchronized void setNeedsReloadRecyclerData(boolean value) {
        if (_needsReloadRecyclerData == value) {
            return;
        }

        _needsReloadRecyclerData = value;

        if (!value) {
            return;
        }

        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        // The weak reference lets the fragment be collected while the posted block waits; a
        // cleared reference makes the block do nothing.
        OperationQueue.getMainQueue().addOperation(() -> {
            final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
            if (mainThreadThis == null) {
                return;
            }

            mainThreadThis.reloadMessages();
        });
    }

    @Nullable
    public String getPeer() {
        return _peer;
    }

    /**
     * Equal values, including two nulls, return early. Only the caption text is refreshed here,
     * and only while resumed; otherwise onResume refreshes it.
     */
    public void setPeer(@Nullable String value) {
        if (Utilities.areObjectsEqual(_peer, value)) {
            return;
        }

        _peer = value;

        if (!isResumed()) {
            return;
        }

        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        runOnUiThread(() -> {
            final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
            if (mainThreadThis == null) {
                return;
            }

            mainThreadThis.updatePeerWritingLabel();
        });
    }

    @Nullable
    public String getReceiver() {
        // Returns null when the fragment was created without arguments or without a CUSTOMER_CODE
        // entry.
        if (getArguments() != null) {
            return getArguments().getString(CUSTOMER_CODE);
        }
        return null;
    }

    @Nullable
    protected String getReceiverDisplayName() {
        if (getArguments() != null) {
            return getArguments().getString(CUSTOMER_NAME);
        }
        return null;
    }

    public boolean isWriting() {
        return _writing;
    }

    /**
     * The listener hears only real transitions, so repeated keystrokes that keep the same empty or
     * non-empty state send a single notification.
     */
    protected void setWriting(boolean value) {
        if (_writing == value){
            return;
        }

        _writing = value;

        notifyListenerWritingChanged(value);
    }

    @NonNull
    protected DateFormat getDateFormat() {
        return _dateFormat;
    }

    @Nullable
    protected ViewGroup getPeerWritingContainer() {
        return Utilities.unwrapObject(_peerWritingContainer);
    }

    protected void setPeerWritingContainer(@Nullable ViewGroup value) {
        _peerWritingContainer = Utilities.weakWrapObject(value);
    }

    @Nullable
    protected TextView getPeerWritingLabel() {
        return Utilities.unwrapObject(_peerWritingLabel);
    }

    protected void setPeerWritingLabel(@Nullable TextView value) {
        _peerWritingLabel = Utilities.weakWrapObject(value);
    }

    public boolean isPeerWritingLabelHidden() {
        return _peerWritingLabelHidden;
    }

    /**
     * While the fragment is not resumed, only the field changes; onResume later applies it to the
     * view.
     */
    public void setPeerWritingLabelHidden(boolean value) {
        if (_peerWritingLabelHidden == value) {
            return;
        }

        _peerWritingLabelHidden = value;

        if (!isResumed()) {
            return;
        }

        updatePeerWritingLabelVisibility();
    }

    @Nullable
    protected RecyclerView getRecyclerView() {
        return Utilities.unwrapObject(_recyclerView);
    }

    protected void setRecyclerView(@Nullable RecyclerView value) {
        _recyclerView = Utilities.weakWrapObject(value);
    }

    @Nullable
    protected LinearLayoutManager getRecyclerViewLayoutManager() {
        return Utilities.unwrapObject(_recyclerViewLayoutManager);
    }

    protected void setRecyclerViewLayoutManager(@Nullable LinearLayoutManager value) {
        _recyclerViewLayoutManager = Utilities.weakWrapObject(value);
    }

    @Nullable
    protected ImageButton getSendButton() {
        return Utilities.unwrapObject(_sendButton);
    }

    protected void setSendButton(@Nullable ImageButton value) {
        _sendButton = Utilities.weakWrapObject(value);
    }

    @Nullable
    protected RecyclerView.OnScrollListener getScrollListener() {
        return _scrollListener;
    }

    protected void setScrollListener(@Nullable RecyclerView.OnScrollListener value) {
        _scrollListener = value;
    }

    @Nullable
    protected EditText getTextField() {
        return Utilities.unwrapObject(_textField);
    }

    protected void setTextField(@Nullable EditText value) {
        _textField = Utilities.weakWrapObject(value);
    }

    @Nullable
    public ChatRoomsDelegate getChatRoomsDelegate() {
        return Utilities.unwrapObject(_chatRoomsDelegate);
    }

    public void setChatRoomsDelegate(@Nullable ChatRoomsDelegate value) {
        _chatRoomsDelegate = Utilities.weakWrapObject(value);
    }

    @Nullable
    public ImageDelegate getImageDelegate() {
        return Utilities.unwrapObject(_imageDelegate);
    }

    public void setImageDelegate(@Nullable ImageDelegate value) {
        _imageDelegate = Utilities.weakWrapObject(value);
    }

    @Nullable
    public WorkInstructionsDelegate getWorkInstructionsDelegate() {
        return Utilities.unwrapObject(_workInstructionsDelegate);
    }

    public void setWorkInstructionsDelegate(@Nullable WorkInstructionsDelegate value) {
        _workInstructionsDelegate = Utilities.weakWrapObject(value);
    }

    /**
     * Request codes that onActivityResult matches to tell a camera result from a gallery result.
     */
    protected static final int REQUEST_CODE_CAPTURE_PICTURE = 1;
    protected static final int REQUEST_CODE_CHOOSE_PICTURE = 2;

    /**
     * Step by which infinite scrolling grows the batch; resetMessages uses twice this value.
     */
    private static final int BATCH_SIZE = 50;
    /**
     * Longest side, in pixels, allowed for pictures sent in chat. Camera photos, bitmaps passed to
     * sendImage and gallery imports are all bounded by 2000 x 2000.
     */
    private static final int PICTURE_MAX_SIDE = 2000;
    private static final Geometry.Size PICTURE_MAX_SIZE = new Geometry.Size(
            PICTURE_MAX_SIDE,PICTURE_MAX_SIDE
    );
    /**
     * Bounding box for the thumbnail stored in an outgoing image message.
     */
    protected static final int THUMBNAIL_MAX_SIDE = 256;
    protected static final Geometry.Size THUMBNAIL_MAX_SIZE = new Geometry.Size(
            THUMBNAIL_MAX_SIDE,THUMBNAIL_MAX_SIDE
    );
    /**
     * Prefix for the camera output file; createTempFile inserts a unique part between this prefix
     * and the .jpeg suffix.
     */
    private static final String CAPTURE_PICTURE_TEMPORARY_FILENAME = "Picture";
    @NonNull
    private final List<ChatRoomMessage> temporaryMessages;

    /**
     * Views are not available yet; they are bound later in onPrepareLayout. Both queues are serial
     * and are named after the concrete class for logging.
     */
    public CustomerChatRoomFragment() {
        super();

        final ChatRecyclerViewAdapter adapter = new ChatRecyclerViewAdapter();
        adapter.setListener(this);

        _adapter = adapter;
        _batchSize = 100;
        _dateFormat = DateFormatFactory.newUnlocalizedDateFormatWithPattern(
                "yyyy:MM:dd HH:mm:ss"
        );

        final String logTag = getClass().getSimpleName();

        _messageQueue = OperationQueue.newSerialQueue(logTag + ".messages");
        _peerWritingLabelHidden = true;
        _pictureQueue = OperationQueue.newSerialQueue(logTag + ".pictures");
        temporaryMessages = new ArrayList<>();
    }

    /**
     * A message that is already pending, by equals, is ignored. Otherwise the adapter's current
     * list goes back through prepareAdapterMessages, which appends the pending messages after it.
     */
    private void addTemporaryMessage(ChatRoomMessage message) {
        runOnUiThread(()->{
            if(!temporaryMessages.contains(message)) {
                temporaryMessages.add(message);
                getAdapter().setMessages(prepareAdapterMessages(getAdapter().getMessages()), false);
            }

        });
    }

    /**
     * Does nothing for a message that is not pending. The removal works on a copy, so the list
     * object the adapter returned is never changed in place. The pending messages that remain are
     * then appended again.
     */
    private void removeTemporaryMessage(ChatRoomMessage message) {
        runOnUiThread(()->{
            if(temporaryMessages.contains(message)) {
                temporaryMessages.remove(message);
                List<ChatRoomMessage> adapterMessages = getAdapter().getMessages();
                if(adapterMessages.contains(message)){
                    adapterMessages = new ArrayList<>(adapterMessages);
                    adapterMessages.remove(message);
                }
                getAdapter().setMessages(prepareAdapterMessages(adapterMessages), false);
            }
        });
    }

    @Nullable
    private File buildCapturePictureTemporaryFile(@NonNull Context context) {
        try {
            return File.createTempFile(
                    CAPTURE_PICTURE_TEMPORARY_FILENAME,
                    ".jpeg",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            );
        }
        catch (IOException error) {
            Logger.logError(getLogTag(),"Failed to build capture picture temporary file.",error);

            return null;
        }
    }

    @NonNull
    private List<ChatRoomMessage> prepareAdapterMessages(@Nullable List<ChatRoomMessage> messages) {
        final List<ChatRoomMessage> allMessages = new ArrayList<>();

        if(messages != null) allMessages.addAll(messages);

        allMessages.addAll(temporaryMessages);

        return allMessages;
    }

    /**
     * Requires a non-null conversion; requireNonNull throws NullPointerException otherwise.
     */
    public void reloadMessage(@NonNull OldChatMessage oldChatMessage) {
        final ChatRoomMessage chatRoomMessage = Objects.requireNonNull(OldChatMessage.newChatRoomMessageFromOldChatMessage(oldChatMessage));

        getAdapter().reloadMessage(chatRoomMessage);
    }

    private void reloadMessages() {
        reloadMessages(false);
    }

    /**
     * Runs on the serial message queue. The flag is tested and cleared under the fragment's
     * monitor, the same lock the synchronized accessors use, so when several reloads are queued
     * only the first one loads and the rest return. The store is read off the UI thread, and
     * setMessages then moves to the UI thread.
     */
    protected void reloadMessages(boolean animated) {
        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        getMessageQueue().addOperation(() -> {
            // A weak instance must not be cached outside of the current scope.
            //
            final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
            if (mainThreadThis == null) {
                return;
            }

            synchronized (mainThreadThis) {
                if (!mainThreadThis.needsReloadRecyclerData()) {
                    return;
                }

                mainThreadThis.setNeedsReloadRecyclerData(false);
            }

            // Loads the newest getBatchSize() messages. After an infinite-scroll fetch this equals
            // the number of items shown plus BATCH_SIZE.
            mainThreadThis.setMessages(ChatRoomsStore.loadLastMessages(mainThreadThis.getBatchSize()),animated);
        });
    }

    /**
     * Empties the list at once, leaving only pending temporary messages visible, restores the
     * batch size to 100 and allows infinite scrolling again. The reload itself is requested only
     * while resumed.
     */
    public void resetMessages() {
        setBatchSize(BATCH_SIZE * 2);
        setLoadedAllMessages(false);
        setMessages(null);

        if (isResumed()) {
            setNeedsReloadRecyclerData(true);
        }
    }

    /**
     * Does nothing unless a camera output file was recorded and exists. Three operations are
     * chained on the picture queue: decode and orient the picture, delete the file, then hand the
     * bitmap to the image delegate's editor.
     */
    private void presentCapturedPicture() {
        final File capturePictureTemporaryFile = getCapturedPictureFile();
        if (capturePictureTemporaryFile == null) {
            return;
        }

        if (!capturePictureTemporaryFile.exists()) {
            return;
        }

        final DateFormat dateFormat = getDateFormat();
        final String logTag = getLogTag();

        // The one-element array lets the decoding block pass its bitmap to the presentation block.
        // It stays null when decoding fails, and the presentation block then does nothing.
        final Bitmap[] resultPictureReference = new Bitmap[] { null };

        final Operation pictureDecodingOperation = new BlockOperation(() -> {
            // A failure to open or decode the file is logged and yields null; the stream is closed
            // after decoding in either case.
            final Bitmap resultImage = Utilities.ifLet(
                    Files.newInputStream(capturePictureTemporaryFile, error -> Logger.logError(
                            logTag,
                            "Failed to open input stream for temporary image.",
                            error
                    )),
                    stream -> {
                        final Bitmap image = BitmapFactory.decodeStream(stream);
                        if (image == null) {
                            Logger.logError(logTag, "Failed to decode input stream for temporary image.");
                        }

                        Files.closeStream(stream);

                        return image;
                    }
            );
            if (resultImage == null) {
                return;
            }

            // Scaling happens before rotation, so the rotate step works on a bitmap no larger than
            // 2000 on either side.
            final Bitmap resizedPicture = Images.resizeImage(resultImage, PICTURE_MAX_SIZE, true);

            int pictureOrientation;

            try {
                final ExifInterface exifInterface = new ExifInterface(capturePictureTemporaryFile.getPath());
                // Writes the capture time into the file's EXIF data and saves it before the
                // orientation is read.
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateFormat.format(new Date()));
                exifInterface.saveAttributes();

                pictureOrientation = getPictureOrientation(exifInterface);
            }
            catch (IOException error) {
                Logger.logError(logTag, "Failed to read EXIF interface for temporary image.", error);

                // Without readable EXIF data the picture is used unrotated.
                pictureOrientation = 0;
            }

            // Example: EXIF ORIENTATION_ROTATE_90 gives 90, so the resized bitmap is turned by 90
            // degrees before it is presented.
            resultPictureReference[0] = Images.rotateImage(resizedPicture, pictureOrientation, true);
        });

        final Operation temporaryFileDeletionOperation = new BlockOperation(() -> {
            // A failed delete is only logged.
            if (!capturePictureTemporaryFile.delete()) {
                Logger.logWarning(logTag, "Failed to delete temporary image.");
            }
        });

        // Skipped when there is no bitmap or no image delegate.
        final Operation imageEditorPresentationOperation = new BlockOperation(() -> Utilities.ifLet(
                resultPictureReference[0],
                resultImage -> Utilities.ifLet(
                        getImageDelegate(),
                        delegate -> delegate.presentImageEditor(this, resultImage)
                )
        ));

        getPictureQueue().addOperations(Operation.chainOperations(Arrays.asList(
                pictureDecodingOperation,
                temporaryFileDeletionOperation,
                imageEditorPresentationOperation
        )));
    }

    /**
     * Scales the bitmap to the 2000 x 2000 bound on the picture queue, then builds and sends the
     * image message from there.
     */
    public void sendImage(Bitmap bitmap) {
        getPictureQueue().addOperation(() -> {
            final Bitmap scaledBitmap = Images.resizeImage(bitmap, PICTURE_MAX_SIZE, true);

            sendImageMessage(scaledBitmap);
        });
    }

    /**
     * Builds a message that carries a thumbnail and stores the full bitmap separately under the
     * message's unique ID.
     */
    protected void sendImageMessage(Bitmap bitmap) {
        final Bitmap thumbnail;

        try {
            // Thumbnail creation is the step guarded against OutOfMemoryError; the full bitmap is
            // kept so it can be saved.
            thumbnail = Images.resizeImage(bitmap, THUMBNAIL_MAX_SIZE);
        }
        catch (OutOfMemoryError error) {
            Logger.logError(CustomerChatRoomFragment.this, "Failed to create picture thumbnail.", error);

            // The retry is queued, not run inline, so it waits behind any picture work already
            // queued; each further failure queues another attempt.
            getPictureQueue().addOperation(() -> {
                // In situations where a Bitmap.createScaledBitmap(...) operation continuously fails
                // due to memory restrictions, it can solve the problem to wait for the garbage
                // collector to free up some storage first and trying again.
                //
                Logger.logInfo(CustomerChatRoomFragment.this, "Calling garbage collector.");

                System.gc();

                sendImageMessage(bitmap);
            });

            return;
        }

        // Expert mode decides who sends. In expert mode the sender is the expert's company code,
        // or the default customer code when that is null, and the receiver comes from the fragment
        // arguments. Otherwise the default company sends to the default customer code.
        final boolean expertModeActive = Persistence.isExpertModeActive();

        final Date date = new Date();

        final String uniqueID = ChatRoomMessage.newUniqueID(date);
        @SuppressWarnings("SpellCheckingInspection")
        final String sender;
        final String receiver;

        if (expertModeActive) {
            final String company = Persistence.getDefaultExpert().company.code;

            sender = (company != null) ? company : Persistence.getDefaultCustomerCode();
            receiver = getReceiver();
        }
        else {
            sender = Persistence.getDefaultCompany().code;
            receiver = Persistence.getDefaultCustomerCode();
        }

        // A missing receiver, for instance when expert mode is on and the fragment has no
        // CUSTOMER_CODE argument, stops the send before anything is queued.
        if (receiver == null) {
            Logger.logError(this,"Failed to create chat message: missing user code.");

            return;
        }

        // The thumbnail is the message content; the full bitmap is stored separately below under
        // the same unique ID.
        final OldChatMessage oldChatMessage = OldChatMessage.newChatMessageWithRecipient(
                uniqueID,
                thumbnail,
                sender,
                date,
                sender,
                receiver
        );
        oldChatMessage.setFromOper(expertModeActive);

        // Queued on the serial message queue, so it cannot overlap a reload. Without a context,
        // when the fragment is detached, nothing is shown or sent.
        getMessageQueue().addOperation(() -> {
            final Context context = getContext();
            if (context == null) {
                return;
            }

            @SuppressWarnings("SpellCheckingInspection")
            final ChatRoomMessage temporaryMessage = OldChatMessage.newChatRoomMessageFromOldChatMessage(oldChatMessage);
            if(temporaryMessage != null) {
                // Shown at once so the user sees the image while it is being saved and sent.
                addTemporaryMessage(temporaryMessage);
            }

            try {
                // Stores the full bitmap under the message's unique ID in the chat group. A
                // failure shows an error dialog whose retry runs this whole method again with the
                // same bitmap, which creates a new message ID.
                ImagesStore.saveImage(context,bitmap,uniqueID,"chat");
            }
            catch (com.jackfelle.jfkit.data.Error error) {
                Logger.logError(
                        CustomerChatRoomFragment.this,
                        "Failed to save chat message image.",
                        error
                );

                runOnUiThread(() -> {
                    final DialogErrorContent content = new DialogErrorContent(error);

                    content.setNegativeButton(new Dialogs.Button(getString(R.string.general_cancel),null));
                    content.setPositiveButton(new Dialogs.Button(
                            getString(R.string.general_retry),
                            () -> CustomerChatRoomFragment.this.sendImageMessage(bitmap)
                    ));

                    DialogManager.presentError(content);
                });

                return;
            }

            // The activity-level listener receives the message, and only after that call returns
            // is the temporary entry removed.
            final OnActyFragmentsListener listener = getListener();
            if (listener != null) {
                listener.onChatSendMessage(oldChatMessage);
            }

            if(temporaryMessage != null) {
                removeTemporaryMessage(temporaryMessage);
            }
        });
    }

    /**
     * Surrounding whitespace is trimmed first, so input made only of spaces is rejected. Example:
     * '  hi  ' is sent as 'hi'. Sends from the default company to the default customer code, with
     * no expert-mode branch.
     */
    protected void sendTextMessage(String text) {
        final String trimmedMessage = text.trim();

        if (Strings.isEmptyString(trimmedMessage)) {
            Logger.logError(getLogTag(),"Failed to send text message: missing text.");

            return;
        }

        final String company = Persistence.getDefaultCompany().code;
        final Date date = new Date();
        final String uniqueId = ChatRoomMessage.newUniqueID(date);
        final String customer = Persistence.getDefaultCustomerCode();

        final OldChatMessage oldChatMessage;
        final ChatRoomMessage temporaryMessage;

        // The factory can throw UnsupportedEncodingException for text content; on that path
        // nothing is shown or sent.
        try {
            oldChatMessage = OldChatMessage.newChatMessageWithRecipient(uniqueId,trimmedMessage,company,date,company,customer);
            temporaryMessage = OldChatMessage.newChatRoomMessageFromOldChatMessage(oldChatMessage);
        }
        catch (UnsupportedEncodingException e) {
            Logger.logError(getLogTag(),"Failed to create chat message.",e);

            return;
        }

        // Adding the temporary message, notifying the listener and removing the message happen in
        // this order; both changes to the temporary list go through runOnUiThread.
        if(temporaryMessage != null) {
            addTemporaryMessage(temporaryMessage);
        }

        final OnActyFragmentsListener listener = getListener();
        if (listener != null) {
            listener.onChatSendMessage(oldChatMessage);
        }

        if(temporaryMessage != null) {
            removeTemporaryMessage(temporaryMessage);
        }
    }

    /**
     * Sends a picked file as an attachment message. Every precondition (a non-blank name, a
     * listener, a customer with a code and a web token, and a company code) is checked on the
     * calling thread and ends the call with a log entry when missing. The work then runs as six
     * chained operations on the background queue that pass data through hooks; each step does
     * nothing when the hook it reads is empty.
     */
    private void sendFileMessage(String text, Uri contentUri) {
        if (Strings.isEmptyString(text.trim())) {
            Logger.logError(getLogTag(),"Failed to send file message: missing name.");

            return;
        }

        final OnActyFragmentsListener listener = getListener();
        if (listener == null) {
            Logger.logError(getLogTag(),"Failed to send file message: missing listener.");

            return;
        }

        final Customer customer = CustomerCoreManager.getSharedInstance().getCustomer();
        if (customer == null) {
            Logger.logError(getLogTag(),"Failed to send file message: missing customer.");

            return;
        }

        final String customerCode = customer.code;

        if (Strings.isEmptyString(customerCode)) {
            Logger.logError(getLogTag(),"Failed to send file message: missing customer code.");

            return;
        }

        final String customerWebToken = customer.webToken;

        if (Strings.isNullOrEmptyString(customerWebToken)) {
            Logger.logError(getLogTag(),"Failed to send file message: missing customer webToken.");

            return;
        }

        final String companyCode = Persistence.getDefaultCompanyCode();

        if (Strings.isNullOrEmptyString(companyCode)) {
            Logger.logError(getLogTag(),"Failed to send file message: missing company code.");

            return;
        }

        // One timestamp serves the temporary message, the upload and the final message.
        final Date messageDate = new Date();
        final Hook<ChatRoomMutableMessage> chatRoomMessageHook = new Hook<>();

        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        // Step 1 shows a temporary text message whose text is the file name, addressed to the
        // company in the company-customer room, and publishes it through the hook. If the fragment
        // has been collected this step is skipped, which leaves every later step with nothing to
        // do.
        final Operation createChatMessageOperation = new BlockOperation(() -> Utilities.ifLet(
                weakReferenceToThis.get(),
                mainThreadThis -> {
                    final ChatRoomMutableMessage temporaryMessage = ChatRoomMutableMessage.newTextMessage(text);
                    temporaryMessage.setDate(messageDate);
                    temporaryMessage.setRecipient(companyCode);
                    temporaryMessage.setRoomID(new ChatRoomMessage.RoomID(companyCode,customerCode));
                    temporaryMessage.setUniqueID(ChatRoomMessage.newUniqueID(messageDate));

                    chatRoomMessageHook.set(temporaryMessage);

                    mainThreadThis.addTemporaryMessage(temporaryMessage);
                }
        ));

        final Hook<File> fileHook = new Hook<>();

        // Step 2 copies the content URI into a temporary file named after the display name. On
        // success the file goes into fileHook; on failure any partly written file is deleted and
        // the hook stays empty.
        final Operation importFileOperation = new BlockOperation(() -> Utilities.ifLet(
                chatRoomMessageHook.get(),
                chatRoomMessage -> Utilities.ifLet(
                        Files.newTemporaryFile(text),
                        temporaryFile -> {
                            if (Files.importFile(
                                    AppRoot.getSharedContext(),
                                    contentUri,
                                    temporaryFile,
                                    error -> Logger.logError(
                                            Files.class,
                                            String.format(Locale.US,"Failed to import file. [chatMessage = '%s'; contentURI = '%s']",chatRoomMessage.getUniqueID(),contentUri),
                                            error
                                    )
                            )) {
                                fileHook.set(temporaryFile);
                            }
                            else if (temporaryFile.exists()) {
                                temporaryFile.delete();
                            }
                        }
                )
        ));

        final Hook<AsynchronousBlockOperation> backgroundOperationHook = new Hook<>();
        final Hook<ChatRoomUploadMessageAttachmentResult> resultHook = new Hook<>();

        // Step 3 is the asynchronous upload. With no imported file it finishes at once. Otherwise
        // the upload completion gets three blocks: the first stores the result, the second logs an
        // error and the third finishes this operation.
        final AsynchronousBlockOperation backgroundOperation = new AsynchronousBlockOperation(() -> {
            final File temporaryFile = fileHook.get();
            if (temporaryFile == null) {
                AsynchronousBlockOperation.finishOperation(backgroundOperationHook.get());

                return;
            }

            CustomerCoreManager.getSharedInstance().getNetworkInterface().uploadChatRoomAttachment(
                    customerCode,
                    customerWebToken,
                    temporaryFile,
                    text,
                    messageDate,
                    companyCode,
                    new Blocks.Completion<>(
                            resultHook::set,
                            (error) -> Logger.logError(
                                    Files.class,
                                    String.format(Locale.US,"Failed to upload imported file. [file = '%s']",temporaryFile.getPath()),
                                    error
                            ),
                            () -> AsynchronousBlockOperation.finishOperation(backgroundOperationHook.get())
                    )
            );
        });
        // The hook lets the block reach its own operation, which does not exist yet when the
        // lambda is written; the completion empties the hook once the operation is done.
        backgroundOperation.setCompletion(() -> backgroundOperationHook.set(null));
        backgroundOperationHook.set(backgroundOperation);

        // Step 4 removes the temporary message; it does not look at the upload result.
        final Operation removeTemporaryMessageOperation = new BlockOperation(() -> Utilities.ifLet(
                weakReferenceToThis.get(),
                (mainThreadThis) -> Utilities.ifLet(
                        chatRoomMessageHook.get(),
                        mainThreadThis::removeTemporaryMessage
                )
        ));

        // Step 5 runs only when there is an upload result. It builds the server-side message from
        // the returned text and message ID, marks it with SERVER status and passes it to the
        // listener captured earlier.
        final Operation sendChatMessageOperation = new BlockOperation(() -> Utilities.ifLet(
                resultHook.get(),
                result -> {
                    final ChatRoomMutableMessage chatRoomMessage = ChatRoomMutableMessage.newTextMessage(result.getText());
                    chatRoomMessage.setDate(messageDate);
                    chatRoomMessage.setRecipient(companyCode);
                    chatRoomMessage.setRoomID(new ChatRoomMessage.RoomID(companyCode,customerCode));
                    chatRoomMessage.setStatus(ChatRoomMessage.Status.SERVER);
                    chatRoomMessage.setUniqueID(result.getChatMessageID());

                    listener.onChatSendMessage(OldChatMessage.newOldChatMessageFromChatRoomMessage(chatRoomMessage, false));
                }
        ));

        // Step 6 deletes the imported temporary file if it still exists.
        final Operation cleanupOperation = new BlockOperation(() -> Utilities.ifLet(
                fileHook.get(),
                temporaryFile -> {
                    if (temporaryFile.exists()) {
                        temporaryFile.delete();
                    }
                }
        ));

        OperationQueue.getBackgroundQueue().addOperations(Operation.chainOperations(Arrays.asList(
                createChatMessageOperation,
                importFileOperation,
                backgroundOperation,
                removeTemporaryMessageOperation,
                sendChatMessageOperation,
                cleanupOperation
        )));
    }

    /**
     * A null peer gives an empty caption; otherwise the peer is formatted into the
     * chat_writing_text resource using the default locale.
     */
    protected void updatePeerWritingLabel() {
        final TextView label = getPeerWritingLabel();
        if (label == null) {
            return;
        }

        final String peer = getPeer();

        @SuppressWarnings("SpellCheckingInspection") final String caption = (peer == null) ? "" : String.format(
                Locale.getDefault(),
                getString(R.string.chat_writing_text),
                peer
        );

        label.setText(caption);
    }

    /**
     * Visible only when the caption is not hidden and the peer is non-empty, and GONE otherwise so
     * it takes no space. Example: hidden set to false with a null peer still gives GONE.
     */
    protected void updatePeerWritingLabelVisibility() {
        final ViewGroup container = getPeerWritingContainer();
        if (container == null) {
            return;
        }

        final boolean shouldShowLabel = !(isPeerWritingLabelHidden() || Strings.isNullOrEmptyString(getPeer()));

        container.setVisibility(shouldShowLabel ? View.VISIBLE : View.GONE);
    }

    /**
     * Offers the camera or the photo library; either choice leads to an onActivityResult branch
     * that ends in the image editor.
     */
    private void pictureButtonClicked(View view) {
        DialogManager.presentSheet(
                getString(R.string.chat_action_title),
                new Dialogs.Button(getString(R.string.general_cancel)),
                null,
                Arrays.asList(
                        new Dialogs.Button(
                                getString(R.string.chat_action_open_camera),
                                this::openCamera
                        ),
                        new Dialogs.Button(
                                getString(R.string.chat_action_photo_library),
                                this::openPhotoLibrary
                        )
                )
        );
    }

    /**
     * Marks the activity as fetching a chat file before the chooser opens. onActivityResult clears
     * the mark for every result except an OK result with an unmatched request code.
     */
    private void uploadButtonClicked(View view) {
        CustomerActivity act = Utilities.filterByType(getActivity(),CustomerActivity.class);
        if(act != null){
            act.setFetchingChatFile(true);
        }
        Utils.showFileChooser(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Cancelling is silent; any other result code that is not OK shows an alert. In both cases
        // the activity's fetching flag is cleared.
        if (resultCode != Activity.RESULT_OK) {
            CustomerActivity act = Utilities.filterByType(getActivity(),CustomerActivity.class);
            if(act != null){
                act.setFetchingChatFile(false);
            }
            if (resultCode != Activity.RESULT_CANCELED) {
                DialogManager.presentAlert(
                        getString(R.string.general_error),
                        getString(R.string.chat_message_alert_picture_not_loaded_text),
                        null,
                        new Dialogs.Button(getString(R.string.general_ok)),
                        null,
                        0,
                        DialogManager.DEFAULT_ERROR_PRIORITY
                );
            }

            return;
        }

        // For the camera, the photo was written to the file recorded in startPhotoCapture, which
        // presentCapturedPicture now processes.
        if (requestCode == REQUEST_CODE_CAPTURE_PICTURE) {
            CustomerActivity act = Utilities.filterByType(getActivity(),CustomerActivity.class);
            if(act != null){
                act.setFetchingChatFile(false);
            }
            presentCapturedPicture();

            return;
        }
        else if (requestCode == REQUEST_CODE_CHOOSE_PICTURE) {
            CustomerActivity act = Utilities.filterByType(getActivity(),CustomerActivity.class);
            if(act != null){
                act.setFetchingChatFile(false);
            }
            final Context context = getContext();
            if (context == null) {
                return;
            }

            // Gallery imports are bounded to 2000 pixels per side, the same limit as camera
            // photos, with resizing enabled.
            final PhotoGallery.ImportParameters importParameters = new PhotoGallery.ImportParameters();
            importParameters.setMaxHeight(PICTURE_MAX_SIDE);
            importParameters.setMaxWidth(PICTURE_MAX_SIDE);
            importParameters.setShouldResizeIfNeeded(true);

            PhotoGallery.sharedInstance().onActivityResult(
                    context,
                    resultCode,
                    data,
                    importParameters,
                    new PhotoGallery.MemoryImportCompletion((success, result, error) -> {
                        // A failed or empty import is only logged; the user sees no dialog.
                        if (!success || (result == null)) {
                            Logger.logError(getLogTag(),"Failed to import photo from gallery.",error);

                            return;
                        }

                        Utilities.ifLet(getImageDelegate(),delegate -> delegate.presentImageEditor(this,result.getPhoto()));
                    })
            );

            return;
        }else if(requestCode == 101){
            CustomerActivity act = Utilities.filterByType(getActivity(),CustomerActivity.class);
            if(act != null){
                act.setFetchingChatFile(false);
            }
            Context context = getContext();
            if(context == null)return;

            Uri uri = data.getData();
            if(uri == null)return;

            String displayName = FileUtils.getFileName(context, uri);

            if(Strings.isNullOrEmptyString(displayName))return;
            sendFileMessage(displayName, uri);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output path saved by onSaveInstanceState, so a camera result that
        // arrives after recreation still finds its file.
        if (savedInstanceState != null) {
            String capturedPicturePath = savedInstanceState.getString("capturedPictureFile");
            if (capturedPicturePath != null) {
                setCapturedPictureFile(new File(capturedPicturePath));
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        File capturedPictureFile = getCapturedPictureFile();
        if (capturedPictureFile != null) {
            outState.putString("capturedPictureFile", capturedPictureFile.getPath());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_chat,container,false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the flag was false, raising it also posts a reload, and the direct call below queues
        // another. Whichever runs first on the message queue clears the flag and loads; the other
        // returns early.
        setNeedsReloadRecyclerData(true);

        reloadMessages();

        updatePeerWritingLabel();
        updatePeerWritingLabelVisibility();

        // Outside expert mode, the shared incoming-message handler is told on every resume to
        // finish its pending asynchronous operation.
        if (!Persistence.isExpertModeActive()) {
            CustomerIncomingChatMessageHandler.getSharedInstance().finishPendingAsyncOperation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so store changes are observed only while the
        // fragment is started.
        ChatRoomsStore.addObserver(this);

        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        // Infinite scrolling: loads a bigger batch when the top of the list is reached.
        //
        final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only upward scrolls, with a negative dy, can reach the top of the list.
                if (dy >= 0) {
                    return;
                }

                // A weak instance must not be cached outside of the current scope.
                //
                final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
                // No new fetch is started while one is in flight or after the adapter reported
                // that nothing more can be loaded.
                if (mainThreadThis == null || mainThreadThis.isFetchingForInfiniteScrolling() || mainThreadThis.hasLoadedAllMessages()) {
                    return;
                }

                // A layout manager must not be cached outside of the current scope.
                //
                final LinearLayoutManager layoutManager = mainThreadThis.getRecyclerViewLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                final int firstVisibleItemIndex = layoutManager.findFirstVisibleItemPosition();
                // A fetch starts only when the very first item is visible.
                if (firstVisibleItemIndex != 0) {
                    return;
                }

                // Example: with 100 items shown the new batch size is 150, so the reload asks the
                // store for the newest 150 messages.
                final int numberOfItems = layoutManager.getItemCount();

                final int batchSize = BATCH_SIZE;

                // Fetches one more batch on top of the items already shown.
                //
                mainThreadThis.setBatchSize(numberOfItems + (batchSize * 1));
                // The reload flag, the fetching state and an animated reload are set together; the
                // adapter reports the outcome through the two infinite-scroll callbacks.
                mainThreadThis.setNeedsReloadRecyclerData(true);
                mainThreadThis.setFetchingForInfiniteScrolling(true);

                mainThreadThis.reloadMessages(true);
            }
        };
        setScrollListener(scrollListener);

        final RecyclerView recyclerView = getRecyclerView();
        // When no list is bound yet, no listener is attached during this start.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onStop() {
        // Removes the instance added in onStart before the observer registration is dropped.
        final RecyclerView.OnScrollListener scrollListener = getScrollListener();
        if (scrollListener != null) {
            final RecyclerView recyclerView = getRecyclerView();

            if (recyclerView != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
        }

        ChatRoomsStore.removeObserver(this);

        super.onStop();
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    protected void onPrepareLayout(View rootView, Bundle savedState) {
        super.onPrepareLayout(rootView, savedState);

        // The caption views may be missing from the layout; their updaters then do nothing.
        setPeerWritingContainer(rootView.findViewById(R.id.peer_writing_container));
        setPeerWritingLabel(rootView.findViewById(R.id.peer_writing_label));

        final Context context = rootView.getContext();

        // Layout list
        //
        final RecyclerView listView = rootView.findViewById(R.id.list_view);
        if (listView != null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            // Stacks from the end, so the newest messages sit at the bottom and the list opens
            // there.
            layoutManager.setStackFromEnd(true);

            // The same adapter object is reused for every new view, so messages survive view
            // recreation.
            listView.setAdapter(getAdapter());
            listView.setHasFixedSize(false);
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setLayoutManager(layoutManager);

            setRecyclerView(listView);
            setRecyclerViewLayoutManager(layoutManager);
        }

        // Layout input
        //
        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        final EditText textField = rootView.findViewById(R.id.text_view);
        if (textField != null) {
            textField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // A weak instance must not be cached outside of the current scope.
                    //
                    final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
                    if (mainThreadThis == null) {
                        return;
                    }

                    // Any content, even a lone newline, counts as writing and shows the send
                    // button.
                    final boolean writing = (s.length() != 0);

                    final ImageButton sendButton = mainThreadThis.getSendButton();
                    if (sendButton != null) {
                        sendButton.setVisibility(writing ? View.VISIBLE : View.GONE);
                    }

                    mainThreadThis.setWriting(writing);

                    final String textFieldContent = s.toString();
                    // A newline acts as the send key. Clearing the field re-enters this watcher
                    // with empty text, which hides the send button and reports writing as false.
                    // Example: 'hi' followed by a newline sends 'hi'; a lone newline clears the
                    // field and sends nothing.
                    if (!textFieldContent.contains("\n")) {
                        return;
                    }

                    // Post message
                    //
                    final EditText textField = mainThreadThis.getTextField();
                    if (textField != null) {
                        textField.setText("");
                    }

                    // Every newline is removed, not only the last one, so pasted text 'a',
                    // newline, 'b', newline is sent as 'ab'.
                    final String message = textFieldContent.replace("\n", "");

                    if (!Strings.isEmptyString(message)) {
                        mainThreadThis.sendTextMessage(message);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
            // Focusing the field scrolls the list to the bottom, where the newest messages are.
            textField.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    return;
                }

                // A weak instance must not be cached outside of the current scope.
                //
                final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
                if (mainThreadThis == null) {
                    return;
                }

                mainThreadThis.getAdapter().scrollToBottom();
            });

            setTextField(textField);
        }

        // Upload button
        //
        final ImageButton uploadButton = rootView.findViewById(R.id.upload_button);
        if (uploadButton != null) {
            uploadButton.setOnClickListener(view -> {
                final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
                if (mainThreadThis == null) {
                    return;
                }

                mainThreadThis.uploadButtonClicked(view);
            });
        }

        // Picture button
        //
        final ImageButton pictureButton = rootView.findViewById(R.id.picture_button);
        if (pictureButton != null) {
            pictureButton.setOnClickListener(view -> {
                // A weak instance must not be cached outside of the current scope.
                //
                final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
                if (mainThreadThis == null) {
                    return;
                }

                mainThreadThis.pictureButtonClicked(view);
            });
        }

        // Send button
        //
        final ImageButton sendButton = rootView.findViewById(R.id.send_button);
        if (sendButton != null) {
            sendButton.setOnClickListener(view -> {
                // A weak instance must not be cached outside of the current scope.
                //
                final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
                if (mainThreadThis == null) {
                    return;
                }

                final EditText currentTextField = mainThreadThis.getTextField();
                if (currentTextField == null) {
                    return;
                }

                // Uses the same newline stripping as the watcher; the field is cleared even when
                // nothing was sent.
                final String message = currentTextField.getText().toString().replace("\n", "");
                if (!Strings.isEmptyString(message)) {
                    mainThreadThis.sendTextMessage(message);
                }

                currentTextField.setText(null);
            });
        }

        // Voice commands
        //
        if (Smartglasses.IS_WEARML_READY) {
            // Each button and the text field gets a spoken command taken from string resources.
            WearML.hideHelp(rootView);

            WearML.registerVoiceCommand(
                    pictureButton,
                    context.getString(R.string.voice_command_chat_send_image_chat_message),
                    WearML.OverlayOrientation.TOP
            );

            WearML.registerVoiceCommand(
                    sendButton,
                    context.getString(R.string.voice_command_chat_send_text_chat_message),
                    WearML.OverlayOrientation.TOP
            );

            WearML.registerVoiceCommand(
                    textField,
                    context.getString(R.string.voice_command_chat_compose_text_chat_message)
            );

            WearML.registerVoiceCommand(
                    uploadButton,
                    context.getString(R.string.voice_command_chat_send_file_chat_message),
                    WearML.OverlayOrientation.TOP
            );

        }
    }

    @Override
    protected boolean isIristickVoiceHandlerNeeded() {
        return true;
    }

    /**
     * In this class it is called only from setWriting, and therefore only when the state changes.
     */
    protected void notifyListenerWritingChanged(boolean writing) {
        final OnActyFragmentsListener listener = getListener();

        if (listener != null) {
            listener.onChatWritingChanged(this,writing);
        }
    }

    /**
     * Without an activity the completion fails at once. Otherwise the CAMERA permission is
     * requested if not yet granted, and the completion runs either with success or with a
     * 'Permission not granted' error.
     */
    protected void checkPhotoPermissionsAndRun(Blocks.SimpleCompletion completion) {
        final String logTag = getClass().getSimpleName();

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            completion.executeWithError(
                    new com.jackfelle.jfkit.data.Error(
                            logTag,
                            Integer.MAX_VALUE,
                            "Failed to check permissions: missing activity."
                    ),
                    true
            );

            return;
        }

        Permissions.requestPermissionIfNotGrantedYet(
                activity,
                null,
                Manifest.permission.CAMERA,
                (isAuthorized) -> {
                    if (isAuthorized) {
                        completion.execute();
                    }
                    else {
                        completion.executeWithError(new com.jackfelle.jfkit.data.Error(
                                logTag,
                                Integer.MAX_VALUE,
                                "Permission not granted."
                        ));
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the results to the Permissions helper so the callback passed in
        // checkPhotoPermissionsAndRun gets its answer.
        Permissions.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );
    }

    /**
     * Checks run in order: a context, a camera activity, an output file, then the permission. Each
     * failure is logged, and every failure except a missing context also shows the same alert.
     */
    private void openCamera() {
        final String logTag = getLogTag();

        Logger.logInfo(logTag, "Opening camera.");

        final Blocks.BlockWithObject<Context> openCameraFailureBlock = (context) -> DialogManager.presentAlert(
                context.getString(R.string.general_error),
                context.getString(R.string.device_camera_open_failure_alert_text),
                null,
                new Dialogs.Button(context,R.string.general_ok),
                null,
                0,
                DialogManager.DEFAULT_ERROR_PRIORITY
        );

        final Context context = getContext();
        if (context == null) {
            Logger.logError(logTag,"Failed to open camera: missing context.");

            return;
        }

        final Intent intent = ((Utilities.Getter<Intent>) () -> {
            final PackageManager packageManager = context.getPackageManager();

            // Takes the first of the two capture actions that an installed activity can handle, or
            // null when neither can be handled.
            for (final String action : Arrays.asList(
                    MediaStore.ACTION_IMAGE_CAPTURE,
                    MediaStore.ACTION_IMAGE_CAPTURE_SECURE
            )) {
                final Intent intentByAction = new Intent(action);

                final ComponentName comp = intentByAction.resolveActivity(packageManager);

                if (comp != null) {
                    return intentByAction;
                }
            }

            return null;
        }).get();
        if (intent == null) {
            Logger.logError(logTag,"Failed to open camera: no activity available.");

            openCameraFailureBlock.execute(context);

            return;
        }

        final File temporaryFile = buildCapturePictureTemporaryFile(context);
        if (temporaryFile == null) {
            Logger.logError(logTag,"Failed to open camera: missing file.");

            openCameraFailureBlock.execute(context);

            return;
        }

        // The output file already exists before the permission prompt; the camera starts only
        // after permission is granted.
        checkPhotoPermissionsAndRun(new Blocks.SimpleCompletion((succeeded, error) -> {
            if (!succeeded) {
                Logger.logError(logTag, "Failed to open camera: missing permission.");

                openCameraFailureBlock.execute(context);

                return;
            }

            startPhotoCapture(context, intent, temporaryFile);
        }));
    }

    /**
     * Uses GET_CONTENT limited to image MIME types; the result comes back under
     * REQUEST_CODE_CHOOSE_PICTURE.
     */
    protected void openPhotoLibrary() {
        Logger.logInfo(getLogTag(),"Opening photo library.");
        CustomerActivity act = Utilities.filterByType(getActivity(),CustomerActivity.class);
        if(act != null){
            act.setFetchingChatFile(true);
        }
        final Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);

        chooserIntent.setType("image/*");

        startActivityForResult(chooserIntent,REQUEST_CODE_CHOOSE_PICTURE);
    }

    protected void startPhotoCapture(
            Context context,
            Intent intent,
            File capturePictureTemporaryFile
    ) {
        CustomerActivity act = Utilities.filterByType(getActivity(),CustomerActivity.class);
        if(act != null){
            act.setFetchingChatFile(true);
        }
        // Recorded before launching so that onActivityResult, and a restored instance, can find
        // the output file.
        setCapturedPictureFile(capturePictureTemporaryFile);

        //noinspection SpellCheckingInspection
        final Uri fileUri = FileProvider.getUriForFile(
                context,
                "com.tootor.acty.client.providers.fileprovider",
                capturePictureTemporaryFile
        );

        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

        startActivityForResult(intent,REQUEST_CODE_CAPTURE_PICTURE);
    }

    /**
     * Maps the EXIF orientation tag to degrees for Images.rotateImage. Undefined, normal, mirrored
     * and transposed values all give 0, and a warning is logged only for the undefined value.
     */
    private static int getPictureOrientation(ExifInterface exifInterface) {
        final int orientationAttribute = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);

        switch (orientationAttribute) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                Logger.logWarning(CustomerChatRoomFragment.class,"Failed to get orientation attribute for temporary image.");

                return 0;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The adapter gave up on a scroll fetch. All messages are marked as loaded so scrolling stops
     * asking, until a store change or resetMessages clears the mark. The state changes run on the
     * main queue.
     */
    @Override
    public void didAbortUpdatingMessagesWhileFetchingForInfiniteScrolling(@NonNull ChatRecyclerViewAdapter adapter) {
        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        OperationQueue.getMainQueue().addOperation(() -> {
            // A weak instance must not be cached outside of the current scope.
            //
            final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
            if (mainThreadThis == null) {
                return;
            }

            mainThreadThis.setLoadedAllMessages(true);
            mainThreadThis.setFetchingForInfiniteScrolling(false);
        });
    }

    /**
     * Ends the fetch so the next scroll to the top can request another batch.
     */
    @Override
    public void didFinishUpdatingMessagesWhileFetchingForInfiniteScrolling(@NonNull ChatRecyclerViewAdapter adapter) {
        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        OperationQueue.getMainQueue().addOperation(() -> {
            // A weak instance must not be cached outside of the current scope.
            //
            final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
            if (mainThreadThis == null) {
                return;
            }

            mainThreadThis.setFetchingForInfiniteScrolling(false);
        });
    }

    /**
     * Without a chat rooms delegate the tap is ignored; otherwise a sheet offers to view the image
     * or to edit and send it.
     */
    @Override
    public void onImageTapped(@NonNull ChatRecyclerViewAdapter adapter, @NonNull ChatRoomMessage message) {
        final ChatRoomsDelegate chatRoomsDelegate = getChatRoomsDelegate();
        if (chatRoomsDelegate == null) {
            return;
        }

        DialogManager.presentSheet(() -> {
            final DialogSheetContent content = new DialogSheetContent();

            content.setTitle(getString(R.string.chat_dialog_edit_image_title));
            content.setCancelButton(new Dialogs.Button(getString(R.string.general_cancel)));
            content.setOtherButtons(Arrays.asList(
                    new Dialogs.Button(getString(R.string.chat_dialog_image_open),
                            () -> chatRoomsDelegate.presentImageViewer(this, message)
                    ),
                    new Dialogs.Button(getString(R.string.chat_dialog_image_edit_and_send),
                            () -> chatRoomsDelegate.presentImageEditor(this, message)
                    )
            ));

            return content;
        });
    }

    @Override
    public void onWorkflowExecutionTapped(@NonNull ChatRecyclerViewAdapter adapter, @NonNull ChatRoomMessage.WorkflowExecution execution) {
        // Ignored when no work instructions delegate is set.
        Utilities.ifLet(getWorkInstructionsDelegate(),delegate -> delegate.presentWorkInstructions(this,execution));
    }

    @Override
    public void onWorkflowTapped(@NonNull ChatRecyclerViewAdapter adapter, @NonNull ChatRoomMessage.Workflow workflow) {
        Utilities.ifLet(getWorkInstructionsDelegate(),delegate -> delegate.presentWorkInstructions(this,workflow));
    }

    // BEGIN: ChatRoomsStore.Observer Implementation

    @Override
    public void onChatRoomsStoreMessagesInserted() {
        // Inserts and updates take the same path.
        onChatRoomsStoreMessagesUpdated();
    }

    @Override
    public void onChatRoomsStoreMessagesUpdated() {
        // Any store change may add rows, so the all-loaded mark is cleared. The reload is
        // requested only while resumed, since onResume requests one anyway.
        final WeakReference<CustomerChatRoomFragment> weakReferenceToThis = new WeakReference<>(this);

        runOnUiThread(() ->{
            // A weak instance must not be cached outside of the current scope.
            //
            final CustomerChatRoomFragment mainThreadThis = weakReferenceToThis.get();
            if (mainThreadThis == null) {
                return;
            }

            mainThreadThis.setLoadedAllMessages(false);

            if (mainThreadThis.isResumed()) {
                mainThreadThis.setNeedsReloadRecyclerData(true);
            }
        });
    }

    // END: ChatRoomsStore.Observer Implementation

    // BEGIN: Nested Types

    public interface ChatRoomsDelegate {
        /**
         * Implemented by the host to open a stored image message, in an editor or in a viewer,
         * from the sheet shown in onImageTapped.
         */
        void presentImageEditor(CustomerChatRoomFragment sender, ChatRoomMessage imageMessage);

        void presentImageViewer(CustomerChatRoomFragment sender, ChatRoomMessage imageMessage);
    }

    public interface ImageDelegate {
        /**
         * Receives a new bitmap from the camera or the gallery so it can be edited before it is
         * sent.
         */
        void presentImageEditor(CustomerChatRoomFragment sender, Bitmap image);
    }

    public interface WorkInstructionsDelegate {
        /**
         * Opens work instructions for a tapped workflow, or for a tapped workflow execution in the
         * overload below.
         */
        void presentWorkInstructions(CustomerChatRoomFragment sender, ChatRoomMessage.Workflow workflow);
        void presentWorkInstructions(CustomerChatRoomFragment sender, ChatRoomMessage.WorkflowExecution workflowExecution);
    }

    // END: Nested Types
}
