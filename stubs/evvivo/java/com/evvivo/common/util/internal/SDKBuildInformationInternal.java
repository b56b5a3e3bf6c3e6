// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.util.internal;

import com.evvivo.common.util.SDKBuildInformation;

public class SDKBuildInformationInternal implements SDKBuildInformation {
}
