/*
 * Lists the metrics a portfolio widget can show. Each ties an API field key to a title resource
 * and a short caption resource, plus two flags that decide which raw values count as available.
 */
package pl.fenrator.myfundpl20;

enum WidgetPortfolioMetric {
    VALUE("wartosc", R.string.widget_metric_value, R.string.widget_metric_value, false, false),
    DAILY_PROFIT("zyskDzienny", R.string.widget_metric_daily_profit, R.string.widget_metric_daily_profit, false, false),
    DAILY_CHANGE("zmianaDzienna", R.string.widget_metric_daily_change, R.string.widget_metric_daily_change, true, false),
    TOTAL_RETURN("zmiana", R.string.widget_metric_total_return, R.string.widget_metric_total_short, true, true),
    YEAR_TO_DATE("zmianaRdD", R.string.widget_metric_ytd, R.string.widget_metric_ytd_short, true, true),
    LAST_YEAR("zmianaR", R.string.widget_metric_last_year, R.string.widget_metric_year_short, true, true);

    final String apiField;
    final int title;
    final int caption;
    final boolean percent;
    final boolean portfolioReturn;

    WidgetPortfolioMetric(String apiField, int title, int caption,
            boolean percent, boolean portfolioReturn) {
        this.apiField = apiField;
        this.title = title;
        this.caption = caption;
        this.percent = percent;
        this.portfolioReturn = portfolioReturn;
    }

    /**
     * Matches the API field key exactly; an unknown or null key falls back to VALUE.
     */
    static WidgetPortfolioMetric fromKey(String key) {
        for (WidgetPortfolioMetric metric : values()) {
            if (metric.apiField.equals(key)) {
                return metric;
            }
        }
        return VALUE;
    }

    /**
     * Rejects values that don't parse or are NaN or infinite, exactly 999999.0 for percent
     * metrics, and exactly -100.0 for portfolio-return metrics. For example, -100 is unavailable
     * for TOTAL_RETURN but available for DAILY_CHANGE.
     */
    boolean isAvailable(String rawValue) {
        Double value = UiNumberFormatter.parseApiNumber(rawValue);
        if (value == null || value.isNaN() || value.isInfinite()) {
            return false;
        }
        if (percent && value == 999999.0) {
            return false;
        }
        return !portfolioReturn || value != -100.0;
    }
}
