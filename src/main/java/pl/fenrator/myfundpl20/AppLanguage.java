/*
 * Chooses the UI language, Polish or English, from a stored preference and the system locale. It
 * applies that language to contexts, to the process default locale and to app resources. Request
 * URLs for the app's API hosts are rewritten here: scheme and host come from a system property,
 * MobileApi.path may map the path, and a language parameter is appended. initialize must run first
 * for get to work and for apiUrl to add the language. refreshWidgets re-broadcasts update requests
 * to placed widgets.
 */
package pl.fenrator.myfundpl20;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.Locale;

public final class AppLanguage {
    public static final String PREFERENCE_KEY = "app_language";
    public static final String API_PATH_PREFIX = "/mobileAppAPI/v4.33";
    /** System property with the API server's scheme and host, e.g. "http://127.0.0.1:8080". */
    public static final String API_PROPERTY = "myfund.api";

    /**
     * Application context set by initialize; null until then.
     */
    private static Context application;

    private AppLanguage() {
    }

    public static void initialize(Context context) {
        application = context.getApplicationContext();
    }

    // Separuje wybór użytkownika ("system") od rzeczywistego języka interfejsu.
    public static String resolve(String preference, String systemLanguage) {
        if ("pl".equals(preference) || "en".equals(preference)) {
            return preference;
        }

        // Any other preference, such as "system", follows the device: Polish stays Polish and
        // every other language becomes English, e.g. ("system", "de") gives "en".
        return "pl".equalsIgnoreCase(systemLanguage) ? "pl" : "en";
    }

    public static Locale locale(Context context) {
        // Reads the system configuration, not the app's, so an override already set by apply does
        // not feed back into the choice.
        Configuration configuration = Resources.getSystem().getConfiguration();
        Locale systemLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? configuration.getLocales().get(0)
                : configuration.locale;
        String preference = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFERENCE_KEY, "system");

        return new Locale(resolve(preference, systemLocale.getLanguage()));
    }

    public static Context wrap(Context base) {
        Locale locale = locale(base);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        }

        // Returns a new context carrying the locale and leaves base unchanged.
        return base.createConfigurationContext(configuration);
    }

    public static String get(int resource) {
        if (application == null) {
            throw new IllegalStateException("Application language not initialized");
        }

        return application.getString(resource);
    }

    public static void apply(Context context) {
        Locale locale = locale(context);

        // Changes the process-wide default locale as well as the application resources, so
        // formatting with the default Locale follows the chosen language.
        Locale.setDefault(locale);
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static String apiUrl(String url) {
        Uri requestUri = Uri.parse(url);
        String host = requestUri.getHost();

        // Only the two fixed hosts and hosts ending in ".example" are rewritten. Any other host,
        // or a URL with no host, is returned as given.
        if (!"fenrator.pl".equalsIgnoreCase(host) && !"www.fenrator.pl".equalsIgnoreCase(host)
                && (host == null || !host.endsWith(".example"))) {
            return url;
        }

        // The *.example hosts stand for the same server; the setting API_PROPERTY picks its address.
        Uri server = Uri.parse(System.getProperty(API_PROPERTY, "https://fenrator.pl"));
        // Scheme and authority, including any port, come from the property value, with an https
        // default. Path and query are kept.
        requestUri = requestUri.buildUpon().scheme(server.getScheme())
                .encodedAuthority(server.getEncodedAuthority()).build();

        String requestPath = requestUri.getPath();
        String officialPath = MobileApi.path(requestPath);
        // The path is replaced only when MobileApi.path returns a non-null value that differs from
        // it.
        if (officialPath != null && !officialPath.equals(requestPath)) {
            requestUri = requestUri.buildUpon().path(officialPath).build();
        }

        if (application == null) {
            return requestUri.toString();
        }

        // Parametr language dopisywany jest tylko wtedy, gdy adres go jeszcze nie zawiera.
        if (requestUri.getQueryParameter("language") != null) {
            return requestUri.toString();
        }

        // Adds the language code in upper case, e.g. a Polish locale adds language=PL.
        return requestUri.buildUpon()
                .appendQueryParameter("language",
                        locale(application).getLanguage().toUpperCase(Locale.ROOT))
                .build().toString();
    }

    // Wysyła APPWIDGET_UPDATE do każdego typu widżetu, który ma aktywne instancje.
    public static void refreshWidgets(Context context) {
        Class<?>[] widgets = {
                Widget4x1.class,
                Widget4x2.class,
                Widget4x4.class,
                Widget4x1_notowania.class,
                Widget4x2_notowania.class,
                Widget4x4_notowania.class,
                WidgetKokpit.class,
                WidgetPortfolioValue.class
        };
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        for (Class<?> widget : widgets) {
            // Only classes with placed instances get a broadcast, and each broadcast carries just
            // that class's widget ids.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, widget));

            if (ids.length != 0) {
                Intent update = new Intent(context, widget)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(update);
            }
        }
    }
}
