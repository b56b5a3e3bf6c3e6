// Stand-in for the outside library React Native (com.facebook.react:react-android): no JavaScript engine runs here;
// a package of modules installed straight into the JavaScript runtime (JSI), which does not exist here.
package com.facebook.react.bridge;

/**
 * React Native's interface declares getJSIModules, but this one declares nothing.
 */
public interface JSIModulePackage {
}
