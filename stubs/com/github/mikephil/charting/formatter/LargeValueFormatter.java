// Stand-in for MPAndroidChart 3.1.0 LargeValueFormatter: thousands as k, millions as m, billions as b, trillions as t.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class LargeValueFormatter extends ValueFormatter {
    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};
    private final DecimalFormat mFormat = new DecimalFormat("###.##");

    @Override
    public String getFormattedValue(float value) {
        double scaled = value;
        int power = 0;
        while (Math.abs(scaled) >= 1000 && power < SUFFIX.length - 1) {
            scaled /= 1000;
            power++;
        }
        return mFormat.format(scaled) + SUFFIX[power];
    }
}
