// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.permission.impl;

import com.evvivo.common.permission.PermissionManager;

public class DefaultPermissionManager implements PermissionManager {
}
