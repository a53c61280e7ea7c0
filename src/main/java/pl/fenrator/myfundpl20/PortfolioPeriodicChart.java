/*
 * Static helpers for the periodic bar charts. bucket maps a date to a period key, and dataSet
 * colours each bar by the sign of its value. render sizes the bars, groups them when needed and
 * sets axis label formatters and a marker on a BarChart; applyStyle sets the shared look. render
 * calls applyStyle first, and the x-axis formatter and the marker map an x value back to a label
 * index using the same group width.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PortfolioPeriodicChart {
    public static final String[] CHART_TYPES = new String[]{"Narastający", "Okresowy"};
    /**
     * The order of these entries matches bucket's aggregation codes 0, 1 and 2.
     */
    public static final String[] AGGREGATIONS = new String[]{"Miesięczna", "Kwartalna", "Roczna"};

    private PortfolioPeriodicChart() {
    }

    /**
     * 0 gives "yyyy-MM", 1 gives a quarter key such as "YYYY/Q2" for a May date (month index 4,
     * and 4/3+1 = 2), and any other value gives the year alone.
     */
    public static String bucket(Date date, int aggregation) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Locale.US keeps ASCII digits whatever the device locale.
        if (aggregation == 0) return new SimpleDateFormat("yyyy-MM", Locale.US).format(date);
        if (aggregation == 1) {
            return String.format(Locale.US, "%04d/Q%d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) / 3 + 1);
        }
        return new SimpleDateFormat("yyyy", Locale.US).format(date);
    }

    public static BarDataSet dataSet(Context context, List<BarEntry> entries,
                                     String label, int positiveColor) {
        BarDataSet dataSet = new BarDataSet(entries, label);
        int negativeColor = ContextCompat.getColor(context, R.color.red);
        int[] colors = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            // A negative value draws red; zero and positive values use positiveColor.
            colors[i] = entries.get(i).getY() < 0f ? negativeColor : positiveColor;
        }
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);
        return dataSet;
    }

    public static void render(BarChart chart, Context context, BarData data,
                              List<String> labels, boolean percent, String currency,
                              boolean grouped) {
        applyStyle(chart, context);
        for (IBarDataSet set : data.getDataSets()) set.setDrawValues(false);
        float groupWidth = 1f;
        if (grouped) {
            // With 3 data sets, 0.82/3 - 0.02 = 0.253, so each group is 3 × (0.253 + 0.02) + 0.18
            // = 1.0 wide. From 10 sets on, the 0.08 floor applies and groups grow wider than 1.
            data.setBarWidth(Math.max(0.08f, 0.82f / Math.max(1, data.getDataSetCount()) - 0.02f));
        } else {
            data.setBarWidth(0.68f);
        }
        chart.setData(data);
        if (grouped) {
            // groupBars works on the chart's data, so it must follow setData; it lays group k out
            // from x = k × groupWidth.
            chart.groupBars(0f, 0.18f, 0.02f);
            groupWidth = data.getGroupWidth(0.18f, 0.02f);
            chart.getXAxis().setAxisMinimum(0f);
            chart.getXAxis().setAxisMaximum(labels.size() * groupWidth);
        } else {
            // A zero-based axis splits the first bar while keeping it centred on 0.
            chart.getXAxis().setAxisMinimum(-0.5f);
            // Bar i sits at x = i; with no labels the range still spans from -0.5 to 0.5.
            chart.getXAxis().setAxisMaximum(Math.max(0.5f, labels.size() - 0.5f));
        }
        float markerGroupWidth = groupWidth;
        chart.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Group k covers the range from k × width to (k+1) × width, so flooring gives its
                // index, and the 0.01 floor avoids dividing by zero. Single bars round to the
                // nearest x. Out-of-range indexes get an empty label.
                int index = grouped
                        ? (int) Math.floor(value / Math.max(0.01f, markerGroupWidth))
                        : Math.round(value);
                return index >= 0 && index < labels.size() ? labels.get(index) : "";
            }
        });
        // Asks for up to 6 labels without forcing that count.
        chart.getXAxis().setLabelCount(Math.min(labels.size(), 6), false);
        chart.getLegend().setEnabled(false);
        chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return (percent
                        ? UiNumberFormatter.percent(context, String.valueOf(value))
                        : UiNumberFormatter.money(context, String.valueOf(value), currency)).toString();
            }
        });
        DividendChartMarker marker = new DividendChartMarker(
                context, labels, currency, percent, false, grouped, markerGroupWidth);
        marker.setChartView(chart);
        chart.setMarker(marker);
        chart.setDrawMarkers(true);
        // Clears any highlight left over from earlier data before the redraw.
        chart.highlightValues(null);
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    static void applyStyle(BarChart chart, Context context) {
        int tick = ContextCompat.getColor(context, R.color.neutral_800);
        int line = ContextCompat.getColor(context, R.color.neutral_600);
        chart.getDescription().setEnabled(false);
        chart.setNoDataText(AppLanguage.get(R.string.text_f37526cb7bd8));
        chart.setNoDataTextColor(tick);
        chart.setBackgroundColor(Color.TRANSPARENT);
        chart.setDrawGridBackground(false);
        // Only horizontal zoom and drag are allowed.
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(true);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setPinchZoom(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setExtraOffsets(4f, 8f, 8f, 4f);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(tick);
        xAxis.setGridColor(line);
        xAxis.setAxisLineColor(line);
        xAxis.setGranularity(1f);
        xAxis.setTextSize(ListFontScale.scaleChartText(context, 12f));
        xAxis.setLabelRotationAngle(-45f);
        xAxis.setAvoidFirstLastClipping(true);
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setTextColor(tick);
        yAxis.setGridColor(line);
        yAxis.setAxisLineColor(line);
        yAxis.setDrawZeroLine(true);
        yAxis.setZeroLineColor(line);
        yAxis.setTextSize(ListFontScale.scaleChartText(context, 12f));
        chart.getAxisRight().setEnabled(false);
        Legend legend = chart.getLegend();
        legend.setTextColor(tick);
        legend.setWordWrapEnabled(true);
        legend.setTextSize(ListFontScale.scaleChartText(context, 10f));
    }
}
