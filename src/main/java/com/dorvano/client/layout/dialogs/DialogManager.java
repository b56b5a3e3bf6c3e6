/*
 * Shows alerts, errors, forms and sheets one after another through a single static serial
 * operation queue, on the most recently registered activity. Each public overload builds or wraps
 * the dialog content and enqueues an AsynchronousBlockOperation at a chosen priority. When that
 * operation runs, the matching private method calls presentDialog, which checks the activity on
 * the UI thread and then shows the dialog with every button wrapped so that pressing it finishes
 * the operation. If no usable activity exists, the same dialog is enqueued again at VERY_HIGH and
 * the current operation is finished. The queue starts suspended and is resumed only while at least
 * one activity is registered.
 */
package com.dorvano.client.layout.dialogs;

import android.content.Context;

import androidx.core.util.Pair;

import com.dorvano.client.layout.dialogs.contents.DialogAlertContent;
import com.dorvano.client.layout.dialogs.contents.DialogContent;
import com.dorvano.client.layout.dialogs.contents.DialogErrorContent;
import com.dorvano.client.layout.dialogs.contents.DialogFormContent;
import com.dorvano.client.layout.dialogs.contents.DialogSheetContent;
import com.dorvano.logs.Logger;
import com.dorvano.roots.AppActivity;
import com.dorvano.roots.AppObject;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.BlockWithObject;
import com.jackfelle.jfkit.data.Blocks.BlockWithOptionalObject;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Pairs;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static members, so all callers share one queue and one activity list.
 */
public abstract class DialogManager extends AppObject {
	public final static Operation.QueuePriority DEFAULT_ALERT_PRIORITY =
		Operation.QueuePriority.NORMAL;
	public final static Operation.QueuePriority DEFAULT_FORM_PRIORITY =
		Operation.QueuePriority.NORMAL;
	/**
	 * Errors default to HIGH, ahead of the NORMAL default used by alerts, forms and sheets.
	 */
	public final static Operation.QueuePriority DEFAULT_ERROR_PRIORITY =
		Operation.QueuePriority.HIGH;
	public final static Operation.QueuePriority DEFAULT_SHEET_PRIORITY =
		Operation.QueuePriority.NORMAL;
	/**
	 * Applied to every operation a dialog content carries, overriding whatever priority those
	 * operations had.
	 */
	public final static Operation.QueuePriority DEFAULT_CONTENT_OPERATION_PRIORITY =
		Operation.QueuePriority.VERY_HIGH;

	/**
	 * Serial queue shared by dialog operations, content operations and anything passed to the
	 * public enqueue methods. A dialog operation stays unfinished until a button, dismiss or
	 * timeout runs its completion, so later queued work waits behind the dialog on screen.
	 */
	private static final OperationQueue QUEUE;

	/**
	 * Used as a stack: dialogs go to the last entry. It is read and changed only inside the
	 * synchronized static methods, which all lock the class.
	 */
	private static final List<AppActivity> presentingActivities = new ArrayList<>();

	/**
	 * Does the type-specific showing once presentDialog has checked the activity; it receives that
	 * activity as the Context.
	 */
	private interface PresentationBlock<T extends DialogContent> {
		void present(Context context, T dialog);
	}

	/**
	 * presentDialog treats a null result as having no activity to show on and postpones the
	 * dialog.
	 */
	public synchronized static AppActivity getPresentingActivity() {
		return Utilities.getLastListItem(presentingActivities);
	}

	/**
	 * Does not check for duplicates, so one activity can be listed twice. Resumes the queue on
	 * every registration.
	 */
	public synchronized static void registerPresentingActivity(AppActivity activity) {
		DialogManager.presentingActivities.add(activity);
		DialogManager.QUEUE.setSuspended(false);
	}

	/**
	 * Removing with a singleton collection drops every occurrence of the activity, including
	 * duplicates. The queue is suspended again only when the list ends up empty.
	 */
	public synchronized static void unregisterPresentingActivity(AppActivity activity) {
		DialogManager.presentingActivities.removeAll(Collections.singleton(activity));
		DialogManager.QUEUE.setSuspended(presentingActivities.size() == 0);
	}

	/**
	 * The activity is picked on the calling thread, but its lifecycle checks and the showing run
	 * inside runOnUiThread. Any failed check logs a warning and runs onSkip instead of showing
	 * anything.
	 */
	private static <T extends DialogContent> void presentDialog(T dialog, PresentationBlock<T> presentationBlock, Block onSkip) {
		BlockWithObject<String> onFailure = (String reason) -> {
			Logger.logWarning(DialogManager.class, String.format(Locale.US, "Cannot present dialog: %s. Postponing presentation.", reason));
			onSkip.execute();
		};

		AppActivity activity = getPresentingActivity();
		if (activity == null) {
			onFailure.execute("null activity");
			return;
		}

		// The resumed and finishing checks are made inside the posted block, so they reflect the
		// activity's state when the dialog is about to be shown rather than when the request was
		// posted.
		activity.runOnUiThread(() -> {
			if (!activity.isActivityResumed()) {
				onFailure.execute("activity not resumed");
				return;
			}

			if (activity.isFinishing()) {
				onFailure.execute("activity finished");
				return;
			}

			/* Enqueue operations. */
			enqueueContentOperations(dialog.getOperations());

			/* Present dialog. */
			presentationBlock.present(activity, dialog);
		});
	}

	public static void presentAlert(DialogAlertContent dialog) {
		DialogManager.presentAlert(dialog, DEFAULT_ALERT_PRIORITY);
	}

	public static void presentAlert(DialogAlertContent dialog, Operation.QueuePriority priority) {
		// The dialog object is captured now and shown only when the queue reaches this operation.
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentAlert(dialog, operation);
		}, priority);
	}

	public static void presentAlert(DialogAlertContent.Builder builder) {
		DialogManager.presentAlert(builder, DEFAULT_ALERT_PRIORITY);
	}

	/**
	 * build() is called when the operation runs, not at enqueue time, so the builder's state at
	 * that moment decides the content.
	 */
	public static void presentAlert(DialogAlertContent.Builder builder, Operation.QueuePriority priority) {
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentAlert(builder.build(), operation);
		}, priority);
	}

	public static void presentAlert(
		String title,
		String message,
		Dialogs.Button positiveButton,
		Dialogs.Button neutralButton,
		Dialogs.Button negativeButton
	) {
		// Passes a timeout of 0; whether 0 enables a timeout is decided by
		// Dialogs.isTimeoutEnabled.
		DialogManager.presentAlert(title, message, positiveButton, neutralButton, negativeButton, 0);
	}

	public static void presentAlert(
		String title,
		String message,
		Dialogs.Button positiveButton,
		Dialogs.Button neutralButton,
		Dialogs.Button negativeButton,
		int timeout
	) {
		DialogManager.presentAlert(title, message, positiveButton, neutralButton, negativeButton, timeout, DEFAULT_ALERT_PRIORITY);
	}

	public static void presentAlert(
		String title,
		String message,
		Dialogs.Button positiveButton,
		Dialogs.Button neutralButton,
		Dialogs.Button negativeButton,
		int timeout,
		Operation.QueuePriority priority
	) {
		// Fills a fresh content object from the loose arguments and hands it to the priority
		// overload, so these overloads share the content-based path.
		DialogAlertContent dialog = new DialogAlertContent();
		dialog.setMessage(message);
		dialog.setNegativeButton(negativeButton);
		dialog.setNeutralButton(neutralButton);
		dialog.setPositiveButton(positiveButton);
		dialog.setTimeout(timeout);
		dialog.setTitle(title);

		DialogManager.presentAlert(dialog, priority);
	}

	/**
	 * A null dialog, for example from a builder whose build() returned null, finishes the
	 * operation at once so the queue is not left waiting.
	 */
	private static void presentAlert(DialogAlertContent dialog, AsynchronousBlockOperation operation) {
		if (dialog == null) {
			finishOperation(operation);
			return;
		}

		DialogManager.presentDialog(dialog, (Context context, DialogAlertContent alert) -> {
			// One completion shared by all buttons and by the dismiss or timeout callback, so
			// whichever happens first finishes the queue operation.
			Block onAction = () -> finishOperation(operation);

			Dialogs.Button negativeButton = attachCompletionBlock(onAction, alert.getNegativeButton());
			Dialogs.Button neutralButton = attachCompletionBlock(onAction, alert.getNeutralButton());
			Dialogs.Button positiveButton = attachCompletionBlock(onAction, alert.getPositiveButton());

			// Any non-null button makes the dialog count as cancelable. This decides below whether
			// completion is tied to dismissal or only to timeout.
			boolean cancelable = negativeButton != null || neutralButton != null || positiveButton != null;
			int timeout = alert.getTimeout();
			// Example: two buttons and an enabled timeout give (null, onAction); no buttons give
			// (onAction, null), so closing the dialog still finishes the operation.
			Pair<Block, Block> blocks = prepareOnDismissAndOnTimeoutBlocks(
				cancelable,
				timeout,
				onAction
			);

			Dialogs.presentAlert(
				context,
				alert.getTitle(),
				alert.getMessage(),
				positiveButton,
				neutralButton,
				negativeButton,
				Pairs.getFirst(blocks),
				timeout,
				Pairs.getSecond(blocks)
			);
		}, () -> {
			// The retry is enqueued before the current operation is finished, so it is already
			// waiting at VERY_HIGH when the queue moves on and is taken ahead of lower-priority
			// dialogs.
			DialogManager.enqueueOperation((AsynchronousBlockOperation operation1) -> {
				DialogManager.presentAlert(dialog, operation1);
			}, Operation.QueuePriority.VERY_HIGH);

			// Finishing lets the serial queue advance; without it the queue would stay blocked on
			// a dialog that was never shown.
			finishOperation(operation);
		});
	}

	public static void presentError(DialogErrorContent dialog) {
		DialogManager.presentError(dialog, DEFAULT_ERROR_PRIORITY);
	}

	public static void presentError(DialogErrorContent dialog, Operation.QueuePriority priority) {
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentError(dialog, operation);
		}, priority);
	}

	public static void presentError(DialogErrorContent.Builder builder) {
		DialogManager.presentError(builder, DEFAULT_ERROR_PRIORITY);
	}

	public static void presentError(DialogErrorContent.Builder builder, Operation.QueuePriority priority) {
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentError(builder.build(), operation);
		}, priority);
	}

	public static void presentError(
		Throwable error,
		Dialogs.Button positiveButton,
		Dialogs.Button neutralButton,
		Dialogs.Button negativeButton
	) {
		DialogManager.presentError(error, positiveButton, neutralButton, negativeButton, 0);
	}

	public static void presentError(
		Throwable error,
		Dialogs.Button positiveButton,
		Dialogs.Button neutralButton,
		Dialogs.Button negativeButton,
		int timeout
	) {
		DialogManager.presentError(error, positiveButton, neutralButton,negativeButton, timeout, DEFAULT_ERROR_PRIORITY);
	}

	public static void presentError(
		Throwable error,
		Dialogs.Button positiveButton,
		Dialogs.Button neutralButton,
		Dialogs.Button negativeButton,
		int timeout,
		Operation.QueuePriority priority
	) {
		// The error is given to the content constructor; unlike alerts, no title or message is set
		// here.
		DialogErrorContent dialog = new DialogErrorContent(error);
		dialog.setNegativeButton(negativeButton);
		dialog.setNeutralButton(neutralButton);
		dialog.setPositiveButton(positiveButton);
		dialog.setTimeout(timeout);

		DialogManager.presentError(dialog, priority);
	}

	/**
	 * Follows the alert flow, but passes the stored Throwable to Dialogs.presentError in place of
	 * a title and message.
	 */
	private static void presentError(DialogErrorContent dialog, AsynchronousBlockOperation operation) {
		if (dialog == null) {
			finishOperation(operation);
			return;
		}

		DialogManager.presentDialog(dialog, (Context context, DialogErrorContent error) -> {
			Block onAction = () -> finishOperation(operation);

			Dialogs.Button negativeButton = attachCompletionBlock(onAction, error.getNegativeButton());
			Dialogs.Button neutralButton = attachCompletionBlock(onAction, error.getNeutralButton());
			Dialogs.Button positiveButton = attachCompletionBlock(onAction, error.getPositiveButton());

			boolean cancelable = negativeButton != null || neutralButton != null || positiveButton != null;
			int timeout = error.getTimeout();
			Pair<Block, Block> blocks = prepareOnDismissAndOnTimeoutBlocks(
				cancelable,
				timeout,
				onAction
			);

			Dialogs.presentError(
				context,
				error.getError(),
				positiveButton,
				neutralButton,
				negativeButton,
				Pairs.getFirst(blocks),
				timeout,
				Pairs.getSecond(blocks)
			);
		}, () -> {
			// Same postponement as for alerts: enqueue the retry at VERY_HIGH, then finish the
			// current operation.
			DialogManager.enqueueOperation((AsynchronousBlockOperation operation1) -> {
				DialogManager.presentError(dialog, operation1);
			}, Operation.QueuePriority.VERY_HIGH);

			finishOperation(operation);
		});
	}

	public static void presentForm(DialogFormContent dialog) {
		DialogManager.presentForm(dialog, DEFAULT_FORM_PRIORITY);
	}

	public static void presentForm(DialogFormContent dialog, Operation.QueuePriority priority) {
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentForm(dialog, operation);
		}, priority);
	}

	public static void presentForm(DialogFormContent.Builder builder) {
		DialogManager.presentForm(builder, DEFAULT_FORM_PRIORITY);
	}

	public static void presentForm(DialogFormContent.Builder builder, Operation.QueuePriority priority) {
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentForm(builder.build(), operation);
		}, priority);
	}

	public static void presentForm(
		String title,
		String message,
		List<Dialogs.FormFieldConfigurator> fields,
		Dialogs.FormButton positiveButton,
		Dialogs.FormButton neutralButton,
		Dialogs.FormButton negativeButton
	) {
		DialogManager.presentForm(title, message, fields, positiveButton, neutralButton, negativeButton, 0);
	}

	public static void presentForm(
		String title,
		String message,
		List<Dialogs.FormFieldConfigurator> fields,
		Dialogs.FormButton positiveButton,
		Dialogs.FormButton neutralButton,
		Dialogs.FormButton negativeButton,
		int timeout
	) {
		DialogManager.presentForm(title, message, fields, positiveButton, neutralButton, negativeButton, timeout, DEFAULT_FORM_PRIORITY);
	}

	public static void presentForm(
		String title,
		String message,
		List<Dialogs.FormFieldConfigurator> fields,
		Dialogs.FormButton positiveButton,
		Dialogs.FormButton neutralButton,
		Dialogs.FormButton negativeButton,
		int timeout,
		Operation.QueuePriority priority
	) {
		// The field configurators go to the constructor; the other values are set afterwards as
		// for alerts.
		DialogFormContent dialog = new DialogFormContent(fields);
		dialog.setMessage(message);
		dialog.setNegativeButton(negativeButton);
		dialog.setNeutralButton(neutralButton);
		dialog.setPositiveButton(positiveButton);
		dialog.setTimeout(timeout);
		dialog.setTitle(title);

		DialogManager.presentForm(dialog, priority);
	}

	/**
	 * Form buttons are wrapped by the FormButton overload so the entered texts still reach the
	 * original action before the operation finishes.
	 */
	private static void presentForm(DialogFormContent dialog, AsynchronousBlockOperation operation) {
		if (dialog == null) {
			finishOperation(operation);
			return;
		}

		DialogManager.presentDialog(dialog, (Context context, DialogFormContent form) -> {
			Block onAction = () -> finishOperation(operation);

			Dialogs.FormButton negativeButton = attachCompletionBlock(onAction, form.getNegativeButton());
			Dialogs.FormButton neutralButton = attachCompletionBlock(onAction, form.getNeutralButton());
			Dialogs.FormButton positiveButton = attachCompletionBlock(onAction, form.getPositiveButton());

			boolean cancelable = negativeButton != null || neutralButton != null || positiveButton != null;
			int timeout = form.getTimeout();
			Pair<Block, Block> blocks = prepareOnDismissAndOnTimeoutBlocks(
				cancelable,
				timeout,
				onAction
			);

			Dialogs.presentForm(
				context,
				form.getTitle(),
				form.getMessage(),
				form.getFields(),
				positiveButton,
				neutralButton,
				negativeButton,
				Pairs.getFirst(blocks),
				timeout,
				Pairs.getSecond(blocks)
			);
		}, () -> {
			// Same postponement: re-enqueue at VERY_HIGH, then finish the current operation.
			DialogManager.enqueueOperation((AsynchronousBlockOperation operation1) -> {
				DialogManager.presentForm(dialog, operation1);
			}, Operation.QueuePriority.VERY_HIGH);

			finishOperation(operation);
		});
	}

	/**
	 * Sheet buttons are a cancel button, a destructive button and a list of other buttons; each
	 * one is wrapped with the same completion.
	 */
	private static void presentSheet(DialogSheetContent dialog, AsynchronousBlockOperation operation) {
		if (dialog == null) {
			finishOperation(operation);
			return;
		}

		DialogManager.presentDialog(dialog, (Context context, DialogSheetContent sheet) -> {
			Block onAction = () -> finishOperation(operation);

			Dialogs.Button cancelButton = attachCompletionBlock(onAction, sheet.getCancelButton());
			Dialogs.Button destructiveButton = attachCompletionBlock(onAction, sheet.getDestructiveButton());
			// The list overload returns a new list of wrapped buttons, or the original list when
			// it is null or empty.
			List<Dialogs.Button> otherButtons = attachCompletionBlock(onAction, sheet.getOtherButtons());

			// An empty otherButtons list counts as no buttons, so a sheet with only an empty list
			// is completed by dismissal.
			boolean cancelable = cancelButton != null || destructiveButton != null || (otherButtons != null && otherButtons.size() > 0);
			int timeout = sheet.getTimeout();
			Pair<Block, Block> blocks = prepareOnDismissAndOnTimeoutBlocks(
				cancelable,
				timeout,
				onAction
			);

			Dialogs.presentSheet(
				context,
				sheet.getTitle(),
				cancelButton,
				destructiveButton,
				otherButtons,
				Pairs.getFirst(blocks),
				timeout,
				Pairs.getSecond(blocks)
			);
		}, () -> {
			// Same postponement: re-enqueue at VERY_HIGH, then finish the current operation.
			DialogManager.enqueueOperation((AsynchronousBlockOperation operation1) -> {
				DialogManager.presentSheet(dialog, operation1);
			}, Operation.QueuePriority.VERY_HIGH);

			finishOperation(operation);
		});
	}

	public static void presentSheet(DialogSheetContent dialog) {
		DialogManager.presentSheet(dialog, DEFAULT_SHEET_PRIORITY);
	}

	public static void presentSheet(DialogSheetContent dialog, Operation.QueuePriority priority) {
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentSheet(dialog, operation);
		}, priority);
	}

	public static void presentSheet(DialogSheetContent.Builder builder) {
		DialogManager.presentSheet(builder, DEFAULT_SHEET_PRIORITY);
	}

	public static void presentSheet(DialogSheetContent.Builder builder, Operation.QueuePriority priority) {
		DialogManager.enqueueOperation((AsynchronousBlockOperation operation) -> {
			DialogManager.presentSheet(builder.build(), operation);
		}, priority);
	}

	public static void presentSheet(
		String title,
		Dialogs.Button cancelButton,
		Dialogs.Button destructiveButton,
		List<Dialogs.Button> otherButtons
	) {
		DialogManager.presentSheet(title, cancelButton, destructiveButton, otherButtons, 0);
	}

	public static void presentSheet(
		String title,
		Dialogs.Button cancelButton,
		Dialogs.Button destructiveButton,
		List<Dialogs.Button> otherButtons,
		int timeout
	) {
		DialogManager.presentSheet(title, cancelButton, destructiveButton, otherButtons, timeout, DEFAULT_SHEET_PRIORITY);
	}

	public static void presentSheet(
		String title,
		Dialogs.Button cancelButton,
		Dialogs.Button destructiveButton,
		List<Dialogs.Button> otherButtons,
		int timeout,
		Operation.QueuePriority priority
	) {
		// Builds the sheet content from the loose arguments and passes it to the priority
		// overload.
		DialogSheetContent dialog = new DialogSheetContent();
		dialog.setCancelButton(cancelButton);
		dialog.setDestructiveButton(destructiveButton);
		dialog.setOtherButtons(otherButtons);
		dialog.setTimeout(timeout);
		dialog.setTitle(title);

		DialogManager.presentSheet(dialog, priority);
	}

	/**
	 * Returns the button unchanged when either argument is null. Otherwise it returns a new button
	 * with the same title that runs the original action first and then the completion, so the
	 * caller's handler sees the state before the queue moves on.
	 */
	private static Dialogs.Button attachCompletionBlock(Block completion, Dialogs.Button button) {
		if (button == null || completion == null) {
			return button;
		}

		return new Dialogs.Button(
			button.title,
			() -> {
				if (button.action != null) {
					button.action.execute();
				}

				completion.execute();
			}
		);
	}

	/**
	 * Same wrapping for form buttons; the texts passed to the new action are forwarded to the
	 * original action before the completion runs.
	 */
	private static Dialogs.FormButton attachCompletionBlock(Block completion, Dialogs.FormButton button) {
		if (button == null || completion == null) {
			return button;
		}

		return new Dialogs.FormButton(
			button.title,
			texts -> {
				if (button.action != null) {
					button.action.execute(texts);
				}

				completion.execute();
			}
		);
	}

	/**
	 * Wraps each entry through the single-button overload. Null entries come back null and are
	 * left out, so the result can be shorter than the input.
	 */
	private static List<Dialogs.Button> attachCompletionBlock(Block completion, List<Dialogs.Button> buttons) {
		if (buttons == null || completion == null) {
			return buttons;
		}

		int size = buttons.size();
		if (size == 0) {
			return buttons;
		}

		List<Dialogs.Button> result = new ArrayList<>(size);
		for (Dialogs.Button button : buttons) {
			Dialogs.Button buttonWithCompletion = attachCompletionBlock(completion, button);
			if (buttonWithCompletion != null) {
				result.add(buttonWithCompletion);
			}
		}

		return result;
	}

	/**
	 * Tolerates a null operation so the completion blocks can call it without checks.
	 */
	private static void finishOperation(AsynchronousBlockOperation operation) {
		if (operation != null) {
			operation.finish();
		}
	}

	/**
	 * Returns null when there is no completion; otherwise the pair is (onDismiss, onTimeout) and
	 * either side may be null.
	 */
	private static Pair<Block, Block> prepareOnDismissAndOnTimeoutBlocks(boolean cancelable, int timeout, Block onAction) {
		if (onAction == null) {
			return null;
		}

		/* If the dialog has any button, the buttons already run the block, so it is
		only needed on timeout (when a timeout is enabled). Otherwise the dialog can
		only be dismissed, so the block goes on onDismiss. */
		Block onDismiss = null;
		Block onTimeout = null;
		if (cancelable) {
			if (Dialogs.isTimeoutEnabled(timeout)) {
				onTimeout = onAction;
			}
		} else {
			onDismiss = onAction;
		}

		return new Pair<>(onDismiss, onTimeout);
	}

	/**
	 * Called on the UI thread from presentDialog. It changes the priority of the caller's own
	 * Operation objects before adding them without waiting.
	 */
	private static void enqueueContentOperations(List<Operation> operations) {
		if (operations == null || operations.size() == 0) {
			return;
		}

		for (Operation operation : operations) {
			operation.setQueuePriority(DEFAULT_CONTENT_OPERATION_PRIORITY);
		}

		DialogManager.enqueueOperations(operations, false);
	}

	/**
	 * The block needs its own operation to finish it, but the lambda is created before the
	 * operation exists. The Hook is filled right after construction and read when the block runs.
	 * The completion clears it, so the operation drops its reference to itself after finishing.
	 */
	private static void enqueueOperation(BlockWithOptionalObject<AsynchronousBlockOperation> block, Operation.QueuePriority priority) {
		Hook<AsynchronousBlockOperation> operation = new Hook<>();
		operation.set(new AsynchronousBlockOperation(() -> {
			block.execute(operation.get());
		}));

		operation.get().setCompletion(() -> {
			operation.set(null);
		});

		operation.get().setQueuePriority(priority);
		DialogManager.enqueueOperation(operation.get());
	}

	/**
	 * Public entry for arbitrary operations; they run on the same serial queue as dialogs, so they
	 * wait for any dialog being shown.
	 */
	public static void enqueueOperation(Operation operation) {
		DialogManager.QUEUE.addOperation(operation);
	}

	/**
	 * Forwards the wait flag to the queue unchanged.
	 */
	public static void enqueueOperations(List<Operation> operations, boolean waitUntilFinished) {
		DialogManager.QUEUE.addOperations(operations, waitUntilFinished);
	}

	static {
		// Created suspended, so dialogs requested before any activity registers stay queued
		// instead of going through the null-activity retry path.
		QUEUE = OperationQueue.newSerialQueue("DialogManager");
		QUEUE.setSuspended(true);
	}
}
