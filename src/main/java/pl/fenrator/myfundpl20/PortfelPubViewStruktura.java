/*
 * Draws a portfolio's asset structure as a pie chart. update turns each Struktura's share into its
 * percentage of the sum of all shares and colors each slice from the item's color string. It then
 * hides the waiting label and turns off the activity's progress indicator. The layout is kept in
 * onCreateView and the Start activity in onViewCreated, and update relies on both.
 */
package pl.fenrator.myfundpl20;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.List;

public class PortfelPubViewStruktura extends Fragment {
    private View v;
    private Start activity;

    public PortfelPubViewStruktura() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.portfel_pub_view_struktura, container, false);
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (Start) getActivity();
    }

    /**
     * portfelId is not read here. Shares are summed first, then each is divided by the sum and
     * scaled to 100, so the slices add up to 100 whatever scale the shares come in. For shares 30
     * and 10 the sum is 40 and the slices are 75 and 25.
     */
    public void update(String portfelId, List<Struktura> struktury) {

        // activity is set only in onViewCreated, so a call made before the view exists skips all
        // chart work.
        if(activity != null) {

            PieChart chart = (PieChart) v.findViewById(R.id.chartStruktura);
            chart.getLegend().setEnabled(true);
            chart.getLegend().setTextColor(Color.WHITE);
            chart.getLegend().setWordWrapEnabled(true);
            chart.setDrawEntryLabels(false);
            chart.setNoDataText("Brak danych dla wykresu");
            float summ = 0;
            chart.setExtraOffsets(20.f, 0.f, 20.f, 0.f);
            chart.setHoleColor(Color.TRANSPARENT);
            chart.setTransparentCircleRadius(30.f);
            chart.setTouchEnabled(false);
            chart.getDescription().setEnabled(false);
            ArrayList<Integer> colors = new ArrayList<Integer>();
            List<PieEntry> pieEntries =
                    new ArrayList<PieEntry>();

            if(struktury.size() > 0) {

                for (int i = 0; i < struktury.size(); i++) {
                    // getUdzial is turned into text and parsed, so a value whose text is not a
                    // number throws NumberFormatException out of update.
                    summ += (Float.parseFloat(struktury.get(i).getUdzial().toString()));
                }

                for (int i = 0; i < struktury.size(); i++) {
                    String typ = struktury.get(i).getTyp();
                    float udzial = ((Float.parseFloat(struktury.get(i).getUdzial().toString())) / summ) * 100;
                    // colors is filled in step with pieEntries, so slice i takes the color of item
                    // i.
                    colors.add(Color.parseColor(struktury.get(i).getColor()));
                    pieEntries.add(new PieEntry(udzial, typ));
                }
                PieDataSet dataSet = new PieDataSet(pieEntries, "");
                dataSet.setColors(colors);
                dataSet.setValueFormatter(new PercentFormatter());
                dataSet.setValueTextSize(12f);
                dataSet.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE);
                dataSet.setValueLinePart1OffsetPercentage(80);
                dataSet.setValueLineColor(Color.WHITE);
                dataSet.setValueTextColor(Color.WHITE);

                PieData data = new PieData(dataSet);
                chart.setData(data);

                chart.invalidate();
            } else {
                // An empty list clears earlier data, so the chart shows its no-data text instead
                // of a stale pie.
                chart.clear();
                chart.invalidate();
            }

            try {
                TextView mTextView = v.findViewById(R.id.wait);
                mTextView.setVisibility(View.GONE);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // This runs outside the activity check, and any exception it throws is printed rather than
        // passed on.
        try {
            activity.setProgressBarIndeterminateVisibility(false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
