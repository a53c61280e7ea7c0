// Stand-in for MPAndroidChart 3.1.0 ChartData: the data sets of a chart, their ranges and the entry a highlight names.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> mDataSets;

    @SafeVarargs
    public ChartData(T... dataSets) { this(new ArrayList<>(Arrays.asList(dataSets))); }

    public ChartData(List<T> sets) { mDataSets = sets != null ? sets : new ArrayList<T>(); }

    public List<T> getDataSets() { return mDataSets; }
    public int getDataSetCount() { return mDataSets.size(); }
    public T getDataSetByIndex(int index) { return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null; }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) count += set.getEntryCount();
        return count;
    }

    public void setValueTextSize(float size) {
        for (T set : mDataSets) set.setValueTextSize(size);
    }

    /** The entry of the highlight's data set at its x, preferring one with its y too. */
    public Entry getEntryForHighlight(Highlight highlight) {
        T set = getDataSetByIndex(highlight.getDataSetIndex());
        Entry found = null;
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (e.getX() != highlight.getX()) continue;
            if (e.getY() == highlight.getY()) return e;
            if (found == null) found = e;
        }
        return found;
    }

    public float getXMin() { return bounds()[0]; }
    public float getXMax() { return bounds()[1]; }
    public float getYMin() { return bounds()[2]; }
    public float getYMax() { return bounds()[3]; }

    /** x min, x max, y min, y max over all entries; candles count with high and low, stacks with both sums. */
    private float[] bounds() {
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (T set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float low = e.getY();
                float high = low;
                if (e instanceof CandleEntry) {
                    low = ((CandleEntry) e).getLow();
                    high = ((CandleEntry) e).getHigh();
                } else if (e instanceof BarEntry && ((BarEntry) e).isStacked()) {
                    low = -((BarEntry) e).getNegativeSum();
                    high = ((BarEntry) e).getPositiveSum();
                }
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], low);
                b[3] = Math.max(b[3], high);
            }
        }
        return b;
    }
}
