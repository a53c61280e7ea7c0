/*
 * Draws a bar chart of dividend payments for one portfolio, with spinners that choose the time
 * bucket (month, quarter or year), the chart type and an optional single asset. The host calls
 * update() with dividend events, portfolio-value and contribution samples and a yearly summary.
 * update() copies and sorts the data, refreshes the summary and the asset spinner, then calls
 * render(). render() filters events, sums them into bucket keys and hands the totals to one of
 * three renderers, each of which ends in finishChart(). Every spinner choice is stored in
 * SharedPreferences under a key prefix plus a per-portfolio scope, so each portfolio remembers its
 * own settings.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PortfelViewDywidendyWCzasie extends Fragment {

  /**
   * All three keys below are prefixes: preferenceScope() is appended, so a portfolio with id "17"
   * stores its period under "period:17".
   */
  private static final String PREFERENCES = "portfolio_dividend_chart_preferences";
  private static final String PERIOD_KEY = "period:";
  private static final String CHART_TYPE_KEY = "chart_type:";
  private static final String ASSET_KEY = "asset:";

  /**
   * The array position is the value of period: 0 is monthly, 1 quarterly and 2 yearly. bucket()
   * and renderByPeriod() branch on these numbers, so the order must not change.
   */
  private static final String[] PERIOD_LABELS = {"Miesiąc", "Kwartał", "Rok"};
  /**
   * The array position is the value of chartType. Types 0 and 8 draw stacked bars per asset, 1
   * groups bars by year, and 2 to 7 draw one series. Types 3 and 5 and above are shown in percent.
   */
  private static final String[] TYPE_LABELS = {
      "W rozbiciu na walory",
      "W rozbiciu na okres",
      "Suma wypłaconych dywidend",
      "Zmiana w sumie wypłaconych dywidend",
      "Skumulowana suma wypłaconych dywidend",
      "Dywidendy do średniej wartości portfela",
      "Dywidendy do średniej wartości wkładu własnego",
      "Dywidendy do wartości portfela z początku okresu",
      "Osobista stopa dywidendy per walor (YoC)"
  };

  /**
   * Series take colors by index modulo 12, so a thirteenth ticker or year reuses the first color.
   */
  private static final int[] SERIES_COLORS = new int[] {
      Color.rgb(40, 126, 0),
      Color.rgb(3, 0, 212),
      Color.rgb(211, 146, 6),
      Color.rgb(255, 93, 87),
      Color.rgb(0, 150, 136),
      Color.rgb(123, 31, 162),
      Color.rgb(2, 119, 189),
      Color.rgb(239, 108, 0),
      Color.rgb(67, 160, 71),
      Color.rgb(94, 53, 177),
      Color.rgb(0, 137, 123),
      Color.rgb(198, 40, 40)
  };

  /**
   * This empty-string sentinel means no asset filter. It is always the first entry of the asset
   * spinner.
   */
  private static final String ALL_ASSETS = "";

  private View root;
  private BarChart chart;
  private TextView chartLabel;
  /**
   * Kept sorted by date after update(), which also fixes the order in which renderByAsset() first
   * meets each ticker.
   */
  private List<DividendEvent> events = new ArrayList<>();
  private List<WartoscWCzasie> portfolioValues = new ArrayList<>();
  private List<WartoscWCzasie> contributions = new ArrayList<>();
  private String currency = "";
  private int summaryYear;
  /**
   * Both stay NaN until update() supplies them, and renderYearSummary() hides the summary while
   * either one is NaN.
   */
  private double paidThisYear = Double.NaN;
  private double estimatedThisYear = Double.NaN;
  /**
   * The defaults pick yearly buckets and chart type 2. restoreSettings() overwrites them before
   * the spinners are built.
   */
  private int period = 2;
  private int chartType = 2;
  private String selectedTicker = ALL_ASSETS;
  /**
   * Set by update(), so that onViewCreated() can build the asset spinner when data arrived before
   * the view existed.
   */
  private boolean portfolioDataReceived;
  /**
   * Parallel to the asset spinner positions: index 0 is ALL_ASSETS, followed by the tickers in
   * case-insensitive order.
   */
  private final List<String> assetTickers = new ArrayList<>();

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // root is kept so renderYearSummary() and rebuildAssetSpinner() can find their views. While it
    // is null, both return without doing anything.
    root = inflater.inflate(R.layout.portfel_view_dywidendy_w_czasie, container, false);
    return root;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    PortfolioChartLayout.configure(view);
    chart = view.findViewById(R.id.chartDywidendyWCzasie);
    chartLabel = view.findViewById(R.id.dividendChartLabel);
    // restoreSettings() must run before the spinners are set up, so that they open on the stored
    // positions rather than the defaults.
    renderYearSummary();
    restoreSettings();

    // Each selection stores the new index under the scoped key and redraws the chart with it.
    setupSpinner(view.findViewById(R.id.dividendPeriodSpinner), PERIOD_LABELS, period, selected -> {
      period = selected;
      saveInt(PERIOD_KEY, selected);
      render();
    });

    setupSpinner(view.findViewById(R.id.dividendChartTypeSpinner), TYPE_LABELS, chartType, selected -> {
      chartType = selected;
      saveInt(CHART_TYPE_KEY, selected);
      render();
    });
    // Without data there are no tickers to list, so update() builds the asset spinner later.
    if (portfolioDataReceived) {
      rebuildAssetSpinner();
    }

    // Styling comes before the first render so the axes and legend are configured when data is
    // set.
    applyChartStyle();
    render();
  }

  private void setupSpinner(Spinner spinner, String[] labels, int selected, SelectionHandler handler) {
    ArrayAdapter<CharSequence> adapter = new InputArrayAdapter<>(
        requireContext(),
        R.layout.chart_period_spinner_item,
        AppStrings.labels(labels));
    adapter.setDropDownViewResource(R.layout.chart_period_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // The selection is set before the listener is attached.
    spinner.setSelection(selected, false);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position equals the index into labels, so the handler receives a period or
        // chart-type index directly.
        handler.selected(position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * update() may run before the view exists. Then the summary and spinner methods return because
   * root is null, render() returns because chart is null, and onViewCreated() draws from the
   * stored fields. Null lists become empty lists and a null currency becomes an empty string.
   */
  public void update(
      List<DividendEvent> events,
      List<WartoscWCzasie> portfolioValues,
      List<WartoscWCzasie> contributions,
      String currency,
      int summaryYear,
      double paidThisYear,
      double estimatedThisYear) {
    this.events = events == null ? new ArrayList<>() : new ArrayList<>(events);
    this.portfolioDataReceived = true;
    // Events are sorted by date here, so later code can rely on date order.
    Collections.sort(this.events, Comparator.comparing(DividendEvent::getDate));
    this.portfolioValues = portfolioValues == null ? new ArrayList<>() : new ArrayList<>(portfolioValues);
    this.contributions = contributions == null ? new ArrayList<>() : new ArrayList<>(contributions);
    this.currency = currency == null ? "" : currency;
    this.summaryYear = summaryYear;
    this.paidThisYear = paidThisYear;
    this.estimatedThisYear = estimatedThisYear;
    renderYearSummary();
    rebuildAssetSpinner();
    render();
  }

  /**
   * Hides the summary block when the year is not positive or either amount is NaN. Otherwise it
   * shows both amounts, each formatted as money from String.valueOf of the double.
   */
  private void renderYearSummary() {
    if (root == null) {
      return;
    }
    View summary = root.findViewById(R.id.dividendYearSummary);
    if (summaryYear <= 0 || Double.isNaN(paidThisYear) || Double.isNaN(estimatedThisYear)) {
      summary.setVisibility(View.GONE);
      return;
    }
    summary.setVisibility(View.VISIBLE);
    ((TextView) root.findViewById(R.id.dividendYearSummaryTitle))
        .setText(AppLanguage.get(R.string.text_7fc50df3a864) + summaryYear + " roku");
    ((TextView) root.findViewById(R.id.dividendYearPaid)).setText(
        UiNumberFormatter.money(requireContext(), String.valueOf(paidThisYear), currency));
    ((TextView) root.findViewById(R.id.dividendYearEstimated)).setText(
        UiNumberFormatter.money(requireContext(), String.valueOf(estimatedThisYear), currency));
  }

  /**
   * Rebuilds the asset spinner from the tickers in events. It keeps the stored selection if that
   * ticker is still present and falls back to "all" if it is not.
   */
  private void rebuildAssetSpinner() {
    if (root == null) {
      return;
    }
    Spinner spinner = root.findViewById(R.id.dividendAssetSpinner);
    // With this case-insensitive TreeMap, tickers that differ only in letter case share one entry.
    // The first-seen key is kept and the name put last wins.
    Map<String, String> assets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (DividendEvent event : events) {
      assets.put(event.getTicker(), event.getName());
    }
    // The position stays 0 when the stored ticker is not found among the current events.
    int selectedPosition = 0;
    List<CharSequence> labels = new ArrayList<>();
    assetTickers.clear();
    labels.add(AppLanguage.get(R.string.text_283235dec6e5));
    assetTickers.add(ALL_ASSETS);
    for (Map.Entry<String, String> asset : assets.entrySet()) {
      assetTickers.add(asset.getKey());
      labels.add(asset.getValue());
      if (asset.getKey().equals(selectedTicker)) {
        selectedPosition = assetTickers.size() - 1;
      }
    }
    // A stored ticker that is no longer present is reset to "all" and saved, so render() does not
    // filter on a missing asset.
    if (selectedPosition == 0 && !ALL_ASSETS.equals(selectedTicker)) {
      selectedTicker = ALL_ASSETS;
      saveString(ASSET_KEY, selectedTicker);
    }
    ArrayAdapter<CharSequence> adapter = new InputArrayAdapter<>(
        requireContext(),
        R.layout.chart_period_spinner_item,
        labels);
    adapter.setDropDownViewResource(R.layout.chart_period_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setSelection(selectedPosition, false);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The bounds check falls back to "all" if the position is outside the ticker list.
        selectedTicker = position < assetTickers.size() ? assetTickers.get(position) : ALL_ASSETS;
        saveString(ASSET_KEY, selectedTicker);
        render();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Stored indices outside the label arrays fall back to 2; for example, a stored chart type of 9
   * is outside the 9 labels. The ticker is not checked here, because rebuildAssetSpinner() resets
   * it once the events are known.
   */
  private void restoreSettings() {
    SharedPreferences preferences = requireContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String scope = preferenceScope();
    period = validIndex(preferences.getInt(PERIOD_KEY + scope, 2), PERIOD_LABELS.length, 2);
    chartType = validIndex(preferences.getInt(CHART_TYPE_KEY + scope, 2), TYPE_LABELS.length, 2);
    selectedTicker = preferences.getString(ASSET_KEY + scope, ALL_ASSETS);
  }

  private void saveInt(String key, int value) {
    requireContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putInt(key + preferenceScope(), value)
        .apply();
  }

  private void saveString(String key, String value) {
    requireContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(key + preferenceScope(), value)
        .apply();
  }

  /**
   * Arguments are taken from the parent fragment first, and from this fragment only when the
   * parent has none. The portfolio id wins over the name, and "default" is used when neither is
   * present. If the parent has arguments without either value, this fragment's own arguments are
   * not consulted.
   */
  @NonNull
  private String preferenceScope() {
    Fragment parent = getParentFragment();
    Bundle args = parent == null ? null : parent.getArguments();
    if (args == null) {
      args = getArguments();
    }
    if (args == null) {
      return "default";
    }
    String portfolioId = args.getString(Start.CUR_PAGE_PORTFELID, "");
    if (!portfolioId.isEmpty()) {
      return portfolioId;
    }
    String portfolioName = args.getString(Start.CUR_PAGE_PORTFEL, "");
    return portfolioName.isEmpty() ? "default" : portfolioName;
  }

  /**
   * Filters events by the selected asset. Chart type 8 also drops events without a yoc value. The
   * remaining events are summed per bucket and sent to the renderer for the current chart type.
   */
  private void render() {
    if (chart == null) {
      return;
    }
    List<DividendEvent> visibleEvents = new ArrayList<>();
    for (DividendEvent event : events) {
      if (!ALL_ASSETS.equals(selectedTicker) && !selectedTicker.equals(event.getTicker())) {
        continue;
      }
      if (chartType == 8 && event.getYoc() == null) {
        continue;
      }
      visibleEvents.add(event);
    }
    // The keys come from a TreeMap, and "2023-04", "2023/Q2" and "2023" all start with a
    // four-digit year, so string order is also time order.
    Map<String, Float> totals = aggregate(visibleEvents, chartType == 8);
    // With nothing to show, the old data is cleared and only the label is updated.
    if (totals.isEmpty()) {
      chart.clear();
      chartLabel.setText(AppLanguage.get(R.string.text_30fb3c97dca6) + currency + "]");
      chart.invalidate();
      return;
    }
    if (chartType == 0 || chartType == 8) {
      renderByAsset(visibleEvents, totals, chartType == 8);
    } else if (chartType == 1) {
      renderByPeriod(totals);
    } else {
      renderSingleSeries(totals);
    }
  }

  /**
   * Sums event values per bucket key. When useYoc is set, events with a yoc value add that value
   * instead of their amount.
   */
  private Map<String, Float> aggregate(List<DividendEvent> visibleEvents, boolean useYoc) {
    Map<String, Float> totals = new TreeMap<>();
    for (DividendEvent event : visibleEvents) {
      String key = bucket(event.getDateValue());
      float value = useYoc && event.getYoc() != null ? event.getYoc().floatValue() : event.getValue();
      totals.put(key, value(totals, key) + value);
    }
    return totals;
  }

  /**
   * Draws one bar per bucket, stacked with one slice per ticker. Tickers follow their first
   * appearance in the date-sorted events. For example, with tickers A and B and buckets 2022 and
   * 2023, where A paid only in 2023, the 2022 bar has the values [0, B's 2022 total].
   */
  private void renderByAsset(List<DividendEvent> visibleEvents, Map<String, Float> totals, boolean useYoc) {
    List<String> buckets = new ArrayList<>(totals.keySet());
    Map<String, Map<String, Float>> byTicker = new LinkedHashMap<>();
    Map<String, String> names = new LinkedHashMap<>();
    for (DividendEvent event : visibleEvents) {
      names.put(event.getTicker(), event.getName());
      Map<String, Float> series = byTicker.computeIfAbsent(event.getTicker(), ticker -> new TreeMap<>());
      String bucket = bucket(event.getDateValue());
      float value = useYoc && event.getYoc() != null ? event.getYoc().floatValue() : event.getValue();
      series.put(bucket, value(series, bucket) + value);
    }

    List<String> tickers = new ArrayList<>(byTicker.keySet());
    List<BarEntry> entries = new ArrayList<>();
    for (int i = 0; i < buckets.size(); i++) {
      float[] values = new float[tickers.size()];
      for (int j = 0; j < tickers.size(); j++) {
        // A ticker with no payment in a bucket gets 0, so every stack has the same length and
        // position j always belongs to the same ticker.
        values[j] = value(byTicker.get(tickers.get(j)), buckets.get(i));
      }
      entries.add(new BarEntry(i, values));
    }
    BarDataSet dataSet = new BarDataSet(entries, AppLanguage.get(R.string.text_b06e7227db8f));
    String[] stackLabels = new String[tickers.size()];
    int[] colors = new int[tickers.size()];
    for (int i = 0; i < tickers.size(); i++) {
      stackLabels[i] = names.get(tickers.get(i));
      // Slice colors and stack labels share index i, so the legend matches the stack order.
      colors[i] = SERIES_COLORS[i % SERIES_COLORS.length];
    }
    dataSet.setStackLabels(stackLabels);
    dataSet.setColors(colors);
    // The bucket keys themselves become the x labels, indexed by the bar's x position.
    finishChart(new BarData(dataSet), buckets, false, 0);
    chartLabel.setText(useYoc
        ? AppLanguage.get(R.string.audit_45695461a7b3)
        : AppLanguage.get(R.string.text_4ec2e1b0f379) + currency + "]");
  }

  /**
   * Compares the same month or quarter across years, with one dataset per year. Yearly buckets
   * have nothing to split, so they fall back to a single series.
   */
  private void renderByPeriod(Map<String, Float> totals) {
    if (period == 2) {
      renderSingleSeries(totals);
      return;
    }
    int bucketsPerYear = period == 0 ? 12 : 4;
    Set<String> years = new LinkedHashSet<>();
    for (String key : totals.keySet()) {
      // The year is the first four characters of the key, which holds for every format that
      // bucket() produces.
      years.add(key.substring(0, 4));
    }
    List<IBarDataSet> dataSets = new ArrayList<>();
    int yearIndex = 0;
    for (String year : years) {
      List<BarEntry> entries = new ArrayList<>();
      for (int bucket = 1; bucket <= bucketsPerYear; bucket++) {
        // The key is rebuilt in exactly the format of bucket(), so the lookup finds the summed
        // total. Buckets without payments read as 0.
        String key = period == 0
            ? String.format(Locale.US, "%s-%02d", year, bucket)
            : year + "/Q" + bucket;
        entries.add(new BarEntry(bucket - 1, value(totals, key)));
      }
      BarDataSet dataSet = new BarDataSet(entries, year);
      dataSet.setColor(SERIES_COLORS[yearIndex % SERIES_COLORS.length]);
      dataSets.add(dataSet);
      yearIndex++;
    }
    BarData barData = new BarData(dataSets);
    // Width worked through for 3 years: (1 - 0.18) / 3 - 0.02 ≈ 0.2533, so each group is 3 ×
    // (0.2533 + 0.02) + 0.18 = 1.0 wide. With about 40 years the formula goes below 0.03, and the
    // floor of 0.03 applies.
    int yearCount = Math.max(1, dataSets.size());
    float groupSpace = 0.18f;
    float barSpace = 0.02f;
    boolean grouped = yearCount > 1;
    float barWidth = grouped
        ? Math.max(0.03f, (1f - groupSpace) / yearCount - barSpace)
        : 0.82f;
    barData.setBarWidth(barWidth);
    List<String> labels = new ArrayList<>();
    for (int bucket = 1; bucket <= bucketsPerYear; bucket++) {
      labels.add(period == 0 ? String.format(Locale.US, "%02d", bucket) : "Q" + bucket);
    }
    // finishChart() resets the axis bounds, so the bounds for this layout are set after it.
    finishChart(barData, labels, grouped, groupSpace);
    if (grouped) {
      // groupBars() shifts the bars into groups after the data is set. The axis end is group width
      // times buckets, for example 1.0 × 12 = 12 for months.
      chart.groupBars(0f, groupSpace, barSpace);
      chart.getXAxis().setAxisMinimum(0f);
      chart.getXAxis().setAxisMaximum(barData.getGroupWidth(groupSpace, barSpace) * bucketsPerYear);
    } else {
      // A single year keeps bars centered on whole x values, with half a unit of margin on each
      // side.
      chart.getXAxis().setAxisMinimum(-0.5f);
      chart.getXAxis().setAxisMaximum(bucketsPerYear - 0.5f);
    }
    chart.invalidate();
    chartLabel.setText(AppLanguage.get(R.string.text_d29d4f905f17) + currency + "]");
  }

  /**
   * Turns the per-bucket totals into one series according to chartType. Type 3 gives the percent
   * change against the previous bucket's total: 100 then 150 gives 50, and the first bucket gives
   * 0. Type 4 gives a running sum. Types 5 and 6 divide by the mean of the portfolio or
   * contribution samples in the same bucket: 200 paid on an average of 10000 gives 2. Type 7
   * divides by the first portfolio sample of the bucket. Other types draw the raw totals.
   */
  private void renderSingleSeries(Map<String, Float> totals) {
    List<String> labels = new ArrayList<>(totals.keySet());
    List<BarEntry> entries = new ArrayList<>();
    Map<String, Average> portfolioAverages = dailyAverages(portfolioValues);
    Map<String, Average> contributionAverages = dailyAverages(contributions);
    float cumulative = 0;
    float previous = 0;
    for (int i = 0; i < labels.size(); i++) {
      String key = labels.get(i);
      float raw = value(totals, key);
      float value;
      if (chartType == 3) {
        value = i == 0 || previous == 0 ? 0 : ((raw - previous) / previous) * 100f;
      } else if (chartType == 4) {
        cumulative += raw;
        value = cumulative;
      } else if (chartType == 5) {
        value = percent(raw, average(portfolioAverages.get(key)));
      } else if (chartType == 6) {
        value = percent(raw, average(contributionAverages.get(key)));
      } else if (chartType == 7) {
        value = percent(raw, first(portfolioAverages.get(key)));
      } else {
        value = raw;
      }
      entries.add(new BarEntry(i, value));
      // previous holds the raw total, not the transformed value, so type 3 always compares sums.
      previous = raw;
    }
    BarDataSet dataSet = new BarDataSet(entries, AppStrings.label(TYPE_LABELS[chartType]));
    dataSet.setColor(ContextCompat.getColor(requireContext(), R.color.green_400));
    finishChart(new BarData(dataSet), labels, false, 0);
    // Types 3 and 5 through 7 are percentages; type 8 never reaches this method.
    boolean percent = chartType == 3 || chartType >= 5;
    chartLabel.setText(
        AppStrings.label(TYPE_LABELS[chartType]) + (percent ? " [%]" : " [" + currency + "]"));
  }

  /**
   * Groups the value samples by the same bucket() keys as the dividends, so renderSingleSeries()
   * can look them up by the same label. first is the earliest sample in ComparatorWartoscWCzasie
   * order.
   */
  private Map<String, Average> dailyAverages(List<WartoscWCzasie> source) {
    Map<String, Average> result = new TreeMap<>();
    List<WartoscWCzasie> sorted = new ArrayList<>(source);
    Collections.sort(sorted, new ComparatorWartoscWCzasie());
    for (WartoscWCzasie item : sorted) {
      // The bucket entry is created before parsing, so a bucket holding only unparseable samples
      // exists with count 0. average() then returns 0.
      Average average = result.computeIfAbsent(bucket(item.getDataTime()), key -> new Average());
      try {
        float value = Float.parseFloat(item.getWartosc());
        if (!average.hasFirst) {
          average.first = value;
          average.hasFirst = true;
        }
        average.sum += value;
        average.count++;
      } catch (NumberFormatException ignored) {
        // Ignorujemy błędne próbki.
      }
    }
    return result;
  }

  /**
   * Shared last step of every renderer. It hides value labels, clears the axis bounds left by a
   * previous render, sets the data, installs the x and y formatters and the marker, and clears any
   * highlight that points into the old data.
   */
  private void finishChart(BarData data, List<String> labels, boolean grouped, float groupSpace) {
    for (IBarDataSet dataSet : data.getDataSets()) {
      dataSet.setDrawValues(false);
    }
    chart.getXAxis().resetAxisMinimum();
    chart.getXAxis().resetAxisMaximum();
    chart.setData(data);
    // The 0.02 must match barSpace in renderByPeriod(), or group widths and label indexes drift
    // apart.
    float xUnit = grouped ? data.getGroupWidth(groupSpace, 0.02f) : 1f;
    chart.getXAxis().setValueFormatter(new ValueFormatter() {
      @Override
      public String getAxisLabel(float value, AxisBase axis) {
        // Grouped x values map to labels by group. For example, with a group width of 1.0, x = 5.6
        // gives index 5, which is "06". Ungrounded bars round to the nearest index, and indexes
        // are clamped to the list.
        int index = grouped ? (int) Math.floor(value / Math.max(0.01f, xUnit)) : Math.round(value);
        if (labels.isEmpty()) {
          return "";
        }
        index = Math.max(0, Math.min(index, labels.size() - 1));
        return labels.get(index);
      }
    });
    // Shows at most three labels, or fewer when there are fewer buckets, spread evenly.
    chart.getXAxis().setLabelCount(Math.min(labels.size(), 3), true);
    // Only the multi-series types (0, 1 and 8) need a legend.
    chart.getLegend().setEnabled(chartType == 0 || chartType == 1 || chartType == 8);
    boolean percent = chartType == 3 || chartType >= 5;
    chart.getAxisLeft().setValueFormatter(new ValueFormatter() {
      @Override
      public String getAxisLabel(float value, AxisBase axis) {
        return (percent
            ? UiNumberFormatter.percent(requireContext(), String.valueOf(value))
            : UiNumberFormatter.money(requireContext(), String.valueOf(value), currency)).toString();
      }
    });
    DividendChartMarker marker = new DividendChartMarker(
        requireContext(),
        labels,
        currency,
        percent,
        chartType == 0 || chartType == 8,
        grouped,
        xUnit);
    marker.setChartView(chart);
    chart.setMarker(marker);
    chart.setDrawMarkers(true);
    chart.highlightValues(null);
    chart.notifyDataSetChanged();
    chart.invalidate();
  }

  /**
   * Sets the look once for the chart's lifetime: horizontal zoom and drag only, a left axis with a
   * zero line, no right axis, and scaled text sizes.
   */
  private void applyChartStyle() {
    int textColor = ContextCompat.getColor(requireContext(), R.color.neutral_800);
    int gridColor = ContextCompat.getColor(requireContext(), R.color.neutral_600);
    chart.getDescription().setEnabled(false);
    chart.setNoDataText(AppLanguage.get(R.string.text_7b7ed9dcb047));
    chart.setNoDataTextColor(textColor);
    chart.setBackgroundColor(Color.TRANSPARENT);
    chart.setDrawGridBackground(false);
    chart.setScaleYEnabled(false);
    chart.setScaleXEnabled(true);
    chart.setDoubleTapToZoomEnabled(false);
    chart.setPinchZoom(false);
    chart.setTouchEnabled(true);
    chart.setDragEnabled(true);
    chart.setExtraOffsets(4f, 8f, 8f, 4f);

    XAxis xAxis = chart.getXAxis();
    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
    xAxis.setTextColor(textColor);
    xAxis.setGridColor(gridColor);
    xAxis.setAxisLineColor(gridColor);
    xAxis.setGranularity(1f);
    xAxis.setTextSize(ListFontScale.scaleChartText(requireContext(), 12f));
    xAxis.setLabelRotationAngle(0f);
    xAxis.setLabelCount(3, true);
    xAxis.setAvoidFirstLastClipping(true);

    YAxis axis = chart.getAxisLeft();
    axis.setTextColor(textColor);
    axis.setGridColor(gridColor);
    axis.setAxisLineColor(gridColor);
    axis.setDrawZeroLine(true);
    axis.setZeroLineColor(gridColor);
    axis.setTextSize(ListFontScale.scaleChartText(requireContext(), 12f));
    chart.getAxisRight().setEnabled(false);

    Legend legend = chart.getLegend();
    legend.setTextColor(textColor);
    legend.setWordWrapEnabled(true);
    legend.setTextSize(ListFontScale.scaleChartText(requireContext(), 10f));
  }

  /**
   * Key formats: monthly gives "2024-03", quarterly gives "2024/Q1" and yearly gives "2024".
   * Calendar months start at 0, so October (9) gives 9 / 3 + 1 = 4, which is Q4.
   */
  private String bucket(@NonNull Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    if (period == 0) {
      return new SimpleDateFormat("yyyy-MM", Locale.US).format(date);
    }
    if (period == 1) {
      return String.format(Locale.US, "%04d/Q%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) / 3 + 1);
    }
    return new SimpleDateFormat("yyyy", Locale.US).format(date);
  }

  /**
   * A missing key reads as 0, so callers can sum or chart buckets that never received a value.
   */
  private static float value(Map<String, Float> values, String key) {
    Float value = values.get(key);
    return value == null ? 0 : value;
  }

  private static float average(Average average) {
    return average == null || average.count == 0 ? 0 : average.sum / average.count;
  }

  private static float first(Average average) {
    return average == null || !average.hasFirst ? 0 : average.first;
  }

  /**
   * A zero base gives 0 rather than infinity, for example a bucket with no portfolio samples.
   */
  private static float percent(float value, float base) {
    return base == 0 ? 0 : value / base * 100f;
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-applies the chart layout for the new orientation.
    PortfolioChartLayout.configure(root, newConfig.orientation);
  }

  private static int validIndex(int value, int length, int fallback) {
    return value >= 0 && value < length ? value : fallback;
  }

  private interface SelectionHandler {
    void selected(int position);
  }

  /**
   * Accumulates the samples of one bucket. first is set only once, by the first parsed sample.
   */
  private static final class Average {
    float sum;
    float first;
    int count;
    boolean hasFirst;
  }
}
