// Stand-in for MPAndroidChart 3.1.0 CandleData (its data sets typed as CandleDataSet).
package com.github.mikephil.charting.data;

public class CandleData extends ChartData<CandleDataSet> {
    public CandleData(CandleDataSet... dataSets) { super(dataSets); }
}
