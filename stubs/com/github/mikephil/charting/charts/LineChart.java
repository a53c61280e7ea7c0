// Stand-in for MPAndroidChart 3.1.0 LineChart: straight segments between the entries, optional circles.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawDataSet(Canvas canvas, IDataSet<?> set, int dataSetIndex) {
        LineDataSet line = set instanceof LineDataSet ? (LineDataSet) set : null;
        mPaint.setStrokeWidth(Utils.convertDpToPixel(line != null ? line.getLineWidth() : 1f));
        float[] previous = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            float[] p = toPixels(e.getX(), e.getY());
            mPaint.setColor(set.getColor(i));
            // Every segment is a straight line between neighbouring entries, while the library can
            // also draw a line data set as cubic or stepped.
            if (previous != null) canvas.drawLine(previous[0], previous[1], p[0], p[1], mPaint);
            if (line != null && line.isDrawCirclesEnabled()) {
                mPaint.setColor(line.getCircleColor());
                canvas.drawCircle(p[0], p[1], Utils.convertDpToPixel(line.getCircleRadius()), mPaint);
            }
            drawValue(canvas, set, e, p);
            previous = p;
        }
        mPaint.setStrokeWidth(0f);
    }
}
