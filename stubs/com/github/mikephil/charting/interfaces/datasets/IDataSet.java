// Stand-in for MPAndroidChart 3.1.0 IDataSet: the data set members the app and the stand-in charts read.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IDataSet<T extends Entry> {
    String getLabel();
    int getEntryCount();
    T getEntryForIndex(int index);
    int getColor(int index);
    ValueFormatter getValueFormatter();
    boolean isDrawValuesEnabled();
    void setDrawValues(boolean enabled);
    void setValueTextSize(float size);
    float getValueTextSize();
    int getValueTextColor();
}
