/*
 * Runs the kokpit home-screen widget. It draws a header and list shell for each widget instance,
 * fetches the portfolio summary over HTTP on a background thread, and caches the raw response, its
 * time and any error in the widget_kokpit preferences. Update and refresh broadcasts first redraw
 * with the progress spinner, then call refreshData, then redraw each instance and tell its list to
 * reload. Sort changes only redraw from the cache, with no network call. The header reads the
 * cache here, while list rows read the same cached JSON through WidgetKokpitService and its
 * factory.
 */
package pl.fenrator.myfundpl20;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class WidgetKokpit extends AppWidgetProvider {
    public static final String ACTION_REFRESH = "pl.fenrator.myfundpl20.REFRESH_WIDGET_KOKPIT";
    /**
     * Handled without a network call: instances are redrawn and their lists re-sorted from cached
     * data.
     */
    public static final String ACTION_SORT_CHANGED = "pl.fenrator.myfundpl20.SORT_WIDGET_KOKPIT";

    public static final String PREFS_NAME = "widget_kokpit";
    /**
     * Holds the raw JSON of the last successful response, read both by the header here and by
     * WidgetKokpitListProvider.
     */
    public static final String PREF_DATA = "data";
    private static final String PREF_UPDATED_AT = "updatedAt";
    private static final String PREF_ERROR = "error";

    /**
     * One worker thread, so refreshes run one after another and their preference writes never
     * overlap, even when several broadcasts arrive together.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ACTION_SORT_CHANGED.equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widget = new ComponentName(context, WidgetKokpit.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
            for (int appWidgetId : appWidgetIds) {
                // No spinner here, and notifyAppWidgetViewDataChanged makes the list factory
                // reload and re-sort the cached rows.
                updateWidget(context, appWidgetManager, appWidgetId, false);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.kokpitList);
            }
            return;
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
            || ACTION_REFRESH.equals(action)
            || "pl.fenrator.myfundpl20.UPDATE_FORCE_WIDGET".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // A missing or empty id extra falls back to every installed instance of this widget.
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetKokpit.class));
            }
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId, true);
            }
            final Context appContext = context.getApplicationContext();
            final int[] idsToRefresh = appWidgetIds;
            // goAsync keeps the broadcast alive after onReceive returns; finish in the finally
            // block releases it even if a redraw throws.
            final BroadcastReceiver.PendingResult pendingResult = goAsync();
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshData(appContext);
                        AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
                        // Redraws the same ids with the spinner hidden, then makes each list
                        // reload what refreshData just cached.
                        for (int appWidgetId : idsToRefresh) {
                            updateWidget(appContext, widgetManager, appWidgetId, false);
                            widgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.kokpitList);
                        }
                    } finally {
                        pendingResult.finish();
                    }
                }
            });
            return;
        }

        // Update broadcasts are handled above, so they never reach AppWidgetProvider's own
        // dispatch or onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * Fetches the kokpit JSON for the stored session id and records the outcome in the widget
     * preferences; it blocks on the network and is only called from EXECUTOR. Every failure, a
     * blank session included, only writes PREF_ERROR, so the earlier PREF_DATA and PREF_UPDATED_AT
     * stay and the widget keeps its last good data.
     */
    private static void refreshData(Context context) {
        SharedPreferences mojeDane = context.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
        String SesId = mojeDane.getString("SES_ID", "");
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        HttpURLConnection connection = null;

        if (SesId == null || SesId.trim().isEmpty()) {
            prefs.edit().putString(PREF_ERROR, AppLanguage.get(R.string.audit_73a73afdce5c)).apply();
            return;
        }

        try {
            String requestUrl = "https://api.example/mobileAppGetKokpit.php?SesId="
                + URLEncoder.encode(SesId, "UTF-8");
            connection = (HttpURLConnection) new URL(AppLanguage.apiUrl(requestUrl)).openConnection();
            // At most 15 s to connect and 20 s per read; a timeout exception lands in the catch
            // below and its message is stored.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);

            // A non-200 code becomes an exception so the shared catch stores its message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException(AppLanguage.get(R.string.audit_dde6e4844934));
            }

            BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = inputStream.readLine()) != null) {
                data.append(line);
            }
            inputStream.close();

            JSONObject kokpit = new JSONObject(data.toString());
            JSONObject status = kokpit.getJSONObject("status");
            // Success is status.code "0"; a missing code reads as "" and also fails, storing the
            // status text or a fallback string.
            if (!"0".equals(status.optString("code"))) {
                throw new IllegalStateException(status.optString("text", AppLanguage.get(R.string.text_6beb7216b418)));
            }

            // Only a fully validated response replaces the cache, stamps the fetch time and clears
            // any earlier error.
            prefs.edit()
                .putString(PREF_DATA, data.toString())
                .putLong(PREF_UPDATED_AT, System.currentTimeMillis())
                .remove(PREF_ERROR)
                .apply();
        } catch (Exception e) {
            String message = e.getMessage();
            prefs.edit()
                .putString(PREF_ERROR, message == null ? AppLanguage.get(R.string.text_af3d417736d9) : message)
                .apply();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds a fresh RemoteViews for one instance and pushes it whole; progress only toggles the
     * spinner, and header values come from the cache through applyCachedHeader.
     */
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean progress) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_kokpit);
        views.setTextViewText(R.id.kokpitTitle, AppLanguage.get(R.string.text_de0a8a05b81e));
        views.setViewVisibility(R.id.kokpitProgress, progress ? View.VISIBLE : View.GONE);

        Intent serviceIntent = new Intent(context, WidgetKokpitService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the intent's own URI as its data makes each widget id's intent unequal under
        // Intent.filterEquals, so every instance gets its own list adapter.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.kokpitList, serviceIntent);
        views.setEmptyView(R.id.kokpitList, R.id.kokpitEmpty);

        Intent refreshIntent = new Intent(context, WidgetKokpit.class);
        refreshIntent.setAction(ACTION_REFRESH);
        // The one-id array, per-id data URI and request code keep each instance's refresh
        // PendingIntent distinct, so a tap refreshes only that widget.
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        refreshIntent.setData(Uri.parse("fenrator://widget-kokpit/refresh/" + appWidgetId));
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.kokpitRefresh, refreshPendingIntent);

        Intent appIntent = new Intent(context, Start.class);
        PendingIntent appPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId,
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.kokpitTitle, appPendingIntent);

        // Template must stay mutable so list rows can fill in their extras
        Intent portfolioIntent = new Intent(context, Start.class);
        // The offset of 10000 keeps this template apart from appPendingIntent, which targets the
        // same activity with request code appWidgetId.
        PendingIntent portfolioPendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId + 10000,
            portfolioIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        views.setPendingIntentTemplate(R.id.kokpitList, portfolioPendingIntent);

        applyCachedHeader(context, views);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Fills daily change, daily profit, last-refresh time and empty-list text from the cached
     * preferences, so a redraw never waits for the network.
     */
    private static void applyCachedHeader(Context context, RemoteViews views) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String data = prefs.getString(PREF_DATA, "");
        String dailyChange = "";
        String dailyProfit = "";
        try {
            // An empty cache or JSON without kokpitSum leaves both values empty, which shows as
            // "---".
            if (!data.isEmpty()) {
                JSONObject sum = new JSONObject(data).getJSONObject("kokpitSum");
                dailyChange = sum.optString("zmiana1D", "");
                if (dailyChange.isEmpty()) {
                    dailyChange = sum.optString("zmianaDay", "");
                }
                dailyProfit = sum.optString("zyskDzienny", "");
            }
        } catch (Exception ignored) {
        }

        views.setTextViewText(R.id.kokpitDailyChange,
            dailyChange.isEmpty() ? "---" : UiNumberFormatter.percent(context, dailyChange));
        views.setTextColor(R.id.kokpitDailyChange, trendColor(context, dailyChange));
        views.setTextViewText(R.id.kokpitDailyProfit,
            dailyProfit.isEmpty() ? "---" : UiNumberFormatter.money(context, dailyProfit, "PLN"));
        views.setTextColor(R.id.kokpitDailyProfit, trendColor(context, dailyProfit));

        long updatedAt = prefs.getLong(PREF_UPDATED_AT, 0);
        // Zero means no successful fetch has been stored yet, so the line is blank.
        if (updatedAt > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            views.setTextViewText(R.id.kokpitLastRefreshed,
                AppLanguage.get(R.string.text_8b08fc9acdd9) + formatter.format(new Date(updatedAt)));
        } else {
            views.setTextViewText(R.id.kokpitLastRefreshed, "");
        }

        String error = AppStrings.label(prefs.getString(PREF_ERROR, ""));
        // The empty view shows the stored error, as AppStrings.label renders it, when there is
        // one, so a failed first fetch explains the empty list.
        views.setTextViewText(R.id.kokpitEmpty, error.isEmpty() ? AppLanguage.get(R.string.text_0ce396f5d1db) : error);
    }

    /**
     * Colours by the sign of parseApiNumber's result: a value parsed as -0.5 gives red and a
     * positive one green, while an unparseable value, zero or one isUnavailable flags stays
     * neutral. Also used for the list rows.
     */
    static int trendColor(Context context, String value) {
        Double number = UiNumberFormatter.parseApiNumber(value);
        if (number == null || number == 0 || UiNumberFormatter.isUnavailable(value)) {
            return context.getResources().getColor(R.color.neutral_900);
        }
        return context.getResources().getColor(number > 0 ? R.color.green : R.color.red);
    }
}
