/*
 * Shows a popup over a highlighted chart point with three text fields: the x-axis label taken from
 * the supplied label list, the name of the highlighted data set, and the y value formatted as a
 * percentage or as money in the given currency. The constructor inflates the marker layout and
 * looks up the three views once. refreshContent fills them on each highlight, and getOffset places
 * the popup above the point.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public class PortfolioChartMarker extends MarkerView {

    public enum ValueType {
        MONEY,
        PERCENT
    }

    private final Context context;
    private final List<String> labels;
    private final ValueType valueType;
    private final String currency;
    private final TextView dateView;
    private final TextView seriesView;
    private final TextView valueView;

    public PortfolioChartMarker(Context context,
                                List<String> labels,
                                ValueType valueType,
                                String currency) {
        super(context, R.layout.chart_marker);
        this.context = context;
        this.labels = labels;
        this.valueType = valueType;
        this.currency = currency;
        dateView = findViewById(R.id.markerDate);
        seriesView = findViewById(R.id.markerSeries);
        valueView = findViewById(R.id.markerValue);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // X values are used as indexes into labels. Rounding absorbs float drift, so 2.9999
        // becomes 3, and an index outside the list shows an empty date instead of throwing.
        int index = Math.round(entry.getX());
        dateView.setText(index >= 0 && index < labels.size() ? labels.get(index) : "");
        String series = "";
        if (getChartView() != null && getChartView().getData() != null) {
            IDataSet dataSet = getChartView().getData().getDataSetByIndex(highlight.getDataSetIndex());
            if (dataSet != null && dataSet.getLabel() != null) series = dataSet.getLabel();
        }
        seriesView.setText(series);
        // A missing or empty data set label hides the series line so it takes no space.
        seriesView.setVisibility(series.isEmpty() ? GONE : VISIBLE);
        float value = entry.getY();
        // The float is passed in its string form because the formatter methods are called with
        // text.
        String rawValue = String.valueOf(value);
        valueView.setText(valueType == ValueType.PERCENT
                ? UiNumberFormatter.percent(context, rawValue)
                : UiNumberFormatter.money(context, rawValue, currency));
        super.refreshContent(entry, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the popup horizontally on the point and raises it by its full height plus 8 dp.
        // At density 2, a marker 200 px wide and 100 px tall gets the offset (-100, -116).
        return new MPPointF(-(getWidth() / 2f), -getHeight() - dp(8));
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
