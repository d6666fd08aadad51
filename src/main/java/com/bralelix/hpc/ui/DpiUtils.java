package com.bralelix.hpc.ui;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Utils for dpi conversion
 * 
 */
public class DpiUtils {
  
  /**
   * Private default constructor to forbid the instantiation of the utility class
   */
  private DpiUtils() {
  }
  
  /**
   * Converts a dp dimension to the corresponding pixels dimension.
   * 
   * @param dp
   *          The density independant pixels amount to convert to real pixels.
   * @param metrics
   *          The display metrics.
   * @return Requested dp converted in pixels.
   */
  public static int toPixels(final int dp, final DisplayMetrics metrics) {
    // The cast truncates: 3 dp at density 1.5 gives 4.5 px, returned as 4.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        dp,
        metrics);
  }
  
}
