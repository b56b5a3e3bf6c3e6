// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// a native module, looked up by name from JavaScript.
package com.facebook.react.bridge;

public interface NativeModule {

    /**
     * Only getName exists here, while React Native's interface also declares initialize and
     * invalidate.
     */
    String getName();
}
