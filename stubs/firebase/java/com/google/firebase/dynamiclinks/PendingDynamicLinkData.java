// Stand-in for the outside library Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links):
// the data of a found dynamic link, its deep link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    public PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
