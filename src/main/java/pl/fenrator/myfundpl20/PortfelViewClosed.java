/*
 * Shows a portfolio's closed investments as a list with a totals header, loaded from a web
 * endpoint. onViewCreated restores sort and filter, inflates the summary header and installs an
 * adapter that reads the visible list. refresh fetches JSON on a background thread and, on
 * success, replaces the full list and the summary and calls render. render rebuilds the visible
 * list from the full one using the current filter and sort, then updates the header and status
 * text. A load starts when the page becomes visible, on resume, on a tap of the status text or
 * through invalidateData; onDestroyView cancels it and clears the view references that the other
 * methods check.
 */
package pl.fenrator.myfundpl20;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortfelViewClosed extends ListFragment {
    /**
     * Every item from the last successful load; replaced as a whole, never edited in place.
     */
    private final List<ClosedInvestment> all = new ArrayList<>();
    /**
     * Filtered and sorted copy of all, rebuilt by render; the adapter reads only this list.
     */
    private List<ClosedInvestment> visible = new ArrayList<>();
    private View root;
    /**
     * Non-null while a load is running, which makes refresh return early so at most one request is
     * in flight.
     */
    private AsyncTask<Void, Void, JSONObject> request;
    private TextView status;
    private BaseAdapter cards;
    /**
     * Totals row from the response; while null the summary header is hidden.
     */
    private ClosedInvestment summary;
    private String currency = "";
    private String filter = "";
    private String sortType = "profit";
    private String sortOrder = "desc";
    private String scope;
    /**
     * Set only after a full successful parse; refresh without force does nothing once this is
     * true.
     */
    private boolean loaded;
    private boolean compactView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        return inflater.inflate(R.layout.portfel_view_closed, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        root = view;
        // Read before rebuildSummary because it picks which summary layout is inflated.
        compactView = CompactViewMode.isPortfolioCompact(requireContext());
        rebuildSummary();
        status = view.findViewById(R.id.closedStatus);
        // Includes the portfolio id so each portfolio keeps its own saved sort.
        scope = "closed:" + portfolioId();
        String[] saved = UiSortPreferences.restore(requireContext(), scope, "profit", "desc");
        sortType = saved[0];
        sortOrder = saved[1];
        // Unrecognised restored sort types fall back to profit; the restored order is not checked.
        if (!sortType.equals("costs") && !sortType.equals("proceeds")
                && !sortType.equals("return")
                && !sortType.equals("nazwa")) sortType = "profit";
        // The filter comes only from saved instance state and starts empty on a fresh view.
        if (state != null) filter = state.getString("closed.filter", "");
        cards = new BaseAdapter() {
            @Override
            public int getCount() {
                return visible.size();
            }

            @Override
            public ClosedInvestment getItem(int position) {
                return visible.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // The tag records which layout a row was inflated with, so a recycled row from the
                // other mode is replaced rather than bound into the wrong layout.
                if (row == null || !Boolean.valueOf(compactView).equals(row.getTag())) {
                    row = LayoutInflater.from(parent.getContext())
                            .inflate(compactView ? R.layout.listview_closed_investment_compact
                                            : R.layout.listview_closed_investment,
                                    parent, false);
                    row.setTag(compactView);
                }
                bind(row, getItem(position), false);
                return row;
            }
        };
        setListAdapter(cards);
        status.setOnClickListener(v -> refresh(true));
        render();
        // Only the page the user can see starts a load; hidden pages wait for setUserVisibleHint.
        if (getUserVisibleHint()) refresh(false);
    }

    private String portfolioId() {
        // Falls back to an empty id when there is no parent fragment or it has no arguments.
        Bundle args = getParentFragment() == null ? null : getParentFragment().getArguments();
        return args == null ? "" : args.getString(Start.CUR_PAGE_PORTFELID, "");
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // Before the view exists refresh would return anyway; onViewCreated makes the first call.
        if (visible && root != null) refresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a compact setting changed while the fragment was paused.
        setCompactView(CompactViewMode.isPortfolioCompact(requireContext()));
        if (getUserVisibleHint()) refresh(false);
    }

    public String getSortType() {
        return sortType;
    }

    public void setCompactView(boolean compact) {
        if (compactView == compact) return;
        compactView = compact;
        // With no view only the flag is stored, and onViewCreated reads the setting again anyway.
        if (root == null) return;
        rebuildSummary();
        render();
    }

    private void rebuildSummary() {
        ViewGroup container = root.findViewById(R.id.closedSummary);
        // Replaces the header's contents so a mode switch never leaves both layouts inside it.
        container.removeAllViews();
        LayoutInflater.from(requireContext()).inflate(
                compactView ? R.layout.closed_investments_summary_compact
                        : R.layout.closed_investments_summary,
                container, true);
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void invalidateData() {
        // Clearing loaded makes the next refresh(false) reload, and a visible page reloads
        // straight away.
        loaded = false;
        if (root != null && getUserVisibleHint()) refresh(true);
    }

    public void setFilter(String value) {
        filter = value;
        render();
    }

    public void setSorting(String type) {
        // Choosing the current type again flips the order; a new type starts ascending for nazwa
        // and descending otherwise, e.g. profit desc then profit gives asc, then nazwa gives asc.
        sortOrder = type.equals(sortType)
                ? (sortOrder.equals("desc") ? "asc" : "desc")
                : (type.equals("nazwa") ? "asc" : "desc");
        sortType = type;
        UiSortPreferences.save(requireContext(), scope, sortType, sortOrder);
        render();
    }

    public void refresh(boolean force) {
        if (root == null || request != null || (loaded && !force)) return;
        // The session id comes from shared preferences and is sent empty when none is stored.
        SharedPreferences preferences = ((Start) requireActivity()).getSharedPreferences(
                "com.fenrator.android.MySettingFile", 0);
        String address = AppLanguage.apiUrl(Uri.parse("https://portfolio.example/mobileAppGetClosedInvestments.php")
                .buildUpon()
                .appendQueryParameter("baza", portfolioId())
                .appendQueryParameter("SesId", preferences.getString("SES_ID", ""))
                .toString());
        status.setText(R.string.closed_loading);
        status.setVisibility(View.VISIBLE);
        request = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... values) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    // Connection waits up to 15 s to connect and 60 s between reads before giving
                    // up.
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(60_000);
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                        StringBuilder body = new StringBuilder();
                        // Lines are joined without separators, which the JSON parser does not
                        // need.
                        for (String line; (line = reader.readLine()) != null; ) body.append(line);
                        return new JSONObject(body.toString());
                    }
                } catch (Exception ignored) {
                    return null;
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Cleared first so a later refresh can start even when this result is then
                // dropped.
                request = null;
                // The view is gone or the fragment is detached, so the result is discarded.
                if (root == null || !isAdded()) return;
                try {
                    if (result == null) throw new IllegalStateException("Empty closed investments response");
                    JSONObject state = result.getJSONObject("status");
                    // A non-zero status code shows the server's text, with HTML stripped, or a
                    // generic error when that text is empty.
                    if (!"0".equals(state.optString("code"))) {
                        String message = ((Start) requireActivity()).stripHtml(
                                state.optString("text", ""));
                        status.setText(message.isEmpty() ? getString(R.string.closed_error) : message);
                        status.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONArray items = result.getJSONArray("items");
                    // Items and totals are parsed into locals and only then swapped in, so a
                    // malformed response leaves the previously shown data unchanged.
                    List<ClosedInvestment> parsed = new ArrayList<>();
                    for (int index = 0; index < items.length(); index++)
                        parsed.add(parse(items.getJSONObject(index)));
                    ClosedInvestment totals = parse(result.getJSONObject("summary"));
                    all.clear();
                    all.addAll(parsed);
                    summary = totals;
                    currency = result.optString("currency", "");
                    loaded = true;
                    render();
                } catch (Exception ignored) {
                    status.setText(R.string.closed_error);
                    status.setVisibility(View.VISIBLE);
                } finally {
                    // Runs on every path through the try, including the early return for a server
                    // error, so the parent pager can end its refresh state.
                    if (getParentFragment() instanceof PortfelPager)
                        ((PortfelPager) getParentFragment()).finishRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Double number(JSONObject object, String name) {
        // Missing, non-numeric, NaN and infinite values all become null, which the screen shows as
        // "---".
        double value = object.optDouble(name, Double.NaN);
        return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
    }

    static ClosedInvestment parse(JSONObject object) {
        return new ClosedInvestment(object.optString("name", ""),
                object.optString("lastSaleDate", ""),
                number(object, "proceeds"), number(object, "costs"),
                number(object, "averageBuyPrice"), number(object, "averageSalePrice"),
                number(object, "profit"), number(object, "return"));
    }

    private void render() {
        if (root == null) return;
        // A filter or sort change only needs render; nothing is reloaded.
        visible = ClosedInvestment.select(all, filter, sortType, sortOrder);
        if (cards != null) cards.notifyDataSetChanged();
        View header = root.findViewById(R.id.closedSummary);
        header.setVisibility(summary == null ? View.GONE : View.VISIBLE);
        if (summary != null) bind(header, summary, true);
        // Until a load succeeds the text says loading; after it, empty when the server sent no
        // items and no matches when the filter hides them all.
        status.setText(loaded
                ? (all.isEmpty() ? R.string.closed_empty : R.string.closed_no_matches)
                : R.string.closed_loading);
        // The status line is hidden only once data is loaded and at least one row passes the
        // filter.
        status.setVisibility(loaded && !visible.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void bind(View row, ClosedInvestment value, boolean header) {
        // The summary header gets only totals and return; name, date and average prices are bound
        // for list rows only.
        if (!header) {
            ((TextView) row.findViewById(R.id.closedName)).setText(value.name);
            ((TextView) row.findViewById(R.id.closedDate)).setText(value.lastSaleDate);
            money(row, R.id.closedBuy, value.averageBuyPrice, true);
            money(row, R.id.closedSell, value.averageSalePrice, true);
        }
        money(row, R.id.closedProceeds, value.proceeds, false);
        money(row, R.id.closedCosts, value.costs, false);
        money(row, R.id.closedProfit, value.profit, false);
        ((TextView) row.findViewById(R.id.closedReturn))
                .setText(UiNumberFormatter.percent(requireContext(), raw(value.returnPercent)));
        // Return uses the profit colour: green above zero, red below, neutral for zero or missing,
        // with the header's own neutral colour.
        int color = value.profit == null || value.profit == 0d
                ? header ? R.color.summary_text_primary : R.color.neutral_900
                : value.profit > 0d ? R.color.green : R.color.red;
        ((TextView) row.findViewById(R.id.closedProfit)).setTextColor(getResources().getColor(color));
        ((TextView) row.findViewById(R.id.closedReturn)).setTextColor(getResources().getColor(color));
    }

    private static String raw(Double value) {
        // Values reach the formatter as text, so a missing number becomes the literal "---".
        return value == null ? "---" : Double.toString(value);
    }

    private void money(View row, int id, Double value, boolean compact) {
        ((TextView) row.findViewById(id)).setText(compact
                ? UiNumberFormatter.moneyVisible(requireContext(), raw(value), currency)
                : UiNumberFormatter.money(requireContext(), raw(value), currency));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the filter is kept here, because the sort is already saved through
        // UiSortPreferences.
        state.putString("closed.filter", filter);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onPostExecute from running, and clearing root makes any leftover
        // callback or refresh return early.
        if (request != null) request.cancel(true);
        request = null;
        root = null;
        status = null;
        cards = null;
        super.onDestroyView();
    }
}
