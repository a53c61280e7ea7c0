/*
 * Checks that AppStrings.label translates a label in either direction to match the locale
 * Robolectric runs under, after AppLanguage.initialize. Text it does not know passes through
 * unchanged.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStringsTest {

    @Test
    @Config(qualifiers = "pl")
    public void labelGivesThePolishTextUnderAPolishConfiguration() {
        AppLanguage.initialize(RuntimeEnvironment.getApplication());
        assertEquals("Zastosuj", AppStrings.label("Apply"));
        // An unknown label is returned as given rather than emptied.
        assertEquals("nieznany tekst", AppStrings.label("nieznany tekst"));
    }

    @Test
    @Config(qualifiers = "en")
    public void labelGivesTheEnglishTextUnderAnEnglishConfiguration() {
        AppLanguage.initialize(RuntimeEnvironment.getApplication());
        // The same call maps Polish to English, so label works from either language's text.
        assertEquals("Apply", AppStrings.label("Zastosuj"));
    }
}
