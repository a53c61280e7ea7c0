/*
 * Opens other users' portfolios from the drawer and checks what a viewer sees. A public portfolio
 * shows its values and history, and a protected one prompts for its password. The owner's flags
 * can hide amounts, composition and history. Expected amounts come from the replacement server's
 * stats through the shared money format, and masked amounts show as "***".
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import server.PortfolioState;

/** Other users' public and subscribed portfolios, opened from the drawer. */
public class PortfelPubTest extends ServerTest {

    @Test
    public void anotherUsersPublicPortfolioOpensReadOnlyWithItsValues() {
        Start activity = startLoggedIn("jan", false);
        click(activity.findViewById(R.id.menuLayout), "Dywidendowy");
        assertTrue(activity.getLastFragment() instanceof PortfelPubPager);
        View screen = activity.findViewById(R.id.container);
        // A public portfolio opens with five pages.
        assertEquals(5, ((ViewPager) screen.findViewById(R.id.pager)).getAdapter().getCount());
        PortfolioState.Stats dywidendowy = server.state.portfolios.stats(server.state.portfolios.byId("4"));
        assertTrue(texts(screen).containsAll(List.of(money(dywidendowy.total()), money(dywidendowy.totalProfit()),
                "PKOBP Rachunek maklerski", "Raport bieżący: uchwały ZWZ ", "Kupno", "5426.00")));
        // Nothing is masked in this portfolio.
        assertFalse(texts(screen).contains("***"));
    }

    @Test
    public void aPasswordPortfolioAsksForItsPasswordAndOpensOnlyWithTheRightOne() {
        Start activity = startLoggedIn("jan", false);
        click(activity.findViewById(R.id.menuLayout), "Technologiczny");
        View screen = activity.findViewById(R.id.container);
        // A wrong password brings the prompt back; the right one opens the portfolio.
        for (String password : new String[]{"zle", "tajne"}) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Hasło do portfela", String.valueOf(shadowOf(ask).getTitle()));
            assertFalse(texts(screen).contains("***"));
            field(ask.getWindow().getDecorView()).setText(password);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
        }
        // Exactly two password prompts were shown, one per attempt, so none followed the right
        // password.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().stream()
                .filter(d -> "Hasło do portfela".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count());
        // amounts hidden by the owner; jan subscribes, so the composition shows, with its purchase price
        PortfolioState.Holding cdr = server.state.portfolios.stats(server.state.portfolios.byId("5")).holdings.values().iterator().next();
        assertTrue(texts(screen).containsAll(List.of("***", "CDPROJEKT Rachunek maklerski", money(cdr.cost / cdr.qty))));
    }

    @Test
    public void theOwnersVisibilityFlagsHideAmountsCompositionAndHistory() {
        PortfolioState.Portfolio dywidendowy = server.state.portfolios.byId("4");
        // The flags are set on the server state before the app starts, so the first load already
        // sees them.
        dywidendowy.valuesVisible = dywidendowy.showSklad = "0";
        dywidendowy.historyVisible = "2";
        Start activity = start();
        click(activity.findViewById(R.id.menuLayout), "Dywidendowy");
        List<String> shown = texts(activity.findViewById(R.id.container));
        assertTrue(shown.containsAll(List.of("***", "Skład portfela jest widoczny tylko dla pubskrybentów portfela.",
                "Właściciel portfela nie wyraził zgody na upublicznienie historii operacji")));
        // With history hidden, no buy operation appears.
        assertFalse(shown.contains("Kupno"));
    }

    private static String money(double v) {
        // Uses the same money format as PortfolioManagementTest so the expected texts match the
        // screen.
        return PortfolioManagementTest.money(v);
    }

    /** The dialog's text field. */
    private static EditText field(View v) {
        // Depth-first search that returns the first EditText met, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
