/*
 * Reads the current display width in pixels from the context's resources.
 */
package com.ixreno.utils;

import android.content.Context;

public final class DimensUtil {

    private DimensUtil() {
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
