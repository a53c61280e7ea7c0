// Stand-in for MPAndroidChart 3.1.0 CandleStickChart: a high-low line and an open-close body per entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class CandleStickChart extends BarLineChartBase<CandleData> {
    public CandleStickChart(Context context) { super(context); }
    public CandleStickChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected float getXPadding() { return 0.5f; }

    @Override
    protected void drawDataSet(Canvas canvas, IDataSet<?> set, int dataSetIndex) {
        CandleDataSet candles = (CandleDataSet) set;
        for (int i = 0; i < candles.getEntryCount(); i++) {
            CandleEntry e = candles.getEntryForIndex(i);
            float[] high = toPixels(e.getX(), e.getHigh());
            float[] low = toPixels(e.getX(), e.getLow());
            mPaint.setColor(candles.getShadowColor());
            canvas.drawLine(high[0], high[1], low[0], low[1], mPaint);
            // The body half width is fixed at 0.35 and ignores the data set's bar space; the
            // library uses 0.5 minus the bar space, 0.1 by default, so 0.4.
            float[] open = toPixels(e.getX() - 0.35f, e.getOpen());
            float[] close = toPixels(e.getX() + 0.35f, e.getClose());
            boolean rising = e.getClose() > e.getOpen();
            boolean falling = e.getClose() < e.getOpen();
            mPaint.setColor(rising ? candles.getIncreasingColor() : falling ? candles.getDecreasingColor() : candles.getNeutralColor());
            mPaint.setStyle(rising ? candles.getIncreasingPaintStyle() : falling ? candles.getDecreasingPaintStyle() : Paint.Style.STROKE);
            canvas.drawRect(open[0], Math.min(open[1], close[1]), close[0], Math.max(open[1], close[1]), mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
    }
}
