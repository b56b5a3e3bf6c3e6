package com.dorvano.client.layout.drawing;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.dorvano.roots.AppRoot;

public final class Utils {
  /**
   * Converts device independent units to pixels.
   * @param dp Size in device independent units to be converted.
   * @return The size converted in pixels.
   */
  public static float convertDpToPixel(float dp) {
    Resources resources = AppRoot.getSharedResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // Scales by densityDpi over the 160 dpi baseline, so 10 dp on a 480 dpi screen gives 10 * 480
    // / 160 = 30 px.
    float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    return px;
  }
}
