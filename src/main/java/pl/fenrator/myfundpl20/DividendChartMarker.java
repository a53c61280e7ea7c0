/*
 * Fills a chart marker popup for dividend charts with an axis label, an optional stack label and a
 * formatted value, and places it centered above the touched point. The axis label comes from the
 * caller's label list, indexed by the entry's x position. For grouped bars, that position is
 * derived from the group width and the label is prefixed with the data set label. For stacked
 * bars, the touched segment's value and stack label replace the entry total.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public final class DividendChartMarker extends MarkerView {

    private final Context context;
    private final List<String> labels;
    private final String currency;
    private final boolean percent;
    private final boolean stacked;
    private final boolean grouped;
    private final float groupWidth;
    private final TextView axisLabelView;
    private final TextView assetView;
    private final TextView valueView;

    public DividendChartMarker(Context context, List<String> labels, String currency,
            boolean percent, boolean stacked, boolean grouped, float groupWidth) {
        super(context, R.layout.chart_marker);
        this.context = context;
        this.labels = labels;
        this.currency = currency;
        this.percent = percent;
        this.stacked = stacked;
        this.grouped = grouped;
        this.groupWidth = groupWidth;
        axisLabelView = findViewById(R.id.markerDate);
        assetView = findViewById(R.id.markerSeries);
        valueView = findViewById(R.id.markerValue);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // The data set is null when the marker has no chart or the chart has no data.
        IDataSet dataSet =
                getChartView() == null || getChartView().getData() == null
                        ? null
                        : getChartView().getData().getDataSetByIndex(
                                highlight.getDataSetIndex());
        // For grouped bars, x is divided by the group width and floored, so x=1.5 with width 0.9
        // gives 1; the width is kept at least 0.01 so the division is never by zero. Otherwise x
        // is rounded to the nearest index.
        int position = grouped
                ? (int) Math.floor(entry.getX() / Math.max(0.01f, groupWidth))
                : Math.round(entry.getX());
        // A position outside the label list gives an empty label instead of throwing.
        String axisLabel = position >= 0 && position < labels.size()
                ? labels.get(position) : "";
        if (grouped && dataSet != null && dataSet.getLabel() != null) {
            // Joins the set label with "/" before axis labels starting with "Q", and with "-"
            // otherwise.
            axisLabel = dataSet.getLabel() + (axisLabel.startsWith("Q") ? "/" : "-") + axisLabel;
        }
        axisLabelView.setText(axisLabel);

        float value = entry.getY();
        String asset = "";
        // If the stack index is out of range, the entry's total stays as the value and the asset
        // row stays hidden.
        if (stacked && entry instanceof BarEntry && dataSet instanceof IBarDataSet) {
            int stackIndex = highlight.getStackIndex();
            float[] stackValues = ((BarEntry) entry).getYVals();
            if (stackValues != null && stackIndex >= 0 && stackIndex < stackValues.length) {
                value = stackValues[stackIndex];
            }
            String[] labels = ((IBarDataSet) dataSet).getStackLabels();
            if (labels != null && stackIndex >= 0 && stackIndex < labels.length) {
                asset = labels[stackIndex];
            }
        }
        assetView.setText(asset);
        assetView.setVisibility(asset.isEmpty() ? GONE : VISIBLE);
        valueView.setText(percent
                ? UiNumberFormatter.percent(context, String.valueOf(value))
                : UiNumberFormatter.money(context, String.valueOf(value), currency));
        super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the marker left by half its width and up by its height plus 8 dp, so it sits
        // centered above the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight() - dp(8));
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
