// Stand-in for MPAndroidChart 3.1.0 BarLineChartBase: two value axes, gesture flags kept, plain axes, grid and labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    /**
     * These gesture flags are only stored: the stub has no drag, zoom or highlight-per-drag, which
     * the library handles through its touch listener.
     */
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mDragEnabled = true;
    private boolean mDrawGridBackground;
    private boolean mHighlightPerDragEnabled = true;
    private boolean mPinchZoomEnabled;
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoomEnabled = enabled; }
    public boolean isDoubleTapToZoomEnabled() { return mDoubleTapToZoomEnabled; }
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public boolean isDragEnabled() { return mDragEnabled; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { mHighlightPerDragEnabled = enabled; }
    public boolean isHighlightPerDragEnabled() { return mHighlightPerDragEnabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoomEnabled = enabled; }
    public boolean isPinchZoomEnabled() { return mPinchZoomEnabled; }
    public void setScaleEnabled(boolean enabled) { mScaleXEnabled = enabled; mScaleYEnabled = enabled; }
    public void setScaleXEnabled(boolean enabled) { mScaleXEnabled = enabled; }
    public boolean isScaleXEnabled() { return mScaleXEnabled; }
    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }
    public boolean isScaleYEnabled() { return mScaleYEnabled; }

    @Override
    public void notifyDataSetChanged() {
        calcMinMax();
        super.notifyDataSetChanged();
    }

    /** Axis ranges from the data where not set; bars widen x by half a bar and start from zero. */
    protected void calcMinMax() {
        if (mData == null || mData.getEntryCount() == 0) return;
        float pad = getXPadding();
        mXAxis.calculate(mData.getXMin() - pad, mData.getXMax() + pad);
        float min = mData.getYMin();
        float max = mData.getYMax();
        // The library does not force zero into the value range; it adds 10% of the data range
        // below and above instead.
        if (this instanceof BarChart) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        // Both axes get the range of all data sets here; the library gives each axis only the data
        // sets that depend on it.
        mAxisLeft.calculate(min, max);
        mAxisRight.calculate(min, max);
    }

    /** Room beside the first and last x: half a bar for bar charts, half a unit for candles, otherwise 0. */
    protected float getXPadding() { return 0f; }

    protected boolean isHorizontal() { return false; }

    /** Pixel point of a data point (x, y). */
    protected float[] toPixels(float x, float y) {
        float[] p = {(x - mXAxis.mAxisMinimum) / (mXAxis.mAxisMaximum - mXAxis.mAxisMinimum),
                (y - mAxisLeft.mAxisMinimum) / (mAxisLeft.mAxisMaximum - mAxisLeft.mAxisMinimum)};
        return isHorizontal()
                ? new float[]{mViewPortHandler.contentLeft() + p[1] * mViewPortHandler.contentWidth(),
                        mViewPortHandler.contentBottom() - p[0] * mViewPortHandler.contentHeight()}
                : new float[]{mViewPortHandler.contentLeft() + p[0] * mViewPortHandler.contentWidth(),
                        mViewPortHandler.contentBottom() - p[1] * mViewPortHandler.contentHeight()};
    }

    @Override
    protected float[] getOwnOffsets() {
        float text = Math.max(mXAxis.getTextSize(), mAxisLeft.getTextSize());
        float side = Utils.convertDpToPixel(isHorizontal() ? 90f : 48f);
        return new float[]{mAxisLeft.isEnabled() || isHorizontal() ? side : text, text, text, text * 2f};
    }

    @Override
    protected void drawData(Canvas canvas) {
        calcMinMax();
        // Here x labels go under the content (beside it when horizontal); the library's x axis
        // defaults to the top.
        drawAxis(canvas, mXAxis, true);
        // The right axis is never drawn here, although the library enables and draws it by
        // default.
        if (mAxisLeft.isEnabled()) drawAxis(canvas, mAxisLeft, false);
        if (mAxisLeft.isDrawZeroLineEnabled()) {
            float[] a = toPixels(mXAxis.mAxisMinimum, 0f);
            float[] b = toPixels(mXAxis.mAxisMaximum, 0f);
            mPaint.setColor(mAxisLeft.getZeroLineColor());
            canvas.drawLine(a[0], a[1], b[0], b[1], mPaint);
        }
        int index = 0;
        for (IDataSet<?> set : mData.getDataSets()) drawDataSet(canvas, set, index++);
    }

    protected abstract void drawDataSet(Canvas canvas, IDataSet<?> set, int dataSetIndex);

    /** Grid line and label at each tick of the axis; x axis labels go under the content, value labels beside it. */
    private void drawAxis(Canvas canvas, AxisBase axis, boolean isX) {
        mPaint.setTextSize(axis.getTextSize());
        boolean underneath = isX != isHorizontal();
        mPaint.setTextAlign(underneath ? Paint.Align.CENTER : Paint.Align.RIGHT);
        for (float v : ticks(axis)) {
            float[] from = isX ? toPixels(v, mAxisLeft.mAxisMinimum) : toPixels(mXAxis.mAxisMinimum, v);
            float[] to = isX ? toPixels(v, mAxisLeft.mAxisMaximum) : toPixels(mXAxis.mAxisMaximum, v);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                canvas.drawLine(from[0], from[1], to[0], to[1], mPaint);
            }
            mPaint.setColor(axis.getTextColor());
            String text = axis.getValueFormatter().getAxisLabel(v, axis);
            if (underneath) canvas.drawText(text, from[0], mViewPortHandler.contentBottom() + axis.getTextSize() * 1.3f, mPaint);
            else canvas.drawText(text, mViewPortHandler.contentLeft() - 4f, from[1] + axis.getTextSize() / 3f, mPaint);
        }
    }

    /** Tick values: label count spread evenly when forced, else a round step (not below the granularity). */
    private static float[] ticks(AxisBase axis) {
        float min = axis.mAxisMinimum;
        float range = axis.mAxisMaximum - min;
        int count = axis.getLabelCount();
        if (axis.isForceLabelsEnabled() || !(range > 0f)) {
            float[] ticks = new float[count];
            for (int i = 0; i < count; i++) ticks[i] = min + range * i / (count - 1);
            return ticks;
        }
        double raw = range / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double unit = raw / magnitude;
        double step = (unit > 5 ? 10 : unit > 2 ? 5 : unit > 1 ? 2 : 1) * magnitude;
        if (axis.isGranularityEnabled()) step = Math.max(step, axis.getGranularity());
        double first = Math.ceil(min / step) * step;
        int n = Math.max(0, (int) Math.floor((axis.mAxisMaximum - first) / step) + 1);
        float[] ticks = new float[Math.min(n, 50)];
        for (int i = 0; i < ticks.length; i++) ticks[i] = (float) (first + i * step);
        return ticks;
    }

    /** Value text over a point, when the data set draws values. */
    protected void drawValue(Canvas canvas, IDataSet<?> set, Entry e, float[] p) {
        if (!set.isDrawValuesEnabled()) return;
        mPaint.setColor(set.getValueTextColor());
        mPaint.setTextSize(set.getValueTextSize());
        mPaint.setTextAlign(isHorizontal() ? Paint.Align.LEFT : Paint.Align.CENTER);
        String text = set.getValueFormatter().getFormattedValue(e.getY());
        if (isHorizontal()) canvas.drawText(text, p[0] + 4f, p[1] + set.getValueTextSize() / 3f, mPaint);
        else canvas.drawText(text, p[0], p[1] - 4f, mPaint);
    }

    @Override
    protected float[] getMarkerPosition(Entry e, Highlight h) { return toPixels(e.getX(), e.getY()); }

    /** The entry nearest the touch along the x axis, in pixels. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        calcMinMax();
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        int index = 0;
        for (IDataSet<?> set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float[] p = toPixels(e.getX(), e.getY());
                float distance = isHorizontal() ? Math.abs(p[1] - y) : Math.abs(p[0] - x);
                // Every entry counts however far away; the library ignores entries farther than
                // its maximum highlight distance, 500 dp by default.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = highlightFor(e, index, x, y);
                }
            }
            index++;
        }
        return best;
    }

    protected Highlight highlightFor(Entry e, int dataSetIndex, float touchX, float touchY) {
        return new Highlight(e.getX(), e.getY(), dataSetIndex);
    }
}
