// Stand-in for MPAndroidChart 3.1.0 Highlight: which entry (x, y, data set, stack segment) is selected.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float mX;
    private final float mY;
    private final int mDataSetIndex;
    private final int mStackIndex;

    public Highlight(float x, float y, int dataSetIndex) { this(x, y, dataSetIndex, -1); }
    public Highlight(float x, int dataSetIndex, int stackIndex) { this(x, Float.NaN, dataSetIndex, stackIndex); }

    private Highlight(float x, float y, int dataSetIndex, int stackIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
        mStackIndex = stackIndex;
    }

    public float getX() { return mX; }
    public float getY() { return mY; }
    public int getDataSetIndex() { return mDataSetIndex; }
    public int getStackIndex() { return mStackIndex; }
}
