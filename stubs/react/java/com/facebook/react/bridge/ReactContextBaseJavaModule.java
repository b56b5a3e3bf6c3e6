// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the base of a native module that keeps its host context.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * React Native's base module also offers getCurrentActivity, which has no counterpart here.
     */
    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }
}
