/*
 * Offers activity init and destroy hooks that do nothing.
 */
package com.dorvano.video.backend;

import android.app.Activity;

@SuppressWarnings("EmptyMethod")
public class IristickDeviceMonitor {
  public static void init(Activity activity){}
  public static void destroy(Activity activity){}
}
