/*
 * Checks Android runtime permissions and requests them so that only one system request is
 * outstanding at a time. requestPermissionsIfNotGrantedYet builds a chain of operations on the
 * background queue: optional rationale dialogs, then a RequestOperation that calls
 * Activity.requestPermissions on the UI thread with REQUEST_CODE. The first link of each chain
 * depends on the last RequestOperation still in REQUEST_OPERATIONS. The host activity forwards
 * results to onRequestPermissionsResult, which finishes the oldest queued RequestOperation. That
 * operation's completion removes it from the list and merges its grants into the caller's result.
 * The early exits (empty list, pre-M, all already granted) also complete asynchronously on the
 * background queue.
 */
package com.dorvano.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvano.logs.Logger;
import com.dorvano.roots.AppObject;
import com.dorvano.roots.AppRoot;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks.Block;
import com.jackfelle.jfkit.data.Blocks.BlockWithBoolean;
import com.jackfelle.jfkit.data.Blocks.BlockWithObject;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The {@link Permissions} is a utility for performing and handling permission request operations.
 *
 * <p> Currently, request operations are assumed to be requested using
 * {@link Activity#requestPermissions(String[], int)}, therefore the host application must implement
 * {@link Activity#onRequestPermissionsResult(int, String[], int[])} for proper functionality of this class.
 *
 * <p> <b>Note:</b> Request operations should be handled by {@link Permissions} to avoid any pending
 * operations to remain unanswered indefinitely: <blockquote><pre>
 *         // When implementing Activity#onRequestPermissionsResult(...):
 *         Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);</pre></blockquote>
 */
public abstract class Permissions extends AppObject
{
    /**
     * The implementation must call completion once the dialog is done; until then the rationale
     * operation stays unfinished, which holds back this request and every later chained one.
     */
    public interface RequestPermissionRationaleDialogPresenter {

        void presentPermissionRationaleDialog(@NonNull String permission, @NonNull Block completion);

    }

    /**
     * Returns true for an empty collection, and stops at the first permission that is not granted.
     */
    public static boolean areAllPermissionsGranted(@NonNull Collection<String> permissions) {

        Context context = AppRoot.getSharedContext();

        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }

        return true;

    }

    /**
     * Duplicate names collapse into a single map key.
     */
    public static @NonNull Map<String, Boolean> arePermissionsGranted(@NonNull Collection<String> permissions) {

        Context context = AppRoot.getSharedContext();

        Map<String, Boolean> result = new HashMap<>(permissions.size());

        for (String permission : permissions) {
            result.put(permission, isPermissionGranted(context, permission));
        }

        return result;

    }

    public static boolean isPermissionGranted(@NonNull String permission) {

        return isPermissionGranted(AppRoot.getSharedContext(), permission);

    }

    private static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {

        // Below M, permissions are granted at install time, so every check reports granted.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));

    }

    /**
     * Sent with every request and checked on every result, so results carrying other codes are
     * left to the host.
     */
    private static final int REQUEST_CODE = 1000;

    /**
     * The {@link #onRequestPermissionsResult(int, String[], int[])} handles finalization of the received result.
     *
     * <p> <b>Note:</b> {@code requestCode} is used to identify and filter requests initiated by {@link Permissions}
     * from other requests: <blockquote><pre>
     *         if (requestCode != REQUEST_CODE) {
     *             return;
     *         }
     *
     *         ...</pre></blockquote>
     */
    public static void onRequestPermissionsResult(int requestCode,
                                                  @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {

        if (requestCode != REQUEST_CODE) {
            return;
        }

        String permissionsString = Strings.newStringByJoiningElements(", ", Arrays.asList(permissions));

        Logger.logInfo(Permissions.class,
                       String.format(Locale.US, "Received permissions request result. [permissions = '%s']",
                                     permissionsString));

        // Results are matched to the oldest unfinished request rather than by permission names,
        // which relies on the chaining that lets only one request run at a time.
        RequestOperation operation = getFirstQueuedRequestOperation();

        if (operation == null) {
            Logger.logWarning(Permissions.class,
                              String.format(Locale.US,
                                            "Ignoring received permissions request result: request not found. " +
                                                    "[permissions = '%s']",
                                            permissionsString));
            return;
        }

        // Most likely permissions.length == grantResults.length but as this is best practices to expect
        // otherwise, prevent negative side-effects from happening because of this...
        Map<String, Boolean> result = new HashMap<>();

        // Example: three permissions but two grant results records only the first two; the third
        // keeps the operation's default of false.
        int count = Math.min(permissions.length, grantResults.length);

        for (int i = 0; i < count; i++) {

            String permission = permissions[i];
            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

            result.put(permission, granted);

        }

        // Only keys the operation was created with are copied, and a result for an already
        // finished operation is dropped.
        operation.finishWithResult(result);

    }

    public static void requestPermissionIfNotGrantedYet(@NonNull Activity activity,
                                                        @Nullable RequestPermissionRationaleDialogPresenter dialogPresenter,
                                                        @NonNull String permission,
                                                        @NonNull BlockWithBoolean completion) {

        // A permission missing from the result map is reported as not granted.
        requestPermissionsIfNotGrantedYet(activity, dialogPresenter, Collections.singleton(permission),

                result -> {

                    Boolean granted = result.get(permission);

                    completion.execute(Utilities.replaceIfNull(granted, false));

                }

        );

    }

    public static void requestPermissionsIfNotGrantedYet(@NonNull Activity activity,
                                                         @Nullable RequestPermissionRationaleDialogPresenter dialogPresenter,
                                                         @NonNull Collection<String> permissions,
                                                         @NonNull BlockWithObject<Map<String, Boolean>> completion) {

        // Result is assumed everything has been granted unless proven otherwise.
        Map<String, Boolean> result = Utilities.newMapWithDefaultValues(permissions, true);

        // Even the early exits post the completion to the background queue, so the caller is never
        // called back inline.
        if (permissions.size() == 0) {

            Logger.logWarning(Permissions.class, "Skipping permissions request: list is empty.");

            OperationQueue.getBackgroundQueue()

                    .addOperation(() -> completion.execute(result));

            return;

        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            Logger.logInfo(Permissions.class,
                           String.format(Locale.US, "Skipping permissions request: all granted by OS version. " +
                                   "[permissions = '%s']",
                                         Strings.newStringByJoiningElements(", ", permissions)));

            OperationQueue.getBackgroundQueue()

                    .addOperation(() -> completion.execute(result));

            return;

        }

        // Filter permissions that should be queried again from the OS.
        Collection<String> filteredPermissions = filterByNotGrantedPermissions(permissions);

        // Every requested permission is already granted, so the pre-filled all-true result is
        // correct as is.
        if (filteredPermissions.size() == 0) {

            Logger.logInfo(Permissions.class,
                           String.format(Locale.US, "Skipping permissions request: all granted by previous requests. " +
                                   "[permissions = '%s']",
                                         Strings.newStringByJoiningElements(", ", permissions)));

            OperationQueue.getBackgroundQueue()

                    .addOperation(() -> completion.execute(result));

            return;

        }

        final Collection<String> permissionsValue = filteredPermissions;
        final String permissionsString = Strings.newStringByJoiningElements(", ", filteredPermissions);

        Logger.logInfo(Permissions.class, String.format(Locale.US, "Preparing permissions request. [permissions = '%s']",
                                                        permissionsString));

        // Only permissions actually sent to the OS start as denied. Example: asking for A and B
        // with A already granted gives A=true and B=false until the result arrives.
        for (String permission : permissionsValue) {
            result.put(permission, false);
        }

        // Returns a mutable list, possibly empty, so the request operation can be appended after
        // the dialogs.
        final List<Operation> operations = preparePermissionRationaleDialogOperations(activity,
                                                                                     dialogPresenter,
                                                                                     permissionsValue);

        // The block only posts the request to the UI thread; the operation stays unfinished until
        // onRequestPermissionsResult calls finishWithResult.
        RequestOperation requestOperation = new RequestOperation(permissionsValue, () ->

                activity.runOnUiThread(() -> {

                    Logger.logInfo(Permissions.class,
                                   String.format(Locale.US, "Requesting permissions. [permissions = '%s']",
                                                 permissionsString));

                    activity.requestPermissions(permissionsValue.toArray(new String[0]), REQUEST_CODE);

                })

        );

        // The completion reads the operation through this hook and clears it on the first run, so
        // any later run takes the null branch.
        final Hook<RequestOperation> requestOperationHook = new Hook<>(requestOperation);

        requestOperation.setCompletion(() -> {

            RequestOperation currentOperation = requestOperationHook.get();

            // With no operation to read, the caller gets the pre-filled result in which every
            // requested permission is denied.
            if (currentOperation == null) {

                Logger.logCritical(Permissions.class,
                                   String.format(Locale.US,
                                                 "Completed permissions request but no current operation?! " +
                                                         "[result = '%s']",
                                                 prepareLogStringForPermissionRequestResult(result)));

                completion.execute(result);

                return;

            }

            // Removing the operation makes the next chain's request the head of the list, ready to
            // receive the next result.
            synchronized (REQUEST_OPERATIONS) {
                REQUEST_OPERATIONS.remove(currentOperation);
            }

            requestOperationHook.set(null);

            Map<String, Boolean> operationResult = currentOperation.getResult();

            Logger.logInfo(Permissions.class,
                           String.format(Locale.US, "Completed permissions request. [result = '%s']",
                                         prepareLogStringForPermissionRequestResult(operationResult)));

            // Reported grants overwrite the denied placeholders; already-granted entries stay
            // true.
            result.putAll(operationResult);

            completion.execute(result);

        });

        operations.add(requestOperation);

        // Chain this request after the last queued one so that requests run one at a time.
        synchronized (REQUEST_OPERATIONS) {

            // The dependency goes on the first operation of the new chain, so even its rationale
            // dialogs wait until the previous request has finished.
            RequestOperation prevOperation = Utilities.getLastListItem(REQUEST_OPERATIONS);

            if (prevOperation != null) {
                operations.get(0).addDependency(prevOperation);
            }

            // Looking up the predecessor and appending happen under one lock, so concurrent
            // callers each chain onto a distinct predecessor.
            REQUEST_OPERATIONS.add(requestOperation);

        }

        // Runs each rationale dialog after the previous one, and the request after the last
        // dialog.
        for (int i = 1; i < operations.size(); i++) {
            operations.get(i).addDependency(operations.get(i - 1));
        }

        OperationQueue.getBackgroundQueue().addOperations(operations);

    }

    /**
     * Returns a set, so duplicates are removed and the input order is not kept.
     */
    private static @NonNull Collection<String> filterByNotGrantedPermissions(@NonNull Collection<String> permissions) {

        Collection<String> result = new HashSet<>(permissions.size());

        Map<String, Boolean> grantedPermissions = arePermissionsGranted(permissions);

        for (String permission : grantedPermissions.keySet()) {

            Boolean granted = grantedPermissions.get(permission);

            if (!Utilities.replaceIfNull(granted, false)) {
                result.add(permission);
            }

        }

        return result;

    }

    /**
     * FIFO of request operations that have not completed yet; every access synchronizes on the
     * list itself.
     */
    private static final List<RequestOperation> REQUEST_OPERATIONS = new LinkedList<>();

    private static @Nullable RequestOperation getFirstQueuedRequestOperation() {

        synchronized (REQUEST_OPERATIONS) {
            return Utilities.getFirstListItem(REQUEST_OPERATIONS);
        }

    }

    /**
     * Builds a log line such as "A=GRANTED, B=DENIED"; a null value is logged as DENIED.
     */
    private static @NonNull String prepareLogStringForPermissionRequestResult(@NonNull Map<String, Boolean> result) {

        List<String> parts = new ArrayList<>(result.size());

        for (String permission : result.keySet()) {

            boolean granted = Utilities.replaceIfNull(result.get(permission), false);

            parts.add(String.format(Locale.US, "%s=%s", permission, granted ? "GRANTED" : "DENIED"));

        }

        return String.format(Locale.US, "%s", Strings.newStringByJoiningElements(", ", parts));

    }

    private static @NonNull List<Operation> preparePermissionRationaleDialogOperations(
            @NonNull Activity activity,
            @Nullable RequestPermissionRationaleDialogPresenter dialogPresenter,
            @NonNull Collection<String> permissions) {

        List<Operation> operations = new LinkedList<>();

        // Without a presenter, no rationale step is added and the chain is only the request.
        if (dialogPresenter == null) {
            return operations;
        }

        for (String permission : permissions) {

            boolean presentPermissionRationaleDialog;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                // No rationale check is available before M, so the dialog is presented anyway.
                presentPermissionRationaleDialog = true;

            }
            else {

                Logger.logInfo(Permissions.class,
                               String.format(Locale.US,
                                             "Asking if permission request rationale is needed. [permission = '%s']",
                                             permission));

                // The system decides per permission whether an explanation should be shown; when
                // it says no, no dialog operation is created.
                presentPermissionRationaleDialog = activity.shouldShowRequestPermissionRationale(permission);

            }

            if (!presentPermissionRationaleDialog) {

                Logger.logInfo(Permissions.class,
                               String.format(Locale.US,
                                             "Skipping permission request rationale: not needed. [permission = '%s']",
                                             permission));

                continue;

            }

            Logger.logInfo(Permissions.class,
                           String.format(Locale.US,
                                         "Preparing permission request rationale. [permission = '%s']",
                                         permission));

            // Lets the dismissal callback reach the operation it must finish; the operation's
            // completion clears the hook afterwards.
            final Hook<AsynchronousBlockOperation> operationHook = new Hook<>();

            AsynchronousBlockOperation uiRationaleDialogThreadOperation = new AsynchronousBlockOperation(() ->

                    activity.runOnUiThread(() -> {

                        Logger.logInfo(Permissions.class,

                                       String.format(Locale.US,

                                                     "Presenting permission request rationale. [permission = '%s']",

                                                     permission));

                        dialogPresenter.presentPermissionRationaleDialog(permission, () -> {

                            Logger.logInfo(Permissions.class,

                                           String.format(Locale.US,

                                                         "Dismissed permission request rationale. " +
                                                                 "[permission = '%s']",

                                                         permission));

                            // Finishing here lets the next dialog or the permission request start.
                            AsynchronousBlockOperation.finishOperation(operationHook.get());

                        });

                    })

            );

            uiRationaleDialogThreadOperation.setCompletion(() -> operationHook.set(null));

            operationHook.set(uiRationaleDialogThreadOperation);

            operations.add(uiRationaleDialogThreadOperation);

        }

        return operations;

    }

    /**
     * Holds a per-permission result that starts with every permission denied and is filled in by
     * finishWithResult.
     */
    private static class RequestOperation extends AsynchronousBlockOperation {

        private final @NonNull Map<String, Boolean> _result;
        public synchronized @NonNull Map<String, Boolean> getResult() { return _result; }

        public RequestOperation(@NonNull Collection<String> permissions) {

            super();

            _result = Utilities.newMapWithDefaultValues(permissions, false);

        }

        public RequestOperation(@NonNull Collection<String> permissions, @NonNull Block block) {

            super(block);

            _result = Utilities.newMapWithDefaultValues(permissions, false);

        }

        public RequestOperation(@NonNull Collection<String> permissions, @NonNull List<Block> blocks) {

            super(blocks);

            _result = Utilities.newMapWithDefaultValues(permissions, false);

        }

        /**
         * The synchronized isFinished check means only the first result delivered to this
         * operation is kept.
         */
        public synchronized void finishWithResult(@NonNull Map<String, Boolean> result) {

            if (isFinished()) {
                return;
            }

            updateResult(result);

            // Finalize in the normal way...
            super.finish();

        }

        /**
         * Only keys already in the result are updated, so extra permissions in the reported map
         * are ignored, and a null value keeps the current entry.
         */
        private void updateResult(@NonNull Map<String, Boolean> result) {

            for (String key : _result.keySet()) {

                Boolean value = result.get(key);

                if (value != null) {
                    _result.put(key, value);
                }

            }

        }

    }

}
