// Stand-in for MPAndroidChart 3.1.0 ValueFormatter: every label falls back to getFormattedValue.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.PieEntry;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) { return String.valueOf(value); }
    public String getAxisLabel(float value, AxisBase axis) { return getFormattedValue(value); }
    public String getPieLabel(float value, PieEntry pieEntry) { return getFormattedValue(value); }
}
