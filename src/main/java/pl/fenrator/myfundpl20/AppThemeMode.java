/*
 * Builds the context a screen should use: first localized by AppLanguage, then given the stored
 * light/dark choice and list font percentage on a copied configuration.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

public final class AppThemeMode {
    public static final String PREFERENCE_KEY = "app_theme_mode";
    public static final String SYSTEM = "system";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    private AppThemeMode() {}

    public static Context wrap(Context context) {
        Context localized = AppLanguage.wrap(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(localized);
        String mode = prefs.getString(PREFERENCE_KEY, SYSTEM);
        int listFontPercent = prefs.getInt("list_font_scale_percent", 0);

        // With both settings at their defaults, the localized context is returned without another
        // configuration copy.
        if (SYSTEM.equals(mode) && listFontPercent == 0) {
            return localized;
        }

        Configuration configuration = new Configuration(localized.getResources().getConfiguration());

        if (!SYSTEM.equals(mode)) {
            // Only "dark" forces night mode; "light" or any other non-system value forces day.
            int nightMode = DARK.equals(mode)
                    ? Configuration.UI_MODE_NIGHT_YES
                    : Configuration.UI_MODE_NIGHT_NO;
            configuration.uiMode = (configuration.uiMode
                    & ~Configuration.UI_MODE_NIGHT_MASK) | nightMode;
        }

        // Skaluje czcionkę względem systemowej o zapisany procent.
        configuration.fontScale = configuration.fontScale
                * (ListFontScale.clamp(listFontPercent) + 100f) / 100f;
        // The scaled fontScale is also applied when only the light/dark mode is overridden, e.g. a
        // clamped 20 turns 1.0 into 1.2.
        return localized.createConfigurationContext(configuration);
    }
}
