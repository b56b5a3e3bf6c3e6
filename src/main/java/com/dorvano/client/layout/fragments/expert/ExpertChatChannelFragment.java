/*
 * Runs the chat screen for one channel, which is passed in as a parcelable argument and read back
 * by getChannel. Messages come from ChatChannelsStore into the adapter and are reloaded on every
 * store update. onStart registers the observers and enters the channel when the operator is
 * connected; onStop unregisters them and exits the channel. Text is sent with the send button or
 * when a newline is typed. Pictures come from the camera or the gallery, pass through the serial
 * picture queue and are then saved on the message queue. Each new message is appended to the
 * adapter and inserted into the store in the NOT_SENT state.
 */
package com.dorvano.client.layout.fragments.expert;

import android.Manifest;
import android.app.Activity;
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.client.R;
import com.dorvano.client.application.AppGlobals;
import com.dorvano.client.layout.FragmentStackController;
import com.dorvano.client.layout.OnActyFragmentsListener;
import com.dorvano.client.layout.activities.ExpertActivity;
import com.dorvano.client.layout.dialogs.Dialogs;
import com.dorvano.client.layout.fragments.Fragment;
import com.dorvano.client.layout.fragments.expert.adapters.ExpertAssistantChatFragmentAdapter;
import com.dorvano.client.layout.helpers.FileUtils;
import com.dorvano.client.layout.helpers.Utils;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.Expert;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.ChatChannelsStore;
import com.dorvano.persistence.ImagesStore;
import com.dorvano.persistence.Persistence;
import com.dorvano.persistence.PhotoGallery;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Geometry;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Images;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.BaseObserver;
import com.jackfelle.jfkit.utilities.ParameterizedLazy;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Observing the store keeps the list in sync with stored messages, and the adapter listener
 * receives taps on picture messages.
 */
public class ExpertChatChannelFragment extends Fragment implements ChatChannelsStore.Observer,
        ExpertAssistantChatFragmentAdapter.Listener {
    /**
     * Used as the prefix for File.createTempFile, which requires at least three characters and
     * adds random digits before the ".jpeg" suffix.
     */
    private static final String CAPTURE_PICTURE_TEMPORARY_FILENAME = "Picture";
    /**
     * Largest width and height in pixels for an outgoing picture. It bounds the resize in
     * sendPicture and is also the limit for gallery imports.
     */
    protected static final int PICTURE_MAX_SIZE = 2000;
    /**
     * Both request codes are matched in onActivityResult to tell a camera result from a gallery
     * result.
     */
    private static final int REQUEST_CODE_CAPTURE_PICTURE = 1;
    private static final int REQUEST_CODE_CHOOSE_PICTURE = 2;
    /**
     * Thumbnails are bounded to a 256 by 256 box, built synchronously in sendMessage(Bitmap)
     * before the full image is saved.
     */
    private static final int THUMBNAIL_MAX_SIZE = 256;

    /**
     * The camera writes into this file. Its path is kept in the saved state under
     * "capturedPictureFile" so the result can still find it after the fragment is recreated.
     */
    private File _capturedPictureFile;
    private ViewGroup _peerWritingContainer;
    private TextView _peerWritingLabel;
    /**
     * The requested visibility of the typing indicator, stored even when the view cannot be
     * updated. It starts false, so the first call with true in onPrepareLayout counts as a change.
     */
    private boolean _peerWritingLabelHidden;
    private ImageButton _sendButton;
    private EditText _textField;

    private RecyclerView recyclerView;



    /**
     * Serial queues, so the steps of one picture, such as decode, delete, resize, rotate and send,
     * run one after another in the order they were added.
     */
    private OperationQueue _messageQueue;
    private OperationQueue _pictureQueue;

    private ExpertAssistantChatFragmentAdapter _adapter;
    /**
     * Observers are created lazily with this fragment as their parameter. onResume and onPause
     * both go through get(this), so removing an observer relies on getting back the instance that
     * was added.
     */
    private ParameterizedLazy<AppGlobalsObserver, ExpertChatChannelFragment> _appGlobalsObserver;
    private ParameterizedLazy<ExpertCoreManagerObserver, ExpertChatChannelFragment> _operatorCoreManagerObserver;

    public ExpertCoreManagerObserver getOperatorCoreManagerObserver(){
       return _operatorCoreManagerObserver.get(this);
    }
    @NonNull
    public AppGlobalsObserver getAppGlobalsObserver(){
        return _appGlobalsObserver.get(this);
    }
    /**
     * Builds the adapter and names both queues after the class, for example
     * "ExpertChatChannelFragment.messages". Callers should use getInstance so the channel argument
     * is set.
     */
    public ExpertChatChannelFragment(){
        _adapter = new ExpertAssistantChatFragmentAdapter();
        String tag = getClass().getSimpleName();
        _messageQueue = OperationQueue.newSerialQueue(tag + ".messages");
        _pictureQueue = OperationQueue.newSerialQueue(tag + ".pictures");
        _appGlobalsObserver = ParameterizedLazy.newInstance(AppGlobalsObserver::new);
        _operatorCoreManagerObserver = ParameterizedLazy.newInstance(ExpertCoreManagerObserver::new);
    }

    /**
     * Matches the colon-separated layout of the EXIF DateTime tag, and Locale.US keeps the digits
     * ASCII. It is only used inside the decode step on the serial picture queue, so calls to it
     * never overlap.
     */
    private SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

    protected OperationQueue getMessageQueue(){
        return _messageQueue;
    }
    protected OperationQueue getPictureQueue(){
        return _pictureQueue;
    }

    private void uploadButtonClicked(View view) {
        Utils.showFileChooser(this);
    }


    /**
     * Offers the camera and the photo library in a list dialog. The click index picks the action:
     * 0 opens the camera and any other index opens the library. It returns early when detached
     * because the dialog builder needs a context.
     */
    private void pictureButtonClicked(View view) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(context);
        alert_dialog.setTitle(R.string.chat_action_title);
        final String ACTION_CAMERA = getString(R.string.chat_action_open_camera),
                ACTION_PHOTO_LIABARY = getString(R.string.chat_action_photo_library);
        String[] listItems = new String[] { ACTION_CAMERA, ACTION_PHOTO_LIABARY };
        alert_dialog.setItems(listItems, (dialogInterface, i) -> {
            if(i == 0){
                Toast.makeText(getContext(), "Opening camera", Toast.LENGTH_LONG).show();
                openCamera();
            }
            else{
                Toast.makeText(getContext(), "Opening photo library", Toast.LENGTH_LONG).show();
                openPhotoLibrary();
            }


        });
        alert_dialog.create().show();
    }


    /**
     * Unchanged values return at once. The container is updated only while resumed and laid out;
     * otherwise only the flag is stored.
     */
    public void setPeerWritingLabelHidden(boolean peerWritingLabelHidden) {
        if (_peerWritingLabelHidden == peerWritingLabelHidden) {
            return;
        }
        _peerWritingLabelHidden = peerWritingLabelHidden;

        if (isResumed() && _peerWritingContainer != null) {
            _peerWritingContainer.setVisibility(peerWritingLabelHidden ? View.GONE : View.VISIBLE);
        }
    }
    protected ExpertAssistantChatFragmentAdapter getAdapter() {
        return _adapter;
    }

    protected File getCapturedPictureFile() {
        return _capturedPictureFile;
    }

    protected void setCapturedPictureFile(File capturedPictureFile) {
        _capturedPictureFile = capturedPictureFile;
    }

    /**
     * Stores the channel under the "channel" key, which is the only place getChannel reads from.
     */
    @NonNull
    public static ExpertChatChannelFragment getInstance(ChatChannel channel) {
        ExpertChatChannelFragment fragment = new ExpertChatChannelFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("channel", channel);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * setHasOptionsMenu lets onCreateOptionsMenu add the info button. The captured picture path is
     * restored so a camera result delivered after recreation still reaches sendCapturedPicture.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            String capturedPicturePath = savedInstanceState.getString("capturedPictureFile");
            if (capturedPicturePath != null) {
                setCapturedPictureFile(new File(capturedPicturePath));
            }
        }
    }

    /**
     * Saves the pending camera file path only when one exists, which is the counterpart of the
     * restore in onCreate.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        File capturedPictureFile = getCapturedPictureFile();
        if (capturedPictureFile != null) {
            outState.putString("capturedPictureFile", capturedPictureFile.getPath());
        }
    }

    /**
     * Detaches the adapter listener before the view goes away, so taps on pictures no longer reach
     * this fragment.
     */
    @Override
    public void onDestroyView() {
        getAdapter().setListener(null);
        super.onDestroyView();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.expert_chat_channel_fragment, container, false);
        return view;
    }

    /**
     * Fills the adapter's current author from the default expert. If there is none, the author
     * keeps its empty defaults and is not marked as an operator. The list stacks from the end so
     * the newest messages show at the bottom. Optional views are null-checked, but the list view
     * is assumed to exist.
     */
    @Override
    protected void onPrepareLayout(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onPrepareLayout(view, savedInstanceState);

        setVisibilityBottomNavigation(false);

        ChatO2OMessage.Author author = new ChatO2OMessage.Author();
        Expert expert = Persistence.getDefaultExpert();
        if (expert != null) {
            author.setFirstName(expert.firstName);
            author.setIdentifier(expert.userName);
            author.setLastName(expert.lastName);
            author.setOperator(true);
        }
        ExpertAssistantChatFragmentAdapter adapter = getAdapter();
        adapter.setCurrentAuthor(author);
        adapter.setListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setStackFromEnd(true);

        recyclerView = view.findViewById(R.id.list_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(linearLayoutManager);

        EditText textField = view.findViewById(R.id.text_view);
        if (textField != null) {
            textField.addTextChangedListener(textFieldWatcher);
            textField.setOnFocusChangeListener(textFieldFocusChangeListener);
            _textField = textField;
        }

        _sendButton = view.findViewById(R.id.send_button);
        if (_sendButton != null) {
            _sendButton.setOnClickListener(sendButtonOnClickListener);
        }

        ImageButton uploadButton = view.findViewById(R.id.upload_button);
        if (uploadButton != null) {
            uploadButton.setOnClickListener(uploadButtonClickListener);
        }

        ImageButton pictureButton = view.findViewById(R.id.picture_button);
        if (pictureButton != null) {
            pictureButton.setOnClickListener(pictureButtonClickListener);
        }

        _peerWritingContainer = view.findViewById(R.id.peer_writing_container);
        _peerWritingLabel = view.findViewById(R.id.peer_writing_label);
        // Starts each new layout with the typing indicator hidden.
        setPeerWritingLabelHidden(true);
    }


    /**
     * Registers the core manager observer and shows the channel name as the title. It then checks
     * that the core manager still knows the channel by its identifier. With a null channel the
     * identifier stays null, so the lookup is skipped and presentDialogAndPopFragmentIfNeeded
     * returns early because getChannel is null.
     */
    @Override
    public void onResume() {
        super.onResume();
        ExpertCoreManager.getSharedInstance().addObserver(_operatorCoreManagerObserver.get(this));

        final ChatChannel channel = getChannel();
        String channelIdentifier = null;
        if(channel != null){
            channelIdentifier = channel.getIdentifier();
            Utilities.ifLetAs(getActivity(), ExpertActivity.class, activity -> {
                activity.setActionBarTitle(channel.getName());
            });

        }

        ChatChannel existingChannel = channelIdentifier != null ?
                ExpertCoreManager.getSharedInstance().getChatChannelForID(channelIdentifier) :
                null;
        boolean channelNotExisting = existingChannel == null;

        if(channelNotExisting){
            presentDialogAndPopFragmentIfNeeded(channelIdentifier, R.string.channel_enter_failed);
        }
    }
    /**
     * Undoes onResume: it removes the same observer and clears the title set there.
     */
    @Override
    public void onPause() {
        ExpertCoreManager.getSharedInstance().removeObserver(_operatorCoreManagerObserver.get(this));
        Utilities.ifLetAs(getActivity(), ExpertActivity.class, activity -> {
            activity.setActionBarTitle(null);
        });
        super.onPause();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.assistant_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Any item is reported as handled, but only the info button does anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.info_top_right_button) {
            openInfo();
        }
        return true;
    }

    /**
     * Fetches fresh channel info and pushes the info fragment with the fetched channel on the UI
     * thread. A fetch failure is only logged.
     */
    private void openInfo() {
        ChatChannel channel = getChannel();
        new ArrayList<>();
        if (channel == null) {
            return;
        }

        ExpertCoreManager.getSharedInstance().getNetworkInterface().fetchChatChannelInfo(
                channel,
                new Blocks.Completion<>(channelFetched ->
                        runOnUiThread(() -> Utilities.ifLetAs(getActivity(), ExpertActivity.class,
                                operatorActivity -> operatorActivity.fragmentStackController.pushFragment(
                                ExpertChatChannelInfoFragment.getInstance(channelFetched))
                        )), e ->
                        Logger.logError(getLogTag(), "Failed to fetch chat channel info.", e))
        );

    }

    /**
     * Registers for connection and store changes before loading messages, so a store update that
     * arrives after the load still triggers a reload. Without a connection, the channel is entered
     * later by AppGlobalsObserver when the operator connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        AppGlobals.addObserver(getAppGlobalsObserver());
        ChatChannelsStore.addObserver(this);

        loadMessages();

        boolean expertConnected = AppGlobals.isOperatorConnected();

        if(expertConnected){
            enterChatChannel();
        }
    }

    /**
     * Exits the channel on every stop, whether or not entering succeeded, and only logs the
     * outcome.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppGlobals.removeObserver(getAppGlobalsObserver());
        ChatChannelsStore.removeObserver(this);

        ExpertCoreManager.getSharedInstance().exitChatChannel(
                new Blocks.SimpleCompletion(
                        () -> Logger.logInfo(getLogTag(), "Exited from chat channel."),
                        e -> Logger.logError(getLogTag(), "Failed to exit from chat channel.", e))
        );
    }
    /**
     * Asks the store for at most the last 1000 messages of the channel and replaces the adapter's
     * whole list with them. It does nothing without a channel argument.
     */
    private void loadMessages(){
        ChatChannel channel = getChannel();
        if (channel == null) {
            return;
        }

        ChatChannelsStore.loadLastMessages( channel.getIdentifier(),
                1000, messages -> getAdapter().setMessages(messages));
    }

    /**
     * Returns null when the fragment has no arguments or no "channel" entry.
     */
    @Nullable
    private ChatChannel getChannel() {
        Bundle arguments = getArguments();
        ChatChannel result = arguments != null ? ((ChatChannel) arguments.getParcelable("channel")) : null;
        return result;
    }
    /**
     * Converts the EXIF orientation tag to clockwise degrees for rotateImage. For example,
     * ORIENTATION_ROTATE_90 gives 90. Normal, flipped and transposed values fall to the default
     * case and give 0. A missing tag is logged and also gives 0.
     */
    private int getPictureOrientation(ExifInterface exifInterface) {
        int pictureOrientationValue = 0;

        int exifOrientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: pictureOrientationValue = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: pictureOrientationValue = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: pictureOrientationValue = 270; break;
                default:
            }
        } else {
            Logger.logWarning(ExpertChatChannelFragment.this, "Failed to get orientation attribute for temporary image.");
        }

        return pictureOrientationValue;
    }
    /**
     * Handles a camera result. Three steps are queued in order: decode the file and read its
     * orientation, delete the file, and send. The send step hands the bitmap and angle to
     * sendPicture, which queues its own steps behind these. Nothing happens if no file was
     * recorded or the camera did not create it.
     */
    private void sendCapturedPicture() {
        File pictureToSend = getCapturedPictureFile();
        if (pictureToSend == null) {
            return;
        }
        if (!pictureToSend.exists()) {
            return;
        }

        // Single-element arrays let the queued lambdas pass results to each other, because
        // captured locals must be effectively final.
        final Bitmap[] pictureBitmap = { null };
        final int[] pictureOrientation = { 0 };
        final String logTag = getLogTag();

        // Deleting runs only after decoding, because the queue is serial and this operation comes
        // second in the list.
        Operation deleteOperation = new BlockOperation(() -> {
            if (!pictureToSend.delete()) {
                Logger.logWarning(logTag, "Failed to delete temporary image.");
            }
        });
        Operation decodeOperation = new BlockOperation(() -> {
            FileInputStream input;

            try {
                input = new FileInputStream(pictureToSend);
            } catch (FileNotFoundException e) {
                Logger.logError(logTag, "Failed to open input stream for temporary image.", e);
                input = null;
            }
            if (input == null) {
                return;
            }
            // decodeStream returns null for data it cannot decode. The bitmap slot then stays null
            // and the send step does nothing.
            pictureBitmap[0] = BitmapFactory.decodeStream(input);
            try {
                input.close();
            } catch (IOException e) {
                Logger.logWarning(logTag, "Failed to close input stream for temporary image.", e);
            }

            // If the constructor succeeds but setting or saving the attribute throws,
            // exifInterface is already assigned and the orientation is still read. Only a failed
            // constructor leaves the angle at 0.
            ExifInterface exifInterface = null;

            try {
                exifInterface = new ExifInterface(pictureToSend.getPath());
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, _simpleDateFormat.format(new Date()));
                exifInterface.saveAttributes();
            } catch (IOException e) {
                Logger.logError(logTag, "Failed to read EXIF interface for temporary image.", e);
            }

            if (exifInterface != null) {
                pictureOrientation[0] = getPictureOrientation(exifInterface);
            }
        });

        Operation chatMessageSendOperation = new BlockOperation(() -> {
            Bitmap picture = pictureBitmap[0];
            if (picture != null) {
                sendPicture(picture, pictureOrientation[0]);
            }
        });
        // The list order is the run order on the serial picture queue.
        List<Operation> operations = Arrays.asList(decodeOperation, deleteOperation, chatMessageSendOperation);

        getPictureQueue().addOperations(operations);

    }
    /**
     * Sends a bitmap as an image message. The thumbnail is built first. The full image is saved on
     * the message queue under the message identifier, and the message is then appended and stored
     * on the UI thread. It returns silently without a channel or with an empty room identifier.
     */
    protected void sendMessage(Bitmap data) {
        ChatChannel channel = getChannel();
        if (channel == null) {
            return;
        }

        String roomId = channel.getIdentifier();
        if (Strings.isNullOrEmptyString(roomId)) {
            return;
        }

        // The Hook both detects a failed resize and later supplies the thumbnail to the message
        // image through thumbnail::get.
        Hook<Bitmap> thumbnail = new Hook<>();
        // The thumbnail is created synchronously on the calling thread.
        try {
            thumbnail.set(Images.resizeImage(data, new Geometry.Size(THUMBNAIL_MAX_SIZE, THUMBNAIL_MAX_SIZE)));
        } catch (OutOfMemoryError error) {
            Logger.logError(getLogTag(), "Failed to create picture thumbnail.",
                    error);
        }
        if (thumbnail.get() == null) {
            // In case thumbnail could not be created, add current operation to
            // the queue to avoid gobbling up the remaining memory, call the
            // garbage collector and try again.
            getPictureQueue().addOperation(() -> {
                Logger.logInfo(ExpertChatChannelFragment.this, "Calling garbage collector.");
                System.gc();

                sendMessage(data);
            });
            return;
        }

        ExpertAssistantChatFragmentAdapter adapter = getAdapter();

        final ChatO2OMessage message = new ChatO2OMessage();
        message.setAuthor(adapter.getCurrentAuthor());
        // Builds the identifier from a fixed prefix and the message creation time in milliseconds;
        // a time of 123456 ms gives "prefix.123456". The same identifier is the key of the saved
        // image file.
        String identifier = String.format(Locale.getDefault(), "%s.%d", "com.tootor.acty.client",
                message.getDate().getTime());
        message.setIdentifier(identifier);
        message.setRoomID(roomId);
        message.setState(ChatO2OMessage.State.NOT_SENT);
        message.setType(ChatO2OMessage.Type.IMAGE);

        final String tag = getLogTag();
        // Saving runs on the serial message queue. If the fragment is detached by then, the
        // message is dropped without being added.
        getMessageQueue().addOperation(() -> {
            Context context = getContext();
            if (context == null) {
                return;
            }

            try {
                ImagesStore.saveImage(context, data, identifier, "chatO2O");
            } catch (com.jackfelle.jfkit.data.Error error) {
                Logger.logError(tag, "Failed to save chat message image.", error);
                runOnUiThread(() -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(R.string.general_error);
                    alert.setMessage(R.string.chat_message_alert_picture_not_saved_text);
                    alert.setNegativeButton(R.string.general_cancel, null);
                    // Retry calls sendMessage(data) again from the start, which rebuilds the
                    // thumbnail and creates a new message with a new identifier.
                    alert.setPositiveButton(R.string.general_retry, (dialogInterface, i) -> sendMessage(data));
                    alert.create().show();
                });
                return;
            }

            // The full image is loaded back from ImagesStore each time it is requested by
            // identifier. A load failure is logged and yields null, while the thumbnail comes from
            // memory.
            message.setImage(new Image(
                    () -> {
                        try {
                            return ImagesStore.loadImage(context, identifier,
                                    "chatO2O");
                        } catch (com.jackfelle.jfkit.data.Error error) {
                            Logger.logError(tag, "Failed to load chat message image.",
                                    error);
                            return null;
                        }
                    }, thumbnail::get));
            // A new list is built from the adapter's messages instead of changing the adapter's
            // list in place, and setMessages receives it. The message is only inserted into the
            // store after it is shown.
            runOnUiThread(() -> {
                List<ChatO2OMessage> messages = new ArrayList<>(adapter.getMessages());
                messages.add(message);
                adapter.setMessages(messages);

                ChatChannelsStore.insertMessage(message);
            });
        });
    }
    /**
     * Trims the text and drops it if nothing is left. For example, "  hi\n" becomes "hi" and "\n"
     * is ignored. Newlines in the middle, as in "a\nb", are kept.
     */
    private void sendMessage(String message) {
        String messageTrimmed = message.trim();
        if (TextUtils.isEmpty(messageTrimmed)) {
            return;
        }

        ChatChannel channel = getChannel();
        if (channel == null) {
            return;
        }

        String roomId = channel.getIdentifier();
        if (Strings.isNullOrEmptyString(roomId)) {
            return;
        }

        ExpertAssistantChatFragmentAdapter adapter = getAdapter();

        final ChatO2OMessage newMessage = new ChatO2OMessage();
        newMessage.setAuthor(adapter.getCurrentAuthor());
        newMessage.setIdentifier(String.format(Locale.getDefault(), "%s.%d", "com.tootor.acty.client",
                newMessage.getDate().getTime()));
        newMessage.setRoomID(roomId);
        newMessage.setState(ChatO2OMessage.State.NOT_SENT);
        newMessage.setText(messageTrimmed);
        newMessage.setType(ChatO2OMessage.Type.TEXT);

        // The new message is shown at once in the NOT_SENT state and then inserted into the store.
        List<ChatO2OMessage> messages = new ArrayList<>(adapter.getMessages());
        messages.add(newMessage);
        adapter.setMessages(messages);

        ChatChannelsStore.insertMessage(newMessage);
    }
    /**
     * Queues resize, rotate and send steps for a decoded picture. Each step replaces the shared
     * bitmap only when a new instance comes back and recycles the old one. If resizing runs out of
     * memory, the original size is rotated and sent. If rotation fails, the unrotated bitmap is
     * sent.
     */
    public void sendPicture(Bitmap image, int pictureOrientation) {
        final Bitmap[] modifiedImage = new Bitmap[] { image };
        final String logTag = getLogTag();

        Operation resizeOperation = new BlockOperation(() -> {
            Bitmap modified;

            try {
                // Fits the picture inside a 2000 by 2000 box. For example, a 4000 by 3000 photo
                // would scale to about 2000 by 1500 if the aspect ratio is kept.
                modified = Images.resizeImage(modifiedImage[0],
                        new Geometry.Size(PICTURE_MAX_SIZE, PICTURE_MAX_SIZE));
            } catch (OutOfMemoryError error) {
                Logger.logError(logTag, "Failed to resize picture.", error);
                return;
            }
            // An identical instance means no change was made, and recycling it here would destroy
            // the bitmap still needed by the later steps.
            if (modified != modifiedImage[0]) {
                modifiedImage[0].recycle();
                modifiedImage[0] = modified;
            }
        });

        Operation rotateOperation = new BlockOperation(() -> {
            if (modifiedImage[0] == null) {
                return;
            }

            Bitmap modified;
            float angle = pictureOrientation;

            try {
                modified = Images.rotateImage(modifiedImage[0], angle);
            } catch (OutOfMemoryError error) {
                Logger.logError(logTag, "Failed to rotate picture.", error);
                return;
            }
            if (modified != modifiedImage[0]) {
                modifiedImage[0].recycle();
                modifiedImage[0] = modified;
            }
        });

        Operation sendOperation = new BlockOperation(() -> {
            Bitmap bitmap = modifiedImage[0];
            if (bitmap != null) {
                sendMessage(bitmap);
            }
        });

        List<Operation> operations = Arrays.asList(resizeOperation, rotateOperation, sendOperation);

        getPictureQueue().addOperations(operations);

    }

    /**
     * Forwards the tap to the hosting listener with this fragment, not the adapter, as the source.
     */
    @Override
    public void presentPictureFragmentForMessage(@NonNull ExpertAssistantChatFragmentAdapter adapter, @NonNull ChatO2OMessage message) {
        OnActyFragmentsListener listener = getListener();
        if (listener != null) {
            listener.presentPictureFragmentForMessage(this, message);
        }
    }

    @Override
    public void didAbortUpdatingMessagesWhileFetchingForInfiniteScrolling() {

    }

    @Override
    public void didFinishUpdatingMessagesWhileFetchingForInfiniteScrolling() {

    }

    /**
     * Any store change reloads the whole recent history instead of merging single messages.
     */
    @Override
    public void onChatChannelsStoreMessagesUpdated() {
        loadMessages();
    }

    /**
     * Only RESULT_OK results send anything. A cancelled request is ignored, and any other result
     * code shows a "picture not loaded" alert.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CAPTURE_PICTURE: {
                    sendCapturedPicture();
                    break;
                }

                // Gallery picks are imported at most 2000 pixels on each side and go straight to
                // sendMessage(Bitmap). Unlike camera shots, they skip the rotate step in
                // sendPicture.
                case REQUEST_CODE_CHOOSE_PICTURE: {
                    if (getContext() == null) {
                        break;
                    }

                    PhotoGallery.ImportParameters importParameters =
                            new PhotoGallery.ImportParameters();

                    importParameters.setMaxHeight(PICTURE_MAX_SIZE);
                    importParameters.setMaxWidth(PICTURE_MAX_SIZE);
                    importParameters.setShouldResizeIfNeeded(true);

                    PhotoGallery.MemoryImportCompletion completion =
                            new PhotoGallery.MemoryImportCompletion((success, result, error) -> {
                        if (success && result != null) {
                            sendMessage(result.getPhoto());
                        }
                        else {
                            Logger.logError(getLogTag(), "Failed to import picture from gallery.", error);
                        }
                    });

                    PhotoGallery.sharedInstance().onActivityResult(getContext(), resultCode, data,
                            importParameters, completion);
                    break;
                }
                // Request code 101 resolves the returned content URI to a file path and passes a
                // File on. It then falls into the default case, which only breaks.
                case 101:
                    String filePath = FileUtils.getPath(getActivity(), data.getData());
                    sendMessage(new File(filePath));
                default:
                    break;
            }

            return;
        }

        if (resultCode != Activity.RESULT_CANCELED) {
            Context context = getContext();
            if (context != null) {
                Dialogs.presentAlert(context, R.string.general_error,
                        R.string.chat_message_alert_picture_not_loaded_text,
                        new Dialogs.Button(context.getString(R.string.general_ok)));
            }
        }
    }

    /**
     * Every permission result is passed on to Permissions after the base class has seen it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns null when detached. If getExternalFilesDir returns null, File.createTempFile falls
     * back to the system temporary directory.
     */
    private File buildCapturePictureTemporaryFile() throws IOException {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        File result = File.createTempFile(CAPTURE_PICTURE_TEMPORARY_FILENAME, ".jpeg",
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));

        return result;

    }

    /**
     * The camera app writes into the FileProvider URI for the file. The file is recorded before
     * the activity starts so the result handler knows what to send.
     */
    private void startPhotoCapture(Context context, Intent intent, File captureFile) {
        Uri captureUri = FileProvider.getUriForFile(context,
                "com.tootor.acty.client.providers.fileprovider", captureFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

        setCapturedPictureFile(captureFile);

        startActivityForResult(intent, REQUEST_CODE_CAPTURE_PICTURE);
    }
    /**
     * Any image type may be chosen. The result arrives under REQUEST_CODE_CHOOSE_PICTURE and is
     * imported through PhotoGallery.
     */
    private void openPhotoLibrary() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        startActivityForResult(intent, REQUEST_CODE_CHOOSE_PICTURE);
    }
    /**
     * Returns silently when detached or when no app can handle the capture intent. The temporary
     * file is created before asking for the camera permission, and capture starts only when the
     * permission is granted.
     */
    private void openCamera() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = activity.getPackageManager();
        if (cameraIntent.resolveActivity(packageManager) == null) {
            return;
        }

        File imageFile = null;
        try {
            imageFile = buildCapturePictureTemporaryFile();
        } catch (IOException e) {
            Logger.logError(getLogTag(), String.format(Locale.US, "Failed to get capture picture " +
                    "temporary file before intent due to error '%s'.",
                    com.jackfelle.jfkit.data.Error.getDebugMessageForError(e)));
        }
        if (imageFile == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.general_error);
            alert.setMessage(R.string.device_camera_open_failure_alert_text);
            alert.setPositiveButton(R.string.general_ok, null);
            alert.create().show();

            return;
        }

        File finalImageFile = imageFile;
        Permissions.requestPermissionIfNotGrantedYet(activity, null,
                Manifest.permission.CAMERA, granted -> {
            if (granted) {
                startPhotoCapture(activity, cameraIntent, finalImageFile);
            }
        });
    }
    /**
     * Typing Enter puts a newline into the field, which triggers a send. The clear and send are
     * posted to the main queue so the field is changed outside the current afterTextChanged call.
     * The text captured here, newline included, is what gets sent, and sendMessage trims the
     * trailing newline. Clearing the field fires the watcher again with empty text, which contains
     * no newline, so it stops there.
     */
    private TextWatcher textFieldWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            final String textTracked = s.toString();
            if (textTracked.contains("\n")) {
                OperationQueue.getMainQueue().addOperation(() -> {
                    String text = _textField.getText().toString().replace("\n", "");
                    _textField.setText("");

                    sendMessage(textTracked);
                });
            }
        }

        public void  beforeTextChanged(CharSequence s, int start,
                                       int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };
    public void sendMessage(File file){

    }
    /**
     * Focusing the input field scrolls the list to the newest message.
     */
    private View.OnFocusChangeListener textFieldFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (view == _textField && hasFocus) {
                getAdapter().scrollToBottom();
            }
        }
    };
    /**
     * Removes every newline before sending, so "a\nb" is sent as "ab". The field is cleared even
     * when the text is only whitespace and nothing is sent.
     */
    private View.OnClickListener sendButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String text = _textField.getText().toString().replace("\n", "");
            _textField.setText("");
            sendMessage(text);
        }
    };
    /**
     * Shows a one-button alert that pops this fragment. It acts only while resumed, and only when
     * the event's channel identifier matches this fragment's channel, so events for other channels
     * are ignored. The button holds a weak reference, so the dialog does not keep a discarded
     * fragment alive.
     */
    private void presentDialogAndPopFragmentIfNeeded(String channelIdentifierFromDialog, @StringRes int messageId) {
        if (!isResumed()) {
            return;
        }

        ChatChannel channel = getChannel();
        if (channel == null || !channel.getIdentifier().equals(channelIdentifierFromDialog)) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        final WeakReference<ExpertChatChannelFragment> fragmentReference = new WeakReference<>(this);

        Dialogs.Button closeButton = new Dialogs.Button(getString(R.string.general_ok), () -> {
            ExpertChatChannelFragment thisFragment = fragmentReference.get();
            if (thisFragment != null) {
                thisFragment.popFragment();
            }
        });

        Dialogs.presentAlert(context, getString(messageId), null, closeButton);
    }
    /**
     * Enters the channel through the core manager. Success is only logged. On failure, the
     * enter-failed dialog is shown on the UI thread through a weak reference, if the fragment
     * still exists.
     */
    private void enterChatChannel() {
        ChatChannel channel = getChannel();
        if (channel == null) {
            return;
        }
        final String logTag = getLogTag();
        final WeakReference<ExpertChatChannelFragment> fragmentReference = new WeakReference<>(this);
        ExpertCoreManager.getSharedInstance().enterChatChannel(channel,
                new Blocks.SimpleCompletion(
                        () -> Logger.logInfo(logTag, "Entered chat channel."),
                        e -> {
                            Logger.logError(logTag, "Failed to enter chat channel.", e);
                            ExpertChatChannelFragment fragment = fragmentReference.get();
                            if (fragment != null) {
                                fragment.runOnUiThread(() ->
                                        fragment.presentDialogAndPopFragmentIfNeeded(channel.getIdentifier(),
                                                R.string.channel_enter_failed));
                            }
                        })
        );
    }
    /**
     * Reads the stack controller of the hosting ExpertActivity. The result is nullable, and
     * popFragment checks it.
     */
    @Nullable
    private FragmentStackController getController() {
        return (FragmentStackController) Utilities.ifLetAs(getActivity(), ExpertActivity.class,
                operatorActivity -> operatorActivity.fragmentStackController);

    }
    /**
     * Method references are bound to this instance when the fragment is constructed and attached
     * to the buttons in onPrepareLayout.
     */
    private ImageButton.OnClickListener pictureButtonClickListener = this::pictureButtonClicked;
    private ImageButton.OnClickListener uploadButtonClickListener = this::uploadButtonClicked;
    private void popFragment() {
        FragmentStackController controller = getController();
        if (controller != null) {
            controller.popFragment();
        }
    }

    /**
     * Receives core manager events for the bound fragment and moves to the UI thread before
     * touching it. Exit events pop the fragment only when the identifier matches. Kick and delete
     * events show a dialog, whose identifier check is done inside
     * presentDialogAndPopFragmentIfNeeded.
     */
    private static class ExpertCoreManagerObserver extends ExpertCoreManager.BaseObserver<ExpertChatChannelFragment>{

        public ExpertCoreManagerObserver(ExpertChatChannelFragment object) {
            super(object);
        }

        @Override
        public void onChatChannelMessageReceived(ExpertCoreManager coreManager, ChatO2OMessage message) {

        }

        @Override
        public void onChatChannelExited(ExpertCoreManager coreManager, String channelIdentifier) {
            execute(fragment -> {
                fragment.runOnUiThread(() -> {
                    ChatChannel channel = fragment.getChannel();
                    if (channel != null && Utilities.areObjectsEqual(channel.getIdentifier(), channelIdentifier)) {
                        fragment.popFragment();
                    }
                });
            });
        }

        @Override
        public void onChatChannelKicked(ExpertCoreManager coreManager, String channelIdentifier) {
            execute(fragment ->{
                fragment.runOnUiThread(() -> fragment.presentDialogAndPopFragmentIfNeeded(channelIdentifier,
                        R.string.channel_kick_notification));
            });
        }

        @Override
        public void onChatChannelDeleted(ExpertCoreManager coreManager, String channelIdentifier) {
            execute(fragment ->
                    fragment.runOnUiThread(() -> fragment.presentDialogAndPopFragmentIfNeeded(channelIdentifier,
                            R.string.channel_delete_notification)));
        }
    }
    /**
     * Enters the channel whenever the operator becomes connected, which covers a connection made
     * after onStart. Disconnection is ignored.
     */
    private static class AppGlobalsObserver extends BaseObserver<ExpertChatChannelFragment> implements AppGlobals.Observer{

        public AppGlobalsObserver(ExpertChatChannelFragment object) {
            super(object);
        }

        @Override
        public void onOperatorConnectedChanged(boolean operatorConnected) {
            if(operatorConnected){
                execute(expertChatChannelFragment -> {
                    expertChatChannelFragment.enterChatChannel();
                });
            }
        }
    }
}
