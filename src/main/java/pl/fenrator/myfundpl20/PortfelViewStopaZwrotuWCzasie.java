/*
 * Shows the portfolio's return over time as a line chart for a chosen period, plus two percentage
 * texts: the latest plotted value and the result for that period. onCreateView inflates the layout
 * and keeps it in rootView. onViewCreated stores the hosting Start activity, records the period
 * text's default colors and, when the previous fragment is a PortfelPager, makes it the click
 * listener of the ten period buttons. update reads activity.okresWCzasie to pick the period, so it
 * only draws after onViewCreated has set activity. setButtonColors highlights the button for the
 * same period codes that update uses.
 */
package pl.fenrator.myfundpl20;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PortfelViewStopaZwrotuWCzasie extends Fragment {

    /**
     * Kept from onCreateView so that update and setButtonColors can look up views later;
     * setButtonColors does nothing while it is null.
     */
    private View rootView;
    /**
     * Set in onViewCreated; while it is null, update skips the chart and both texts.
     */
    private Start activity;
    /**
     * Captured before any update recolors the period text, so each update can restore the neutral
     * color before it applies red or green.
     */
    private ColorStateList okresDefaultColors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.portfel_view_stopa_zwrotu_w_czasie, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated  (View view,  Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        activity =  (Start) getActivity();
        okresDefaultColors = ((TextView) rootView.findViewById(R.id.StopaZwrotuOkres_Text)).getTextColors();
        // The buttons are wired only when the previous fragment is a PortfelPager, which then
        // handles every period click; otherwise they keep no listener.
        if(activity.getLastFragment() instanceof PortfelPager) {
            PortfelPager lastPager = (PortfelPager) activity.getLastFragment();
            ((Button) rootView.findViewById(R.id.btS7D)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btS2T)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btS1M)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btS3M)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btS6M)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btS1R)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btSRdD)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btS3R)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btS5R)).setOnClickListener(lastPager);
            ((Button) rootView.findViewById(R.id.btSInf)).setOnClickListener(lastPager);
        }
    }


    /**
     * Of the result strings passed in, only the one matching activity.okresWCzasie is shown, and
     * the chart itself is built from listaWartosciWCzasie.
     */
    public void update(List<WartoscWCzasie> listaWartosciWCzasie, String wynik7D, String wynik2T, String wynik2, String wynik3, String wynik1M, String wynik3M, String wynik6M, String wynikYTD, String wynik1R, String wynik3R, String wynik5R, String wynik3Plus) {

        if(activity != null) {

            Configuration config = activity.getResources().getConfiguration();
            int ScreenOrientation = config.orientation;

                // Sorts the caller's list in place with ComparatorWartoscWCzasie; each row's
                // position then becomes its x value and its label index, so the order decides how
                // the chart reads.
                Collections.sort(listaWartosciWCzasie,new ComparatorWartoscWCzasie());
                activity.setProgressBarIndeterminateVisibility(true);

                LineDataSet dataset;

                LineChart chart = (LineChart) rootView.findViewById(R.id.chartStopaZwrotuWCzasie);

                Legend legend = chart.getLegend();
                legend.setEnabled(false);
                Description description = chart.getDescription();
                description.setEnabled(false);
                chart.setNoDataText("Brak danych dla wykresu");

                int zakres;
                String wynikS;
                float valCount = 0f;

                // Turns the period code 1–10 into a look-back in days (zakres) and the matching
                // result string. For example, code 4 gives 30*3+2 = 92 days. An unknown code falls
                // back to 365 days and "0".
                switch (activity.okresWCzasie) {
                    case 1: //"7D";
                        zakres = 7;
                        wynikS = wynik7D;
                        break;
                    case 2: //"2T"
                        zakres = 7*2;
                        wynikS = wynik2T;
                        break;
                    case 3: //"1M";
                        zakres = 30;
                        wynikS = wynik1M;
                        break;
                    case 4: //"3M";
                        zakres = 30*3+2;
                        wynikS = wynik3M;
                        break;
                    case 5: //"6M";
                        zakres = 30*6+2;
                        wynikS = wynik6M;
                        break;
                    case 6: //"1R";
                        zakres = 365;
                        wynikS = wynik1R;
                        break;
                    case 7: //"RdD"
                        Calendar calendar = Calendar.getInstance();
                        // Year to date: the look-back equals the day of the year, for example 41
                        // on 10 February.
                        zakres =  calendar.get(Calendar.DAY_OF_YEAR);
                        wynikS = wynikYTD;
                        break;
                    case 8: //"3R";
                        zakres = 365*3;
                        wynikS = wynik3R;
                        break;
                    case 9: //"5R";
                        zakres = 365*5;
                        wynikS = wynik5R;
                        break;
                    case 10: //"Inf";
                        // A 40000-day look-back takes in the whole history, and "-" makes the
                        // period text show the last plotted value instead.
                        zakres =  40000;
                        wynikS = "-";
                        break;
                    default:
                        zakres = 365;
                        wynikS = "0";
                }

                final ArrayList<String> labels = new ArrayList<>();
                ArrayList<Entry> yData = new ArrayList<>();
                Date dateMin = new Date();

                Calendar cal = Calendar.getInstance();
                cal.setTime(dateMin);
                // dateMin is now minus zakres days; only rows dated after it become chart entries.
                cal.add(Calendar.DATE, (Integer.valueOf(zakres) * -1));
                dateMin = cal.getTime();
                Log.i("minDate ", dateMin.toString());

                float xOD = 0f;

                //krok pomijania punktow dla dlugich zakresow
                float kroczek = 1f;
                 // Points are thinned only when the range exceeds 300 days and the list has more
                 // than 300 rows. The step is ceil(min(rows, days) / 300). For example, 3R (1095
                 // days) with 800 rows gives ceil(800/300) = 3, and with 2000 rows gives
                 // ceil(1095/300) = 4.
                 if (zakres > 300) {
                     if (listaWartosciWCzasie.size()>300) {
                         if (listaWartosciWCzasie.size() < zakres) {
                             kroczek = (float) Math.ceil((float) listaWartosciWCzasie.size() / 300f);
                         } else {
                             kroczek = (float) Math.ceil((float) zakres / 300f);
                         }
                     }
                 }

                if (listaWartosciWCzasie.size() > 0) {
                    float wartoscMax = 0;

                    // Counts every row, plotted or not, so an entry's x equals its row index and
                    // matches its position in labels.
                    int licznikRow = 0;
                    for (int i = 0; i < listaWartosciWCzasie.size(); i++) {
                        String date = listaWartosciWCzasie.get(i).getData();
                        // The first and last rows are always considered; other rows only once the
                        // index reaches xOD. xOD grows by kroczek for every considered row,
                        // including rows older than dateMin.
                        if (i == 0 || i == listaWartosciWCzasie.size() - 1 || i >= xOD) {
                            // valCount ends as the value of the last considered row dated after
                            // dateMin, or stays 0 if there is none. A non-numeric getWartosc
                            // throws NumberFormatException, which is not caught here.
                            if (listaWartosciWCzasie.get(i).getDataTime().after(dateMin)) {
                                valCount = Float.parseFloat(listaWartosciWCzasie.get(i).getWartosc());
                                yData.add(new Entry(licznikRow, valCount));
                            } else {
                                wartoscMax = Float.parseFloat(listaWartosciWCzasie.get(i).getWartosc());
                            }
                            xOD += kroczek;
                        }
                        // A label is added for every row, skipped ones included; otherwise the
                        // formatter's index lookup would shift.
                        labels.add(date);
                        licznikRow++;
                    }

                    dataset = new LineDataSet(yData, "Stopa zwrotu w czasie");

                    dataset.setColor(Color.parseColor("#5CBBFF"));
                    dataset.setDrawCircles(false);
                    dataset.setDrawValues(false);
                    dataset.setLineWidth(1.5f);

                    // Turns an x value back into its row's date string by rounding it to the
                    // nearest index; an index outside labels gives an empty label.
                    ValueFormatter formatter = new ValueFormatter() {
                        @Override
                        public String getAxisLabel(float value, AxisBase axis) {
                            String label = "";
                            try {
                                label = labels.get(Math.round(value));
                            } catch (Exception e) {

                            }
                            return label;
                        }
                    };

                    XAxis xAxis = chart.getXAxis();
                    xAxis.setGranularity(1f); // minimum axis-step (interval) is 1
                    xAxis.setValueFormatter(formatter);
                    xAxis.setTextColor(Color.WHITE);
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setLabelRotationAngle(-45f);

                    // Forces exactly 10 evenly spaced x labels whatever the number of points.
                    xAxis.setLabelCount(10, true);

                    YAxis yAxisL = chart.getAxisLeft();
                    yAxisL.setTextColor(Color.WHITE);
                    YAxis yAxisR = chart.getAxisRight();
                    yAxisR.setTextColor(Color.WHITE);

                    LineData lineData = new LineData(dataset);
                    chart.setData(lineData);
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                } else {
                    // With an empty list the chart is cleared so its no-data text shows, and
                    // valCount stays 0.
                    chart.clear();
                    chart.invalidate();
                }

                float wynikOkresT;
                // For "-" (the Inf period) or "-100.00", the period result falls back to the last
                // plotted value. Otherwise the string is parsed, and a parse failure gives 0. The
                // result is formatted with the default locale, with grouping and two decimals; for
                // example "12.5" becomes "12.50 %".
                if(wynikS.equals("-") || wynikS.equals("-100.00")) {
                    wynikOkresT = valCount;
                    wynikS = String.format("%,.2f", wynikOkresT) + " %";
                } else {
                    try {
                        wynikOkresT = Float.valueOf(wynikS);
                    } catch (Exception e) {
                        e.printStackTrace();
                        wynikOkresT = 0f;
                    }
                    wynikS = String.format("%,.2f", wynikOkresT) + " %";
                }

                float wynikOkres = valCount;

                TextView StopaZwrotuAll_Text = (TextView) rootView.findViewById(R.id.StopaZwrotuAll_Text);
                StopaZwrotuAll_Text.setText(String.format("%,.2f", valCount) + " %");
                // Red when negative, except exactly -100, and green when positive; zero or -100
                // leaves the text's current color unchanged.
                if (wynikOkres < 0 && wynikOkres != -100f) {
                    StopaZwrotuAll_Text.setTextColor(activity.getResources().getColor(R.color.red));
                }
                if (wynikOkres > 0) {
                    StopaZwrotuAll_Text.setTextColor(activity.getResources().getColor(R.color.green));
                }

                TextView StopaZwrotuOkres_Text = (TextView) rootView.findViewById(R.id.StopaZwrotuOkres_Text);
                StopaZwrotuOkres_Text.setText(wynikS);
                // Resets to the captured defaults first, so a red or green from an earlier update
                // doesn't stay when the new value is zero or -100.
                if (okresDefaultColors != null) {
                    StopaZwrotuOkres_Text.setTextColor(okresDefaultColors);
                }
                if (wynikOkresT < 0 && wynikOkresT != -100) {
                    StopaZwrotuOkres_Text.setTextColor(activity.getResources().getColor(R.color.red));
                }
                if (wynikOkresT > 0) {
                    StopaZwrotuOkres_Text.setTextColor(activity.getResources().getColor(R.color.green));
                }

                try {
                    // Hides the waiting placeholder once data has been drawn.
                    TextView wait = (TextView) rootView.findViewById(R.id.wait);
                    wait.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // Turns the progress indicator off on every call; any exception here, including one with
        // activity unset, is only printed.
        try {

            activity.setProgressBarIndeterminateVisibility(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First sets all ten buttons to buttonshape, then marks only the button for code 1–10 with
     * buttonshape_sel; any other code leaves none marked. The codes match the switch in update.
     */
    public  void setButtonColors(int typWykresu){
        if(rootView!=null) {
            ((Button) rootView.findViewById(R.id.btS7D)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btS2T)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btS1M)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btS3M)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btS6M)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btS1R)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btSRdD)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btS3R)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btS5R)).setBackgroundResource(R.drawable.buttonshape);
            ((Button) rootView.findViewById(R.id.btSInf)).setBackgroundResource(R.drawable.buttonshape);
            switch (typWykresu) {
                case 1: //"7D";
                    ((Button) rootView.findViewById(R.id.btS7D)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 2: //"2T"
                    ((Button) rootView.findViewById(R.id.btS2T)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 3: //"1M";
                    ((Button) rootView.findViewById(R.id.btS1M)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 4: //"3M";
                    ((Button) rootView.findViewById(R.id.btS3M)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 5: //"6M";
                    ((Button) rootView.findViewById(R.id.btS6M)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 6: //"1R";
                    ((Button) rootView.findViewById(R.id.btS1R)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 7: //"RdD"
                    ((Button) rootView.findViewById(R.id.btSRdD)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 8: //"3R";
                    ((Button) rootView.findViewById(R.id.btS3R)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 9: //"5R";
                    ((Button) rootView.findViewById(R.id.btS5R)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                case 10: //"Inf";
                    ((Button) rootView.findViewById(R.id.btSInf)).setBackgroundResource(R.drawable.buttonshape_sel);
                    break;
                default:
                    break;
            }
        }
    }
}
