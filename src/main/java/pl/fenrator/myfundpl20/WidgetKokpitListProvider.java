/*
 * Supplies the rows of the kokpit widget list from the JSON that WidgetKokpit caches under
 * PREF_DATA, one row per key of its kokpit object. Rows are rebuilt in onCreate and in each
 * onDataSetChanged, which WidgetKokpit triggers after a refresh or a sort change. They are then
 * numbered by the saved custom order and sorted by the saved sort preference. Each row's fill-in
 * intent is merged into the template PendingIntent set in WidgetKokpit.updateWidget, so a tap
 * opens Start for that portfolio.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetKokpitListProvider implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final List<PortfolioRow> rows = new ArrayList<>();

    /**
     * Raw strings from one portfolio entry, left unparsed; the name is the JSON key, and missing
     * keys become empty strings rather than null.
     */
    private static class PortfolioRow {
        String id;
        String name;
        String currency;
        String dailyChange;
        String dailyProfit;
        String lastVisit;
        String totalReturn;
        String totalProfit;
        String totalValue;
        String valuePln;
        String profitPln;
        String userOrder;
    }

    public WidgetKokpitListProvider(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        loadRows();
    }

    @Override
    public void onDataSetChanged() {
        loadRows();
    }

    @Override
    public void onDestroy() {
        rows.clear();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions outside the current list return null rather than throwing.
        if (position < 0 || position >= rows.size()) {
            return null;
        }

        PortfolioRow row = rows.get(position);
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Read for every row, so a font change shows on the next rendering without recreating the
        // factory.
        boolean largeText = preferences.getBoolean("widget_czcionka", false);
        RemoteViews view = new RemoteViews(
                context.getPackageName(),
                largeText ? R.layout.listview_widget_kokpit : R.layout.listview_widget_kokpit_small);
        view.setTextViewText(R.id.kokpitPortfolioName, row.name);
        view.setTextViewText(R.id.kokpitPortfolioChange,
            UiNumberFormatter.portfolioPercent(context, row.dailyChange));
        view.setTextViewText(R.id.kokpitPortfolioDailyProfit,
            UiNumberFormatter.money(context, row.dailyProfit, row.currency));
        view.setTextColor(R.id.kokpitPortfolioChange, WidgetKokpit.trendColor(context, row.dailyChange));
        view.setTextColor(R.id.kokpitPortfolioDailyProfit, WidgetKokpit.trendColor(context, row.dailyProfit));

        Intent fillIntent = new Intent();
        // Appending the portfolio name makes each row's fill-in intent differ by action; PORTFEL
        // and portfelId are the extras the opened activity receives.
        fillIntent.setAction("pl.fenrator.myfundpl20.PORTFEL_INTENT" + row.name);
        fillIntent.putExtra("PORTFEL", row.name);
        fillIntent.putExtra("portfelId", row.id);
        view.setOnClickFillInIntent(R.id.kokpitRow, fillIntent);

        return view;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= rows.size()) {
            return position;
        }
        String id = rows.get(position).id;
        // Hashes idPortfela, or the name when the id is empty, so a row keeps its id across
        // reloads and re-sorts, as hasStableIds promises.
        return id.isEmpty() ? rows.get(position).name.hashCode() : id.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void loadRows() {
        // Clearing first means an empty cache, or any parsing failure below, leaves an empty list
        // and the widget's empty view.
        rows.clear();
        SharedPreferences prefs = context.getSharedPreferences(WidgetKokpit.PREFS_NAME, Context.MODE_PRIVATE);
        String data = prefs.getString(WidgetKokpit.PREF_DATA, "");
        if (data.isEmpty()) {
            return;
        }

        try {
            JSONObject kokpit = new JSONObject(data).getJSONObject("kokpit");
            Iterator<String> names = kokpit.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject values = kokpit.getJSONObject(name);
                PortfolioRow row = new PortfolioRow();
                row.name = name;
                row.id = values.optString("idPortfela", "");
                row.currency = values.optString("waluta", "");
                row.dailyChange = values.optString("zmiana1D", "");
                row.dailyProfit = values.optString("zyskDzienny", "");
                row.lastVisit = values.optString("dataLastVisit", "");
                row.totalReturn = values.optString("stopaZwrotu", "");
                row.totalProfit = values.optString("zysk", "");
                row.totalValue = values.optString("wartosc", "");
                row.valuePln = values.optString("wartoscSortPLN", "");
                row.profitPln = values.optString("zyskSortPLN", "");
                row.userOrder = values.optString("userOrder", "");
                rows.add(row);
            }

            // The saved map overrides the server's userOrder only when it is non-empty. Mapped ids
            // take their saved position, and unmapped rows are numbered after the map's size in
            // JSON key order; with map {a=1, b=2} and rows a, c, d, the values become 1, 3 and 4.
            Map<String, Integer> orderMap = DashboardPortfolioOrder.getOrderMap(context);
            if (!orderMap.isEmpty()) {
                int counter = orderMap.size() + 1;
                for (PortfolioRow row : rows) {
                    Integer position = orderMap.get(row.id);
                    row.userOrder = String.valueOf(position == null ? counter++ : position);
                }
            }

            // Falls back to sorting by last visit, descending.
            String[] sortPreference = UiSortPreferences.restore(context, "kokpit", "wizyta", "desc");
            final String sortType = sortPreference[0];
            final boolean descending = "desc".equals(sortPreference[1]);
            Collections.sort(rows, new Comparator<PortfolioRow>() {
                @Override
                public int compare(PortfolioRow left, PortfolioRow right) {
                    int result;
                    if ("zysk".equals(sortType) || "wartosc".equals(sortType)) {
                        boolean profit = "zysk".equals(sortType);
                        // Money sorts convert to PLN and let DashboardMoneySort apply the
                        // direction itself, so a non-zero result returns before the negation at
                        // the end; only a tie falls through to the name.
                        result = DashboardMoneySort.compare(
                            DashboardMoneySort.valueInPln(left.currency,
                                profit ? left.totalProfit : left.totalValue,
                                profit ? left.profitPln : left.valuePln),
                            DashboardMoneySort.valueInPln(right.currency,
                                profit ? right.totalProfit : right.totalValue,
                                profit ? right.profitPln : right.valuePln),
                            descending);
                        if (result != 0) {
                            return result;
                        }
                    } else if ("userOrder".equals(sortType)) {
                        result = compareNumbers(left.userOrder, right.userOrder);
                    } else if ("data".equals(sortType)) {
                        result = compareNumbers(left.id, right.id);
                    } else if ("wizyta".equals(sortType)) {
                        // Visit dates compare as text, ignoring case.
                        result = left.lastVisit.compareToIgnoreCase(right.lastVisit);
                    } else if ("zmianaD".equals(sortType)) {
                        result = compareNumbers(left.dailyChange, right.dailyChange);
                    } else if ("stopaZwrotu".equals(sortType)) {
                        result = compareNumbers(left.totalReturn, right.totalReturn);
                    } else {
                        result = left.name.compareToIgnoreCase(right.name);
                    }
                    // Ties break by name, and that order is reversed too for a descending sort.
                    if (result == 0) {
                        result = left.name.compareToIgnoreCase(right.name);
                    }
                    return descending ? -result : result;
                }
            });
        } catch (Exception ignored) {
            // One malformed entry drops every row rather than leave a half-built list.
            rows.clear();
        }
    }

    /**
     * A value parseApiNumber cannot read counts as 0, so it sorts between rows worth -2 and 3.
     */
    private static int compareNumbers(String left, String right) {
        Double leftValue = UiNumberFormatter.parseApiNumber(left);
        Double rightValue = UiNumberFormatter.parseApiNumber(right);
        return Double.compare(
            leftValue == null ? 0 : leftValue,
            rightValue == null ? 0 : rightValue);
    }
}
