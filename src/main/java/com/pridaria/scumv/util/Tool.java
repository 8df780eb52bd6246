/*
 * Converts dp to whole pixels as dp × density + 0.5, truncated: 10 dp at density 1.5 gives 15.
 */
package com.pridaria.scumv.util;

import android.content.Context;

public class Tool {

    /**
     * Converts dp to pixels for the screen density, rounded to the nearest pixel.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
