// Stand-in for MPAndroidChart 3.1.0 BarChart: plain bars and stacks, grouping moves the entries' x as the library does.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Puts the i-th entry of every data set side by side in group i, which starts at
     * fromX + i * group width: half the group space, then each bar with half the bar space on each side.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Null data just returns here; the library throws in that case, and also throws for fewer
        // than two data sets, which this stub groups anyway.
        if (mData == null) return;
        float barWidth = mData.getBarWidth();
        float groupWidth = mData.getGroupWidth(groupSpace, barSpace);
        int groups = 0;
        for (IBarDataSet set : mData.getDataSets()) groups = Math.max(groups, set.getEntryCount());
        for (int i = 0; i < groups; i++) {
            float x = fromX + i * groupWidth + groupSpace / 2f;
            for (IBarDataSet set : mData.getDataSets()) {
                x += barSpace / 2f;
                if (i < set.getEntryCount()) set.getEntryForIndex(i).setX(x + barWidth / 2f);
                x += barWidth + barSpace / 2f;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The library adds this half bar to each side of the x range only after setFitBars(true); here
     * it is always added.
     */
    @Override
    protected float getXPadding() { return mData.getBarWidth() / 2f; }

    @Override
    protected void drawDataSet(Canvas canvas, IDataSet<?> set, int dataSetIndex) {
        float half = mData.getBarWidth() / 2f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float[] vals = e instanceof BarEntry ? ((BarEntry) e).getYVals() : null;
            if (vals == null) {
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(bar(e.getX(), half, 0f, e.getY()), mPaint);
            } else {
                float positive = 0f;
                float negative = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float base = vals[k] >= 0f ? positive : negative;
                    mPaint.setColor(set.getColor(k));
                    canvas.drawRect(bar(e.getX(), half, base, base + vals[k]), mPaint);
                    if (vals[k] >= 0f) positive += vals[k];
                    else negative += vals[k];
                }
            }
            drawValue(canvas, set, e, toPixels(e.getX(), e.getY()));
        }
    }

    private RectF bar(float x, float half, float from, float to) {
        float[] a = toPixels(x - half, from);
        float[] b = toPixels(x + half, to);
        RectF rect = new RectF(a[0], a[1], b[0], b[1]);
        rect.sort();
        return rect;
    }

    /** On a stack, also picks the segment under the touch (or -1 when the touch is beside the stack). */
    @Override
    protected Highlight highlightFor(Entry e, int dataSetIndex, float touchX, float touchY) {
        float[] vals = e instanceof BarEntry ? ((BarEntry) e).getYVals() : null;
        if (vals == null) return super.highlightFor(e, dataSetIndex, touchX, touchY);
        float positive = 0f;
        float negative = 0f;
        for (int k = 0; k < vals.length; k++) {
            float base = vals[k] >= 0f ? positive : negative;
            if (bar(e.getX(), mData.getBarWidth() / 2f, base, base + vals[k]).contains(touchX, touchY)) {
                return new Highlight(e.getX(), dataSetIndex, k);
            }
            if (vals[k] >= 0f) positive += vals[k];
            else negative += vals[k];
        }
        // The library never gives -1: it picks the segment by the touch's value alone and clamps
        // to the nearest end segment.
        return new Highlight(e.getX(), dataSetIndex, -1);
    }
}
