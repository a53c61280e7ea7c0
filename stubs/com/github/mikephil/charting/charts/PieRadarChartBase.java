// Stand-in for MPAndroidChart 3.1.0 PieRadarChartBase: rotation angle and minimum offset.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

public abstract class PieRadarChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private float mRotationAngle = 270f;
    private float mMinOffset = 0f;

    public PieRadarChartBase(Context context) { super(context); }
    public PieRadarChartBase(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * This stub has no setter and does not rotate on touch, so the angle stays at 270 degrees; the
     * library can change it with setRotationAngle and by rotating on touch.
     */
    public float getRotationAngle() { return mRotationAngle; }
    public void setMinOffset(float minOffset) { mMinOffset = minOffset; }
    public float getMinOffset() { return mMinOffset; }

    @Override
    protected float[] getOwnOffsets() {
        float offset = Utils.convertDpToPixel(mMinOffset);
        return new float[]{offset, offset, offset, offset};
    }
}
