package com.jallatra.lagukaraokemalaysia;

import android.content.Context;
import android.content.res.Configuration;

/** Facts about the device's screen. */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** In dp, so that a dense large screen fits more columns than its base span. */
    static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
