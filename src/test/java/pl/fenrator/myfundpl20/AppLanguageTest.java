/*
 * Checks three URL and language rules: MobileApi.path rewriting endpoint paths,
 * AppLanguage.resolve picking the language code, and AppLanguage.apiUrl rewriting whole request
 * URLs. The apiUrl tests share state with the app: the language preference, stored through
 * PreferenceManager after AppLanguage.initialize, and a system property that replaces the server
 * base. clearSetting removes that property after each test.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of MobileApi.path, AppLanguage.resolve and AppLanguage.apiUrl. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {
    /**
     * System properties last for the whole JVM, so without this the base set in one test would
     * redirect the URLs of every test run after it.
     */
    @After
    public void clearSetting() {
        System.clearProperty(AppLanguage.API_PROPERTY);
    }

    @Test
    public void pathMapsOnlyListedEndpoints() {
        // Only the bare root-level name gains the versioned prefix. A path that already has the
        // prefix, a _v11 name, a name without the leading slash and one under another directory
        // all come back unchanged, and null stays null.
        assertEquals("/mobileAppAPI/v4.33/mobileAppLogout.php", MobileApi.path("/mobileAppLogout.php"));
        assertEquals("/mobileAppAPI/v4.33/mobileAppLogout.php", MobileApi.path("/mobileAppAPI/v4.33/mobileAppLogout.php"));
        assertEquals("/mobileAppLogout_v11.php", MobileApi.path("/mobileAppLogout_v11.php"));
        assertEquals("mobileAppLogout.php", MobileApi.path("mobileAppLogout.php"));
        assertEquals("/x/mobileAppLogout.php", MobileApi.path("/x/mobileAppLogout.php"));
        assertNull(MobileApi.path(null));
    }

    @Test
    public void resolveKeepsAChoiceElseFollowsTheDevice() {
        assertEquals("pl", AppLanguage.resolve("pl", "en"));
        assertEquals("en", AppLanguage.resolve("en", "pl"));
        // A "system" choice follows the device language, lower-cased here from "PL". A null choice
        // with the device on "de" gives "en".
        assertEquals("pl", AppLanguage.resolve("system", "PL"));
        assertEquals("en", AppLanguage.resolve(null, "de"));
    }

    @Test
    public void apiUrlMapsTheServerHostsOnly() {
        AppLanguage.initialize(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppLanguage.PREFERENCE_KEY, "en").commit();
        String youtube = "http://www.youtube.com/watch?v=a1";
        // A URL outside the server comes back exactly as given, even with the preference set.
        assertEquals(youtube, AppLanguage.apiUrl(youtube));
        // The query is kept as sent, unencoded SesId and encoded text alike; the language is added once.
        assertEquals("https://fenrator.pl/mobileAppAPI/v4.33/mobileAppLogout.php?SesId=ab12&post=x+y%26z&language=EN",
                AppLanguage.apiUrl("https://portfolio.example/mobileAppLogout.php?SesId=ab12&post=x+y%26z"));
        assertEquals("https://fenrator.pl/mobileAppPortfele_v11.php?SesId=&language=PL",
                AppLanguage.apiUrl("http://www.fenrator.pl/mobileAppPortfele_v11.php?SesId=&language=PL"));
    }

    @Test
    public void apiUrlSendsTheServerRequestsWhereTheSettingSays() {
        // With the property set, its value replaces scheme and host, fenrator.pl included, and the
        // versioned prefix is still added. example.com is left alone.
        System.setProperty(AppLanguage.API_PROPERTY, "http://127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123/mobileAppAPI/v4.33/mobileAppGetKokpit.php?SesId=s1&language=PL",
                AppLanguage.apiUrl("https://api.example/mobileAppGetKokpit.php?SesId=s1&language=PL"));
        assertEquals("http://127.0.0.1:8123/mobileAppAPI/v4.33/getAvatar.php?u=jan&language=PL",
                AppLanguage.apiUrl("http://fenrator.pl/getAvatar.php?u=jan&language=PL"));
        assertEquals("https://example.com/a", AppLanguage.apiUrl("https://example.com/a"));
    }
}
