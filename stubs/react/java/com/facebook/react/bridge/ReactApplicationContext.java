// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the context of a host instance, given to the packages and their modules.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {

    public ReactApplicationContext(Context context) {
        // This goes straight to ContextWrapper, while React Native's class extends ReactContext.
        super(context);
    }
}
