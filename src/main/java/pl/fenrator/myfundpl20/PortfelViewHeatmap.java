/*
 * Turns the portfolio's rows into one heatmap tile per asset and hands them to
 * PortfolioHeatmapView. Rows are grouped by ticker, or by name when there is no ticker, summing
 * value, profits and a value-weighted daily change. update() stores a copy of the rows and the
 * currency, then calls render(). A checkbox, saved in the default shared preferences, greys out
 * any asset that has a quote not dated today. render() does nothing until onCreateView has found
 * the heatmap view, and onCreateView renders whatever update() already stored. Tapping an item
 * name opens a WalorPager for that ticker through the hosting Start activity.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortfelViewHeatmap extends Fragment {
    /**
     * Preference key shared by the initial read in onCreateView and the checkbox listener, so the
     * toggle survives recreation.
     */
    private static final String CURRENT_DAY_ONLY_KEY = "heatmap_current_day_only";

    private PortfolioHeatmapView heatmapView;
    private boolean currentDayOnly;
    /**
     * Holds a private copy made in update(), so later changes to the caller's list do not reach
     * render().
     */
    private List<Portfel> portfolioItems = new ArrayList<>();
    private String currency = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.portfel_view_heatmap, container, false);
        heatmapView = root.findViewById(R.id.portfolioHeatmap);
        currentDayOnly = PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean(CURRENT_DAY_ONLY_KEY, false);

        CheckBox currentDayToggle = root.findViewById(R.id.heatmapCurrentDayOnly);
        currentDayToggle.setChecked(currentDayOnly);
        // Each toggle is written with apply() before render(), so the next onCreateView reads the
        // same state the user sees.
        currentDayToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            currentDayOnly = isChecked;
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                    .edit()
                    .putBoolean(CURRENT_DAY_ONLY_KEY, isChecked)
                    .apply();
            render();
        });

        heatmapView.setOnItemNameClickListener(new PortfolioHeatmapView.OnItemNameClickListener() {
            @Override
            public void onItemNameClick(String ticker, String name, String close, String typ) {
                openInstrument(ticker, name, close, typ);
            }
        });
        render();
        return root;
    }

    private void openInstrument(String ticker, String name, String close, String typ) {
        // A blank ticker has nothing to open, and a detached fragment has no activity to switch
        // fragments.
        if (ticker == null || ticker.trim().isEmpty() || getActivity() == null) return;
        // The cast requires the host activity to be Start; its portfel fields and navigation
        // methods are used below.
        Start activity = (Start) getActivity();
        Fragment fragment = new WalorPager();
        Bundle args = new Bundle();
        args.putString(Start.CUR_PAGE_TITLE, name);
        args.putString(Start.CUR_PAGE_GROUP, "5");
        args.putString(Start.CUR_PAGE_TICKER, ticker);
        args.putString(Start.CUR_PAGE_TICKER_NAZWA, name);
        args.putString(Start.CUR_PAGE_TICKER_CLOSE, close);
        args.putString(Start.CUR_PAGE_TICKER_TYPE, typ);
        args.putString(Start.CUR_PAGE_PORTFEL, activity.portfel);
        args.putString(Start.CUR_PAGE_PORTFELID, activity.portfelId);
        args.putString("walor_operations_scope", "portfolio");
        args.putBoolean(Start.CUR_PAGE_SHOW_OPERACJE, true);
        fragment.setArguments(args);
        activity.setSelected(heatmapView);
        activity.closeDrawer();
        activity.switchFragment(fragment, true, "walor");
    }

    public void update(List<Portfel> items, String currency) {
        portfolioItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        this.currency = currency == null ? "" : currency;
        render();
    }

    private void render() {
        if (heatmapView == null) return;
        // A LinkedHashMap keeps tiles in the order each asset first appears among the rows.
        Map<String, Aggregate> byAsset = new LinkedHashMap<>();
        for (Portfel item : portfolioItems) {
            Double value = UiNumberFormatter.parseApiNumber(item.getWartosc());
            // Rows with an unparseable or non-positive getWartosc are skipped entirely, so their
            // profits are not counted either.
            if (value == null || value <= 0.0) continue;
            Double change = UiNumberFormatter.parseApiNumber(item.getZmianaD());
            // A missing or unavailable getZmianaD counts as 0%, which adds value but no change to
            // the weighted average.
            if (change == null || UiNumberFormatter.isUnavailable(item.getZmianaD())) change = 0.0;
            String ticker = cleanAssetText(item.getTicker());
            String name = cleanAssetText(item.getNazwa());
            // Rows whose keys match after whitespace collapsing and upper-casing merge, so " abc
            // x" and "ABC X" become one tile.
            String key = assetKey(ticker, name);
            Aggregate aggregate = byAsset.get(key);
            if (aggregate == null) {
                aggregate = new Aggregate();
                // Label, name, price and type come only from the first row seen for the key; later
                // rows add only numbers.
                aggregate.label = ticker.length() > 0 ? ticker : name;
                aggregate.name = name;
                aggregate.currentPrice = item.getClose();
                aggregate.instrumentType = item.getTypOrg();
                byAsset.put(key, aggregate);
            }
            aggregate.value += value;
            // Summing value times change and later dividing by total value gives a value-weighted
            // mean; 1000 at +2% and 3000 at -1% give (2000 - 3000) / 4000 = -0.25%.
            aggregate.weightedChange += value * change;
            // allQuotesFromToday starts true and is ANDed for each row, so one row dated another
            // day marks the whole asset.
            aggregate.allQuotesFromToday = aggregate.allQuotesFromToday && isQuoteFromToday(item.getData());
            Double itemProfit = UiNumberFormatter.parseApiNumber(item.getZysk());
            if (itemProfit != null) {
                aggregate.totalProfit += itemProfit;
            }
            Double dailyProfit = UiNumberFormatter.parseApiNumber(item.getZyskDzienny());
            if (dailyProfit == null) {
                // Without getZyskDzienny, the value is taken as the price after the change, so
                // value * change / (100 + change) is today's gain; value 1100 at +10% gives 1100 *
                // 10 / 110 = 100.
                double denominator = 100.0 + change;
                // A change near -100% would divide by almost zero, so that case counts as no daily
                // profit.
                dailyProfit = Math.abs(denominator) < 0.000001
                        ? 0.0
                        : value * change / denominator;
            }
            aggregate.dailyProfit += dailyProfit;
        }

        List<PortfolioHeatmapView.Item> result = new ArrayList<>();
        for (Aggregate aggregate : byAsset.values()) {
            // A disabled tile keeps its value and total profit, but its change and daily profit
            // are zeroed.
            boolean disabled = currentDayOnly && !aggregate.allQuotesFromToday;
            double change = 0.0;
            if (!disabled) {
                change = aggregate.value == 0.0 ? 0.0 : aggregate.weightedChange / aggregate.value;
            }
            result.add(new PortfolioHeatmapView.Item(
                    aggregate.label, aggregate.name, aggregate.value, change,
                    aggregate.currentPrice, disabled ? 0.0 : aggregate.dailyProfit, aggregate.totalProfit, currency,
                    aggregate.instrumentType, disabled));
        }
        heatmapView.setItems(result);
    }

    private String assetKey(String ticker, String name) {
        // When both ticker and name are empty the key is empty, so all such rows fall into one
        // tile.
        String key = ticker.isEmpty() ? name : ticker;
        return key.replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
    }

    private String cleanAssetText(String value) {
        if (value == null) return "";
        // String.trim does not strip U+00A0, so non-breaking spaces are turned into plain spaces
        // first.
        return value.replace('\u00A0', ' ').trim();
    }

    private boolean isQuoteFromToday(String value) {
        if (value == null) return false;
        String text = value.trim().replace('\u00A0', ' ');
        if (text.isEmpty()) return false;

        // Quote dates are compared with the device's current calendar day in its default time
        // zone.
        Calendar today = Calendar.getInstance();
        int currentYear = today.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH) + 1;
        int currentDay = today.get(Calendar.DATE);

        // Year-first dates with -, . or / separators are tried first; the lookarounds stop a match
        // from starting or ending inside a longer digit run.
        Matcher isoDate = Pattern.compile("(?<!\\d)(\\d{4})[-./](\\d{1,2})[-./](\\d{1,2})(?!\\d)").matcher(text);
        if (isoDate.find()) {
            return isSameDay(isoDate.group(1), isoDate.group(2), isoDate.group(3),
                    currentYear, currentMonth, currentDay);
        }

        // Day-first dates come next; a two-digit year is read as 2000 plus its value, so "24"
        // becomes 2024.
        Matcher europeanDate = Pattern.compile("(?<!\\d)(\\d{1,2})[-./](\\d{1,2})[-./](\\d{2}|\\d{4})(?!\\d)").matcher(text);
        if (europeanDate.find()) {
            int year = Integer.parseInt(europeanDate.group(3));
            if (year < 100) year += 2000;
            return year == currentYear
                    && Integer.parseInt(europeanDate.group(2)) == currentMonth
                    && Integer.parseInt(europeanDate.group(1)) == currentDay;
        }

        // Eight digits read as year, month and day only when they stand alone, so a longer epoch
        // number does not match here.
        Matcher compactDate = Pattern.compile("(?<!\\d)(\\d{4})(\\d{2})(\\d{2})(?!\\d)").matcher(text);
        if (compactDate.find()) {
            return isSameDay(compactDate.group(1), compactDate.group(2), compactDate.group(3),
                    currentYear, currentMonth, currentDay);
        }

        // This pattern needs a closing slash, as in a "/Date(...)/" wrapper; bare 10 to 13 digit
        // strings are caught by the matches() test.
        Matcher epochMatcher = Pattern.compile("(?:/Date\\()?([0-9]{10,13})(?:[+-][0-9]{4})?\\)?/").matcher(text);
        if (epochMatcher.find() || text.matches("[0-9]{10,13}")) {
            // find(0) restarts the search from the beginning; when it fails the whole trimmed text
            // is taken as the number.
            String epochText = epochMatcher.find(0) ? epochMatcher.group(1) : text;
            try {
                long epoch = Long.parseLong(epochText);
                // Ten digits are seconds and are scaled to milliseconds; 13 digits are used as
                // milliseconds.
                if (epochText.length() == 10) epoch *= 1000L;
                Calendar quoteDate = Calendar.getInstance();
                quoteDate.setTimeInMillis(epoch);
                return quoteDate.get(Calendar.YEAR) == currentYear
                        && quoteDate.get(Calendar.MONTH) + 1 == currentMonth
                        && quoteDate.get(Calendar.DATE) == currentDay;
            } catch (NumberFormatException ignored) {
                // Not a numeric date; clock-only values are checked below.
            }
        }

        // A value with no date that starts with a clock time such as "9:30" or "14:05:10" counts
        // as today.
        return text.matches("\\d{1,2}:\\d{2}(?::\\d{2})?.*");
    }

    private boolean isSameDay(String year, String month, String day,
                              int currentYear, int currentMonth, int currentDay) {
        try {
            return Integer.parseInt(year) == currentYear
                    && Integer.parseInt(month) == currentMonth
                    && Integer.parseInt(day) == currentDay;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener and the view reference lets update() still run after the view is
        // gone; render() then returns early.
        if (heatmapView != null) {
            heatmapView.setOnItemNameClickListener(null);
        }
        heatmapView = null;
        super.onDestroyView();
    }

    /**
     * Per-asset running totals built in one render() pass and discarded once the tiles are made.
     */
    private static final class Aggregate {
        String label;
        String name;
        double value;
        double weightedChange;
        double totalProfit;
        double dailyProfit;
        String currentPrice;
        String instrumentType;
        boolean allQuotesFromToday = true;
    }
}
