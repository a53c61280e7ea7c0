// Stand-in for MPAndroidChart 3.1.0 PieChartRenderer (with Renderer and DataRenderer folded in): draws the slice values.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PieChartRenderer {
    protected final PieChart mChart;
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler;
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    protected void applyValueTextStyle(IDataSet set) {
        mValuePaint.setTextSize(set.getValueTextSize());
        mValuePaint.setColor(set.getValueTextColor());
    }

    /** Writes each slice's value (and label, if entry labels are on) at the middle of the slice, or just outside it. */
    public void drawValues(Canvas c) {
        PieData data = mChart.getData();
        if (data == null) return;
        MPPointF center = mChart.getCenterCircleBox();
        float radius = mChart.getRadius();
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        float sum = data.getYValueSum();
        int slice = 0;
        for (IPieDataSet set : data.getDataSets()) {
            boolean outside = set instanceof PieDataSet
                    && ((PieDataSet) set).getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
            applyValueTextStyle(set);
            for (int i = 0; i < set.getEntryCount() && slice < drawAngles.length; i++, slice++) {
                PieEntry e = set.getEntryForIndex(i);
                // The animator's phases are ignored here, while MPAndroidChart scales the slice
                // angles by the animation phase.
                double angle = (mChart.getRotationAngle() + absoluteAngles[slice] - drawAngles[slice] / 2f) * Utils.FDEG2RAD;
                // Outside values get no connecting lines here; MPAndroidChart draws them from the
                // value line settings.
                float r = radius * (outside ? 1.12f : (1f + mChart.getHoleRadius() / 100f) / 2f);
                float x = center.x + r * (float) Math.cos(angle);
                float y = center.y + r * (float) Math.sin(angle);
                if (set.isDrawValuesEnabled() && e.getY() > 0f) {
                    float value = mChart.isUsePercentValuesEnabled() ? e.getY() / sum * 100f : e.getY();
                    c.drawText(set.getValueFormatter().getPieLabel(value, e), x, y, mValuePaint);
                }
                if (mChart.isDrawEntryLabelsEnabled() && e.getLabel() != null) {
                    // Labels use the value paint here, not MPAndroidChart's separate entry-label
                    // paint.
                    c.drawText(e.getLabel(), x, y + mValuePaint.getTextSize(), mValuePaint);
                }
            }
        }
    }
}
