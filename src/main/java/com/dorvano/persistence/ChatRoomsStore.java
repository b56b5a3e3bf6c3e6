/*
 * Keeps chat messages in the app's content provider table and reads them back as OldChatMessage
 * objects. Every database call runs on one shared serial queue, so writes and reads happen one at
 * a time in the order they were submitted. Completion blocks and observer callbacks go to a
 * separate concurrent queue, so they never hold up the database queue. Most public actions come in
 * three forms: fire-and-forget, blocking (a started AsynchronousOperation is finished by the
 * completion and the caller waits on it), and completion-block. Reads are limited to the current
 * user and company taken from Persistence.
 */
package com.dorvano.persistence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorvano.data.Company;
import com.dorvano.data.Customer;
import com.dorvano.data.Expert;
import com.dorvano.data.old.OldChatMessage;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.core.operations.AsynchronousOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.ObserversController;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChatRoomsStore extends AppObject
{
	/**
	 * Callbacks are delivered on NOTIFICATION_QUEUE, never on the caller's thread or the database
	 * queue.
	 */
	public interface Observer
	{
		void onChatRoomsStoreMessagesInserted();

		void onChatRoomsStoreMessagesUpdated();
	}

	/**
	 * Concurrent, so a completion block and an observer callback queued by the same write have no
	 * guaranteed order between them.
	 */
	private static final OperationQueue NOTIFICATION_QUEUE = OperationQueue.newConcurrentQueue("ChatRoomsStore.notifications");
	/**
	 * Serial: every content-provider call in this class runs here, so an insert queued before a
	 * load is visible to that load.
	 */
	private static final OperationQueue QUEUE = OperationQueue.newSerialQueue("ChatRoomsStore.serial");
	private static final ObserversController<Observer> OBSERVERS = new ObserversController<>();

	@SuppressWarnings("unused")
	public static void addObserver(Observer observer)
	{
		OBSERVERS.addObserver(observer);
	}

	/**
	 * A true argument sends onChatRoomsStoreMessagesInserted and false sends
	 * onChatRoomsStoreMessagesUpdated; observers never get both for one write.
	 */
	private static void notifyObserversMessagesUpdated(boolean insertedOnly)
	{
		if (insertedOnly)
			OBSERVERS.notifyObservers(NOTIFICATION_QUEUE, Observer::onChatRoomsStoreMessagesInserted, false);
		else
			OBSERVERS.notifyObservers(NOTIFICATION_QUEUE, Observer::onChatRoomsStoreMessagesUpdated, false);
	}

	@SuppressWarnings("unused")
	public static void removeObserver(Observer observer)
	{
		OBSERVERS.removeObserver(observer);
	}

	public static void insertMessage(OldChatMessage message)
	{
		insertMessage(message, false);
	}

	/**
	 * With synchronous true the caller blocks until the completion has run on NOTIFICATION_QUEUE;
	 * with false the operation is null, no completion is passed and nothing waits.
	 */
	public static void insertMessage(OldChatMessage message, boolean synchronous)
	{
		AsynchronousOperation operation = startWaitingOperationIfNeeded(synchronous);
		insertMessage(message, newStartedWaitingOperationCompletion(operation));
		waitUntilFinished(operation);
	}

	public static void insertMessage(OldChatMessage message, Blocks.Block completion)
	{
		QUEUE.addOperation(() -> insertMessage(message, true, completion));
	}

	/**
	 * Works as an upsert keyed on unique_id, and returns whether a row was changed or added so
	 * batch callers can decide whether to notify. Recipient and sender are only put when non-null,
	 * so an update never overwrites a stored value with null.
	 */
	private static boolean insertMessage(OldChatMessage message, boolean notifyObserversOnSuccess, Blocks.Block completion)
	{
		ContentValues values = new ContentValues();
		values.put("company_code", message.getCompanyCode());
		values.put("data", message.getData());
		values.put("data_type", message.getDataType().getValue());
		values.put("date", message.getDate().getTime());
		values.put("unique_id", message.getUniqueID());
		values.put("should_update_state_on_server", message.getShouldUpdateStateOnServer() ? 1 : 0);
		values.put("state", message.getState().getValue());
		values.put("user_code", message.getUserCode());

		String recipient = message.getRecipient();

		if (recipient != null)
			values.put("recipient", recipient);

		String sender = message.getSender();

		if (sender != null)
			values.put("sender", sender);

		Uri uri = Database.CHAT_C2OMESSAGE_URI;
		ContentResolver contentResolver = getContentResolver();

		boolean inserted;
		boolean insertedBroadcast = false;

		// If something was updated then it actually existed
		inserted = contentResolver.update(uri, values, "unique_id = ?", new String[] { message.getUniqueID() }) > 0;

		// insertedBroadcast is true only for a new row whose recipient is null or empty. For
		// example, a new message with recipient "" reports as inserted, but an existing unique_id
		// that was updated, or a new message with a recipient, reports as updated.
		if (!inserted)
		{
			inserted = contentResolver.insert(uri, values) != null;
			insertedBroadcast = Strings.isNullOrEmptyString(recipient);
		}

		// The completion is queued even when both update and insert fail, so a blocking caller is
		// always released.
		enqueueCompletion(completion);

		if (inserted && notifyObserversOnSuccess)
			notifyObserversMessagesUpdated(insertedBroadcast);

		return inserted;
	}

	public static void insertMessages(Collection<OldChatMessage> messages)
	{
		insertMessages(messages, false);
	}

	public static void insertMessages(Collection<OldChatMessage> messages, boolean synchronous)
	{
		AsynchronousOperation operation = startWaitingOperationIfNeeded(synchronous);
		insertMessages(messages, newStartedWaitingOperationCompletion(operation));
		waitUntilFinished(operation);
	}

	/**
	 * An empty collection queues the completion right away without going through QUEUE, so it can
	 * run before database work that was submitted earlier.
	 */
	public static void insertMessages(Collection<OldChatMessage> messages, Blocks.Block completion)
	{
		if (messages.size() == 0)
		{
			enqueueCompletion(completion);
			return;
		}

		QUEUE.addOperation(() -> {
			// The list is only built when a completion exists. Each message then gets its own
			// started operation, finished by that message's completion, and the final completion
			// depends on all of them. With no completion every per-message completion is null and
			// nothing extra is queued.
			final Collection<AsynchronousOperation> dependencies = newDependenciesIfNeeded(completion != null);
			boolean notify = false;

			for (OldChatMessage message : messages)
				if (insertMessage(message,
					false,
					newStartedWaitingOperationCompletion(addStartedWaitingOperationToDependencies(dependencies))))
					notify = true;

			// Batch writes skip the per-message notices and send a single "updated" notice, even
			// when every message was a new broadcast.
			enqueueCompletion(completion, dependencies);

			if (notify)
				notifyObserversMessagesUpdated(false);
		});
	}

	public static List<OldChatMessage> loadAllMessages()
	{
		return loadMessages(null, 0, true, false, false);
	}

	public static void loadAllMessages(Blocks.BlockWithOptionalObject<List<OldChatMessage>> completion)
	{
		loadMessages(null, 0, true, false, false, completion);
	}

	public static List<OldChatMessage> loadLastMessages(int count)
	{
		return loadMessages(null, count, true, false, false);
	}

	public static void loadLastMessages(int count, Blocks.BlockWithOptionalObject<List<OldChatMessage>> completion)
	{
		loadMessages(null, count, true, false, false, completion);
	}

	/**
	 * Blocks the calling thread until the result has been delivered on NOTIFICATION_QUEUE, and
	 * returns an empty list when the callback gets null.
	 */
	@SuppressWarnings("SameParameterValue")
	private static List<OldChatMessage> loadMessages(Set<String> uniqueIDs, int count, boolean sortByDate, boolean filterOnlyUnsent, boolean filterOnlyUpdatedOnServer)
	{
		List<OldChatMessage> messages = new ArrayList<>();
		AsynchronousOperation operation = startWaitingOperation();

		loadMessages(uniqueIDs,
			count,
			sortByDate,
			filterOnlyUnsent,
			filterOnlyUpdatedOnServer,
			retrievedMessages -> {
				if (retrievedMessages != null)
					messages.addAll(retrievedMessages);

				operation.finish();
			});

		operation.waitUntilFinished();

		return messages;
	}

	public static void countIncomingUnreadMessages(final Blocks.BlockWithObject<Map<String, Integer>> completion)
	{
		// Builds a map from company code to the number of messages whose state is not
		// DOUBLE_VIEWED and whose recipient is null or empty, limited to the current user when one
		// is known. If the cursor is null the completion gets an empty map.
		QUEUE.addOperation(() -> {
			final Uri uri = Database.CHAT_C2OMESSAGE_URI;
			String selectionToUse = null;
			List<String> selectionArgsToUse = new ArrayList<>();
			String userCode = getCurrentUserCode();

			if (!Strings.isNullOrEmptyString(userCode))
			{
				selectionToUse = "user_code = ?";
				selectionArgsToUse.add(userCode);
			}

			selectionToUse = (selectionToUse == null ? "" : selectionToUse + " AND ") + "state != ?";
			selectionArgsToUse.add(String.valueOf(OldChatMessage.State.DOUBLE_VIEWED.getValue()));

			selectionToUse = selectionToUse + " AND (recipient IS NULL OR recipient = ?)";
			// The empty string binds to "recipient = ?", so rows with a stored empty recipient
			// count the same as rows with no recipient.
			selectionArgsToUse.add("");

			// The closing parenthesis ends the provider's wrapping of the selection so a GROUP BY can be appended
			selectionToUse = selectionToUse + ") GROUP BY (company_code";

			Map<String, Integer> results = new HashMap<>();

			Cursor cursor;
			String[] projection = new String[] { "company_code", "COUNT(company_code) AS UNREAD_MESSAGES" };
			cursor = getContentResolver().query(uri, projection, selectionToUse, selectionArgsToUse.toArray(new String[0]), null);

			if (cursor != null)
			{
				if (cursor.moveToFirst())
					do
					{
						results.put(cursor.getString(cursor.getColumnIndex("company_code")), cursor.getInt(cursor.getColumnIndex("UNREAD_MESSAGES")));
					} while (cursor.moveToNext());

				cursor.close();
			}

			NOTIFICATION_QUEUE.addOperation(() -> completion.execute(results));
		});
	}

	/**
	 * Each filter appends " AND " only when a selection already exists, and adds its arguments in
	 * the same order as its placeholders. For example, user "u1", company "c1" and IDs {a,b} give
	 * "user_code = ? AND company_code = ? AND unique_id IN (?,?)" with args [u1, c1, a, b].
	 */
	private static void loadMessages(final Set<String> givenUniqueIDs, final int count, final boolean sortByDate, final boolean filterOnlyUnsent, final boolean filterOnlyUpdatedOnServer, final Blocks.BlockWithOptionalObject<List<OldChatMessage>> completion)
	{
		QUEUE.addOperation(() -> {
			// With a count the rows are read newest first, so a limit keeps the latest ones.
			// Without a count they are read oldest first.
			final String sortOrder = (sortByDate ? "date" + (count == 0 ? " ASC" : " DESC") : null);

			Uri uri = Database.CHAT_C2OMESSAGE_URI;
			if (count > 0)
				uri = Uri.withAppendedPath(uri, "limit/" + count);

			String selectionToUse = null;
			List<String> selectionArgsToUse = new ArrayList<>();
			String userCode = getCurrentUserCode();

			if (!Strings.isNullOrEmptyString(userCode))
			{
				selectionToUse = "user_code = ?";
				selectionArgsToUse.add(userCode);
			}

			String companyCode = getCurrentCompanyCode();

			if (!Strings.isNullOrEmptyString(companyCode))
			{
				selectionToUse = (selectionToUse == null ? "" : selectionToUse + " AND ")
					+ "company_code"
					+ " = ?";
				selectionArgsToUse.add(companyCode);
			}

			if (givenUniqueIDs != null && givenUniqueIDs.size() > 0)
			{
				// One placeholder per ID
				StringBuilder placeholders = new StringBuilder();
				for (String uniqueID : givenUniqueIDs)
				{
					// Placeholders and arguments are built in one loop, so the set's iteration
					// order does not matter.
					placeholders.append(placeholders.length() == 0 ? "?" : ",?");
					selectionArgsToUse.add(uniqueID);
				}

				selectionToUse = (selectionToUse == null ? "" : selectionToUse + " AND ")
					+ "unique_id"
					+ " IN (" + placeholders + ")";
			}

			if (filterOnlyUnsent)
			{
				selectionToUse = (selectionToUse == null ? "" : selectionToUse + " AND ")
					+ "state"
					+ " = ?";
				selectionArgsToUse.add(String.valueOf(OldChatMessage.State.NOT_SENT.getValue()));
			}

			if (filterOnlyUpdatedOnServer)
			{
				selectionToUse = (selectionToUse == null ? "" : selectionToUse + " AND ")
					+ "should_update_state_on_server"
					+ " = ?";
				selectionArgsToUse.add(String.valueOf(1));
			}

			List<OldChatMessage> messages = new ArrayList<>();
			Cursor cursor = getContentResolver().query(uri, null, selectionToUse, selectionArgsToUse.toArray(new String[0]), sortOrder);

			if (cursor != null)
			{
				// When sorted with a count, the descending rows are reversed into ascending order.
				// Dates 1..10 with count 3 come back as 10, 9, 8 and end up as the list 8, 9, 10.
				fillMessagesUsingDataInCursor(messages, cursor, !sortByDate || count == 0);
				cursor.close();
			}

			NOTIFICATION_QUEUE.addOperation(() -> completion.execute(messages));
		});
	}

	/**
	 * Returns the first item of the matched list; unique_id is used as the row key throughout this
	 * class.
	 */
	public static OldChatMessage loadMessageWithID(String uniqueID)
	{
		Set<String> uniqueIDs = new HashSet<>(1);
		uniqueIDs.add(uniqueID);

		return Utilities.getFirstListItem(loadMessagesWithIDs(uniqueIDs));
	}

	public static List<OldChatMessage> loadMessagesWithIDs(Set<String> uniqueIDs)
	{
		return loadMessages(uniqueIDs, 0, false, false, false);
	}

	public static void loadMessagesWithIDs(Set<String> uniqueIDs, Blocks.BlockWithOptionalObject<List<OldChatMessage>> completion)
	{
		loadMessages(uniqueIDs, 0, false, false, false, completion);
	}

	public static List<OldChatMessage> loadMessagesWithUpdatedState()
	{
		return loadMessages(null, 0, false, false, true);
	}

	public static void loadMessagesWithUpdatedState(Blocks.BlockWithOptionalObject<List<OldChatMessage>> completion)
	{
		loadMessages(null, 0, false, false, true, completion);
	}

	public static List<OldChatMessage> loadNotSentMessages()
	{
		return loadMessages(null, 0, false, true, false);
	}

	public static void loadNotSentMessages(Blocks.BlockWithOptionalObject<List<OldChatMessage>> completion)
	{
		loadMessages(null, 0, false, true, false, completion);
	}

	public static void removeAllMessages()
	{
		removeAllMessages(false);
	}

	public static void removeAllMessages(boolean synchronous)
	{
		AsynchronousOperation operation = startWaitingOperationIfNeeded(synchronous);
		removeAllMessages(newStartedWaitingOperationCompletion(operation));
		waitUntilFinished(operation);
	}

	public static void removeAllMessages(Blocks.Block completion)
	{
		QUEUE.addOperation(() -> {
			// The selection "1" matches every row, so the whole table is cleared, including rows
			// of other users and companies. Observers are told only when some row was deleted.
			int rows = getContentResolver().delete(Database.CHAT_C2OMESSAGE_URI, "1", null);

			enqueueCompletion(completion);

			if (rows > 0)
				notifyObserversMessagesUpdated(false);
		});
	}

	public static void removeMessage(OldChatMessage message)
	{
		removeMessage(message, false);
	}

	public static void removeMessage(OldChatMessage message, boolean synchronous)
	{
		AsynchronousOperation operation = startWaitingOperationIfNeeded(synchronous);
		removeMessage(message, newStartedWaitingOperationCompletion(operation));
		waitUntilFinished(operation);
	}

	public static void removeMessage(OldChatMessage message, Blocks.Block completion)
	{
		QUEUE.addOperation(() -> removeMessage(message, true, completion));
	}

	/**
	 * The stored image for a message is removed only after its row was actually deleted. The
	 * completion is queued whether or not anything was removed.
	 */
	private static boolean removeMessage(final OldChatMessage message, boolean notifyObserversOnSuccess, Blocks.Block completion)
	{
		String uniqueID = message.getUniqueID();
		boolean removed;

		removed = getContentResolver().delete(Database.CHAT_C2OMESSAGE_URI, "unique_id = ?", new String[] { uniqueID }) > 0;

		if (removed)
			deleteImageWithID(uniqueID);

		enqueueCompletion(completion);

		if (removed && notifyObserversOnSuccess)
			notifyObserversMessagesUpdated(false);

		return removed;
	}

	public static void removeMessages(Collection<OldChatMessage> messages)
	{
		removeMessages(messages, false);
	}

	public static void removeMessages(Collection<OldChatMessage> messages, boolean synchronous)
	{
		AsynchronousOperation operation = startWaitingOperationIfNeeded(synchronous);
		removeMessages(messages, newStartedWaitingOperationCompletion(operation));
		waitUntilFinished(operation);
	}

	public static void removeMessages(Collection<OldChatMessage> messages, Blocks.Block completion)
	{
		if (messages.size() == 0)
		{
			enqueueCompletion(completion);
			return;
		}

		QUEUE.addOperation(() -> {
			final Collection<AsynchronousOperation> dependencies = newDependenciesIfNeeded(completion != null);
			boolean notify = false;

			for (OldChatMessage message : messages)
				if (removeMessage(message,
					false,
					newStartedWaitingOperationCompletion(addStartedWaitingOperationToDependencies(dependencies))))
					notify = true;

			enqueueCompletion(completion, dependencies);

			if (notify)
				notifyObserversMessagesUpdated(false);
		});
	}

	/**
	 * Returns null when no dependency list exists, which makes
	 * newStartedWaitingOperationCompletion return null as well, so per-item work queues nothing.
	 */
	private static AsynchronousOperation addStartedWaitingOperationToDependencies(Collection<AsynchronousOperation> dependencies)
	{
		if (dependencies == null)
			return null;

		AsynchronousOperation operation = startWaitingOperationIfNeeded(true);
		dependencies.add(operation);

		return operation;
	}

	private static void deleteImageWithID(String uniqueID)
	{
		try
		{
			// Saving a null image removes the stored one
			ImagesStore.saveImage(getContext(), null, uniqueID, "chat");
		}
		catch (com.jackfelle.jfkit.data.Error error)
		{
			Logger.logError(ChatRoomsStore.class, "Failed to delete chat message image.", error);
		}
	}

	private static void enqueueCompletion(Blocks.Block completion)
	{
		enqueueCompletion(completion, null);
	}

	/**
	 * The completion becomes a BlockOperation so it can wait on dependencies. Without dependencies
	 * it is free to run as soon as NOTIFICATION_QUEUE picks it up.
	 */
	@SuppressWarnings("rawtypes")
	private static <T extends Operation> void enqueueCompletion(Blocks.Block completion, Collection<T> dependencies)
	{
		if (completion == null)
			return;

		BlockOperation completionOperation = new BlockOperation(completion);

		if (dependencies != null)
			//noinspection unchecked
			completionOperation.addDependencies(dependencies);

		NOTIFICATION_QUEUE.addOperation(completionOperation);
	}

	/**
	 * With ascending false each row is put at index 0, which reverses the cursor order.
	 */
	private static void fillMessagesUsingDataInCursor(List<OldChatMessage> messages,
		Cursor cursor,
		boolean ascending)
	{
		if (!cursor.moveToFirst())
			return;

		do
		{
			OldChatMessage message = getMessageFromCurrentCursorPosition(cursor);

			if (ascending)
				messages.add(message);
			else
				messages.add(0, message);
		} while (cursor.moveToNext());
	}

	private static ContentResolver getContentResolver()
	{
		return getContext().getContentResolver();
	}

	private static Context getContext()
	{
		return AppRoot.getSharedContext();
	}

	private static String getCurrentCompanyCode()
	{
		Company company = Persistence.getDefaultCompany();
		return company == null ? null : company.code;
	}

	/**
	 * In expert mode the expert's customerCode is used, otherwise the customer's code. Null from
	 * either source drops the user filter entirely.
	 */
	private static String getCurrentUserCode()
	{
		if (Persistence.isExpertModeActive())
		{
			Expert expert = Persistence.getDefaultExpert();
			return expert == null ? null : expert.customerCode;
		}
		else
		{
			Customer customer = Persistence.getDefaultCustomer();
			return customer == null ? null : customer.code;
		}
	}

	private static OldChatMessage getMessageFromCurrentCursorPosition(Cursor cursor)
	{
		String companyCode = cursor.getString(cursor.getColumnIndex("company_code"));
		byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
		OldChatMessage.Type type = OldChatMessage.Type.fromValue(cursor.getInt(cursor.getColumnIndex("data_type")));
		Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
		String uniqueID = cursor.getString(cursor.getColumnIndex("unique_id"));
		String recipient = cursor.getString(cursor.getColumnIndex("recipient"));
		String sender = cursor.getString(cursor.getColumnIndex("sender"));
		boolean shouldUpdateStateOnServer = cursor.getInt(cursor.getColumnIndex("should_update_state_on_server")) == 1;
		// A state value that fromValue maps to null falls back to NOT_SENT when the message is
		// built below.
		OldChatMessage.State state = OldChatMessage.State.fromValue(cursor.getInt(cursor.getColumnIndex("state")));
		String userCode = cursor.getString(cursor.getColumnIndex("user_code"));

		OldChatMessage message = new OldChatMessage(uniqueID,
			type,
			data,
			recipient,
			sender,
			date,
			companyCode,
			userCode,
			Utilities.replaceIfNull(state, OldChatMessage.State.NOT_SENT));
		message.setShouldUpdateStateOnServer(shouldUpdateStateOnServer);

		return message;
	}

	private static Collection<AsynchronousOperation> newDependenciesIfNeeded(boolean needed)
	{
		return needed ? new ArrayList<>() : null;
	}

	/**
	 * The returned block only finishes the operation. Callers use it to release a thread blocked
	 * in waitUntilFinished or to satisfy a batch dependency.
	 */
	private static Blocks.Block newStartedWaitingOperationCompletion(AsynchronousOperation operation)
	{
		return operation == null ? null : operation::finish;
	}

	/**
	 * The operation is started at once, so it counts as finished only when finish is called by the
	 * completion.
	 */
	private static AsynchronousOperation startWaitingOperation()
	{
		AsynchronousOperation operation = new AsynchronousOperation();
		operation.start();

		return operation;
	}

	private static AsynchronousOperation startWaitingOperationIfNeeded(boolean synchronous)
	{
		return synchronous ? startWaitingOperation() : null;
	}

	/**
	 * A null operation means the call was asynchronous, so nothing waits.
	 */
	private static void waitUntilFinished(AsynchronousOperation operation)
	{
		if (operation != null)
			operation.waitUntilFinished();
	}
}
