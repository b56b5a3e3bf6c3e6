// Stand-in for the outside library libcommon (com.serenegiant, not served): whether the app holds a
// permission, asked of the Android permission check.
package com.serenegiant.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionCheck {

    private PermissionCheck() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context != null
                && context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAudio(Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasNetwork(Context context) {
        return hasPermission(context, Manifest.permission.INTERNET);
    }

    public static boolean hasWriteExternalStorage(Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
