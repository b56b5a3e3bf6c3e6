// Stand-in for the outside library react-native-reanimated (npm, native part com.swmansion.reanimated):
// its JSI module package, which installs Reanimated into the JavaScript runtime; no JavaScript engine runs
// here, so there is nothing to install.
package com.swmansion.reanimated;

import com.facebook.react.bridge.JSIModulePackage;

/**
 * This package installs nothing, unlike Reanimated's, whose getJSIModules returns its modules.
 */
public class ReanimatedJSIModulePackage implements JSIModulePackage {
}
