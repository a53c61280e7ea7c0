// Stand-in for MPAndroidChart 3.1.0 Utils: the dp conversion and the degree constant.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public abstract class Utils {
    public static final float FDEG2RAD = (float) (Math.PI / 180.0);

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
