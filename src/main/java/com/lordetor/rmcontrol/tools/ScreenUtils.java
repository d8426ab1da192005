/*
 * Screen diagonal in inches and dp-to-pixel conversion.
 */
package com.lordetor.rmcontrol.tools;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * 屏幕对角线尺寸(英寸)
     */
    public static double getDeviceMeasure(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        // Pixels divided by dpi on each axis give inches; for example, 1080/420 and 2340/420 give
        // about 2.57 and 5.57, for a diagonal of about 6.14.
        return Math.sqrt(width * width + height * height);
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
