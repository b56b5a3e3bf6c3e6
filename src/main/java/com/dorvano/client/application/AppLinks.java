/*
 * Resolves an invitation from an incoming app link, a Firebase dynamic link or the Play Store
 * install referrer, and applies it through a Delegate. checkIntent builds a graph of operations
 * that pass results to each other through shared Hook objects, then queues them all on the
 * background queue, with dependencies making each reader run after its writers. The deep-link
 * sources are read first and one invitation is picked from them. That invitation is merged with
 * the referrer result, and then the default customer, the default company and the app skin are
 * changed in that fixed order before the caller's completion runs. Persistence flags limit the
 * Firebase and referrer lookups to launches where they have not yet been recorded as fetched.
 */
package com.dorvano.client.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;

import com.dorvano.client.errors.ErrorCode;
import com.dorvano.client.errors.ErrorFactory;
import com.dorvano.core.utilities.BackgroundStateMonitor;
import com.dorvano.logs.Logger;
import com.dorvano.persistence.Persistence;
import com.dorvano.roots.AppObject;
import com.dorvano.utilities.JSON;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.core.operations.BlockOperation;
import com.jackfelle.jfkit.core.operations.Operation;
import com.jackfelle.jfkit.core.operations.OperationQueue;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static entry points and factories, so every call to checkIntent builds its own set of
 * hooks and operations and shares no state with other calls beyond the Persistence flags.
 */
public final class AppLinks extends AppObject {

    /**
     * Receives the effects of a resolved invitation; each callback that takes a completion must
     * call it, because the waiting asynchronous operation only finishes from there.
     */
    public interface Delegate {

        /**
         * Called only when the final invitation has a non-empty company code;
         * shouldRegisterPushToken is true unless the preceding company change reported a change.
         */
        void applyAppSkin(String companyCode, boolean shouldRegisterPushToken, Blocks.Block completion);

        /**
         * The boolean passed to completion is stored in the shared companyChanged hook and then
         * read by the app-skin step.
         */
        void changeDefaultCompany(String companyCode, Blocks.BlockWithBoolean completion);

        /**
         * Called only when the final invitation has both a company code and an identity code.
         */
        void changeDefaultCustomer(String companyCode, String identityCode, Blocks.Block completion);

        /**
         * Called only for an invitation parsed from a deep link, never for one from the install
         * referrer.
         */
        void handleAdditionalFlags(boolean shouldEnterQueue, boolean isSingleAssistanceEnabled);

    }

    /**
     * The activity serves as the Context for the install referrer and the intent as the deep-link
     * source; a null intent skips every deep-link step, leaving only the referrer lookup and the
     * apply chain. Returns at once, and completion runs later as the last queued operation.
     */
    public static void checkIntent(Activity activity,
                                   Intent intent,
                                   Delegate delegate,
                                   Blocks.Block completion) {
        // Collects operations in build order so that later steps can depend on everything added
        // before them with a single addDependencies call.
        List<Operation> operations = new ArrayList<>();

        // Declared outside the intent check because the selection step reads it even when there is
        // no intent, in which case it stays empty.
        Hook<Invitation> selectedInvitationHook = new Hook<>();
        if (intent != null) {
            Hook<Uri> appLinkUriHook = new Hook<>();
            Operation fetchAppLinkOperation = newFetchDeepLinkFromAppLinkOperation(intent, appLinkUriHook);
            operations.add(fetchAppLinkOperation);

            Hook<Uri> firebaseLinkUriHook = new Hook<>();
            // Once a Firebase fetch has succeeded and set this flag, later launches read deep
            // links from the app link alone.
            if (!Persistence.isDeferredDeepLinkFromFirebaseDynamicLinkDataFetched()) {
                Operation fetchFirebaseLinkOperation = newFetchDeepLinkFromFirebaseDynamicLinkOperation(activity,
                                                                                                        intent,
                                                                                                        firebaseLinkUriHook);
                operations.add(fetchFirebaseLinkOperation);
            }

            Operation fetchInvitationOperation = newFetchInvitationFromDeepLinkOperation(appLinkUriHook,
                                                                                        firebaseLinkUriHook,
                                                                                        selectedInvitationHook);
            // Depends on the app-link fetch and, when one was added, the Firebase fetch, so both
            // URI hooks are final before an invitation is parsed.
            fetchInvitationOperation.addDependencies(operations);
            operations.add(fetchInvitationOperation);

            Operation handleAdditionalFlagsOperation = newHandleAdditionalFlagsInDeepLinkOperation(delegate,
                                                                                                   selectedInvitationHook);
            // It reads selectedInvitationHook, which the invitation fetch writes, so it waits for
            // that fetch.
            handleAdditionalFlagsOperation.addDependency(fetchInvitationOperation);
            operations.add(handleAdditionalFlagsOperation);
        }

        Hook<Invitation> playStoreReferrerInvitationHook = new Hook<>();
        // The referrer lookup does not depend on the intent, so it runs alongside the deep-link
        // steps until it has been marked as fetched.
        if (!Persistence.isDeferredDeepLinkFromPlayStoreInstallReferrerDataFetched()) {
            Operation fetchPlayStoreReferrerOperation = newFetchInvitationFromPlayStoreReferrerOperation(activity,
                                                                                                         playStoreReferrerInvitationHook);
            operations.add(fetchPlayStoreReferrerOperation);
        }

        Hook<Invitation> finalInvitationHook = new Hook<>();
        Operation selectInvitationOperation = newSelectInvitationOperation(selectedInvitationHook,
                                                                           playStoreReferrerInvitationHook,
                                                                           finalInvitationHook);
        // Depends on every operation added so far, including the referrer lookup and the flag
        // handling, so both candidate invitations are settled before one is chosen.
        selectInvitationOperation.addDependencies(operations);
        operations.add(selectInvitationOperation);

        // Customer, company and skin changes form a strict chain, because the company step writes
        // companyChangedHook and the skin step reads it.
        Operation changeDefaultCustomerOperation = newChangeDefaultCustomerOperation(delegate, finalInvitationHook);
        changeDefaultCustomerOperation.addDependency(selectInvitationOperation);
        operations.add(changeDefaultCustomerOperation);

        Hook<Boolean> companyChangedHook = new Hook<>();
        Operation changeDefaultCompanyOperation = newChangeDefaultCompanyOperation(delegate,
                                                                                   finalInvitationHook,
                                                                                   companyChangedHook);
        changeDefaultCompanyOperation.addDependency(changeDefaultCustomerOperation);
        operations.add(changeDefaultCompanyOperation);

        Operation applyAppSkinOperation = newApplyAppSkinOperation(delegate, finalInvitationHook, companyChangedHook);
        applyAppSkinOperation.addDependency(changeDefaultCompanyOperation);
        operations.add(applyAppSkinOperation);

        // The caller's completion is wrapped as the final operation, so it runs only after the
        // app-skin step has finished, whichever steps were skipped.
        BlockOperation completionOperation = new BlockOperation(completion);
        completionOperation.addDependency(applyAppSkinOperation);
        operations.add(completionOperation);

        OperationQueue.getBackgroundQueue().addOperations(operations);
    }

    // region Helpers

    private static void fetchCompanyCodeFromPlayStoreReferrer(Context context, Blocks.Completion<Invitation> completion) {
        InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        // Keeping the client in a hook lets cleanup clear it, so that a callback arriving after
        // cleanup finds null and reports an error instead of reusing a closed client.
        Hook<InstallReferrerClient> clientHook = new Hook<>(client);

        String logTag = Logger.tagForClass(AppLinks.class);
        // Ends the connection only if the client is still ready, then drops the reference in
        // either case.
        Blocks.Block cleanup = () -> {
            InstallReferrerClient referrerClient = clientHook.get();
            if (referrerClient != null && referrerClient.isReady()) {
                Logger.logInfo(logTag, "Disconnecting from the Play Store app.");
                referrerClient.endConnection();
                Logger.logInfo(logTag, "Disconnected from the Play Store app.");
            }

            clientHook.set(null);
        };

        Blocks.FailureBlock fail = error -> {
            cleanup.execute();
            completion.executeWithError(error);
        };
        Blocks.SuccessBlock<Invitation> succeed = invitation -> {
            cleanup.execute();
            completion.executeWithResult(invitation);
        };

        Logger.logInfo(logTag, "Connecting to the Play Store app.");
        // Results arrive asynchronously through this listener; the method itself returns as soon
        // as the connection has been started.
        client.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(int status) {
                // Status codes other than the three named here are reported as unexpected errors,
                // so the asynchronous operation that is waiting always finishes.
                switch (status) {
                    case InstallReferrerResponse.OK: {
                        Logger.logInfo(logTag, "Connected to the Play Store app.");

                        InstallReferrerClient referrerClient = clientHook.get();
                        if (referrerClient == null) {
                            fail.execute(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Client not found."));
                            return;
                        }

                        // A null result covers a RemoteException, a Base64 decoding failure and
                        // text that is not JSON, and all of these are reported as MISSING_DATA.
                        JSONObject data = extractInstallReferrerData(referrerClient);
                        if (data == null) {
                            fail.execute(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Data not found."));
                            return;
                        }

                        succeed.execute(new Invitation(data));

                        break;
                    }

                    case InstallReferrerResponse.SERVICE_UNAVAILABLE: {
                        Logger.logCritical(logTag, "Failed to connect to the current Play Store app.");

                        fail.execute(ErrorFactory.newError(ErrorCode.SERVICE_UNAVAILABLE, "Service unavailable."));

                        break;
                    }

                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED: {
                        Logger.logCritical(logTag, "Install referrer feature not supported by the current Play Store app.");

                        fail.execute(ErrorFactory.newError(ErrorCode.FEATURE_UNSUPPORTED, "Feature not supported."));

                        break;
                    }

                    default: {
                        Logger.logCritical(logTag, "Failed to set up the install referrer connection.");

                        fail.execute(ErrorFactory.newError(ErrorCode.UNEXPECTED_ERROR, "Install referrer setup failed."));

                        break;
                    }
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Logger.logInfo(logTag, "Disconnected from the Play Store app.");
            }

        });
    }

    /**
     * Turns the raw referrer string into text by Base64-decoding it and building a String from the
     * bytes with the platform default charset; malformed Base64, for which Base64.decode throws
     * IllegalArgumentException, is logged and gives null.
     */
    private static String decodeInstallReferrerDataString(String dataString) {
        try {
            byte[] urlData = Utilities.ifLet(dataString, data -> { return Base64.decode(data, Base64.DEFAULT); });
            return Utilities.ifLet(urlData, (Utilities.IfLetGetBlock<byte[], String>) String::new);
        } catch (IllegalArgumentException error) {
            String message = String.format(Locale.US, "Failed to decode referrer data. [referrer = '%s']", dataString);
            Logger.logError(AppLinks.class, message, error);
            return null;
        }
    }

    /**
     * Expects the referrer to be Base64-encoded JSON, for example an object with keys "c" and "i"
     * that Invitation(JSONObject) then reads.
     */
    private static JSONObject extractInstallReferrerData(InstallReferrerClient client) {
        return JSON.jsonObjectFromString(extractInstallReferrerDataString(client));
    }

    private static String extractInstallReferrerDataString(InstallReferrerClient client) {
        try {
            // getInstallReferrer is a remote call, which is why a RemoteException is caught and
            // turned into null.
            ReferrerDetails response = client.getInstallReferrer();

            String dataString = response.getInstallReferrer();
            return decodeInstallReferrerDataString(dataString);
        } catch (RemoteException error) {
            Logger.logError(AppLinks.class, "Failed to extract install referrer URL.", error);
            return null;
        }
    }

    // endregion

    // region Constructors

    private static Operation newApplyAppSkinOperation(Delegate delegate,
                                                      Hook<Invitation> invitationHook,
                                                      Hook<Boolean> companyChangedHook) {
        // Every asynchronous factory keeps its operation in a hook so that its own block and
        // callbacks can finish it; the completion clears the hook to drop that self-reference once
        // the operation ends.
        Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
        AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> {
            String companyCode = Utilities.ifLet(invitationHook.get(), data -> data.companyCode);
            // With no company code, the skin is left unchanged and the operation finishes at once
            // so the completion step is not blocked.
            if (Strings.isNullOrEmptyString(companyCode)) {
                AsynchronousBlockOperation.finishOperation(operationHook.get());
                return;
            }

            // A missing flag counts as false, so registration continues; for example,
            // changeDefaultCompany reporting true gives shouldRegisterPushToken = false.
            boolean continueRegistration = !Utilities.replaceIfNull(companyChangedHook.get(), false);
            delegate.applyAppSkin(companyCode, continueRegistration, () -> {
                AsynchronousBlockOperation.finishOperation(operationHook.get());
            });
        });
        operation.setCompletion(() -> {
            operationHook.set(null);
        });
        operationHook.set(operation);
        return operation;
    }

    private static Operation newChangeDefaultCompanyOperation(Delegate delegate,
                                                              Hook<Invitation> invitationHook,
                                                              Hook<Boolean> companyChangedHook) {
        Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
        AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> {
            // The build flavor's company code takes precedence, and the invitation's code is used
            // only when the flavor has none.
            String companyCode = AppFlavor.get().getCompanyCode();
            if (Strings.isNullOrEmptyString(companyCode)) {
                companyCode = Utilities.ifLet(invitationHook.get(), invitation -> invitation.companyCode);

                if (Strings.isNullOrEmptyString(companyCode)) {
                    // With no company code from either source, the step records a change without
                    // calling the delegate, so the skin step would pass false for registration; it
                    // still skips because the invitation has no company code.
                    companyChangedHook.set(true);
                    AsynchronousBlockOperation.finishOperation(operationHook.get());
                    return;
                }
            }

            delegate.changeDefaultCompany(companyCode, companyChanged -> {
                companyChangedHook.set(companyChanged);
                AsynchronousBlockOperation.finishOperation(operationHook.get());
            });
        });
        operation.setCompletion(() -> {
            operationHook.set(null);
        });
        operationHook.set(operation);
        return operation;
    }

    private static Operation newChangeDefaultCustomerOperation(Delegate delegate, Hook<Invitation> invitationHook) {
        Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
        AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> {
            Invitation invitation = invitationHook.get();
            // Without an invitation, or without both codes, the step finishes at once and the
            // delegate is not called.
            if (invitation == null) {
                AsynchronousBlockOperation.finishOperation(operationHook.get());
                return;
            }

            String companyCode = invitation.companyCode;
            String identityCode = invitation.identityCode;
            if (Strings.isNullOrEmptyString(companyCode) || Strings.isNullOrEmptyString(identityCode)) {
                AsynchronousBlockOperation.finishOperation(operationHook.get());
                return;
            }

            delegate.changeDefaultCustomer(companyCode, identityCode, () -> {
                AsynchronousBlockOperation.finishOperation(operationHook.get());
            });
        });
        operation.setCompletion(() -> {
            operationHook.set(null);
        });
        operationHook.set(operation);
        return operation;
    }

    private static Operation newFetchDeepLinkFromAppLinkOperation(Intent intent, Hook<Uri> uriHook) {
        return new BlockOperation(() -> {
            Logger.logInfo(AppLinks.class, "Fetching app link.");

            // Only an ACTION_VIEW intent that carries data counts as an app link; any other intent
            // leaves uriHook empty.
            String action = intent.getAction();
            if (!Intent.ACTION_VIEW.equals(action)) {
                Logger.logInfo(AppLinks.class, "No app link to fetch.");
                return;
            }

            Uri deepLink = intent.getData();
            if (deepLink == null) {
                Logger.logInfo(AppLinks.class, "No deep link to fetch inside app link.");
                return;
            }

            Logger.logInfo(AppLinks.class, String.format(Locale.US,
                                                         "Deep link fetched from app link. [deepLink = '%s']",
                                                         deepLink));
            uriHook.set(deepLink);
        });
    }

    private static Operation newFetchDeepLinkFromFirebaseDynamicLinkOperation(Activity activity,
                                                                              Intent intent,
                                                                              Hook<Uri> uriHook) {
        Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
        // The completion listener is the only place this operation finishes, so success and
        // failure alike release the dependent steps.
        AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> {
            BackgroundStateMonitor monitor = BackgroundStateMonitor.getSharedInstance();
            // Blocks this background thread until the app is in the foreground before fetching
            // the dynamic link.
            monitor.waitForState(BackgroundStateMonitor.BackgroundState.FOREGROUND);

            Logger.logInfo(AppLinks.class, "Fetching Firebase dynamic link.");

            // The task runs from the intent handed to checkIntent, and its result is written to
            // uriHook for the invitation step.
            Task<PendingDynamicLinkData> task = FirebaseDynamicLinks.getInstance().getDynamicLink(intent);
            // The listeners are not bound to the activity, so they still fire if it stops before
            // the task completes.
            task.addOnSuccessListener(data -> {
                if (data == null) {
                    Logger.logInfo(AppLinks.class, "No Firebase dynamic link to fetch.");
                } else {
                    Uri deepLink = data.getLink();
                    if (deepLink == null) {
                        Logger.logWarning(AppLinks.class, "No deep link to fetch inside Firebase dynamic link.");
                    } else {
                        Logger.logInfo(AppLinks.class, String.format(Locale.US,
                                                                     "Deep link fetched from Firebase dynamic link. [deepLink = '%s']",
                                                                     deepLink));
                        uriHook.set(deepLink);
                    }
                }

                // Set only in the success listener, so a failed fetch leaves the flag unset and
                // the fetch runs again on the next call.
                Persistence.setDeferredDeepLinkFromFirebaseDynamicLinkDataFetched(true);
            });
            task.addOnFailureListener(error -> {
                Logger.logError(AppLinks.class, "Failed to fetch Firebase dynamic link.", error);
            });
            task.addOnCompleteListener(data -> {
                Logger.logInfo(AppLinks.class, "Finished fetching Firebase dynamic link.");
                AsynchronousBlockOperation.finishOperation(operationHook.get());
            });
        });
        operation.setCompletion(() -> {
            operationHook.set(null);
        });
        operationHook.set(operation);
        return operation;
    }

    private static Operation newFetchInvitationFromDeepLinkOperation(Hook<Uri> appLinkUriHook,
                                                                     Hook<Uri> firebaseLinkUriHook,
                                                                     Hook<Invitation> invitationHook) {
        // The app link takes priority: when both links are present, only the app-link URI is
        // parsed and the Firebase URI is ignored.
        return new BlockOperation(() -> {
            Uri appLinkUri = appLinkUriHook.get();
            if (appLinkUri != null) {
                Invitation invitation = new Invitation(appLinkUri);
                Logger.logInfo(AppLinks.class, String.format(Locale.US,
                                                             "Invitation fetched from app link. [invitation = '%s']",
                                                             invitation));
                invitationHook.set(invitation);
                return;
            }

            Uri firebaseLinkUri = firebaseLinkUriHook.get();
            if (firebaseLinkUri != null) {
                Invitation invitation = new Invitation(firebaseLinkUri);
                Logger.logInfo(AppLinks.class, String.format(Locale.US,
                                                             "Invitation fetched from Firebase dynamic link. [invitation = '%s']",
                                                             invitation));
                invitationHook.set(invitation);
            }
        });
    }

    private static Operation newFetchInvitationFromPlayStoreReferrerOperation(Context context,
                                                                              Hook<Invitation> invitationHook) {
        Hook<AsynchronousBlockOperation> operationHook = new Hook<>();
        // The referrer result is handled through a Completion whose success and failure blocks
        // both finish the operation, so the selection step cannot be left waiting.
        AsynchronousBlockOperation operation = new AsynchronousBlockOperation(() -> {
            Logger.logInfo(AppLinks.class, "Fetching company code from the PlayStore install referrer.");

            Blocks.Completion<Invitation> completion = new Blocks.Completion<>(invitation -> {
                Logger.logInfo(AppLinks.class,
                               String.format(Locale.US,
                                             "Fetched company code from the PlayStore install referrer. [companyCode = '%s']",
                                             invitation));
                // Stored even though the invitation may lack a company code; later steps check the
                // fields themselves.
                invitationHook.set(invitation);

                Persistence.setDeferredDeepLinkFromPlayStoreInstallReferrerDataFetched(true);

                AsynchronousBlockOperation.finishOperation(operationHook.get());
            }, error -> {
                // Errors that are not a jfkit Error are logged and return before the fetched flag
                // is set, so the lookup is repeated on a later call.
                com.jackfelle.jfkit.data.Error platformError = Utilities.filterByType(error, com.jackfelle.jfkit.data.Error.class);
                if (platformError == null) {
                    Logger.logError(AppLinks.class,
                                    "Failed to fetch company code from the PlayStore install referrer.",
                                    error);
                    AsynchronousBlockOperation.finishOperation(operationHook.get());
                    return;
                }

                int errorCode = platformError.getCode();
                // Only these three codes get their own log line; other codes, such as
                // UNEXPECTED_ERROR, are not logged here but still mark the referrer as fetched.
                if (errorCode == ErrorCode.FEATURE_UNSUPPORTED.getValue()) {
                    Logger.logWarning(AppLinks.class,
                                      "Failed to fetch the PlayStore install referrer: feature unsupported.",
                                      platformError);
                } else if (errorCode == ErrorCode.MISSING_DATA.getValue()) {
                    Logger.logInfo(AppLinks.class,
                                   "No company code to fetch from the PlayStore install referrer.",
                                   platformError);
                } else if (errorCode == ErrorCode.SERVICE_UNAVAILABLE.getValue()) {
                    Logger.logWarning(AppLinks.class,
                                      "Failed to fetch the PlayStore install referrer: service unavailable.",
                                      platformError);
                }

                // Marking the referrer as fetched after these failures means it is not queried
                // again on later calls.
                Persistence.setDeferredDeepLinkFromPlayStoreInstallReferrerDataFetched(true);

                AsynchronousBlockOperation.finishOperation(operationHook.get());
            });

            fetchCompanyCodeFromPlayStoreReferrer(context, completion);
        });
        operation.setCompletion(() -> {
            operationHook.set(null);
        });
        operationHook.set(operation);
        return operation;
    }

    private static Operation newHandleAdditionalFlagsInDeepLinkOperation(Delegate delegate,
                                                                         Hook<Invitation> invitationHook) {
        // Does nothing when the deep links yielded no invitation; it runs before the referrer
        // invitation is merged, so only deep-link flags reach the delegate.
        return new BlockOperation(() -> {
            Utilities.ifLet(invitationHook.get(), invitation -> {
                delegate.handleAdditionalFlags(invitation.shouldEnterQueueAfterSignIn,
                                               invitation.isSingleAssistanceModeEnabled);
            });
        });
    }

    private static Operation newSelectInvitationOperation(Hook<Invitation> selectedHook,
                                                           Hook<Invitation> playStoreHook,
                                                           Hook<Invitation> finalInvitationHook) {
        return new BlockOperation(() -> {
            // Passes the deep-link invitation as the primary value and the referrer invitation as
            // its replacement to tryToReplaceIfNull; the result feeds the customer, company and
            // skin steps.
            finalInvitationHook.set(Utilities.tryToReplaceIfNull(selectedHook.get(), playStoreHook.get()));
        });
    }

    // endregion

    // region Invitation

    private static class Invitation {

        public final String companyCode;
        public final String identityCode;
        public final boolean isSingleAssistanceModeEnabled;
        public final boolean shouldEnterQueueAfterSignIn;

        /**
         * Referrer data carries no flags, so both booleans are always false for an invitation
         * built from JSON.
         */
        public Invitation(JSONObject data) {
            companyCode = getJSONString(data, "company", "c");
            identityCode = getJSONString(data, "identity", "i");

            isSingleAssistanceModeEnabled = false;
            shouldEnterQueueAfterSignIn = false;
        }

        /**
         * Reads query parameters; for example, "?c=abc&i=42&start=queue" gives companyCode "abc",
         * identityCode "42", shouldEnterQueueAfterSignIn true and isSingleAssistanceModeEnabled
         * false.
         */
        public Invitation(Uri uri) {
            companyCode = getQueryParameter(uri, "company", "c");
            identityCode = getQueryParameter(uri, "identity", "i");

            // Exact, case-sensitive matches are required: "singleassistance=TRUE" or "start=Queue"
            // leave the flags false.
            isSingleAssistanceModeEnabled = Utilities.areObjectsEqual(getQueryParameter(uri, "singleassistance"), "true");
            shouldEnterQueueAfterSignIn = Utilities.areObjectsEqual(getQueryParameter(uri, "start"), "queue");
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%s { companyCode = '%s'; identityCode = '%s'; isSingleAssistanceModeEnabled = '%s'; shouldEnterQueueAfterSignIn = '%s' }",
                                                getClass().getSimpleName(), companyCode, identityCode, isSingleAssistanceModeEnabled, shouldEnterQueueAfterSignIn);
        }

        /**
         * Tries the keys in order and returns the first non-empty value, so "company" wins over
         * "c", an empty "company" falls through to "c", and the result is null when none of the
         * keys has a value.
         */
        private String getJSONString(JSONObject object, String... keys) {
            for (String key : keys) {
                String value = JSON.optString(object, key);
                if (!Strings.isNullOrEmptyString(value)) {
                    return value;
                }
            }

            return null;
        }

        /**
         * Same first-non-empty rule as getJSONString, applied to URI query parameters; a parameter
         * present with an empty value counts as absent.
         */
        private String getQueryParameter(Uri uri, String... keys) {
            for (String key : keys) {
                String value = uri.getQueryParameter(key);
                if (!Strings.isNullOrEmptyString(value)) {
                    return value;
                }
            }

            return null;
        }

    }

    // endregion

}
