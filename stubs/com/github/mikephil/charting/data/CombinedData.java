// Stand-in for MPAndroidChart 3.1.0 CombinedData: only the data set lookup by highlight (no chart of this kind is used).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    public IDataSet<? extends Entry> getDataSetByHighlight(Highlight highlight) {
        return getDataSetByIndex(highlight.getDataSetIndex());
    }
}
