/*
 * Stores whether the portfolio and dashboard screens use a compact view, in the default shared
 * preferences. Each screen has a string key holding "compact" or "full" and an older boolean key.
 * Readers prefer the string key and fall back to the boolean, setters write both keys, and
 * migrateLegacyPreferences copies a boolean into a missing string key. When neither key exists,
 * the portfolio defaults to compact and the dashboard to full.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class CompactViewMode {

    public static final String PORTFOLIO_MODE_KEY = "portfolio_view_mode";
    public static final String DASHBOARD_MODE_KEY = "dashboard_view_mode";
    private static final String COMPACT = "compact";
    private static final String FULL = "full";
    private static final String LEGACY_PORTFOLIO_KEY = "compact_view_portfolio";
    private static final String LEGACY_DASHBOARD_KEY = "compact_view_dashboard";

    private CompactViewMode() {
    }

    public static boolean isPortfolioCompact(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.contains(PORTFOLIO_MODE_KEY)) {
            // Any stored string other than "compact" reads as full.
            return COMPACT.equals(preferences.getString(PORTFOLIO_MODE_KEY, COMPACT));
        }
        return preferences.getBoolean(LEGACY_PORTFOLIO_KEY, true);
    }

    public static void setPortfolioCompact(Context context, boolean compact) {
        // Writes both keys, so code that reads the older boolean sees the same choice.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(PORTFOLIO_MODE_KEY, compact ? COMPACT : FULL)
                .putBoolean(LEGACY_PORTFOLIO_KEY, compact)
                .apply();
    }

    public static boolean isDashboardCompact(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.contains(DASHBOARD_MODE_KEY)) {
            return COMPACT.equals(preferences.getString(DASHBOARD_MODE_KEY, FULL));
        }
        return preferences.getBoolean(LEGACY_DASHBOARD_KEY, false);
    }

    public static void setDashboardCompact(Context context, boolean compact) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(DASHBOARD_MODE_KEY, compact ? COMPACT : FULL)
                .putBoolean(LEGACY_DASHBOARD_KEY, compact)
                .apply();
    }

    public static void migrateLegacyPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // The edit is applied only when at least one key was actually copied.
        boolean changed = false;

        // An existing string key always wins. The boolean is copied only when it is present, so
        // defaults are never written here.
        if (!preferences.contains(PORTFOLIO_MODE_KEY)
                && preferences.contains(LEGACY_PORTFOLIO_KEY)) {
            editor.putString(PORTFOLIO_MODE_KEY,
                    preferences.getBoolean(LEGACY_PORTFOLIO_KEY, true) ? COMPACT : FULL);
            changed = true;
        }
        if (!preferences.contains(DASHBOARD_MODE_KEY)
                && preferences.contains(LEGACY_DASHBOARD_KEY)) {
            editor.putString(DASHBOARD_MODE_KEY,
                    preferences.getBoolean(LEGACY_DASHBOARD_KEY, false) ? COMPACT : FULL);
            changed = true;
        }
        if (changed) {
            editor.apply();
        }
    }
}
