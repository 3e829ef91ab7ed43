package com.mivorio.dev793883.app897880;

import android.content.Context;

/**
 * Screen measures for the grid layouts.
 */
public final class ScreenUtils {

    /**
     * Fitted columns are switched on by the use_fitted_columns setting.
     */
    public static boolean useFittedColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_fitted_columns);
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
