// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the application that owns the React Native host.
package com.facebook.react;

public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
