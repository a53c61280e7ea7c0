package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PortfolioState;

/** Recording operations: buy, sell, deposit and withdrawal, adding an account, importing, the operations pager. */
public class OperationsTest extends ServerTest {

    @Test
    public void buysAnInstrumentChosenThroughTheAutocompleteFromTheCompositionsAddButton() {
        Start activity = ike();
        activity.findViewById(R.id.fab_buy).performClick();
        settle();
        View form = form(activity, WalorKup.class);
        AutoCompleteTextView walor = form.findViewById(R.id.walorNazwa);
        walor.setText("ORL");
        await(() -> walor.getAdapter().getCount() > 0);
        walor.setText(walor.getAdapter().getItem(0).toString(), false);
        assertEquals("ORLEN (PKN)", walor.getText().toString());
        type(form, R.id.walorKupCena, "60");
        type(form, R.id.walorKupIlosc, "10");
        await(() -> text(form, R.id.walorKupProwizja).equals("5.00"));
        form.findViewById(R.id.btnKup).performClick();
        assertEquals("Zapisano kupno: 10 PKN po 60.00.", message());
        PortfolioState.Stats st = server.state.portfolios.stats(server.state.portfolios.byId("1"));
        assertEquals(70, st.holdings.get("PKN|11").qty, 1e-9);
    }

    // ---- helpers ----

    /** jan (paid) with his portfolio IKE open on its composition. */
    private Start ike() {
        Start activity = startLoggedIn("jan", true);
        click(activity.findViewById(R.id.menuLayout), "IKE");
        await(() -> activity.getLastFragment() instanceof PortfelPager
                && texts(activity.findViewById(R.id.container)).toString().contains("ORLEN"));
        return activity;
    }

    private static View form(Start activity, Class<?> type) {
        assertTrue(String.valueOf(activity.getLastFragment()), type.isInstance(activity.getLastFragment()));
        return activity.getLastFragment().getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
        settle();
    }

    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** Waits for the next dialog and gives its message. */
    private static String message() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String m = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        ShadowAlertDialog.reset();
        settle();
        return m;
    }
}
