/*
 * Drives operation recording through the app's forms as a paid user with a portfolio open. Each
 * test checks both the dialog the action ends with and the replacement server's portfolio state.
 * Most tests start with ike and open a form from the floating button, the options menu, a row's
 * popup or a page of the operations pager. They fill it with type, submit, and read the outcome
 * through message. Holdings are read from stats by "ticker|account id" keys and cash by account
 * id, so each asserted change is computed against the seeded portfolio.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.PortfolioState;

/** Recording operations: buy, sell, deposit and withdrawal, adding an account, importing, the operations pager. */
public class OperationsTest extends ServerTest {

    @Test
    public void buysAnInstrumentChosenThroughTheAutocompleteFromTheCompositionsAddButton() {
        Start activity = ike();
        // Cash of account 10 before the buy. The final assert expects it lower by price times
        // quantity plus commission: 60 × 10 + 5 = 605.
        double cash = stats(1).cash.get(10);
        activity.findViewById(R.id.fab_buy).performClick();
        settle();
        View form = form(activity, WalorKup.class);
        AutoCompleteTextView walor = form.findViewById(R.id.walorNazwa);
        // Typing a prefix starts the lookup; the wait lets the suggestions arrive in the adapter.
        walor.setText("ORL");
        await(() -> walor.getAdapter().getCount() > 0);
        // Passing false sets the chosen suggestion as if picked from the dropdown, without
        // starting another lookup.
        walor.setText(walor.getAdapter().getItem(0).toString(), false);
        assertEquals("ORLEN (PKN)", walor.getText().toString());
        type(form, R.id.walorKupCena, "60");
        type(form, R.id.walorKupIlosc, "10");
        // The form derives the commission from price and quantity. Waiting for it keeps the submit
        // from racing that calculation.
        await(() -> text(form, R.id.walorKupProwizja).equals("5.00"));
        form.findViewById(R.id.btnKup).performClick();
        assertEquals("Zapisano kupno: 10 PKN po 60.00.", message());
        assertTrue(activity.getLastFragment() instanceof PortfelPager);
        // Buying 10 units brings the holding from 60 to 70.
        assertEquals(70, stats(1).holdings.get("PKN|11").qty, 1e-9);
        assertEquals(cash - 605, stats(1).cash.get(10), 1e-9);
    }

    @Test
    public void sellsFromTheCompositionsPopupAndIsRefusedBeyondTheHolding() {
        Start activity = ike();
        // Long-pressing the holding row opens its popup, from which sell is chosen.
        longPress(activity, "CDPROJEKT mBank IKE");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_sell, 0);
        settle();
        View form = form(activity, WalorSprzedaj.class);
        assertEquals("CDPROJEKT", ((TextView) form.findViewById(R.id.walorNazwa)).getText().toString());
        // The sale form opens with the whole holding as its quantity.
        assertEquals("20", text(form, R.id.walorKupIlosc));
        type(form, R.id.walorKupIlosc, "21");
        form.findViewById(R.id.btnSprzedaj).performClick();
        // One unit more than the holding is refused, and the form stays open for the second try.
        assertTrue(message().startsWith("Nie mo\u017cna sprzeda\u0107 wi\u0119cej, ni\u017c jest w portfelu."));
        type(form, R.id.walorKupIlosc, "20");
        form.findViewById(R.id.btnSprzedaj).performClick();
        assertTrue(message().startsWith("Zapisano sprzeda\u017c: 20 CDR"));
        assertTrue(activity.getLastFragment() instanceof PortfelPager);
        // Selling the whole holding removes its entry from the stats.
        assertNull(stats(1).holdings.get("CDR|11"));
    }

    @Test
    public void depositsAndWithdrawsFromThePortfolioMenu() {
        Start activity = ike();
        double cash = stats(1).cash.get(10);
        menu(activity, R.id.action_wyplata);
        View form = form(activity, WplataWyplata.class);
        // Opened from the withdrawal item, the operation spinner starts on position 1. The deposit
        // item below starts it on position 0.
        assertEquals(1, ((Spinner) form.findViewById(R.id.wwOperacja)).getSelectedItemPosition());
        assertEquals("Got\u00f3wka PLN", ((Spinner) form.findViewById(R.id.kontoGotSpinner)).getSelectedItem());
        type(form, R.id.wwWartosc, "1000");
        form.findViewById(R.id.btnWW).performClick();
        assertEquals("Zapisano wyp\u0142at\u0119: 1000.00 PLN.", message());
        menu(activity, R.id.action_wplata);
        form = form(activity, WplataWyplata.class);
        assertEquals(0, ((Spinner) form.findViewById(R.id.wwOperacja)).getSelectedItemPosition());
        type(form, R.id.wwWartosc, "250");
        form.findViewById(R.id.btnWW).performClick();
        assertEquals("Zapisano wp\u0142at\u0119: 250.00 PLN.", message());
        // The net change is −1000 + 250 = −750.
        assertEquals(cash - 750, stats(1).cash.get(10), 1e-9);
    }

    @Test
    public void theOperationsPagerOpensFromTheMenuWithItsSixForms() {
        Start activity = ike();
        menu(activity, R.id.action_operation);
        OperationsPager pager = (OperationsPager) activity.getLastFragment();
        assertTrue(texts(pager.getView()).containsAll(Arrays.asList("Kupno", "Sprzeda\u017c", "Wp\u0142aty/wyp\u0142aty",
                "Import operacji", "Import PPK", "Import wp\u0142at/wyp\u0142at")));
        // Pages 3 to 5 are the same import fragment class; only the titles checked at the end tell
        // them apart.
        Class<?>[] pages = {WalorKup.class, WalorSprzedaj.class, WplataWyplata.class, ImportOperationsFragment.class,
                ImportOperationsFragment.class, ImportOperationsFragment.class};
        for (int i = 0; i < pages.length; i++) {
            page(pager, i);
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and
            // that tag is how each page's fragment is found.
            assertTrue(pages[i].isInstance(pager.getChildFragmentManager().findFragmentByTag(
                    "android:switcher:" + R.id.operations_pager + ":" + i)));
            // The activity keeps the shown page in postionTab.
            assertEquals(i, activity.postionTab);
        }
        assertEquals("Import PPK", ((TextView) page(pager, 4).findViewById(R.id.import_title)).getText().toString());
        assertEquals("Import wp\u0142at/wyp\u0142at", ((TextView) page(pager, 5).findViewById(R.id.import_title)).getText().toString());
    }

    @Test
    public void anAccountAddedFromTheDepositFormsPlusIsOfferedThereAndInTheImport() {
        Start activity = ike();
        menu(activity, R.id.action_wplata);
        form(activity, WplataWyplata.class).findViewById(R.id.kontoGotAdd).performClick();
        settle();
        View form = form(activity, DodajKonto.class);
        // Waiting for the add button to become enabled keeps the click from landing on a disabled
        // button while the form loads.
        await(() -> form.findViewById(R.id.btnDodajKonto).isEnabled());
        type(form, R.id.dodajKontoNazwa, "Lokata");
        ((CheckBox) form.findViewById(R.id.dodajKontoGotowkowe)).setChecked(true);
        form.findViewById(R.id.btnDodajKonto).performClick();
        assertEquals("Dodano konto Lokata.", message());
        // After saving, the app is back on the deposit form, and its cash spinner lists the new
        // account.
        assertEquals(Arrays.asList("Got\u00f3wka PLN", "Lokata"), items(form(activity, WplataWyplata.class), R.id.kontoGotSpinner));
        assertTrue(server.state.portfolios.byId("1").account("Lokata", true) != null);
        menu(activity, R.id.action_operation);
        View imp = page((OperationsPager) activity.getLastFragment(), 3);
        assertEquals(Arrays.asList("Got\u00f3wka PLN", "Lokata"),
                items(imp.findViewById(R.id.import_cash_accounts), R.id.import_account_spinner));
    }

    @Test
    public void importsABrokerFileWhoseSourceIsDetectedThenShowsThePortfolio() {
        Start activity = ike();
        menu(activity, R.id.action_operation);
        View form = page((OperationsPager) activity.getLastFragment(), 3);
        // The header line names the source. The rows are a buy of 10 of one holding and a sale of
        // 5 of another.
        pick(activity, form, "#bos\n" + seed("2025-06-02") + ";K;PKN;10;62.5;5\n" + seed("2025-06-03") + ";S;CDR;5;240;4\n");
        // Detecting the header selects the second entry of the source spinner.
        assertEquals(1, ((Spinner) form.findViewById(R.id.import_source)).getSelectedItemPosition());
        form.findViewById(R.id.import_submit).performClick();
        assertEquals("Zaimportowano operacji: 2.", message());
        // Waits until the portfolio is back and shows text built from the second row's date, so
        // the reloaded data is on screen before the stats are read.
        await(() -> activity.getLastFragment() instanceof PortfelPager
                && texts(activity.findViewById(R.id.container)).contains(seed("2025-06-03")));
        // 60 + 10 = 70 units here and 20 − 5 = 15 below.
        assertEquals(70, stats(1).holdings.get("PKN|11").qty, 1e-9);
        assertEquals(15, stats(1).holdings.get("CDR|11").qty, 1e-9);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void theTradeFormsDeriveCommissionAndQuantityAndTheServerRefusesAnEmptyPrice() {
        Start activity = ike();
        menu(activity, R.id.action_operation);
        OperationsPager pager = (OperationsPager) activity.getLastFragment();
        View buy = page(pager, 0);
        type(buy, R.id.walorKupCena, "300");
        type(buy, R.id.walorKupIlosc, "10");
        // At price 300 and quantity 10 the form shows a commission of 11.70.
        await(() -> text(buy, R.id.walorKupProwizja).equals("11.70"));
        // Typing the value makes the form solve for quantity: (3311.70 − 11.70) / 300 = 11.
        type(buy, R.id.walorKupWartosc, "3311.70");
        assertEquals(11, number(buy, R.id.walorKupIlosc), 1e-9);
        View sell = page(pager, 1);
        type(sell, R.id.walorKupProwizja, "5");
        type(sell, R.id.walorKupCena, "50");
        // For a sale the commission is added back to the value: (995 + 5) / 50 = 20.
        type(sell, R.id.walorKupWartosc, "995");
        assertEquals(20, number(sell, R.id.walorKupIlosc), 1e-9);
        // Operation count before the refused buy, compared after it.
        int ops = server.state.portfolios.byId("1").operations.size();
        page(pager, 0);
        type(buy, R.id.walorNazwa, "PKN");
        // With an empty price the buy is refused with a message naming the price. The pager stays
        // open and no operation is stored.
        type(buy, R.id.walorKupCena, "");
        buy.findViewById(R.id.btnKup).performClick();
        assertEquals("B\u0142\u0119dna warto\u015b\u0107: cena.", message());
        assertTrue(activity.getLastFragment() instanceof OperationsPager);
        assertEquals(ops, server.state.portfolios.byId("1").operations.size());
    }

    @Test
    public void theImportRefusesOrSkipsRepeatedOperationsAsChosen() {
        Start activity = ike();
        menu(activity, R.id.action_operation);
        View form = page((OperationsPager) activity.getLastFragment(), 3);
        // The message counts the header as row 1, so row 2 is the first operation line, and it
        // repeats a stored operation. The last row is new.
        pick(activity, form, "#xtb\n" + seed("2025-04-08") + ";K;PKN;100;63.49;24.76\n" + seed("2025-06-02") + ";K;CDR;1;230\n");
        ((Spinner) form.findViewById(R.id.import_duplicates)).setSelection(0);
        form.findViewById(R.id.import_submit).performClick();
        assertEquals("Wiersz 2 powtarza zapisan\u0105 operacj\u0119; nic nie zaimportowano.", message());
        int ops = server.state.portfolios.byId("1").operations.size();
        ((Spinner) form.findViewById(R.id.import_duplicates)).setSelection(1);
        form.findViewById(R.id.import_submit).performClick();
        assertEquals("Zaimportowano operacji: 1, pomini\u0119to powt\u00f3rzonych: 1.", message());
        // Only the new row was stored.
        assertEquals(ops + 1, server.state.portfolios.byId("1").operations.size());
    }

    @Test
    public void theCashImportBooksDepositsAndWithdrawals() {
        Start activity = ike();
        double cash = stats(1).cash.get(10);
        menu(activity, R.id.action_operation);
        View form = page((OperationsPager) activity.getLastFragment(), 5);
        // Cash rows carry signed amounts: +1000 − 200 = +800.
        pick(activity, form, "#bos\n" + seed("2025-06-02") + ";1000;Premia\n" + seed("2025-06-03") + ";-200;Op\u0142ata\n");
        form.findViewById(R.id.import_submit).performClick();
        assertEquals("Zaimportowano operacji: 2.", message());
        assertEquals(cash + 800, stats(1).cash.get(10), 1e-9);
    }

    @Test
    public void aPpkAccountAddedFromThePpkImportsPlusTakesTheImport() {
        Start activity = ike();
        menu(activity, R.id.action_operation);
        View form = page((OperationsPager) activity.getLastFragment(), 4);
        // With no PPK account yet, the submit stays disabled.
        assertFalse(form.findViewById(R.id.import_submit).isEnabled());
        form.findViewById(R.id.import_account_add).performClick();
        settle();
        View konto = form(activity, DodajKonto.class);
        await(() -> konto.findViewById(R.id.btnDodajKonto).isEnabled());
        // Opened from the PPK import, the account form presets its type to PPK.
        assertEquals("PPK", ((Spinner) konto.findViewById(R.id.dodajKontoTyp)).getSelectedItem().toString());
        type(konto, R.id.dodajKontoNazwa, "PPK");
        konto.findViewById(R.id.btnDodajKonto).performClick();
        assertEquals("Dodano konto PPK.", message());
        // The page view is fetched again after the account form closes, not reused from before.
        View ppk = page((OperationsPager) activity.getLastFragment(), 4);
        assertEquals("PPK", ((Spinner) ppk.findViewById(R.id.import_account_spinner)).getSelectedItem().toString());
        pick(activity, ppk, "#GENERALIPPK\n" + seed("2025-06-02") + ";FAP01;10;100\n");
        ppk.findViewById(R.id.import_submit).performClick();
        // The single file row yields two stored operations.
        assertEquals("Zaimportowano operacji: 2.", message());
        PortfolioState.Account a = server.state.portfolios.byId("1").account("PPK", false);
        // The holding key uses the new account's id, read from the server state.
        assertEquals(10, stats(1).holdings.get("FAP01|" + a.id).qty, 1e-9);
    }

    @Test
    public void anEmptyAmountAndAnEmptyOrTakenAccountNameAreRefused() {
        Start activity = ike();
        menu(activity, R.id.action_wplata);
        View ww = form(activity, WplataWyplata.class);
        ww.findViewById(R.id.btnWW).performClick();
        // An empty amount is refused with a message naming the amount.
        assertEquals("B\u0142\u0119dna warto\u015b\u0107: kwota.", message());
        ww.findViewById(R.id.kontoGotAdd).performClick();
        settle();
        View form = form(activity, DodajKonto.class);
        await(() -> form.findViewById(R.id.btnDodajKonto).isEnabled());
        form.findViewById(R.id.btnDodajKonto).performClick();
        assertEquals("Podaj nazw\u0119 konta.", message());
        // A cash account with the name of the existing cash account is refused, and the account
        // form stays open.
        type(form, R.id.dodajKontoNazwa, "Got\u00f3wka PLN");
        ((CheckBox) form.findViewById(R.id.dodajKontoGotowkowe)).setChecked(true);
        form.findViewById(R.id.btnDodajKonto).performClick();
        assertEquals("Konto Got\u00f3wka PLN ju\u017c jest w tym portfelu.", message());
        assertTrue(activity.getLastFragment() instanceof DodajKonto);
        // The portfolio still holds its two seeded accounts.
        assertEquals(2, server.state.portfolios.byId("1").accounts.size());
    }

    // ---- helpers ----

    /** jan (paid) with his portfolio IKE open on its composition. */
    private Start ike() {
        // Opens the portfolio from the drawer and waits until its composition shows a holding
        // name, so callers start with the list loaded.
        Start activity = startLoggedIn("jan", true);
        click(activity.findViewById(R.id.menuLayout), "IKE");
        await(() -> activity.getLastFragment() instanceof PortfelPager
                && texts(activity.findViewById(R.id.container)).toString().contains("ORLEN"));
        return activity;
    }

    private PortfolioState.Stats stats(int portfolio) {
        // Looks the portfolio up on the replacement server by its numeric id written as a string.
        return server.state.portfolios.stats(server.state.portfolios.byId(String.valueOf(portfolio)));
    }

    /** Picks a file of that text in the import form as the file chooser returns it; waits for the detection. */
    private static void pick(Start activity, View form, String text) {
        Uri uri = Uri.parse("content://files/ops.csv");
        // The content resolver shadow serves this URI with the given text, so the app reads it as
        // a file the user chose.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        form.findViewById(R.id.import_file).performClick();
        // Answers the chooser's pending request with RESULT_OK and the URI, as the system picker
        // would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        // The file button is enabled again once the source detection has finished.
        await(() -> form.findViewById(R.id.import_file).isEnabled());
    }

    /** The items of the spinners of that id under root. */
    private static List<String> items(View root, int id) {
        List<String> out = new ArrayList<>();
        // The root itself is checked first, so a spinner passed directly counts. Then every child
        // is searched, and entries from all matching spinners are appended in layout order.
        if (root.getId() == id) {
            Adapter a = ((Spinner) root).getAdapter();
            for (int i = 0; i < a.getCount(); i++) out.add(String.valueOf(a.getItem(i)));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(items(((ViewGroup) root).getChildAt(i), id));
        }
        return out;
    }

    private static void menu(Start activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        settle();
    }

    /** Long-presses the list row that shows text. */
    private static void longPress(Start activity, String text) {
        View row = find(activity.findViewById(R.id.container), text);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        int at = list.getPositionForView(row);
        // Calls the long-click listener directly with the row's position and id, as the list
        // would.
        list.getOnItemLongClickListener().onItemLongClick(list, row, at, list.getItemIdAtPosition(at));
        settle();
    }

    /** Shows the pager's page and gives its view. */
    private static View page(OperationsPager pager, int position) {
        ((ViewPager) pager.getView().findViewById(R.id.operations_pager)).setCurrentItem(position, false);
        settle();
        return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.operations_pager + ":" + position).getView();
    }

    private static View form(Start activity, Class<?> type) {
        // The failure message is the actual last fragment, so a mismatch names what was shown.
        assertTrue(String.valueOf(activity.getLastFragment()), type.isInstance(activity.getLastFragment()));
        return activity.getLastFragment().getView();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
        // Idling runs the tasks posted by text watchers, so derived fields are updated before the
        // next step.
        ShadowLooper.idleMainLooper();
    }

    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /** A number the form shows, written with the default locale's separator (String.format). */
    private static double number(View form, int id) {
        // The form may write decimals with a comma under the default locale. It is turned into a
        // dot so parseDouble accepts it.
        return Double.parseDouble(text(form, id).replace(',', '.'));
    }

    /** Waits for the next dialog, reads it a second as a user does, closes it and gives its message. */
    private static String message() {
        // Waits for a showing dialog. The reset below clears the latest dialog, so the next call
        // waits for a new one instead of reading this one again.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String m = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        ShadowAlertDialog.reset();
        settle();
        return m;
    }

    @Test
    public void backOnThePortfolioAfterASavedFormItsMenuIsShownAgain() {
        Start activity = ike();
        menu(activity, R.id.action_wplata);
        View form = form(activity, WplataWyplata.class);
        type(form, R.id.wwWartosc, "100");
        form.findViewById(R.id.btnWW).performClick();
        message();
        assertTrue(activity.getLastFragment() instanceof PortfelPager);
        // Back on the portfolio after the saved form, the options menu must carry a visible
        // refresh item.
        android.view.MenuItem odswiez = shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh);
        assertTrue(odswiez != null && odswiez.isVisible());
    }

    @Test
    public void theBuyFormPreselectsTheOpenPortfolioAfterTheDrawerReloads() {
        Start activity = startLoggedIn("jan", true);
        click(activity.findViewById(R.id.menuLayout), "Emerytura");
        // Saving an account for this portfolio reloads the drawer. The buy form must still
        // preselect the portfolio opened before.
        activity.showDodajKonto("Emerytura", "PLN");
        settle();
        View konto = form(activity, DodajKonto.class);
        await(() -> konto.findViewById(R.id.btnDodajKonto).isEnabled());
        type(konto, R.id.dodajKontoNazwa, "Lokata");
        ((CheckBox) konto.findViewById(R.id.dodajKontoGotowkowe)).setChecked(true);
        konto.findViewById(R.id.btnDodajKonto).performClick();
        message();
        activity.findViewById(R.id.fab_buy).performClick();
        settle();
        assertEquals("Emerytura", ((Spinner) form(activity, WalorKup.class).findViewById(R.id.portfelSpinner)).getSelectedItem());
    }

    @Test
    public void aSaleAfterARefusedOneTakesTheCommissionOfThePortfoliosAccount() {
        PortfolioState.Portfolio p = server.state.portfolios.byId("1");
        // Renamed before the app starts, so the drawer shows the new name.
        p.name = "Zimowe inwestycje";
        Start activity = startLoggedIn("jan", true);
        click(activity.findViewById(R.id.menuLayout), "Zimowe inwestycje");
        await(() -> texts(activity.findViewById(R.id.container)).contains("CDPROJEKT mBank IKE"));
        longPress(activity, "CDPROJEKT mBank IKE");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_sell, 0);
        settle();
        View form = form(activity, WalorSprzedaj.class);
        type(form, R.id.walorKupIlosc, "21");
        form.findViewById(R.id.btnSprzedaj).performClick();
        message();
        // After a refused sale the quantity is changed and the sale repeated. The stored
        // commission must match the account's own rule for the sale value.
        type(form, R.id.walorKupIlosc, "10");
        settle();
        form.findViewById(R.id.btnSprzedaj).performClick();
        message();
        // The last stored operation is the sale just made.
        PortfolioState.Operation sale = p.operations.get(p.operations.size() - 1);
        assertEquals(10, sale.qty, 1e-9);
        assertEquals(p.account("mBank IKE", false).commission(sale.value()), sale.commission, 1e-9);
    }
}
