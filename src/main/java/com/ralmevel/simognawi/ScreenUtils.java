package com.ralmevel.simognawi;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager needs, read from the context's resources.
 */
public final class ScreenUtils {

    static boolean isLandscape(Context context) {

        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    }

    /**
     * The screen's width in pixels as it is in portrait, that is its shorter side.
     */
    static int getScreenWidth(Context context) {

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);

    }

}
