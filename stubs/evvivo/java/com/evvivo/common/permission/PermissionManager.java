// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.permission;

/** Type of the SDK's permission helper; the project calls none of its members. */
public interface PermissionManager {
}
