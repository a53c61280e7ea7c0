/*
 * Shows eight bar charts of financial indicators for one ticker, one per tile, each tile a third
 * of the scroll area's height. The indicator choice and the year count are kept per account in
 * SharedPreferences, next to an indicator catalog kept per language; onViewCreated restores them,
 * builds the tiles and draws whatever is known. When the fragment is resumed and visible,
 * loadCharts starts a LoadCharts task, whose onPostExecute merges the received catalog, stores the
 * chart rows and redraws. Picking an indicator in the dialog or changing the year count saves the
 * settings, redraws and reloads.
 */
package pl.fenrator.myfundpl20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalorViewWynikiWykresy extends Fragment {
    /**
     * Serialised selection used when the account has nothing saved; it is turned into ids by
     * FinancialChartSettings.restoreIndicators.
     */
    private static final String DEFAULTS = "1100,1102,1103,1104,1003,48,2,1";
    /**
     * One indicator id per tile slot; its length fixes the number of tiles and how many ids
     * arraycopy takes from a restored selection.
     */
    private final int[] selected = new int[8];
    /**
     * Indicator definitions (id, name, unit, group), read from the saved catalog and updated from
     * each successful response; indicator() searches it by id.
     */
    private final List<JSONObject> indicators = new ArrayList<>();
    private final List<View> tiles = new ArrayList<>();
    /**
     * charts maps an indicator id, as a string, to its array of label/value rows and is always
     * replaced whole; task is the load in flight, and a finished task whose result no longer
     * matches it is ignored.
     */
    private String ticker, preferenceKey, yearsPreferenceKey, catalogPreferenceKey; private SharedPreferences preferences; private JSONObject charts = new JSONObject(); private LoadCharts task; private AlertDialog selector; private boolean loaded;
    /**
     * refreshPending starts true so the first visible resume loads; loadCharts clears it as soon
     * as a load starts.
     */
    private int selectedYears = 10; private boolean refreshPending = true;
    private NestedScrollView scroll;
    private LinearLayout container; private TextView status;
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) { return inflater.inflate(R.layout.walor_view_wyniki_wykresy, parent, false); }
    /**
     * Old keys built from the raw login are copied to the account-based keys before anything is
     * read, so existing choices survive. The catalog key includes the language, so names in
     * another language are stored apart. An unreadable catalog leaves the list empty and the
     * dialog then triggers a refresh instead. The spinner listener returns early when the count
     * did not change, so a selection event for the current value does not clear and reload the
     * charts.
     */
    @Override public void onViewCreated(View view, Bundle saved) { super.onViewCreated(view, saved); ticker = requireArguments().getString(Start.CUR_PAGE_TICKER, ""); preferences = requireContext().getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE); String login = preferences.getString("USERNAME", ""), account = FinancialChartSettings.accountKey(login); preferenceKey = "financial_chart_indicators_" + account; yearsPreferenceKey = "financial_chart_years_" + account; catalogPreferenceKey = preferenceKey + "_catalog_" + AppLanguage.locale(requireContext()).getLanguage(); migratePreference("financial_chart_indicators_" + login, preferenceKey); migratePreference("financial_chart_years_" + login, yearsPreferenceKey); selectedYears = ChartPeriod.normaliseYearCount(preferences.getInt(yearsPreferenceKey, 10)); System.arraycopy(FinancialChartSettings.restoreIndicators(preferences.getString(preferenceKey, DEFAULTS)), 0, selected, 0, selected.length); if (indicators.isEmpty()) { try { JSONArray stored = new JSONArray(preferences.getString(catalogPreferenceKey, "[]")); for (int index = 0; index < stored.length(); index++) { JSONObject indicator = stored.optJSONObject(index); if (indicator != null) indicators.add(indicator); } } catch (Exception ignored) { } } scroll = view.findViewById(R.id.financialChartsScroll); container = view.findViewById(R.id.financialChartsContainer); status = view.findViewById(R.id.financialChartStatus); status.setOnClickListener(v -> refreshCharts()); tiles.clear(); for (int index = 0; index < selected.length; index++) { View tile = getLayoutInflater().inflate(R.layout.financial_chart_tile, container, false); int slot = index; tile.findViewById(R.id.financialChartIndicator).setOnClickListener(v -> chooseIndicator(slot)); tiles.add(tile); container.addView(tile); } scroll.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (bottom - top != oldBottom - oldTop) resizeTiles(); }); scroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, x, scrollY, oldX, oldY) -> { if (getUserVisibleHint()) updateRefreshGesture(); }); renderCharts(); Spinner years = view.findViewById(R.id.financialChartYears); ChartPeriod.setupYearCountSpinner(requireContext(), years, selectedYears); years.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) { int chosen = ChartPeriod.yearCountForPosition(position); if (chosen == selectedYears) return; selectedYears = chosen; saveSettings(); loaded = false; charts = new JSONObject(); renderCharts(); loadCharts(); } @Override public void onNothingSelected(AdapterView<?> parent) { } }); }
    /**
     * Each tile gets a third of the scroll height, e.g. 1200 px gives 400 px tiles; skipped while
     * the height is still 0 before the first layout.
     */
    private void resizeTiles() { if (scroll == null || scroll.getHeight() <= 0) return; for (View tile : tiles) { ViewGroup.LayoutParams params = tile.getLayoutParams(); params.height = scroll.getHeight() / 3; tile.setLayoutParams(params); } }
    /**
     * Same steps as setUserVisibleHint: picks up settings saved under the same keys while hidden,
     * then loads if a refresh is pending or nothing has loaded yet.
     */
    @Override public void onResume() { super.onResume(); if (getUserVisibleHint()) { restoreSavedSettings(); updateRefreshGesture(); if (refreshPending || !loaded) loadCharts(); } }
    @Override public void setUserVisibleHint(boolean isVisibleToUser) { super.setUserVisibleHint(isVisibleToUser); if (isVisibleToUser && isResumed() && getView() != null) { restoreSavedSettings(); updateRefreshGesture(); if (refreshPending || !loaded) loadCharts(); } }
    /**
     * The host's pull-to-refresh is enabled only when the scroll view is at its top, so pulling
     * down inside scrolled content scrolls instead of refreshing.
     */
    private void updateRefreshGesture() { Start host = (Start) getActivity(); if (host != null && host.pullToRefresh != null && scroll != null) host.pullToRefresh.setEnabled(!scroll.canScrollVertically(-1)); }

    /**
     * When the fragment cannot load now, the pending flag makes the next visible resume do it.
     */
    public void refreshCharts() { refreshPending = true; if (isResumed() && getUserVisibleHint() && getView() != null) loadCharts(); }
    /**
     * Copies only String and Integer values, only when the keys differ and the target is still
     * absent; the old key is left in place.
     */
    private void migratePreference(String source, String target) { if (source.equals(target) || preferences.contains(target)) return; Object value = preferences.getAll().get(source); if (value instanceof String) preferences.edit().putString(target, (String) value).apply(); if (value instanceof Integer) preferences.edit().putInt(target, (Integer) value).apply(); }
    private void saveSettings() { preferences.edit().putString(preferenceKey, selection()).putInt(yearsPreferenceKey, selectedYears).apply(); }
    /**
     * Returns early when nothing changed so loaded charts stay on screen; otherwise resets the
     * spinner, drops the old rows and draws empty tiles, leaving refreshPending set for the caller
     * to load.
     */
    private void restoreSavedSettings() { int[] restored = FinancialChartSettings.restoreIndicators(preferences.getString(preferenceKey, DEFAULTS)); int restoredYears = ChartPeriod.normaliseYearCount(preferences.getInt(yearsPreferenceKey, 10)); if (Arrays.equals(restored, selected) && restoredYears == selectedYears) return; System.arraycopy(restored, 0, selected, 0, selected.length); selectedYears = restoredYears; Spinner years = requireView().findViewById(R.id.financialChartYears); ChartPeriod.setupYearCountSpinner(requireContext(), years, selectedYears); loaded = false; refreshPending = true; charts = new JSONObject(); renderCharts(); }
    private String selection() { return FinancialChartSettings.serialiseIndicators(selected); }
    /**
     * Cancelling the previous task, together with the task != this check in onPostExecute, keeps a
     * slower older response from overwriting a newer one.
     */
    private void loadCharts() { if (task != null) task.cancel(true); refreshPending = false; status.setText(R.string.financial_loading); status.setVisibility(View.VISIBLE); task = new LoadCharts(selection(), preferences.getString("SES_ID", ""), selectedYears); task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }

    /**
     * Linear search; null for an id missing from the catalog, which renderCharts shows as the
     * choose-indicator prompt.
     */
    private JSONObject indicator(int id) { for (JSONObject indicator : indicators) if (indicator.optInt("id", -1) == id) return indicator; return null; }

    /**
     * Rebuilds every tile from selected, indicators and charts, so it can be called any time any
     * of them changes; returns when the view is gone.
     */
    private void renderCharts() {
        if (getView() == null) return;
        Date now = new Date();
        for (int index = 0; index < selected.length; index++) {
            JSONObject definition = indicator(selected[index]);
            String name = definition == null ? AppLanguage.get(R.string.financial_choose_indicator) : definition.optString("name");
            String unit = definition == null ? "" : definition.optString("unit");
            TextView title = tiles.get(index).findViewById(R.id.financialChartIndicator);
            title.setText(name + (unit.isEmpty() ? "" : " [" + unit + "]"));
            title.setContentDescription(AppLanguage.get(R.string.financial_choose_indicator) + ": " + name);
            BarChart chart = tiles.get(index).findViewById(R.id.financialChart);
            configureChart(chart);
            List<String> labels = new ArrayList<>();
            List<BarEntry> entries = new ArrayList<>();
            // Rows come from charts under the slot's id; when none are loaded yet the tile is just
            // cleared.
            JSONArray values = charts.optJSONArray(String.valueOf(selected[index]));
            if (values != null) for (int position = 0; position < values.length(); position++) {
                JSONObject row = values.optJSONObject(position);
                if (row != null) {
                    String label = row.optString("label");
                    // Keeps only rows whose label falls in the chosen year window counted back
                    // from now; x is the index among kept labels, so dropped periods leave no
                    // gaps.
                    if (ChartPeriod.containsFinancialPeriod(label, selectedYears, now)) {
                        int x = labels.size();
                        labels.add(label);
                        double value = row.optDouble("value", Double.NaN);
                        // Missing or out-of-float-range values keep their label but get no bar
                        if (!Double.isNaN(value) && !Double.isInfinite(value) && Math.abs(value) <= Float.MAX_VALUE)
                            entries.add(new BarEntry(x, (float) value, Double.valueOf(value)));
                    }
                }
            }
            // The chart object is reused across renders, so old data is cleared first; a slot with
            // no usable entries ends up empty.
            chart.clear();
            if (!entries.isEmpty()) {
                // Hue comes from the indicator id, so an indicator keeps its colour in whichever
                // slot it sits.
                int color = Color.HSVToColor(new float[]{FinancialIndicatorChoices.hue(selected[index]), .68f, .82f});
                BarDataSet dataSet = PortfolioPeriodicChart.dataSet(requireContext(), entries, name, color);
                dataSet.setColor(color);
                BarData data = new BarData(dataSet);
                data.setBarWidth(.7f);
                chart.setData(data);
                // Bounds of -0.5 and n-0.5 centre the 0.7-wide bars on integer x; with 5 labels
                // the axis spans -0.5 to 4.5.
                chart.getXAxis().setAxisMinimum(-.5f);
                chart.getXAxis().setAxisMaximum(labels.size() - .5f);
                // Rounds the axis value to a label index and blanks anything out of range; labels
                // containing "(" are hidden on the axis but still reach the marker.
                chart.getXAxis().setValueFormatter(new ValueFormatter() { @Override public String getAxisLabel(float value, AxisBase axis) { int label = Math.round(value); if (label < 0 || label >= labels.size()) return ""; String text = labels.get(label); return text.contains("(") ? "" : text; } });
                // Zero is pinned as a bound only for one-signed data: values 2 and 5 give minimum
                // 0, values -3 and -1 give maximum 0, values 3 and -1 leave both automatic. Bounds
                // are reset first because earlier renders may have set them.
                boolean hasBelow = false, hasAbove = false; for (BarEntry entry : entries) { hasBelow |= entry.getY() < 0f; hasAbove |= entry.getY() > 0f; }
                chart.getAxisLeft().resetAxisMinimum();
                chart.getAxisLeft().resetAxisMaximum();
                if (!hasBelow) chart.getAxisLeft().setAxisMinimum(0f);
                // Requiring hasBelow keeps all-zero data on the minimum-0 branch alone.
                if (!hasAbove && hasBelow) chart.getAxisLeft().setAxisMaximum(0f);
                WalorChartMarker marker = new WalorChartMarker(requireContext(), labels, "", unit);
                marker.setChartView(chart);
                chart.setMarker(marker);
                chart.notifyDataSetChanged();
            }
            // Redrawn even when empty so a cleared chart does not keep showing old bars.
            chart.invalidate();
        }
        resizeTiles();
    }

    private void configureChart(BarChart chart) {
        PortfolioPeriodicChart.applyStyle(chart, requireContext());
        chart.getLegend().setEnabled(false); chart.setScaleEnabled(false); chart.setDragEnabled(false); chart.setHighlightPerDragEnabled(false); chart.setHighlightPerTapEnabled(true); chart.setExtraOffsets(0f, 2f, 8f, 0f);
        chart.getAxisLeft().setLabelCount(3, false); chart.getAxisLeft().setTextSize(ListFontScale.scaleChartText(requireContext(), 9f)); chart.getAxisLeft().setValueFormatter(new LargeValueFormatter());
        XAxis xAxis = chart.getXAxis(); xAxis.setDrawGridLines(false); xAxis.setLabelCount(4, false); xAxis.setLabelRotationAngle(0f); xAxis.setTextSize(ListFontScale.scaleChartText(requireContext(), 9f));
    }

    /**
     * The catalog arrives with chart responses, so with none stored the tap starts a load instead
     * of showing an empty dialog.
     */
    private void chooseIndicator(final int slot) {
        if (indicators.isEmpty()) { refreshCharts(); return; }
        LinearLayout content = new LinearLayout(requireContext()); content.setOrientation(LinearLayout.VERTICAL);
        SearchView search = new SearchView(requireContext()); search.setIconifiedByDefault(false); search.setQueryHint(AppLanguage.get(R.string.financial_search_indicator)); content.addView(search);
        ListView listView = new ListView(requireContext()); content.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        TextView empty = new TextView(requireContext()); empty.setText(R.string.financial_no_matches); empty.setPadding(24, 24, 24, 24); content.addView(empty); listView.setEmptyView(empty);
        List<FinancialIndicatorChoices.Indicator> source = new ArrayList<>();
        for (JSONObject indicator : indicators) source.add(new FinancialIndicatorChoices.Indicator(indicator.optInt("id"), indicator.optString("name"), indicator.optString("group")));
        List<FinancialIndicatorChoices.Row> rows = new ArrayList<>();
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public FinancialIndicatorChoices.Row getItem(int position) { return rows.get(position); }
            // Headings have no indicator and report -1.
            @Override public long getItemId(int position) { return getItem(position).isHeading() ? -1 : getItem(position).indicator.id; }
            @Override public boolean areAllItemsEnabled() { return false; }
            @Override public boolean isEnabled(int position) { return !getItem(position).isHeading(); }
            @Override public int getViewTypeCount() { return 2; }
            @Override public int getItemViewType(int position) { return getItem(position).isHeading() ? 0 : 1; }
            @Override public View getView(int position, View reused, ViewGroup parent) {
                FinancialIndicatorChoices.Row row = getItem(position);
                // Reusing a view is only valid because getItemViewType splits headings and options
                // into the two declared types, so a recycled view always has the matching layout.
                TextView view = (TextView) (reused == null ? getLayoutInflater().inflate(
                        row.isHeading() ? R.layout.financial_indicator_group : R.layout.financial_indicator_option,
                        parent, false) : reused);
                view.setText(row.label); ViewCompat.setAccessibilityHeading(view, row.isHeading());
                // Marks the slot's current indicator; the background is set in both cases because
                // recycled views may carry the previous state.
                if (!row.isHeading()) { boolean current = row.indicator.id == selected[slot]; view.setBackgroundResource(current ? R.color.accent_300 : android.R.color.transparent); view.setSelected(current); }
                return view;
            }
        };
        listView.setAdapter(adapter);
        // Recomputes the visible rows from the full list on every query change, so deleting
        // characters restores filtered-out rows.
        Runnable rebuild = () -> { rows.clear(); rows.addAll(FinancialIndicatorChoices.filter(source, search.getQuery().toString())); adapter.notifyDataSetChanged(); };
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() { @Override public boolean onQueryTextSubmit(String query) { return true; } @Override public boolean onQueryTextChange(String query) { rebuild.run(); return true; } });
        rebuild.run();
        selector = new IdleLogout.DialogBuilder(requireContext(), R.style.AppDialogTheme).setTitle(R.string.financial_choose_indicator).setView(content).setNegativeButton(android.R.string.cancel, null).create();
        // Headings are disabled but still checked here. The new choice is saved and drawn right
        // away, so the title updates before its rows arrive from the new load.
        listView.setOnItemClickListener((parent, view, position, id) -> { FinancialIndicatorChoices.Row row = rows.get(position); if (row.isHeading()) return; selected[slot] = row.indicator.id; saveSettings(); selector.dismiss(); renderCharts(); loadCharts(); });
        // The window is sized after show(), at 80% of the screen height, e.g. 2000 px gives 1600
        // px; clearing focus stops the search field from starting focused.
        selector.show(); selector.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getResources().getDisplayMetrics().heightPixels * .8f)); search.clearFocus();
    }


    /**
     * Stops the load and closes the dialog so neither touches views that are going away; tiles and
     * view fields are rebuilt by the next onViewCreated.
     */
    @Override public void onDestroyView() { if (task != null) { task.cancel(true); task = null; } if (selector != null) { selector.dismiss(); selector = null; } tiles.clear(); scroll = null; container = null; status = null; super.onDestroyView(); }

    /**
     * error holds the string resource shown when the result is null and is narrowed as the
     * response is inspected; accessMessage carries the server's text for a 403.
     */
    private final class LoadCharts extends AsyncTask<Void, Void, JSONObject> {
        private final String ids, session; private final int years; private int error = R.string.financial_load_error; private String accessMessage;
        LoadCharts(String ids, String session, int years) { this.ids = ids; this.session = session; this.years = years; }
        /**
         * A year count of 0 is sent as "max". 401 fails at once with the session message; for 403
         * the error stream is parsed only for its message; other non-200 codes keep the generic
         * error. The getJSONArray and getJSONObject calls only validate: a missing key throws and
         * falls into the catch, which returns null with the error chosen so far. A response whose
         * years (10 if absent) does not cover the request gives the period error.
         */
        @Override protected JSONObject doInBackground(Void... voids) { HttpURLConnection connection = null; try { String yearParam = years == 0 ? "max" : String.valueOf(years); String urlString = "https://service.example/mobileAppGetFinancialCharts.php?ticker=" + URLEncoder.encode(ticker, "UTF-8") + "&SesId=" + URLEncoder.encode(session, "UTF-8") + "&indicators=" + URLEncoder.encode(ids, "UTF-8") + "&years=" + yearParam; connection = (HttpURLConnection) new URL(AppLanguage.apiUrl(urlString)).openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setUseCaches(false); int response = connection.getResponseCode(); if (response == HttpURLConnection.HTTP_UNAUTHORIZED) { error = R.string.financial_session_error; return null; } if (response == HttpURLConnection.HTTP_FORBIDDEN) error = R.string.financial_access_error; if (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_FORBIDDEN) return null; StringBuilder body = new StringBuilder(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(response == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream(), "UTF-8"))) { String line; while (!isCancelled() && (line = reader.readLine()) != null) body.append(line); } JSONObject result = new JSONObject(body.toString()); if (response == HttpURLConnection.HTTP_FORBIDDEN) { accessMessage = result.optString("message", ""); return null; } result.getJSONArray("indicators"); result.getJSONObject("charts"); if (ChartPeriod.financialResponseCoversRange(years, result.optInt("years", 10))) return result; error = R.string.financial_period_load_error; return null; } catch (Exception ignored) { return null; } finally { if (connection != null) connection.disconnect(); } }
        /**
         * Results are dropped if cancelled, the view is gone or a newer task replaced this one.
         * Received indicators replace catalog entries with the same id or are appended; the
         * different -1 and -2 defaults mean entries without an id never match and are always
         * appended. The merged catalog is saved before charts are swapped and redrawn.
         */
        @Override protected void onPostExecute(JSONObject result) { if (isCancelled() || getView() == null || task != this) return; task = null; if (result == null) { status.setText(accessMessage != null && !accessMessage.isEmpty() ? accessMessage : AppLanguage.get(error)); status.setVisibility(View.VISIBLE); return; } JSONArray received = result.optJSONArray("indicators"); for (int index = 0; index < received.length(); index++) { JSONObject indicator = received.optJSONObject(index); if (indicator == null) continue; int match = -1; for (int position = 0; position < indicators.size(); position++) if (indicators.get(position).optInt("id", -1) == indicator.optInt("id", -2)) { match = position; break; } if (match < 0) indicators.add(indicator); else indicators.set(match, indicator); } preferences.edit().putString(catalogPreferenceKey, new JSONArray(indicators).toString()).apply(); charts = result.optJSONObject("charts"); loaded = true; status.setVisibility(View.GONE); renderCharts(); }
    }
}
