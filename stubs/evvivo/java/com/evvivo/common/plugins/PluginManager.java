// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.plugins;

import com.evvivo.common.ErrorCallback;

/** Loads plugins from a native library into a running SDK instance. */
public interface PluginManager {
    void registerNativePlugins(String libraryName, String identifier, ErrorCallback errorCallback);
}
