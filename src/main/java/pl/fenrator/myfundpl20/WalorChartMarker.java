/*
 * Shows, for the highlighted chart entry, the x label as a date, the data set label and the y
 * value. An operation's portfolio name is appended to the label. Values are formatted as an asset
 * price when no unit is given, otherwise as a plain number followed by the unit. The marker is
 * drawn centred above the touched point.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

public class WalorChartMarker extends MarkerView
{
    private final TextView dateView;
    private final TextView seriesView;
    private final TextView valueView;
    private final List<String> labels;
    private final Context context;
    private final String instrumentType;
    private final String unit;

    /**
     * With no unit, values are formatted as asset prices.
     */
    public WalorChartMarker(Context context, List<String> labels, String instrumentType)
    {
        this(context, labels, instrumentType, null);
    }

    public WalorChartMarker(Context context, List<String> labels, String instrumentType, String unit)
    {
        super(context, R.layout.chart_marker);
        this.context = context;
        this.labels = labels;
        this.instrumentType = instrumentType;
        this.unit = unit;
        dateView = findViewById(R.id.markerDate);
        seriesView = findViewById(R.id.markerSeries);
        valueView = findViewById(R.id.markerValue);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight)
    {
        // X is rounded to an index into labels; an out-of-range index gives an empty date.
        int index = Math.round(e.getX());
        dateView.setText(index >= 0 && index < labels.size() ? labels.get(index) : "");
        String series = "";
        if (getChartView() != null && getChartView().getData() != null) {
            // Combined charts resolve the data set through the highlight; other charts use the
            // highlight's data set index.
            IDataSet dataSet = getChartView().getData() instanceof CombinedData
                    ? ((CombinedData) getChartView().getData()).getDataSetByHighlight(highlight)
                    : getChartView().getData().getDataSetByIndex(highlight.getDataSetIndex());
            if (dataSet != null && dataSet.getLabel() != null) {
                series = dataSet.getLabel();
            }
        }
        // Entries carrying an Operacja append its non-empty portfolio name after a middle dot.
        if (e.getData() instanceof Operacja) {
            String portfolio = ((Operacja) e.getData()).getPortfolioName();
            if (!portfolio.isEmpty()) {
                series += " · " + portfolio;
            }
        }
        seriesView.setText(series);
        seriesView.setVisibility(series.isEmpty() ? GONE : VISIBLE);
        if (unit == null) {
            valueView.setText(UiNumberFormatter.assetPrice(context, String.valueOf(e.getY())));
        } else {
            Object data = e.getData();
            // With a unit, a Number stored as the entry's data is preferred over y, and an empty
            // unit adds no suffix.
            valueView.setText(UiNumberFormatter.number(context,
                    String.valueOf(data instanceof Number ? data : e.getY()))
                    + (unit.isEmpty() ? "" : " " + unit));
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset()
    {
        // Centres the marker horizontally and lifts it by its full height plus 8dp, so it sits
        // above the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight() - dp(8));
    }

    private float dp(int value)
    {
        return value * getResources().getDisplayMetrics().density;
    }
}
