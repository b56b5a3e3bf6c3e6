/*
 * Base activity that finishes itself on either gallery-finish action and can request the
 * permissions needed for assistance. requestAssistancePermissions builds the permission list,
 * adding BLUETOOTH_CONNECT on Android 12 and later. It keeps isRequestingAssistancePermissions set
 * while the request is pending. The completion then either reports an error for the first required
 * permission that was not granted, or succeeds.
 */
package com.dorvano.client.layout.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorvano.client.dependencies.webrtc.activities.AssistanceActivity;
import com.dorvano.core.utilities.Permissions;
import com.dorvano.logs.Logger;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an activity that wraps around the base functionality of the app.
 */
public abstract class BaseActivity extends DrawerActivity {

    // Constants: Notifications
    public static final String FINISH_IMAGE_GALLERY_OP = "finish_image_gallery_activity";
    public static final String FINISH_IMAGE_FULL_GALLERY_OP = "finish_image_full_gallery_activity";

    // Fields: Internal
    protected boolean isRequestingAssistancePermissions;

    // Fields: Image gallery
    public BroadcastReceiver broadcastReceiverImageActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both gallery-finish actions end this activity; any other action is ignored.
            if (action.equals(FINISH_IMAGE_GALLERY_OP) || action.equals(FINISH_IMAGE_FULL_GALLERY_OP)) {
                finish();
            }
        }
    };

    // Internal
    protected void requestAssistancePermissions(Blocks.SimpleCompletion completion) {

        Logger.logInfo(this, "Checking and requesting assistance permissions as needed.");

        final List<String> permissionsList = new ArrayList<>(Arrays.asList(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ));
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so it is requested
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);

        }

        // The flag stays true from the request until the results callback runs.
        isRequestingAssistancePermissions = true;
        Permissions.requestPermissionsIfNotGrantedYet(this, null, permissionsList, (results) -> {

            isRequestingAssistancePermissions = false;
            for (String permission : permissionsList) {

                // The write storage permission is not required to be granted.
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) continue;
                // A missing result counts as denied. The first denied required permission reports
                // ERROR_ASSISTANCE_PERMISSIONS_DENIED and returns, so the completion runs exactly
                // once, either with that error or as a success.
                if (Utilities.replaceIfNull(results.get(permission), false)) continue;
                Logger.logWarning(this, "Assistance permissions denied.");
                completion.executeWithError(new com.jackfelle.jfkit.data.Error(
                        "",
                        AssistanceActivity.ERROR_ASSISTANCE_PERMISSIONS_DENIED,
                        "Assistance permissions denied."
                ));
                return;

            }

            Logger.logInfo(this, "Assistance permissions granted.");
            completion.execute();

        });

    }

}
