// Stand-in for the outside library Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links),
// Google's deferred deep-link service (shut down by Google): no dynamic link is ever found, so the task
// succeeds with null data, as for an intent that carries no dynamic link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public abstract class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks() {
    };

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the intent; Firebase reads link data from one carrying it.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(null);
    }
}
