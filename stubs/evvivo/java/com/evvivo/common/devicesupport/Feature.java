// Stand-in for the outside library Evvivo AR SDK (its Java layer, absent from the project), written from the SDK classes that call it.
package com.evvivo.common.devicesupport;

public enum Feature { IMAGE_TRACKING, OBJECT_TRACKING, INSTANT_TRACKING, GEO }
