/*
 * Fills the chart_marker layout for a highlighted pie slice and places it above the touch point.
 * The shorter constructors pass empty currency and series values to the full one. Each highlight
 * calls refreshContent to rebuild the text before the library draws the marker.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Tooltip shown when selecting a pie chart slice. It shows the slice label,
 * its percentage and, when the entry carries a numeric value, that amount.
 */
public class PortfolioPieChartMarker extends MarkerView {
    /**
     * Holds the slice label, despite its name.
     */
    private final TextView dateView;
    private final TextView seriesView;
    private final TextView valueView;
    private final Context context;
    private final String currency;
    private final String series;

    public PortfolioPieChartMarker(Context context) {
        this(context, "");
    }

    public PortfolioPieChartMarker(Context context, String currency) {
        this(context, currency, "");
    }

    public PortfolioPieChartMarker(Context context, String currency, String series) {
        super(context, R.layout.chart_marker);
        this.context = context;
        this.currency = currency;
        this.series = series;
        dateView = findViewById(R.id.markerDate);
        seriesView = findViewById(R.id.markerSeries);
        valueView = findViewById(R.id.markerValue);
        // Hidden until an entry carries a numeric amount.
        seriesView.setVisibility(android.view.View.GONE);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlightFromTouch) {
        String label = entry instanceof PieEntry ? ((PieEntry) entry).getLabel() : "";
        // A series "S" and label "L" give "S: L"; a null label shows as empty.
        dateView.setText(series.isEmpty() ? (label == null ? "" : label) : series + ": " + (label == null ? "" : label));
        CharSequence percent = UiNumberFormatter.percent(context, String.valueOf(entry.getY()));
        Object data = entry.getData();
        // Only a String or Number that parseApiNumber accepts counts as an amount. In that case
        // the percentage moves to the second line and the amount is shown as money.
        if ((data instanceof String || data instanceof Number)
                && UiNumberFormatter.parseApiNumber(data.toString()) != null) {
            seriesView.setText(percent);
            seriesView.setVisibility(android.view.View.VISIBLE);
            valueView.setText(UiNumberFormatter.money(context, data.toString(), currency));
        } else {
            seriesView.setVisibility(android.view.View.GONE);
            valueView.setText(percent);
        }
        // Lets MarkerView re-measure the layout for the new text.
        super.refreshContent(entry, highlightFromTouch);
    }

    @Override
    public MPPointF getOffset() {
        // Centred horizontally, with its bottom edge 8 dp above the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight() - dp(8));
    }

    private float dp(int value) {
        // At density 2, 8 dp becomes 16 px.
        return value * getResources().getDisplayMetrics().density;
    }
}
