/*
 * Stores a list font size offset in percent in the default shared preferences. It is clamped to
 * -30..30 both when written and when read, so a value stored out of range is still reported inside
 * it.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.preference.PreferenceManager;

public final class ListFontScale {
    public static final String PREFERENCE_KEY = "list_font_scale_percent";
    public static final int MIN_PERCENT = -30;
    public static final int MAX_PERCENT = 30;

    private ListFontScale() {
    }

    public static int getPercent(Context context) {
        return clamp(PreferenceManager.getDefaultSharedPreferences(context).getInt(PREFERENCE_KEY, 0));
    }

    public static void setPercent(Context context, int percent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREFERENCE_KEY, clamp(percent))
                .apply();
    }

    public static int clamp(int percent) {
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
    }

    public static String formatPercent(int percent) {
        // A plus sign is added only for positive values: 5 gives "+5%", -5 gives "-5%", 0 gives
        // "0%".
        return (percent > 0 ? "+" : "") + percent + "%";
    }

    public static float scaleChartText(Context context, float size) {
        // A 12f size at +20 percent becomes 14.4f.
        return size * (100f + getPercent(context)) / 100f;
    }
}
