/*
 * Maps request paths onto the versioned mobile API directory. ENDPOINTS holds the script names
 * served there. path() prefixes DIRECTORY only to a path that is exactly a slash followed by one
 * of those names, and leaves every other path unchanged, including one already under the
 * directory.
 */
package pl.fenrator.myfundpl20;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class MobileApi {
    /**
     * Prepended to known endpoints. path() also uses it, followed by a slash, to recognise paths
     * that already carry it, so they aren't prefixed twice.
     */
    public static final String DIRECTORY = "/mobileAppAPI/v4.33";

    /**
     * Bare file names without a leading slash. Lookup is by the whole string, so a path with a
     * query string or an extra segment doesn't match and is left as it is.
     */
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList(
            "acra.php",
            "ajaxCheckInwestycjeNie.php",
            "ajaxCheckUsun.php",
            "ajaxCheckUsunDywidende.php",
            "ajaxCheckUsunLokata.php",
            "ajaxCheckUsunLokataZam.php",
            "ajaxCheckUsunPozyczka.php",
            "ajaxCheckUsunPozyczkaNiesplacalna.php",
            "ajaxCheckUsunPozyczkaRata.php",
            "ajaxCheckUsunWW.php",
            "ajaxCheckUsunZobowiazanie.php",
            "ajaxCheckUsunZobowiazanieDoplata.php",
            "ajaxCheckUsunZobowiazanieSplata.php",
            "ajaxGetBrokerFile.php",
            "ajaxPerformUsun.php",
            "ajaxPerformUsunLokata.php",
            "ajaxPerformUsunLokataZam.php",
            "ajaxPerformUsunPozyczka.php",
            "ajaxPerformUsunPozyczkaNiesplacalna.php",
            "ajaxPerformUsunPozyczkaRata.php",
            "ajaxPerformUsunWW.php",
            "ajaxPerformUsunZobowiazanie.php",
            "ajaxPerformUsunZobowiazanieDoplata.php",
            "ajaxPerformUsunZobowiazanieSplata.php",
            "getAvatar.php",
            "importOperacjiPlik.php",
            "mobileAppBiometricLogin.php",
            "mobileAppBiometricRegister.php",
            "mobileAppBiometricRevoke.php",
            "mobileAppChatbot.php",
            "mobileAppAiSettings.php",
            "mobileAppDodajAlert.php",
            "mobileAppDodajKonto.php",
            "mobileAppDodajPlatnosc.php",
            "mobileAppDodajPortfel.php",
            "mobileAppForumChangeObserve.php",
            "mobileAppForumSavePost.php",
            "mobileAppFrorumChangeNoPush.php",
            "mobileAppGetAlerty.php",
            "mobileAppGetAnalizy.php",
            "mobileAppGetDnaRynkow.php",
            "mobileAppGetFinancialCharts.php",
            "mobileAppGetForumTopic.php",
            "mobileAppGetForumTopics.php",
            "mobileAppGetKokpit.php",
            "mobileAppGetNotowania.php",
            "mobileAppGetPortfel.php",
            "mobileAppGetClosedInvestments.php",
            "mobileAppGetPortfelPub.php",
            "mobileAppGetProwizja.php",
            "mobileAppTradeCurrency.php",
            "mobileAppGetTickerList.php",
            "mobileAppGetWalor.php",
            "mobileAppImport.php",
            "mobileAppLoginCheck.php",
            "mobileAppLoginCheckDevice.php",
            "mobileAppLoginCheckKod2FA.php",
            "mobileAppLogout.php",
            "mobileAppModyfikujAlert.php",
            "mobileAppPortfele.php",
            "mobileAppPortfolioManagement.php",
            "mobileAppPotwierdzPlatnosc.php",
            "mobileAppRegCheck.php",
            "mobileAppRegulamin.php",
            "mobileAppSaveSettings.php",
            "mobileAppSaveToken.php",
            "mobileAppSessionActivity.php",
            "mobileAppSetPortfolioDataZero.php",
            "mobileAppUlubChangeObserve.php",
            "mobileAppUlubGetObserve.php",
            "mobileAppUserAndDBCHeck.php",
            "mobileAppUsunAlert.php",
            "mobileAppUsunPortfel.php",
            "mobileAppZapiszKupno.php",
            "mobileAppZapiszNewTopic.php",
            "mobileAppZapiszSprzedaz.php",
            "mobileAppZapiszWW.php"
    ));

    private MobileApi() {
    }

    /**
     * For example "/mobileAppLogout.php" becomes "/mobileAppAPI/v4.33/mobileAppLogout.php", while
     * "mobileAppLogout.php" (no leading slash) and "/other.php" come back unchanged. Null stays
     * null.
     */
    static String path(String path) {
        if (path == null) {
            return null;
        }
        // Checked first, so calling path() again on its own result returns the same string.
        if (path.startsWith(DIRECTORY + "/")) {
            return path;
        }
        // substring(1) drops only the leading slash before the set lookup.
        if (!path.startsWith("/") || !ENDPOINTS.contains(path.substring(1))) {
            return path;
        }
        return DIRECTORY + path;
    }
}
