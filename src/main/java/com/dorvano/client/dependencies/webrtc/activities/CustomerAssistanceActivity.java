/*
 * Customer-side assistance screen that supplies the generic role activity with the shared
 * CustomerCoreManager and reports expert mode as off. It observes that manager only between
 * registerLifetimeListeners and unregisterLifetimeListeners and leaves its customer callbacks as
 * no-ops. Captured frames are uploaded with the signed-in customer's code and web token, with up
 * to three attempts. A protocol request for logs uploads the current log file together with the
 * logcat files.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import android.location.Location;

import com.dorvano.client.dependencies.webrtc.AssistanceProtocolHandler;
import com.dorvano.client.errors.ErrorCode;
import com.dorvano.client.errors.ErrorFactory;
import com.dorvano.core.managers.CustomerCoreManager;
import com.dorvano.data.AssistanceKickedData;
import com.dorvano.data.Customer;
import com.dorvano.logs.LogcatMonitor;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Strings;
import com.jackfelle.jfkit.utilities.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomerAssistanceActivity extends CustomerRoleAssistanceActivity<CustomerCoreManager> implements CustomerCoreManager.Observer {
    
    // *********************************************************************************
    //region Auxiliary Methods
    // *********************************************************************************
    
    @Override
    protected CustomerCoreManager getCoreManager() {
        // All manager access here goes through this shared instance, so the observer registered
        // below and the credentials read later come from the same object.
        return CustomerCoreManager.getSharedInstance();
    }
    
    /**
     * Tells the superclass this screen runs in customer mode.
     */
    @Override
    protected boolean isExpertModeActive() { return false; }
    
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
        
        // Each failed check completes with a MISSING_DATA error and returns before any network
        // call. Every retry repeats these checks, so credentials lost between attempts end the
        // retries.
        String assistanceID = this.getAssistanceID();
        if (assistanceID == null) {
            String errorMessage = "Failed to upload image: missing assistance ID.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing assistance ID."), true);
            return;
        }
        
        // Uploads are made with the signed-in customer's code and web token.
        Customer customer = this.getCoreManager().getCustomer();
        if (customer == null) {
            String errorMessage = "Failed to upload image: missing customer.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing customer."), true);
            return;
        }
        
        String customerCode = customer.code;
        if (Strings.isEmptyString(customerCode)) {
            String errorMessage = "Failed to upload image: missing customer code.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing customer code."), true);
            return;
        }
        
        String webToken = customer.webToken;
        if (Strings.isNullOrEmptyString(webToken)) {
            String errorMessage = "Failed to upload image: missing webToken.";
            Logger.logError(logTag, errorMessage);
            completion.executeWithError(ErrorFactory.newError(ErrorCode.MISSING_DATA, "Missing webToken."), true);
            return;
        }
        
        // The fixed 3 is the same attempt limit checked in the failure callback; a first call with
        // attempt 1 logs 1/3.
        Logger.logInfo(logTag, String.format(Locale.US, "Uploading image. [attempts = '%d/%d']", attempt, 3));
        // The retry callback holds the activity only weakly, so a pending upload does not keep it
        // alive; once it is collected, the error is reported instead of a retry.
        final WeakReference<CustomerAssistanceActivity> reference = Utilities.weakWrapObject(this);
        this.getCoreManager().getNetworkInterface().uploadAssistanceImage(customerCode, webToken, assistanceID, frameImageGetter, photoTimeStamp, location, new Blocks.Completion<>(
            (imageURL) -> {
                Logger.logInfo(logTag, String.format(Locale.US, "Image uploaded. [result = '%s']", imageURL));
                completion.executeWithResult(imageURL);
            },
            (error) -> {
                Logger.logError(logTag, "Failed to upload the image.", error);
                // Starting from attempt 1, failures on attempts 1 and 2 retry with 2 and 3, and a
                // failure on attempt 3 reaches the caller. That gives at most three uploads and a
                // single call to completion.
                if (attempt < 3) {
                    CustomerAssistanceActivity activity = reference.get();
                    if (activity != null) {
                        Logger.logInfo(logTag, "Retrying to upload the image.");
                        activity.uploadImage(frameImageGetter, photoTimeStamp, location, attempt + 1, completion);
                        return;
                    }
                }
                // Reached after the third failed attempt or when the activity is gone; the last
                // error is passed on unchanged.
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
    
    // Customer Core Manager Observer
    
    @Override
    public void onCustomerChanged(CustomerCoreManager manager, Customer oldCustomer, Customer newCustomer) {
        // No-op.
    }
    
    @Override
    public void onCustomerSignedInAgain(CustomerCoreManager manager, Customer customer) {
        // No-op.
    }
    
    @Override
    public void onAssistanceKicked(CustomerCoreManager manager, AssistanceKickedData data) {
        // No-op.
    }
    
    // Protocol Handler Delegate
    
    @Override
    public void onLogsRequested(AssistanceProtocolHandler protocolHandler) {
        // Needs the same customer code and web token as uploadImage. Any missing piece is only
        // logged, and nothing is reported back to the protocol handler.
        final CustomerCoreManager coreManager = this.getCoreManager();
        final String logTag = this.getLogTag();
        
        Customer customer = coreManager.getCustomer();
        if (customer == null) {
            Logger.logError(logTag, "Failed to send logs: missing customer.");
            return;
        }
        
        String customerCode = customer.code;
        if (Strings.isEmptyString(customerCode)) {
            Logger.logError(logTag, "Failed to send logs: missing customer code.");
            return;
        }
        
        String webToken = customer.webToken;
        if (Strings.isNullOrEmptyString(webToken)) {
            Logger.logError(logTag, "Failed to send logs: missing webToken.");
            return;
        }
        
        // The current log file is required; without it nothing is sent, even if logcat files
        // exist.
        File file = Logger.getCurrentFile();
        if (file == null) {
            Logger.logError(logTag, "Failed to send logs: missing logs file.");
            return;
        }
        
        List<File> files = new ArrayList<>();
        files.add(file);
        // The current log file goes first, followed by every file the shared logcat monitor
        // returns.
        files.addAll(LogcatMonitor.getSharedInstance().getFiles());
        
        Logger.logInfo(logTag, "Sending logs.");
        
        // Success and failure are only logged; unlike image uploads, there is no retry.
        coreManager.getNetworkInterface().sendLogs(customerCode, webToken, files, new Blocks.SimpleCompletion(
            () -> Logger.logInfo(logTag, "Logs sent."),
            (error) -> Logger.logError(logTag, "Failed to send logs.", error)
        ));
    }
    
    // *********************************************************************************
    //endregion
    // *********************************************************************************
    
}
