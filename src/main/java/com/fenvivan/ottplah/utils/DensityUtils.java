/*
 * Converts density-independent pixels to whole pixels for the current display, rounding half away
 * from zero so negative values mirror positive ones.
 */
package com.fenvivan.ottplah.utils;

import android.content.Context;

public class DensityUtils {
    public static int dpToPx(Context context, float dp) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;

        // For example, density 1.5 with 3 dp gives 5 px, and -3 dp gives -5 px.
        if (dp >= 0)
            return (int) (dp * density + 0.5f);
        else
            return (int) -(-dp * density + 0.5f);
    }
}
