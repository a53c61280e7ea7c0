// Stand-in for MPAndroidChart 3.1.0 CandleDataSet: shadow, rising, falling and unchanged candle colours and styles.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

public class CandleDataSet extends BaseDataSet<CandleEntry> {
    private int mShadowColor = Color.DKGRAY;
    private float mShadowWidth = 3f;
    private int mIncreasingColor = Color.GREEN;
    private int mDecreasingColor = Color.RED;
    private int mNeutralColor = Color.GRAY;
    private Paint.Style mIncreasingPaintStyle = Paint.Style.STROKE;
    private Paint.Style mDecreasingPaintStyle = Paint.Style.FILL;

    public CandleDataSet(List<CandleEntry> yVals, String label) { super(yVals, label); }

    public void setShadowColor(int color) { mShadowColor = color; }
    public int getShadowColor() { return mShadowColor; }
    /**
     * This stub stores the width as given, while the library converts it from dp to pixels.
     */
    public void setShadowWidth(float width) { mShadowWidth = width; }
    public float getShadowWidth() { return mShadowWidth; }
    public void setIncreasingColor(int color) { mIncreasingColor = color; }
    public int getIncreasingColor() { return mIncreasingColor; }
    public void setDecreasingColor(int color) { mDecreasingColor = color; }
    public int getDecreasingColor() { return mDecreasingColor; }
    public void setNeutralColor(int color) { mNeutralColor = color; }
    public int getNeutralColor() { return mNeutralColor; }
    public void setIncreasingPaintStyle(Paint.Style style) { mIncreasingPaintStyle = style; }
    public Paint.Style getIncreasingPaintStyle() { return mIncreasingPaintStyle; }
    public void setDecreasingPaintStyle(Paint.Style style) { mDecreasingPaintStyle = style; }
    public Paint.Style getDecreasingPaintStyle() { return mDecreasingPaintStyle; }
}
