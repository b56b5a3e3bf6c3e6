// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the list of packages autolinked from the JavaScript dependencies. No JavaScript dependency's native
// package is built here, so the list starts empty and holds what the app adds to it.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * The list always starts empty and the host argument is ignored, unlike React Native's
     * generated list, which always holds MainReactPackage.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
