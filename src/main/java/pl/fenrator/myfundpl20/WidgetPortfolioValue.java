/*
 * Renders a home-screen widget that shows one metric of one chosen portfolio. Each widget's
 * settings and its last fetched figures live in a private preferences file, under keys made of a
 * prefix plus the widget id. updateWidget builds the views from stored data with no network work.
 * onReceive draws each widget that way at once, then fetches fresh figures with refreshPortfolio
 * on a single background thread and draws again. Cached figures are used only while the session
 * hash, metric and portfolio saved beside them match the current ones, and savePortfolio clears
 * them whenever the configuration changes.
 */
package pl.fenrator.myfundpl20;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WidgetPortfolioValue extends AppWidgetProvider {

    /**
     * The refresh button and the configure screen both send this action, and onReceive answers it
     * with a redraw followed by a network refresh.
     */
    static final String ACTION_REFRESH = "pl.fenrator.myfundpl20.REFRESH_WIDGET_PORTFOLIO_VALUE";

    private static final String PREFS_NAME = "widget_portfolio_value";
    /**
     * Each key below gets the widget id appended, e.g. "amount_" + 17 gives "amount_17", so every
     * widget instance has its own entries in the one shared file.
     */
    private static final String NAME = "name_";
    private static final String METRIC = "metric_";
    private static final String CURRENCY = "currency_";
    private static final String AMOUNT = "amount_";
    private static final String COLOR = "color_";
    private static final String SESSION_HASH = "session_";
    private static final String CACHED_METRIC = "cached_metric_";
    private static final String CACHED_PORTFOLIO = "cached_portfolio_";
    /**
     * With one worker thread, queued refreshes run one after another, so their fetches and
     * preference writes never overlap.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * An unconfigured widget yields an empty string.
     */
    static String loadPortfolio(Context context, int appWidgetId) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(NAME + appWidgetId, "");
    }

    static WidgetPortfolioMetric loadMetric(Context context, int appWidgetId) {
        // When nothing is stored, the VALUE metric's key is passed to fromKey.
        return WidgetPortfolioMetric.fromKey(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(METRIC + appWidgetId, WidgetPortfolioMetric.VALUE.apiField));
    }

    static void savePortfolio(Context context, int appWidgetId, String portfolio,
            WidgetPortfolioMetric metric) {
        // Saves the new choice and removes every cached figure for the widget, so the next
        // updateWidget finds no valid cache until refreshPortfolio has fetched data for the new
        // portfolio or metric.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(NAME + appWidgetId, portfolio)
                .putString(METRIC + appWidgetId, metric.apiField)
                .remove(AMOUNT + appWidgetId)
                .remove(CURRENCY + appWidgetId)
                .remove(COLOR + appWidgetId)
                .remove(SESSION_HASH + appWidgetId)
                .remove(CACHED_METRIC + appWidgetId)
                .remove(CACHED_PORTFOLIO + appWidgetId)
                .apply();
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        WidgetPortfolioMetric metric = loadMetric(context, appWidgetId);
        String portfolio = prefs.getString(NAME + appWidgetId, "");
        // The session id is read from the app-wide settings file, not from the widget file.
        SharedPreferences session = context.getSharedPreferences("com.fenrator.android.MySettingFile",
                Context.MODE_PRIVATE);
        String sessionId = session.getString("SES_ID", "");
        // Cached values are used only when they belong to the current session, metric and portfolio.
        boolean hasCachedData = sessionId != null && !sessionId.isEmpty()
                && prefs.getInt(SESSION_HASH + appWidgetId, 0) == sessionId.hashCode()
                && metric.apiField.equals(prefs.getString(
                        CACHED_METRIC + appWidgetId, WidgetPortfolioMetric.VALUE.apiField))
                && portfolio.equals(prefs.getString(CACHED_PORTFOLIO + appWidgetId, portfolio));
        // Without a valid cache, amount, currency and colour stay empty. The empty colour then
        // fails parsePortfolioColor and the fallback accent is used.
        String amount = hasCachedData ? prefs.getString(AMOUNT + appWidgetId, "") : "";
        String currency = hasCachedData ? prefs.getString(CURRENCY + appWidgetId, "") : "";
        String storedColor = hasCachedData ? prefs.getString(COLOR + appWidgetId, "") : "";
        Integer colorValue = parsePortfolioColor(storedColor);
        // 0xFFD39206 is the accent used whenever the portfolio has no stored or acceptable colour.
        int accentColor = colorValue != null ? colorValue : 0xFFD39206;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_portfolio_value);
        // The background bitmap is redrawn on every update, sized to the widget's current options.
        views.setImageViewBitmap(R.id.portfolioValueBackground,
                createBackground(context, appWidgetManager, appWidgetId, accentColor));
        views.setTextViewText(R.id.portfolioValueName, portfolio);
        boolean available = metric.isAvailable(amount);
        // An unavailable metric shows an em dash. Percent metrics use one of two percent formats,
        // chosen by portfolioReturn. All other metrics are formatted as money with an empty
        // currency argument, because the currency appears in the caption line.
        CharSequence amountText = !available ? "—" :
                metric.percent
                        ? (metric.portfolioReturn
                                ? UiNumberFormatter.portfolioPercent(context, amount)
                                : UiNumberFormatter.percent(context, amount))
                        : UiNumberFormatter.money(context, amount, "");
        views.setTextViewText(R.id.portfolioValueAmount, amountText);
        Context languageContext = AppLanguage.wrap(context);
        String metricText = languageContext.getString(metric.caption);
        // Percent metrics, or an empty currency, show only the metric caption. Otherwise the
        // caption resource combines the caption with the currency label.
        String currencyLabel = metric.percent || currency.isEmpty() ? metricText
                : languageContext.getString(R.string.widget_metric_currency_caption, metricText,
                        UiNumberFormatter.currencyLabel(context, currency));
        views.setTextViewText(R.id.portfolioValueCurrency, currencyLabel);
        String amountDescription = amountText.toString();
        // For screen readers, the currency label is appended to the amount only when an available
        // money figure is shown.
        if (available && !metric.percent && !currency.isEmpty()) {
            amountDescription += " " + UiNumberFormatter.currencyLabel(context, currency);
        }
        views.setContentDescription(R.id.portfolioValueRoot,
                languageContext.getString(R.string.widget_metric_accessibility, portfolio,
                        languageContext.getString(metric.title), amountDescription));

        // 0xD9FFFFFF is white at about 85% opacity, so the name and caption are dimmer than the
        // pure white amount.
        views.setTextColor(R.id.portfolioValueName, 0xD9FFFFFF);
        views.setTextColor(R.id.portfolioValueAmount, Color.WHITE);
        views.setTextColor(R.id.portfolioValueCurrency, 0xD9FFFFFF);
        // The amount font shrinks as the text grows: up to 9 characters use 20sp, 10 to 12 use
        // 18sp, and longer text uses 16sp.
        views.setTextViewTextSize(R.id.portfolioValueAmount, TypedValue.COMPLEX_UNIT_SP,
                amountText.length() > 12 ? 16f : amountText.length() > 9 ? 18f : 20f);

        Intent openIntent = new Intent(context, Start.class);
        // PendingIntent matching ignores extras, so the portfolio name is put in the action to
        // keep intents for different portfolios distinct. The widget id, used as the request code,
        // keeps widgets apart.
        openIntent.setAction("pl.fenrator.myfundpl20.PORTFEL_INTENT" + portfolio);
        openIntent.putExtra("PORTFEL", portfolio);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // changed portfolio reaches Start.
        views.setOnClickPendingIntent(R.id.portfolioValueRoot,
                PendingIntent.getActivity(context, appWidgetId, openIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // The refresh button sends this widget's single id back to this provider. onReceive
        // handles it in the single-id branch.
        Intent refreshIntent = new Intent(context, WidgetPortfolioValue.class);
        refreshIntent.setAction(ACTION_REFRESH);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.portfolioValueRefresh,
                PendingIntent.getBroadcast(context, appWidgetId, refreshIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only these three actions are handled here. All others, including deletion, go to
        // AppWidgetProvider, which dispatches onDeleted.
        if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                && !ACTION_REFRESH.equals(action)
                && !"pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET".equals(action)) {
            super.onReceive(context, intent);
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // The ids array from a system update is used when present. Otherwise the single id extra
        // sent by the refresh button is used. If that is missing too, every placed instance of
        // this provider is used, e.g. for the force-update broadcast sent without extras.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            appWidgetIds = appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                    ? appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetPortfolioValue.class))
                    : new int[] { appWidgetId };
        }
        // Cached data is drawn first so the widget updates immediately, before the slow network
        // step.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        // With no placed widgets there is nothing to refresh, and goAsync is never called.
        if (appWidgetIds.length == 0) {
            return;
        }
        // The worker thread uses the application context, because it outlives this receiver call.
        Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast open after onReceive returns. The finally block must finish
        // it even if a refresh throws.
        PendingResult result = goAsync();
        // appWidgetIds is reassigned above, so the lambda cannot capture it and needs this copy,
        // which is never reassigned.
        int[] idsToRefresh = appWidgetIds;
        EXECUTOR.execute(() -> {
            try {
                AppWidgetManager manager = AppWidgetManager.getInstance(appContext);
                for (int appWidgetId : idsToRefresh) {
                    refreshPortfolio(appContext, appWidgetId);
                    updateWidget(appContext, manager, appWidgetId);
                }
            } finally {
                result.finish();
            }
        });
    }

    /**
     * Fetches the portfolio over HTTP and caches the selected metric's figure, currency and
     * colour. Any failure returns quietly and leaves the earlier cache in place.
     */
    private static void refreshPortfolio(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String portfolio = prefs.getString(NAME + appWidgetId, "");
        WidgetPortfolioMetric metric = loadMetric(context, appWidgetId);
        SharedPreferences settings = context.getSharedPreferences("com.fenrator.android.MySettingFile",
                Context.MODE_PRIVATE);
        String sessionId = settings.getString("SES_ID", "");
        // With no portfolio or no session there is nothing to request, so the stored figures stay
        // as they are.
        if (portfolio.isEmpty() || sessionId == null || sessionId.isEmpty()) return;

        HttpURLConnection connection = null;
        try {
            String requestUrl = "https://api.example/mobileAppGetPortfel.php"
                    + "?portfel=" + URLEncoder.encode(portfolio, "UTF-8")
                    + "&SesId=" + URLEncoder.encode(sessionId, "UTF-8");
            connection = (HttpURLConnection) new URL(AppLanguage.apiUrl(requestUrl)).openConnection();
            // Connecting is capped at 15 s and reading at 20 s. On the single worker thread, a
            // slow request delays every widget queued behind it.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            // A non-200 response returns without touching the cache.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
            }
            JSONObject root = new JSONObject(response.toString());
            // A status code other than "0" returns early. A missing status or portfel object
            // throws JSONException, which the catch below absorbs.
            if (!"0".equals(root.getJSONObject("status").optString("code"))) return;
            JSONObject portfolioData = root.getJSONObject("portfel");
            // Missing fields become empty strings. The amount is stored only if metric.isAvailable
            // accepts it, and as an empty string otherwise.
            String value = portfolioData.optString(metric.apiField, "");
            String currency = portfolioData.optString("waluta", "");
            String color = portfolioData.optString("kolorPortfela", "");
            // Session, portfolio and metric are read again after the network wait. If any changed
            // meanwhile, the response belongs to the old settings and is discarded.
            if (!sessionId.equals(context.getSharedPreferences("com.fenrator.android.MySettingFile",
                    Context.MODE_PRIVATE).getString("SES_ID", ""))
                    || !portfolio.equals(loadPortfolio(context, appWidgetId))
                    || metric != loadMetric(context, appWidgetId)) return;
            // The session is stored as its hashCode, which updateWidget compares later, together
            // with the metric key and portfolio these figures belong to.
            prefs.edit().putString(AMOUNT + appWidgetId, metric.isAvailable(value) ? value : "")
                    .putString(CURRENCY + appWidgetId, currency)
                    .putString(COLOR + appWidgetId, color)
                    .putInt(SESSION_HASH + appWidgetId, sessionId.hashCode())
                    .putString(CACHED_METRIC + appWidgetId, metric.apiField)
                    .putString(CACHED_PORTFOLIO + appWidgetId, portfolio)
                    .apply();
        } catch (Exception ex) {
            // Keep the previous portfolio value if the network or response is unavailable.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // All eight per-widget keys of every deleted id are removed in one batched edit.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(NAME + appWidgetId)
                    .remove(AMOUNT + appWidgetId)
                    .remove(CURRENCY + appWidgetId)
                    .remove(COLOR + appWidgetId)
                    .remove(SESSION_HASH + appWidgetId)
                    .remove(METRIC + appWidgetId)
                    .remove(CACHED_METRIC + appWidgetId)
                    .remove(CACHED_PORTFOLIO + appWidgetId);
        }
        editor.apply();
    }

    /**
     * Accepts six hex digits, with surrounding whitespace and any '#' removed, e.g. " #1a2b3c"
     * gives opaque 0xFF1A2B3C. Other lengths, non-hex text, black, 808080 grey and white return
     * null, and updateWidget then uses the fallback accent.
     */
    private static Integer parsePortfolioColor(String color) {
        if (color == null) return null;
        String clean = color.trim().replace("#", "");
        if (!clean.matches("(?i)[0-9a-f]{6}")
                || clean.equalsIgnoreCase("000000")
                || clean.equalsIgnoreCase("808080")
                || clean.equalsIgnoreCase("FFFFFF")) return null;
        return Color.parseColor("#" + clean);
    }

    /**
     * Mixes each channel linearly: amount 0 gives first and 1 gives second. Alpha is dropped, so
     * the result is opaque.
     */
    private static int blend(int first, int second, float amount) {
        float inverse = 1f - amount;
        int red = Math.round(Color.red(first) * inverse + Color.red(second) * amount);
        int green = Math.round(Color.green(first) * inverse + Color.green(second) * amount);
        int blue = Math.round(Color.blue(first) * inverse + Color.blue(second) * amount);
        return Color.rgb(red, green, blue);
    }

    private static Bitmap createBackground(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, int accentColor) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The size comes from the reported minimum size in dp, raised to at least 110×60 dp,
        // converted to pixels, then capped at 600×200 pixels. For example, 250 dp at density 3 is
        // 750 px, which is capped to 600.
        int width = Math.round(Math.max(110, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110))
                * metrics.density);
        int height = Math.round(Math.max(60, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 60))
                * metrics.density);
        width = Math.min(width, 600);
        height = Math.min(height, 200);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The 17 dp rounded clip also trims the gradient, circles and accent stripe drawn after
        // it.
        float corner = 17f * metrics.density;
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, width, height), corner, corner, Path.Direction.CW);
        canvas.clipPath(clip);

        int baseStart = Color.rgb(20, 38, 64);
        // Mixing 15% white into (20, 38, 64) gives about (55, 71, 93), e.g. red round(20×0.85 +
        // 255×0.15) = round(55.25) = 55.
        int baseEnd = blend(baseStart, Color.WHITE, 0.15f);
        paint.setShader(new LinearGradient(0, 0, width, height, baseStart, baseEnd, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f * metrics.density);
        paint.setColor(0x30FFFFFF);
        // Two faint outlined circles are centred near the top-right corner, with radii of 73% and
        // 52% of the height, so they extend past the edges.
        float centerX = width * 0.91f;
        float centerY = height * 0.05f;
        canvas.drawCircle(centerX, centerY, height * 0.73f, paint);
        canvas.drawCircle(centerX, centerY, height * 0.52f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accentColor);
        // The accent stripe is 8 dp wide along the left edge, rounded by the clip at its corners.
        canvas.drawRect(0, 0, 8f * metrics.density, height, paint);
        return bitmap;
    }
}
