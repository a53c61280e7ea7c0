// Stand-in for MPAndroidChart 3.1.0 PieChart: slice angles, centre and radius, a plain ring with the values on it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class PieChart extends PieRadarChartBase<PieData> {
    private final PieChartRenderer mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    private float[] mDrawAngles = new float[0];
    private float[] mAbsoluteAngles = new float[0];
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private int mHoleColor = Color.WHITE;
    private boolean mDrawEntryLabels = true;
    private boolean mUsePercentValues;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public float[] getDrawAngles() { return mDrawAngles; }
    public float[] getAbsoluteAngles() { return mAbsoluteAngles; }
    /**
     * This stub has no setter, so the hole stays at half the radius, while the library's
     * setHoleRadius can change it.
     */
    public float getHoleRadius() { return mHoleRadiusPercent; }
    public void setHoleColor(int color) { mHoleColor = color; }
    public int getHoleColor() { return mHoleColor; }
    /**
     * The transparent circle is kept here but never drawn, unlike in the library, which draws a
     * translucent ring around the hole.
     */
    public void setTransparentCircleRadius(float percent) { mTransparentCircleRadiusPercent = percent; }
    public float getTransparentCircleRadius() { return mTransparentCircleRadiusPercent; }
    public void setDrawEntryLabels(boolean enabled) { mDrawEntryLabels = enabled; }
    public boolean isDrawEntryLabelsEnabled() { return mDrawEntryLabels; }
    /**
     * This stub has no setter, so this is always false, while the library's setUsePercentValues
     * can turn it on.
     */
    public boolean isUsePercentValuesEnabled() { return mUsePercentValues; }

    /** Angles of every slice over all data sets: each slice's sweep, and where each ends from the start. */
    @Override
    public void notifyDataSetChanged() {
        int count = mData == null ? 0 : mData.getEntryCount();
        mDrawAngles = new float[count];
        mAbsoluteAngles = new float[count];
        float sum = mData == null ? 0f : mData.getYValueSum();
        int slice = 0;
        for (int s = 0; s < (mData == null ? 0 : mData.getDataSetCount()); s++) {
            IPieDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++, slice++) {
                mDrawAngles[slice] = Math.abs(set.getEntryForIndex(i).getY()) / sum * 360f;
                mAbsoluteAngles[slice] = (slice == 0 ? 0f : mAbsoluteAngles[slice - 1]) + mDrawAngles[slice];
            }
        }
        super.notifyDataSetChanged();
    }

    public MPPointF getCenterCircleBox() {
        return MPPointF.getInstance(mViewPortHandler.getContentRect().centerX(), mViewPortHandler.getContentRect().centerY());
    }

    /** Half the content's shorter side; 0 until there is data. */
    public float getRadius() {
        return mData == null ? 0f : Math.min(mViewPortHandler.contentWidth(), mViewPortHandler.contentHeight()) / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        MPPointF c = getCenterCircleBox();
        float radius = getRadius();
        float ring = radius * (1f - mHoleRadiusPercent / 100f);
        float r = radius - ring / 2f;
        RectF oval = new RectF(c.x - r, c.y - r, c.x + r, c.y + r);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ring);
        int slice = 0;
        for (IPieDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount() && slice < mDrawAngles.length; i++, slice++) {
                mPaint.setColor(set.getColor(i));
                canvas.drawArc(oval, getRotationAngle() + mAbsoluteAngles[slice] - mDrawAngles[slice], mDrawAngles[slice], false, mPaint);
            }
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(0f);
        mPaint.setColor(mHoleColor);
        canvas.drawCircle(c.x, c.y, radius - ring, mPaint);
        mRenderer.drawValues(canvas);
    }

    /** Middle of the slice's ring, the slice being the highlight's x. */
    @Override
    protected float[] getMarkerPosition(Entry e, Highlight h) {
        int slice = Math.max(0, Math.min((int) h.getX(), mDrawAngles.length - 1));
        MPPointF c = getCenterCircleBox();
        float r = getRadius() * (1f + mHoleRadiusPercent / 100f) / 2f;
        double angle = mDrawAngles.length == 0 ? 0
                : (getRotationAngle() + mAbsoluteAngles[slice] - mDrawAngles[slice] / 2f) * Utils.FDEG2RAD;
        return new float[]{c.x + r * (float) Math.cos(angle), c.y + r * (float) Math.sin(angle)};
    }

    /** The slice of the first data set under the touch; none in the hole or outside the pie. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        MPPointF c = getCenterCircleBox();
        double distance = Math.hypot(x - c.x, y - c.y);
        if (distance > getRadius() || distance < getRadius() * mHoleRadiusPercent / 100f) return null;
        float angle = (float) Math.toDegrees(Math.atan2(y - c.y, x - c.x)) - getRotationAngle();
        angle = ((angle % 360f) + 360f) % 360f;
        IPieDataSet set = mData.getDataSetByIndex(0);
        for (int i = 0; set != null && i < set.getEntryCount() && i < mAbsoluteAngles.length; i++) {
            if (angle <= mAbsoluteAngles[i]) return new Highlight(i, set.getEntryForIndex(i).getY(), 0);
        }
        return null;
    }

    /** One legend item per slice. */
    @Override
    protected void getLegendItems(List<Integer> colors, List<String> labels) {
        for (IPieDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                PieEntry e = set.getEntryForIndex(i);
                colors.add(set.getColor(i));
                labels.add(e.getLabel());
            }
        }
    }
}
