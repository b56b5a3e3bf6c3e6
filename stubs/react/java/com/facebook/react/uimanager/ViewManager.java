// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// the base of a native view manager (the app registers none).
package com.facebook.react.uimanager;

/**
 * This class is not generic, unlike React Native's ViewManager<T, C>.
 */
public abstract class ViewManager {
}
