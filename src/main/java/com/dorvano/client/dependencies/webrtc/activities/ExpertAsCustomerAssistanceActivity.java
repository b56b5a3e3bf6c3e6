/*
 * Customer-role assistance screen driven by the expert side: it supplies the generic role activity
 * with the shared ExpertCoreManager and reports expert mode as on. It observes that manager only
 * between registerLifetimeListeners and unregisterLifetimeListeners and ignores every observer
 * callback shown. Captured frames are uploaded with the signed-in expert's user name and web
 * token, with up to three attempts.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import android.location.Location;

import com.dorvano.client.errors.ErrorCode;
import com.dorvano.client.errors.ErrorFactory;
import com.dorvano.core.managers.ExpertCoreManager;
import com.dorvano.data.ChatChannel;
import com.dorvano.data.ChatO2OMessage;
import com.dorvano.data.ChatRoomCustomerUpdate;
import com.dorvano.data.ChatRoomMessageUpdate;
import com.dorvano.data.Expert;
import com.dorvano.data.QueuedCustomer;
import com.dorvano.data.WaitingMessage;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExpertAsCustomerAssistanceActivity extends CustomerRoleAssistanceActivity<ExpertCoreManager> implements ExpertCoreManager.Observer {
    
    // *********************************************************************************
    //region Auxiliary Methods
    // *********************************************************************************
    
    @Override
    protected ExpertCoreManager getCoreManager() {
        // All manager access goes through this shared instance, so the expert credentials read
        // below come from the same object the observer is registered with.
        return ExpertCoreManager.getSharedInstance();
    }
    
    /**
     * Reports expert mode as on to the superclass.
     */
    @Override
    protected boolean isExpertModeActive() { return true; }
    
    // *********************************************************************************
    //endregion
    // *********************************************************************************
    
    
    
    // *********************************************************************************
    //region Lifetime
    // *********************************************************************************
    
    @Override
    protected void registerLifetimeListeners() {
        super.registerLifetimeListeners();
        // Paired with removeObserver in unregisterLifetimeListeners, each done after the
        // superclass step.
        this.getCoreManager().addObserver(this);
    }
    
    @Override
    protected void unregisterLifetimeListeners() {
        super.unregisterLifetimeListeners();
        this.getCoreManager().removeObserver(this);
    }
    
    // *********************************************************************************
    //endregion
    // *********************************************************************************
    
    
    
    // *********************************************************************************
    //region Image Uploading
    // *********************************************************************************
    
    @Override
    protected void uploadImage(Utilities.Getter<byte[]> frameImageGetter, Date photoTimeStamp, Location location, int attempt, Blocks.Completion<String> completion) {
        // Captured once so every log line from this call and its callbacks uses the same tag.
        final String logTag = this.getLogTag();
        
        // Each failed check completes with MISSING_DATA and returns before any network call. Every
        // retry repeats these checks, so credentials lost between attempts end the retries with
        // that error.
        String assistanceID = this.getAssistanceID();
        if (assistanceID == null) {
            String errorMessage = "Failed to upload image: missing assistance ID.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing assistance ID."), true);
            return;
        }
        
        // The operator from the manager supplies the credentials; its userName goes where the
        // customer variant passes a customer code.
        Expert expert = this.getCoreManager().getOperator();
        if (expert == null) {
            String errorMessage = "Failed to upload image: missing expert.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert."), true);
            return;
        }
        
        String agentCode = expert.userName;
        if (Strings.isEmptyString(agentCode)) {
            String errorMessage = "Failed to upload image: missing expert name.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing expert name."), true);
            return;
        }
        
        String webToken = expert.webToken;
        if (Strings.isNullOrEmptyString(webToken)) {
            String errorMessage = "Failed to upload image: missing webToken.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing webToken."), true);
            return;
        }
        
        // 3 is the same attempt limit checked in the failure callback; a first call with attempt 1
        // logs 1/3.
        Logger.logInfo(logTag, String.format(Locale.US, "Uploading image. [attempts = '%d/%d']", attempt, 3));
        // Only a weak reference reaches the retry callback, so a pending upload does not keep the
        // activity alive; once it is collected, the error goes to the caller instead of a retry.
        final WeakReference<ExpertAsCustomerAssistanceActivity> reference = Utilities.weakWrapObject(this);
        this.getCoreManager().getNetworkInterface().uploadAssistanceImage(agentCode, webToken, assistanceID, frameImageGetter, photoTimeStamp, location, new Blocks.Completion<>(
            (imageURL) -> {
                Logger.logInfo(logTag, String.format(Locale.US, "Image uploaded. [result = '%s']", imageURL));
                // The uploaded image URL is handed to the caller's completion unchanged.
                completion.executeWithResult(imageURL);
            },
            (error) -> {
                Logger.logError(logTag, "Failed to upload the image.", error);
                // From attempt 1, failures on attempts 1 and 2 retry with 2 and 3, and a failure
                // on attempt 3 ends it. At most three uploads run, and completion is called once.
                if (attempt < 3) {
                    ExpertAsCustomerAssistanceActivity activity = reference.get();
                    if (activity != null) {
                        Logger.logInfo(logTag, "Retrying to upload the image.");
                        activity.uploadImage(frameImageGetter, photoTimeStamp, location, attempt + 1, completion);
                        return;
                    }
                }
                // Reached after the final attempt fails or when the activity has been collected;
                // the last error is passed on unchanged.
                completion.executeWithError(error);
            }
        ));
    }
    
    // *********************************************************************************
    //endregion
    // *********************************************************************************
    
    
    
    // *********************************************************************************
    //region Events Handling
    // *********************************************************************************
    
    // Expert Core Manager Observer
    
    @Override
    public void onOperatorChanged(ExpertCoreManager manager, Expert oldOperator, Expert newOperator) {
        // No-op.
    }
    
    /**
     * Queue updates are ignored here, like the other expert manager events.
     */
    @Override
    public void onQueuedCustomersUpdated(ExpertCoreManager manager, List<QueuedCustomer> oldQueuedCustomers, List<QueuedCustomer> newQueuedCustomers) {
        // No-op.
    }
    
    @Override
    public void onChatChannelChanged(ExpertCoreManager manager, ChatChannel newChatChannel, ChatChannel oldChatChannel) {
        // No-op.
    }
    
    @Override
    public void onChatChannelsChanged(ExpertCoreManager manager, List<ChatChannel> oldChatChannels, List<ChatChannel> newChatChannels) {
        // No-op.
    }
    
    /**
     * Chat channel and chat room events are likewise ignored by this screen.
     */
    @Override
    public void onChatChannelUpdated(ExpertCoreManager manager, ChatChannel chatChannel) {
        // No-op.
    }
    
    @Override
    public void onChatChannelDeleted(ExpertCoreManager manager, String customerID) {
        // No-op.
    }
    
    @Override
    public void onChatChannelKicked(ExpertCoreManager manager, String customerID) {
        // No-op.
    }
    
    @Override
    public void onChatChannelExited(ExpertCoreManager manager, String customerID) {
        // No-op.
    }
    
    @Override
    public void onChatRoomCustomerUpdated(ExpertCoreManager manager, ChatRoomCustomerUpdate update) {
        // No-op.
    }
    
    @Override
    public void onChatRoomMessageUpdated(ExpertCoreManager manager, ChatRoomMessageUpdate update) {
        // No-op.
    }
    
    @Override
    public void onChatRoomMessagesWaiting(ExpertCoreManager manager, WaitingMessage message) {
        // No-op.
    }
    
    @Override
    public void onChatChannelMessageReceived(ExpertCoreManager manager, ChatO2OMessage message) {
        // No-op.
    }
    
    // *********************************************************************************
    //endregion
    // *********************************************************************************
    
}
