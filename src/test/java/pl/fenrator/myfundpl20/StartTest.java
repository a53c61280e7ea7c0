/*
 * Checks the first screens a logged-out user meets against the replacement server: the welcome
 * fragment and drawer rows, including the quote lists the server supplies, and two information
 * screens opened from the drawer.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends ServerTest {

    @Test
    public void startsLoggedOutOnTheWelcomeScreenWithTheServersQuoteLists() {
        Start activity = start();
        assertTrue(activity.getLastFragment() instanceof PierwszyRaz);
        View drawer = activity.findViewById(R.id.menuLayout);
        assertTrue(texts(drawer).containsAll(java.util.Arrays.asList("Zaloguj się", "Akcje GPW", "Waluty", "Fundusze akcji")));
    }

    @Test
    public void aboutAndWidgetInformationOpenFromTheDrawer() {
        Start activity = start();
        View drawer = activity.findViewById(R.id.menuLayout);
        // Each click settles, so the fragment and text checks that follow already see the screen
        // the row opened.
        click(drawer, "O aplikacji");
        assertTrue(activity.getLastFragment() instanceof AboutFragment);
        assertTrue(texts(activity.findViewById(R.id.container)).contains("Kontrola inwestycji w jednym miejscu"));
        click(drawer, "Widget info");
        assertTrue(activity.getLastFragment() instanceof AboutWidgetFragment);
        assertTrue(texts(activity.findViewById(R.id.container)).contains("Widżety fenrator.pl"));
    }
}
