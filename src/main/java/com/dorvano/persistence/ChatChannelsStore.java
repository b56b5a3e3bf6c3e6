/*
 * Persists one-to-one chat messages through the app's content provider and reads them back. Every
 * database step runs in order on one serial queue, and every completion and observer callback runs
 * on a separate concurrent notification queue. Each insert or removal comes in three forms:
 * fire-and-forget; blocking, which starts a waiting operation, passes its finish as the completion
 * and then waits on it; and one that takes a completion block. Rows hold JSON text for the author
 * and for text content, PNG bytes for image thumbnails, and integer persistence values for type
 * and state. Observers are called at most once per write or removal call, and only when a row
 * changed.
 */
package com.dorvano.persistence;

import static com.jackfelle.jfkit.data.Strings.isNullOrEmptyString;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.data.ChatO2OMessage;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.dorvano.utilities.JSON;
import com.jackfelle.jfkit.core.operations.AsynchronousOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.BlockWithOptionalObject;
import com.jackfelle.jfkit.data.Image;
import com.jackfelle.jfkit.data.Language;
import com.jackfelle.jfkit.utilities.ObserversController;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares only static members, so its queues and observer list are shared by every caller in the
 * process.
 */
public final class ChatChannelsStore extends AppObject {
    // JSON keys.
    private static final String AUTHOR_FIRSTNAME_KEY = "firstname";
    private static final String AUTHOR_IDENTIFIER_KEY = "id";
    private static final String AUTHOR_LASTNAME_KEY = "lastname";
    private static final String AUTHOR_OPERATOR_KEY = "operator";
    private static final String DATATEXT_COUNTRYCODE_KEY = "country";
    private static final String DATATEXT_LANGUAGECODE_KEY = "language";
    private static final String DATATEXT_TEXT_KEY = "text";
    private static final String DATATEXT_TRANSLATIONS_KEY = "translations";
    private static final String DATATEXT_TRANSLATION_COUNTRYCODE_KEY = "country";
    private static final String DATATEXT_TRANSLATION_LANGUAGECODE_KEY = "language";
    private static final String DATATEXT_TRANSLATION_TEXT_KEY = "text";
    // Statics.
    private static final OperationQueue NOTIFICATION_QUEUE = OperationQueue.newConcurrentQueue("ChatChannelsStore.notifications");
    /**
     * Registered observers; notifyObserversMessagesUpdated dispatches to them through
     * NOTIFICATION_QUEUE.
     */
    private static final ObserversController<ChatChannelsStore.Observer> OBSERVERS = new ObserversController<>();
    /**
     * Serial, so each insert, removal and load runs alone and in submission order, and a load
     * queued after a write sees that write. Completions are not run here but on
     * NOTIFICATION_QUEUE, which is concurrent, so completions of separate calls may run in any
     * order.
     */
    private static final OperationQueue QUEUE = OperationQueue.newSerialQueue("ChatChannelsStore.serial");

    public static void addObserver(final @NonNull ChatChannelsStore.Observer observer) {
        OBSERVERS.addObserver(observer);
    }

    /**
     * Called only from inside QUEUE tasks after rows changed. Since completions also go to the
     * concurrent queue, callbacks are not ordered against the completion block of the same call.
     */
    private static void notifyObserversMessagesUpdated() {
        OBSERVERS.notifyObservers(NOTIFICATION_QUEUE, Observer::onChatChannelsStoreMessagesUpdated, false);
    }

    public static void removeObserver(final @NonNull Observer observer) {
        OBSERVERS.removeObserver(observer);
    }

    /*
     * Inserts a message into the store.
     *
     * If the store already contains a message with the specified identifier, it is updated.
     */
    public static void insertMessage(final @NonNull ChatO2OMessage message) {
        // Returns at once; the write happens later on QUEUE and nothing is told when it ends.
        insertMessage(message, false);
    }

    /*
     * Inserts a message into the store.
     *
     * If the store already contains a message with the specified identifier, it is updated.
     */
    public static void insertMessage(final @NonNull ChatO2OMessage message, final boolean waitUntilFinished) {
        // Non-null only when waiting. Its finish becomes the completion, so waitUntilFinished
        // below blocks until that completion has run on NOTIFICATION_QUEUE, not just until the row
        // is written. With false, op is null, the completion is null and nothing waits.
        final AsynchronousOperation op = startWaitingOperationIfNeeded(waitUntilFinished);
        insertMessage(message, newStartedWaitingOperationCompletion(op));
        waitUntilFinished(op);
    }

    /*
     * Inserts a message into the store.
     *
     * If the store already contains a message with the specified identifier, it is updated.
     */
    public static void insertMessage(final @NonNull ChatO2OMessage message, final @Nullable Block completion) {
        // Passes notifySuccess true because this single write is the whole call; batch writes pass
        // false and notify once themselves.
        QUEUE.addOperation(() -> insertMessage(message, true, completion));
    }

    /*
     * Inserts a message into the store.
     *
     * If the store already contains a message with the specified identifier, it is updated.
     */
    private static boolean insertMessage(final @NonNull ChatO2OMessage message, final boolean notifySuccess, final @Nullable Block completion) {
        final String identifier = message.getIdentifier();
        boolean success;

        // The same columns are used for update and insert, so an existing row has every column
        // replaced by the message's current values.
        final ContentValues values = new ContentValues();
        // A null author gives a null column; otherwise firstname, id, lastname and operator are
        // written as JSON.
        values.put("author", getJSONStringFromMessageAuthor(message.getAuthor()));
        // Audio yields null bytes, images a PNG of the thumbnail, and text a UTF-8 JSON object.
        values.put("data", getDataFromMessageContent(message));
        values.put("data_type", message.getType().getPersistenceValue());
        // Stored as epoch milliseconds and read back with new Date(long).
        values.put("date", message.getDate().getTime());
        values.put("unique_id", identifier);
        values.put("room", message.getRoomID());
        values.put("state", message.getState().getPersistenceValue());
        // A written message carries no state change still to send to the server (a message not
        // sent yet is found by its state), so loadMessagesWithUpdatedState does not return it.
        values.put("state_synced", 0);

        final String where = "unique_id = ?";
        final String[] whereArgs = { identifier };

        final ContentResolver contentResolver = getContentResolver();
        // Upsert by unique_id: update first, and insert only when no row matched. Example: a
        // stored message updates 1 row, so success is true with no insert. A new one updates 0
        // rows, then insert returns a row URI. A null URI counts as failure.
        success = contentResolver.update(Database.CHAT_O2OMESSAGE_URI, values, where, whereArgs) > 0;

        if(!success) {
            final Uri uri = contentResolver.insert(Database.CHAT_O2OMESSAGE_URI, values);
            success = uri != null;
        }

        // Queued whatever the outcome, so a waiting caller is released even when nothing was
        // written. The boolean result is used only by the batch loop.
        enqueueCompletion(completion);

        if(success && notifySuccess) {
            notifyObserversMessagesUpdated();
        }

        return success;
    }

    /*
     * Inserts messages into the store.
     *
     * If the store already contains a message with the same identifier as a specified message, it is updated.
     */
    public static void insertMessages(final @NonNull Collection<ChatO2OMessage> messages) {
        insertMessages(messages, false);
    }

    /*
     * Inserts messages into the store.
     *
     * If the store already contains a message with the same identifier as a specified message, it is updated.
     */
    public static void insertMessages(final @NonNull Collection<ChatO2OMessage> messages, final boolean waitUntilFinished) {
        final AsynchronousOperation op = startWaitingOperationIfNeeded(waitUntilFinished);
        insertMessages(messages, newStartedWaitingOperationCompletion(op));
        waitUntilFinished(op);
    }

    /*
     * Inserts messages into the store.
     *
     * If the store already contains a message with the same identifier as a specified message, it is updated.
     */
    public static void insertMessages(final @NonNull Collection<ChatO2OMessage> messages, final @Nullable Block completion) {
        // An empty batch never touches QUEUE: the completion is queued at once and observers are
        // not called.
        if(messages.size() == 0) {
            enqueueCompletion(completion);
            return;
        }

        QUEUE.addOperation(() -> {
            // When a completion is given, each message gets a started waiting operation whose
            // finish is its per-message completion. The batch completion depends on all of them,
            // so it runs only after every per-message completion has run. With no completion, ops
            // is null and each message gets a null completion.
            final Collection<AsynchronousOperation> ops = newDependenciesIfNeeded(completion != null);
            boolean notifySuccess = false;

            for(final ChatO2OMessage message : messages) {
                // notifySuccess false suppresses per-message notifications; one successful write
                // is enough for the batch to notify once.
                if(insertMessage(message, false, newStartedWaitingOperationCompletion(addStartedWaitingOperationToDependencies(ops)))) {
                    notifySuccess = true;
                }
            }

            enqueueCompletion(completion, ops);

            if(notifySuccess) {
                notifyObserversMessagesUpdated();
            }
        });
    }

    /*
     * Loads all messages from the store.
     */
    public static @NonNull List<ChatO2OMessage> loadAllMessages(final @NonNull String roomID) {
        // Limit 0 means no row limit and an ascending date sort; an empty room ID adds no room
        // filter.
        return loadMessages(roomID, null, 0, true, false, false);
    }

    /*
     * Loads all messages from the store.
     */
    public static void loadAllMessages(final @NonNull String roomID, final  @NonNull BlockWithOptionalObject<List<ChatO2OMessage>> completion) {
        loadMessages(roomID, null, 0, true, false, false, completion);
    }

    /*
     * Loads the last messages from the store.
     */
    public static @NonNull List<ChatO2OMessage> loadLastMessages(final @NonNull String roomID, final int limit) {
        // Example with limit 3 and stored dates 1 to 10: the query sorts by date descending with
        // limit 3 and yields 10, 9, 8. Each is put at the front of the list, giving 8, 9, 10.
        return loadMessages(roomID, null, limit, true, false, false);
    }

    /*
     * Loads the last messages from the store.
     */
    public static void loadLastMessages(final @NonNull String roomID, final int limit, final  @NonNull BlockWithOptionalObject<List<ChatO2OMessage>> completion) {
        loadMessages(roomID, null, limit, true, false, false, completion);
    }

    /*
     * Loads messages from the store.
     */
    private static @NonNull List<ChatO2OMessage> loadMessages(final @Nullable String roomID, final @Nullable Set<String> identifiers, final int limit, final boolean limitOnLastMessages, final boolean onlyNotSentMessages, final boolean onlyStateSyncedMessages) {
        // Blocking form: queues the asynchronous load and waits until its completion has copied
        // the results on NOTIFICATION_QUEUE, after QUEUE has run the query. A null result leaves
        // the list empty.
        final List<ChatO2OMessage> messages = new ArrayList<>();

        final AsynchronousOperation op = startWaitingOperation();

        loadMessages(roomID, identifiers, limit, limitOnLastMessages, onlyNotSentMessages, onlyStateSyncedMessages, (loadedMessages) -> {
            if(loadedMessages != null) {
                messages.addAll(loadedMessages);
            }
            op.finish();
        });

        op.waitUntilFinished();

        return messages;
    }

    /*
     * Loads messages from the store.
     */
    private static void loadMessages(final @Nullable String roomID, final @Nullable Set<String> identifiers, final int limit, final boolean limitOnLastMessages, final boolean onlyNotSentMessages, final boolean onlyStateSyncedMessages, final @NonNull BlockWithOptionalObject<List<ChatO2OMessage>> completion) {
        QUEUE.addOperation(() -> {
            String selection = null;

            // Only limitOnLastMessages sorts. Without a limit the sort is ascending. With a limit
            // it is descending, so the newest rows are the ones kept, and the fill step reverses
            // them back to ascending. Otherwise sortOrder is null and the provider's default order
            // applies.
            final String sortOrder = limitOnLastMessages ? "date" + (limit == 0 ? " ASC" : " DESC") : null;
            Uri uri = Database.CHAT_O2OMESSAGE_URI;

            if(limit > 0) {
                // The limit reaches the provider as a limit/N path segment appended to the URI,
                // not as a selection clause.
                uri = Uri.withAppendedPath(uri, "limit/" + String.valueOf(limit));
            }

            final List<String> whereList = new ArrayList<>();

            // A null or empty room ID adds no room filter, so the load spans all rooms.
            if(isNullOrEmptyString(roomID) == false) {
                whereList.add(roomID);
                selection = "room = ?";
            }

            // Each clause joins any earlier one with AND, and its arguments go into whereList in
            // the same order as its placeholders. Example: room r with identifiers a and b gives
            // room = ? AND unique_id IN (?,?) with arguments r, a, b.
            if(identifiers != null && identifiers.size() > 0) {
                // One placeholder per identifier.
                selection = (selection == null ? "" : selection + " AND ") + "unique_id IN (" + TextUtils.join(",", Collections.nCopies(identifiers.size(), "?")) + ")";
                whereList.addAll(identifiers);
            }

            if(onlyNotSentMessages) {
                selection = (selection == null ? "" : selection + " AND ") + "state = ?";
                // Compared against a string built from NOT_SENT's persistence value.
                whereList.add(Integer.toString(ChatO2OMessage.State.NOT_SENT.getPersistenceValue()));
            }

            if(onlyStateSyncedMessages) {
                selection = (selection == null ? "" : selection + " AND ") + "state_synced = ?";
                // Matches rows flagged 1; insertMessage always writes 0.
                whereList.add(Integer.toString(1));
            }

            final List<ChatO2OMessage> messages = new ArrayList<>();
            // With no filters, selection is null and the argument array is empty, so every row is
            // returned.
            final Cursor cursor = getContentResolver().query(uri, null, selection, whereList.toArray(new String[0]), sortOrder);

            if(cursor != null) {
                // addToEnd is false only when limitOnLastMessages is set and limit is not 0, the
                // case where rows arrive newest first and must be reversed.
                fillMessagesUsingDataInCursor(messages, cursor, !limitOnLastMessages || limit == 0);
                cursor.close();
            }

            // The completion always gets a non-null list, which is empty when the query returned
            // no cursor or no rows.
            NOTIFICATION_QUEUE.addOperation(() -> completion.execute(messages));
        });
    }

    /*
     * Loads the messages with the specified identifiers from the store.
     */
    public static @NonNull List<ChatO2OMessage> loadMessagesWithIDs(final @NonNull Set<String> identifiers) {
        // No room filter, limit or sort. An empty set adds no identifier clause, so every stored
        // message is returned.
        return loadMessages(null, identifiers, 0, false, false, false);
    }

    /*
     * Loads the messages with the specified identifiers from the store.
     */
    public static void loadMessagesWithIDs(final @NonNull Set<String> identifiers, final @NonNull BlockWithOptionalObject<List<ChatO2OMessage>> completion) {
        loadMessages(null, identifiers, 0, false, false, false, completion);
    }

    /*
     * Loads the messages that have been updated in state from the store.
     */
    public static @NonNull List<ChatO2OMessage> loadMessagesWithUpdatedState() {
        // Returns only rows whose state_synced column is 1, across all rooms.
        return loadMessages(null, null, 0, false, false, true);
    }

    /*
     * Loads the messages that have been updated in state from the store.
     */
    public static void loadMessagesWithUpdatedState(final @NonNull BlockWithOptionalObject<List<ChatO2OMessage>> completion) {
        loadMessages(null, null, 0, false, false, true, completion);
    }

    /*
     * Loads the messages that have not been sent yet from the store in a blocking way.
     */
    public static @NonNull List<ChatO2OMessage> loadNotSentMessages() {
        // Returns only rows whose state equals NOT_SENT's persistence value, across all rooms.
        return loadMessages(null, null, 0, false, true, false);
    }

    /*
     * Loads the messages that have not been sent yet from the store.
     */
    public static void loadNotSentMessages(final @NonNull BlockWithOptionalObject<List<ChatO2OMessage>> completion) {
        loadMessages(null, null, 0, false, true, false, completion);
    }

    /*
     * Removes all messages from the store.
     */
    public static void removeAllMessages() {
        removeAllMessages(false);
    }

    /*
     * Removes all messages from the store.
     */
    public static void removeAllMessages(final boolean waitUntilFinished) {
        final AsynchronousOperation op = startWaitingOperationIfNeeded(waitUntilFinished);
        removeAllMessages(newStartedWaitingOperationCompletion(op));
        waitUntilFinished(op);
    }

    /*
     * Removes all messages from the store.
     */
    public static void removeAllMessages(final @Nullable Block completion) {
        QUEUE.addOperation(() -> {
            // The SQL expression 1 is true for every row, so every message is deleted and count is
            // the number of rows removed.
            final String where = "1";
            final int count = getContentResolver().delete(Database.CHAT_O2OMESSAGE_URI, where, null);

            enqueueCompletion(completion);

            // Observers are called only when at least one row was removed.
            if(count > 0) {
                notifyObserversMessagesUpdated();
            }
        });
    }

    /*
     * Removes a message from the store.
     */
    public static void removeMessage(final @NonNull ChatO2OMessage message) {
        removeMessage(message, false);
    }

    /*
     * Removes a message from the store.
     */
    public static void removeMessage(final @NonNull ChatO2OMessage message, final boolean waitUntilFinished) {
        final AsynchronousOperation op = startWaitingOperationIfNeeded(waitUntilFinished);
        removeMessage(message, newStartedWaitingOperationCompletion(op));
        waitUntilFinished(op);
    }

    /*
     * Removes a message from the store.
     */
    public static void removeMessage(final @NonNull ChatO2OMessage message, final @Nullable Block completion) {
        QUEUE.addOperation(() -> removeMessage(message, true, completion));
    }

    /*
     * Removes a message from the store.
     */
    private static boolean removeMessage(final @NonNull ChatO2OMessage message, final boolean notifySuccess, final @Nullable Block completion) {
        boolean success;
        final String identifier = message.getIdentifier();

        final String where = "unique_id = ?";
        final String[] whereArgs = { identifier };

        // Matches by unique_id alone; the other fields of the passed message are not used.
        int deletedCount = getContentResolver().delete(Database.CHAT_O2OMESSAGE_URI, where, whereArgs);
        success = deletedCount > 0;

        if(success) {
            // The stored image is cleared only when a row was actually deleted.
            deleteImageWithID(identifier);
        }

        enqueueCompletion(completion);

        if(success && notifySuccess) {
            notifyObserversMessagesUpdated();
        }

        return success;
    }

    /*
     * Removes messages from the store.
     */
    public static void removeMessages(final @NonNull Collection<ChatO2OMessage> messages) {
        removeMessages(messages, false);
    }

    /*
     * Removes messages from the store.
     */
    public static void removeMessages(final @NonNull Collection<ChatO2OMessage> messages, final boolean waitUntilFinished) {
        final AsynchronousOperation op = startWaitingOperationIfNeeded(waitUntilFinished);
        removeMessages(messages, newStartedWaitingOperationCompletion(op));
        waitUntilFinished(op);
    }

    /*
     * Removes messages from the store.
     */
    public static void removeMessages(final @NonNull Collection<ChatO2OMessage> messages, final @Nullable Block completion) {
        if(messages.size() == 0) {
            enqueueCompletion(completion);
            return;
        }

        QUEUE.addOperation(() -> {
            final Collection<AsynchronousOperation> ops = newDependenciesIfNeeded(completion != null);
            boolean notifySuccess = false;

            for(final ChatO2OMessage message : messages) {
                // Same dependency pattern as insertMessages: per-message completions only finish
                // their waiting operations, and the batch completion runs after all of them.
                if(removeMessage(message, false, newStartedWaitingOperationCompletion(addStartedWaitingOperationToDependencies(ops)))) {
                    notifySuccess = true;
                }
            }

            enqueueCompletion(completion, ops);

            if(notifySuccess) {
                notifyObserversMessagesUpdated();
            }
        });
    }

    /**
     * A null collection means no completion was requested. In that case no operation is started
     * and null is returned, which becomes a null per-message completion.
     */
    private static @Nullable AsynchronousOperation addStartedWaitingOperationToDependencies(final @Nullable Collection<AsynchronousOperation> dependencies) {
        if(dependencies == null) {
            return null;
        }

        final AsynchronousOperation op = startWaitingOperationIfNeeded(true);
        dependencies.add(op);

        return op;
    }

    /**
     * Clears the image by saving null under the message identifier with the same "chatO2O"
     * argument used when loading. A failure is only logged, so the row deletion still counts as
     * success.
     */
    private static void deleteImageWithID(final @NonNull String identifier) {
        try {
            ImagesStore.saveImage(getContext(), null, identifier, "chatO2O");
        } catch(final com.jackfelle.jfkit.data.Error error) {
            Logger.logError(ChatChannelsStore.class, "Failed to delete chat O2O message image.", error);
        }
    }

    private static void enqueueCompletion(final @Nullable Block completion) {
        enqueueCompletion(completion, null);
    }

    /**
     * Completions run as BlockOperations on NOTIFICATION_QUEUE, not on the caller's thread. With
     * dependencies, the operation waits until each of them has finished. A null completion does
     * nothing, even when dependencies are given.
     */
    private static <T extends Operation> void enqueueCompletion(final @Nullable Block completion, final @Nullable Collection<T> dependencies) {
        if(completion == null) {
            return;
        }

        final BlockOperation op = new BlockOperation(completion);

        if(dependencies != null) {
            op.addDependencies(dependencies);
        }

        NOTIFICATION_QUEUE.addOperation(op);
    }

    /**
     * Leaves the content unset; fillMessageContentFromData still sets the type afterwards.
     */
    private static void fillMessageContentFromAudioData(final @NonNull ChatO2OMessage message, final @NonNull byte[] data) {
        // Audio messages are not supported for the moment.
    }

    /**
     * A null data blob or a null type returns before setType, so the message keeps the type it was
     * constructed with.
     */
    private static void fillMessageContentFromData(final @NonNull ChatO2OMessage message, final byte[] data, final ChatO2OMessage.Type type) {
        if(data == null || type == null) {
            return;
        }

        switch(type)
        {
            case AUDIO:
                fillMessageContentFromAudioData(message, data);
                break;

            case IMAGE:
                fillMessageContentFromImageData(message, data);
                break;

            case TEXT:
                fillMessageContentFromTextData(message, data);
                break;
        }

        message.setType(type);
    }

    private static void fillMessageContentFromImageData(final @NonNull ChatO2OMessage message, final @NonNull byte[] data) {
        // Held weakly so the Image does not keep its message alive; once the message is collected,
        // the loader returns null.
        final WeakReference<ChatO2OMessage> reference = new WeakReference<>(message);

        // The Image gets two suppliers. The first loads from ImagesStore on demand. The second
        // decodes the bytes from the data column, which are the PNG thumbnail written by
        // getImageDataFromMessageContent.
        message.setImage(new Image(() -> {
            final ChatO2OMessage m = reference.get();

            if(m == null) {
                return null;
            }

            try {
                // Uses the message's identifier as it is when the loader runs, not when the Image
                // was built.
                return ImagesStore.loadImage(AppRoot.getSharedContext(), m.getIdentifier(), "chatO2O");
            }
            catch(final com.jackfelle.jfkit.data.Error error) {
                Logger.logError(ChatChannelsStore.class, "Failed to load chat message image.", error);
                return null;
            }
        }, () -> BitmapFactory.decodeByteArray(data, 0, data.length)));
    }

    private static void fillMessageContentFromTextData(final @NonNull ChatO2OMessage message, final @NonNull byte[] data) {
        final JSONObject object;

        try {
            // Decoded as UTF-8 to match getTextDataFromMessageContent. Unparsable data is logged
            // and leaves language, text and translations unset.
            object = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch(final JSONException exception) {
            Logger.logError(ChatChannelsStore.class, "Failed to parse JSON object for message text data.", exception);
            return;
        }

        // Null unless both the country and language codes are present and non-empty.
        final Language language = getLanguageFromJSONObject(object, DATATEXT_LANGUAGECODE_KEY, DATATEXT_COUNTRYCODE_KEY);
        message.setLanguage(language);

        final String text = JSON.optString(object, DATATEXT_TEXT_KEY);
        message.setText(text);

        final JSONArray jTranslations = JSON.optJSONArray(object, DATATEXT_TRANSLATIONS_KEY);
        final Map<Language, String> translations = getTextTranslationsFromJSONArray(jTranslations);

        // A missing translations array gives null and leaves the message's translations untouched;
        // an empty array imports an empty map.
        if(translations != null) {
            message.importTranslations(translations);
        }
    }

    /**
     * Audio content is never encoded, so audio rows hold a null data column.
     */
    private static @Nullable byte[] getAudioDataFromMessageContent(final @NonNull ChatO2OMessage message) {
        return null;
    }

    /**
     * Dispatches on the message type; a null message gives null.
     */
    private static @Nullable byte[] getDataFromMessageContent(final @Nullable ChatO2OMessage message) {
        if(message != null) {
            switch (message.getType()) {
                case AUDIO:
                    return getAudioDataFromMessageContent(message);

                case IMAGE:
                    return getImageDataFromMessageContent(message);

                case TEXT:
                    return getTextDataFromMessageContent(message);
            }
        }

        return null;
    }

    private static @Nullable byte[] getImageDataFromMessageContent(final @NonNull ChatO2OMessage message) {
        // Only the thumbnail is stored in the row. With no image or no thumbnail, the data column
        // is null.
        final Bitmap bitmap = message.getImage() == null ? null : message.getImage().getThumbnail();

        if(bitmap == null) {
            return null;
        }

        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

        return outStream.toByteArray();
    }

    private static @NonNull JSONArray getJSONArrayFromTextTranslations(final @NonNull Map<Language, String> translations) {
        final JSONArray jTranslations = new JSONArray();

        // Entry order follows the map's iteration order; the reader rebuilds a map, so order
        // carries no meaning.
        for(final Language language : translations.keySet()) {
            final String translation = translations.get(language);
            jTranslations.put(getJSONObjectFromTextTranslation(language, translation));
        }

        return jTranslations;
    }

    /**
     * putOpt drops null values, so a language without a country code yields an entry the reader
     * skips, because getLanguageFromJSONObject needs both codes. On an exception, the partly
     * filled object is still returned.
     */
    private static @NonNull JSONObject getJSONObjectFromTextTranslation(final @NonNull Language language, final @NonNull String translation) {
        final JSONObject jTranslation = new JSONObject();

        try {
            jTranslation.putOpt(DATATEXT_TRANSLATION_COUNTRYCODE_KEY, language.getCountryCode());
            jTranslation.putOpt(DATATEXT_TRANSLATION_LANGUAGECODE_KEY, language.getCode());
            jTranslation.putOpt(DATATEXT_TRANSLATION_TEXT_KEY, translation);
        } catch(final JSONException exception) {
            Logger.logError(ChatChannelsStore.class, String.format(Locale.US, "Failed to create JSON object. [language = '%s'; translation = '%s]", language, translation), exception);
        }

        return jTranslation;
    }

    /**
     * Names and identifier use putOpt and are left out when null. Operator uses put because a
     * primitive boolean cannot be null. Any JSON failure yields a null column value.
     */
    private static @Nullable String getJSONStringFromMessageAuthor(final @Nullable ChatO2OMessage.Author author) {
        if(author == null) {
            return null;
        }

        @Nullable String string;

        try {
            final JSONObject jAuthor = new JSONObject();

            jAuthor.putOpt(AUTHOR_FIRSTNAME_KEY, author.getFirstName());
            jAuthor.putOpt(AUTHOR_IDENTIFIER_KEY, author.getIdentifier());
            jAuthor.putOpt(AUTHOR_LASTNAME_KEY, author.getLastName());
            jAuthor.put(AUTHOR_OPERATOR_KEY, author.isOperator());
            string = jAuthor.toString();
        } catch(final JSONException exception) {
            string = null;
            Logger.logError(ChatChannelsStore.class, "Failed to create JSON object from message author.", exception);
        }

        return string;
    }

    /**
     * Shared by the message-level and translation-level readers, which pass their own key names.
     * Example: country FR and language fr give a Language, while an empty country gives null.
     */
    private static @Nullable Language getLanguageFromJSONObject(final @Nullable JSONObject jObject, final @NonNull String keyLanguageCode, final @NonNull String keyCountryCode) {
        if(jObject == null) {
            return null;
        }

        final String countryCode = JSON.optString(jObject, keyCountryCode);
        final String languageCode = JSON.optString(jObject, keyLanguageCode);

        Language language;

        if(isNullOrEmptyString(countryCode) || isNullOrEmptyString(languageCode)) {
            language = null;
        }
        else {
            language = new Language(languageCode, countryCode);
        }

        return language;
    }

    /**
     * A null column and malformed JSON both give a null author; the latter is also logged.
     */
    private static @Nullable ChatO2OMessage.Author getMessageAuthorFromJSONString(final @Nullable String string) {
        if(string == null) {
            return null;
        }

        JSONObject jAuthor;

        try {
            jAuthor = new JSONObject(string);
        } catch(final JSONException exception) {
            Logger.logError(ChatChannelsStore.class, "Failed to parse JSON object for message author.", exception);
            return null;
        }

        final ChatO2OMessage.Author author = new ChatO2OMessage.Author();

        final String firstName = JSON.optString(jAuthor, AUTHOR_FIRSTNAME_KEY);
        author.setFirstName(firstName);

        final String identifier = JSON.optString(jAuthor, AUTHOR_IDENTIFIER_KEY);
        author.setIdentifier(identifier);

        final String lastName = JSON.optString(jAuthor, AUTHOR_LASTNAME_KEY);
        author.setLastName(lastName);

        final boolean operator = JSON.getBoolean(jAuthor, AUTHOR_OPERATOR_KEY);
        author.setOperator(operator);

        return author;
    }

    /**
     * Rebuilds one message from the cursor's current row, which the caller positions. The columns
     * read mirror those written in insertMessage.
     */
    private static @NonNull ChatO2OMessage getMessageFromCurrentCursorPosition(final @NonNull Cursor cursor) {
        final ChatO2OMessage message = new ChatO2OMessage();

        final String authorString = cursor.getString(cursor.getColumnIndex("author"));
        final ChatO2OMessage.Author author = getMessageAuthorFromJSONString(authorString);
        message.setAuthor(author);

        // A stored value with no matching type gives null, which leaves the content empty and the
        // type unchanged.
        final ChatO2OMessage.Type type = ChatO2OMessage.Type.getFromPersistenceValue(cursor.getInt(cursor.getColumnIndex("data_type")));
        final byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
        fillMessageContentFromData(message, data, type);
        // Set message type after filling message content because it is used to conditionally fill content.

        final Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        message.setDate(date);

        final String identifier = cursor.getString(cursor.getColumnIndex("unique_id"));
        message.setIdentifier(identifier);

        final String roomID = cursor.getString(cursor.getColumnIndex("room"));
        message.setRoomID(roomID);

        final ChatO2OMessage.State state = ChatO2OMessage.State.getFromPersistenceValue(cursor.getInt(cursor.getColumnIndex("state")));

        // An unknown stored state leaves the message's constructed state in place.
        if(state != null) {
            message.setState(state);
        }

        return message;
    }

    /**
     * An empty cursor leaves the list untouched. With addToEnd false, each row is inserted at
     * index 0, so the list ends up in the reverse of cursor order.
     */
    private static void fillMessagesUsingDataInCursor(final @NonNull List<ChatO2OMessage> messages, final @NonNull Cursor cursor, final boolean addToEnd) {
        if(cursor.moveToFirst() == false) {
            return;
        }

        do {
            ChatO2OMessage message = getMessageFromCurrentCursorPosition(cursor);

            if(addToEnd) {
                messages.add(message);
            }
            else {
                messages.add(0, message);
            }
        }
        while(cursor.moveToNext());
    }

    /**
     * Resolved from the shared application context on every call, so AppRoot's shared context must
     * be available before any queued task runs.
     */
    private static @NonNull ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    private static @NonNull Context getContext() {
        return AppRoot.getSharedContext();
    }

    /**
     * Writes country and language only when the message has a language, then the text and the
     * translations array. A null text is dropped by putOpt, and an empty translation map writes an
     * empty array.
     */
    private static @Nullable byte[] getTextDataFromMessageContent(final @NonNull ChatO2OMessage message) {
        try {
            final JSONObject object = new JSONObject();

            final Language language = message.getLanguage();

            if(language != null) {
                object.putOpt(DATATEXT_COUNTRYCODE_KEY, language.getCountryCode());
                object.putOpt(DATATEXT_LANGUAGECODE_KEY, language.getCode());
            }

            object.putOpt(DATATEXT_TEXT_KEY, message.getText());
            object.putOpt(DATATEXT_TRANSLATIONS_KEY, getJSONArrayFromTextTranslations(message.exportTranslations()));

            return object.toString().getBytes(StandardCharsets.UTF_8);
        } catch(final JSONException exception) {
            Logger.logError(ChatChannelsStore.class, "Failed to create JSON object for message text data.", exception);
            return null;
        }
    }

    /**
     * The map is presized to the array length. Entries that are not objects, or lack a full
     * language or a text, are skipped. A later entry with the same language replaces an earlier
     * one.
     */
    private static @Nullable Map<Language, String> getTextTranslationsFromJSONArray(final @Nullable JSONArray jTranslations) {
        if(jTranslations == null) {
            return null;
        }

        final int length = jTranslations.length();
        final Map<Language, String> translations = new HashMap<>(length);

        for(int i = 0; i < length; ++i) {
            final JSONObject jTranslation = JSON.optJSONObject(jTranslations, i);

            if(jTranslation != null) {
                @Nullable Language language = getLanguageFromJSONObject(jTranslation, DATATEXT_TRANSLATION_LANGUAGECODE_KEY, DATATEXT_TRANSLATION_COUNTRYCODE_KEY);
                final String text = JSON.optString(jTranslation, DATATEXT_TRANSLATION_TEXT_KEY);

                if(language != null && text != null) {
                    translations.put(language, text);
                }
            }
        }

        return translations;
    }

    /**
     * A collection is built only when a completion will wait on it.
     */
    private static @Nullable Collection<AsynchronousOperation> newDependenciesIfNeeded(final boolean needed) {
        return needed == true ? new ArrayList<>() : null;
    }

    /**
     * A method reference to finish, so running the completion marks the waiting operation done.
     */
    private static @Nullable Block newStartedWaitingOperationCompletion(final @Nullable AsynchronousOperation waitingOperation) {
        return waitingOperation == null ? null : waitingOperation::finish;
    }

    /**
     * Started at once and ended when finish is called through the completion from
     * newStartedWaitingOperationCompletion; waitUntilFinished blocks until then.
     */
    private static @NonNull AsynchronousOperation startWaitingOperation() {
        final AsynchronousOperation op = new AsynchronousOperation();
        op.start();

        return op;
    }

    private static @Nullable AsynchronousOperation startWaitingOperationIfNeeded(final boolean needed) {
        return needed == true ? startWaitingOperation() : null;
    }

    /**
     * A null operation means the caller chose not to wait, so this returns at once.
     */
    private static void waitUntilFinished(final @Nullable AsynchronousOperation waitingOperation) {
        if(waitingOperation != null) {
            waitingOperation.waitUntilFinished();
        }
    }

    /**
     * Carries no details of the change, so an observer has to reload messages to see what changed.
     */
    public interface Observer {
        void onChatChannelsStoreMessagesUpdated();
    }
}
