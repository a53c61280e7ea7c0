// Stand-in for MPAndroidChart 3.1.0 BarEntry: a bar, or a stack whose y is the sum of its values.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private float[] mYVals;

    public BarEntry(float x, float y) { super(x, y); }
    public BarEntry(float x, float y, Object data) { super(x, y, data); }
    public BarEntry(float x, float[] vals) { super(x, sum(vals, 0f)); mYVals = vals; }

    public float[] getYVals() { return mYVals; }
    public boolean isStacked() { return mYVals != null; }

    public float getPositiveSum() { return sum(mYVals, 1f); }
    /** The size of the negative stack values' sum, as a positive number. */
    public float getNegativeSum() { return sum(mYVals, -1f); }

    /** Sums all values (sign 0), or the sizes of the positive (sign 1) or negative (sign -1) ones. */
    private static float sum(float[] vals, float sign) {
        float sum = 0f;
        if (vals != null) for (float v : vals) if (sign == 0f || v * sign > 0f) sum += sign == 0f ? v : v * sign;
        return sum;
    }
}
