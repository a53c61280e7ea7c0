/*
 * Shows the portfolio's structure in two charts: a pie chart of shares by type, scaled to
 * percentages of their total, and a horizontal bar chart of holdings that keeps at most the last
 * 24 entries of topWalory. onCreateView keeps the inflated layout in rootView and onViewCreated
 * stores the hosting Start activity. update fills both charts only when activity is set, hides the
 * waiting text and then turns off the progress indicator. Each Struktura supplies a label through
 * getTyp, a share whose toString must parse as a float, and a color string for Color.parseColor.
 */
package pl.fenrator.myfundpl20;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class PortfelViewStruktura extends Fragment {

    /**
     * Kept from onCreateView so that update can find the charts and texts.
     */
    private View rootView;
    /**
     * Set in onViewCreated; while it is null, update draws nothing.
     */
    private Start activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.portfel_view_struktura, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated  (View view,  Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        activity =  (Start) getActivity();
    }

         public void update( String udzial, List<Struktura> udzialyPie, List<Struktura> topWalory) {

        if (activity != null) {

            //Pie Chart - Dane
            String typ;
            float udz;

            PieChart chartPie = (PieChart) rootView.findViewById(R.id.chartStruktura);

            Legend legend = chartPie.getLegend();
            legend.setEnabled(true);
            legend.setTextColor(Color.WHITE);
            legend.setWordWrapEnabled(true);

           // Slice labels are off; slice names appear only in the legend, and percentage values
           // are drawn outside the slices.
           chartPie.setDrawEntryLabels(false);
            Description description = chartPie.getDescription();
            chartPie.setNoDataText("Brak danych dla wykresu");
            chartPie.setExtraOffsets(20.f, 0f, 20.f, 0f);

            chartPie.setHoleColor(Color.TRANSPARENT);
            chartPie.setTransparentCircleRadius(30f);
            chartPie.setTouchEnabled(false);
            description.setEnabled(false);

            ArrayList<Integer> pieCol = new ArrayList<>();
            List<PieEntry> yData = new ArrayList<>();
            PieDataSet dataSetPieChart;
            if (udzialyPie.size() > 0) {
                // First pass sums all shares; the second divides each by that sum. For example,
                // shares 30 and 10 give SUM 40, so the slices are 75 and 25. If every share is 0,
                // each slice value is 0/0, which is NaN.
                float SUM = 0;

                for (int k = 0; k < udzialyPie.size(); k++) {
                    udz = Float.parseFloat(udzialyPie.get(k).getUdzial().toString());
                    SUM += udz;
                }

                for (int j = 0; j < udzialyPie.size(); j++) {
                    typ = udzialyPie.get(j).getTyp();
                    udz = Float.parseFloat(udzialyPie.get(j).getUdzial().toString());
                    float udzP = udz / SUM * 100;
                    // Color.parseColor throws IllegalArgumentException on a color string it can't
                    // parse, and nothing here catches it.
                    pieCol.add(Color.parseColor(udzialyPie.get(j).getColor()));
                    yData.add(new PieEntry(udzP, typ));
                }

                dataSetPieChart = new PieDataSet(yData, "");
                dataSetPieChart.setColors(pieCol);
                // The values are already scaled to 0–100, so the formatter only adds the percent
                // sign.
                dataSetPieChart.setValueFormatter(new PercentFormatter());

                dataSetPieChart.setValueTextSize(12f);
                dataSetPieChart.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                dataSetPieChart.setValueLinePart1OffsetPercentage(80f);
                dataSetPieChart.setValueLineColor(Color.WHITE);
                dataSetPieChart.setValueTextColor(Color.WHITE);

                PieData pieData = new PieData(dataSetPieChart);
                chartPie.setData(pieData);
                chartPie.invalidate();
            } else {
                chartPie.clear();
                chartPie.invalidate();
            }

            //Bar Chart - Dane
            final ArrayList<String> labels = new ArrayList<>();
            TextView topWalorTitle = (TextView) rootView.findViewById(R.id.topWalory);
            HorizontalBarChart chart = (HorizontalBarChart) rootView.findViewById(R.id.chartStrukturaWalory);
            ViewGroup.LayoutParams params = chart.getLayoutParams();

            // The chart height grows with the number of holdings: 200 + 35 per item, for example
            // 10 items give 550. From 24 items on, it is fixed at 1075 and the title reads "TOP
            // 24".
            if(topWalory.size() >= 24){
                params.height = 1075;
                topWalorTitle.setText("TOP 24");
            } else {
                params.height = 200 + (topWalory.size() * 35);
                topWalorTitle.setText("TOP "+topWalory.size());
            }


            Legend legend2 = chart.getLegend();
            legend2.setEnabled(false);
            chart.setLayoutParams(params);
            legend2.setTextColor(Color.WHITE);
            chart.setNoDataText("Brak danych dla wykresu");
            chart.setExtraOffsets(20.f, 0f, 20.f, 0f);
            Description description2 = chart.getDescription();
            chart.setTouchEnabled(false);
            description2.setEnabled(false);
            ArrayList<Integer> barCol = new ArrayList<>();
            List<BarEntry> yData2 = new ArrayList<>();
            BarDataSet dataSetStackedBarChart;

            if (topWalory.size() > 0) {
                int licz = 0;
             for (int k = 0; k < topWalory.size(); k++) {
                   // Keeps only the last 24 entries; for example, 30 holdings keep k = 6..29. licz
                   // numbers the kept bars from 0 so each bar's x matches its index in labels.
                   if(topWalory.size()-k<=24) {
                        typ = topWalory.get(k).getTyp();

                       // Bar values are the raw shares, not rescaled like the pie slices.
                       udz = Float.parseFloat(topWalory.get(k).getUdzial().toString());
                       barCol.add(Color.parseColor(topWalory.get(k).getColor()));
                       yData2.add(new BarEntry(licz, udz));
                       labels.add(typ);

                       Log.i("BarValues ", "udzial:" + udz + " typ:" + typ);
                       licz++;
                   }
                }

                dataSetStackedBarChart = new BarDataSet(yData2, "");
                dataSetStackedBarChart.setColors(barCol);
                dataSetStackedBarChart.setValueFormatter(new PercentFormatter());

                dataSetStackedBarChart.setValueTextSize(12f);
                dataSetStackedBarChart.setValueTextColor(Color.WHITE);

                ValueFormatter formatter = new ValueFormatter() {
                    @Override
                    public String getAxisLabel(float value, AxisBase axis) {
                        String label = "";
                        try {
                            label = labels.get(Math.round(value));
                            // Names longer than 30 characters become the first 15, "...", and the
                            // last 12, so any shortened label is exactly 30 characters long.
                            if (label.length() > 30)
                                label = label.substring(0, 15) + "..." + label.substring(label.length() - 12);

                        } catch (Exception e) {
                            label = "";
                        }
                        return label;
                    }
                };

                XAxis xAxis = chart.getXAxis();
                xAxis.setValueFormatter(formatter);
                xAxis.setDrawGridLines(false);
                xAxis.setTextColor(Color.WHITE);
                Log.i("BarValues 2", " " + yData2.size());
                // The forced label count is tied to the number of bars, and the labels are
                // centered.
                xAxis.setLabelCount(yData2.size()+1, true);
                xAxis.setCenterAxisLabels(true);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setTextSize(9f);

                YAxis yAxisL = chart.getAxisLeft();
                yAxisL.setTextColor(Color.WHITE);
                // Both value axes start at 0, so every bar is drawn from zero.
                yAxisL.setAxisMinimum(0f);
                YAxis yAxisR = chart.getAxisRight();
                yAxisR.setTextColor(Color.WHITE);
                yAxisR.setAxisMinimum(0f);


                BarData data = new BarData(dataSetStackedBarChart);
                data.setValueTextSize(9f);
                chart.setData(data);
                chart.invalidate();
            } else {
                chart.clear();
                chart.invalidate();
            }

            try {                                                    /////// ukrywa napis wait jak juz ma dane
                TextView wait = (TextView) rootView.findViewById(R.id.wait);
                wait.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Turns off the progress indicator even when activity is null; any exception that causes
        // is only printed.
        try {
            activity.setProgressBarIndeterminateVisibility(false);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
