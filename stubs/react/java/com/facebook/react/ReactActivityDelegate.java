// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the delegate of a ReactActivity: shows an empty root view and starts the main component on the host
// with the delegate's launch options.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {

    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Bundle getLaunchOptions() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) {
            loadApp(mainComponentName);
        }
    }

    protected void loadApp(String appKey) {
        // The root view stays empty: nothing renders the JavaScript component here.
        FrameLayout rootView = new FrameLayout(activity);
        getReactNativeHost().startApplication(appKey, getLaunchOptions());
        activity.setContentView(rootView);
    }

    /**
     * React Native unmounts the root view here, but this stub only drops the component's launch
     * options from the host.
     */
    protected void onDestroy() {
        if (mainComponentName != null) {
            getReactNativeHost().stopApplication(mainComponentName);
        }
    }
}
