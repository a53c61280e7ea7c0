/*
 * Tests that add, delete, list, edit and group portfolios through the Start activity, against the
 * in-process server. After each UI action the test reads server.state.portfolios directly, and
 * alert dialogs are collected through ShadowAlertDialog to check their messages. Some tests bypass
 * the UI. They call PortfolioGroupMembers.toJson directly, or post raw form requests to the
 * management endpoint, and then check that the server refuses bad group members. The private
 * helpers open the management screen, read or tap its list rows by name, and format money the way
 * the screens show totals.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import server.PortfolioState;
import server.PortfolioState.Portfolio;
import server.User;

/** Adding, deleting and managing portfolios and groups, through Start against the replacement server. */
public class PortfolioManagementTest extends ServerTest {

    @Test
    public void addsAPortfolioFromTheDrawerRefusingAnEmptyOrTakenName() {
        Start activity = startLoggedIn("jan", true);
        View drawer = activity.findViewById(R.id.menuLayout);
        click(drawer, "Dodaj portfel");
        View screen = activity.findViewById(R.id.container);
        // Three submissions go through the same form in turn, so their dialogs pile up in the
        // order empty, taken and new name.
        for (String name : new String[]{"", "IKE", "Akcje USA"}) {
            ((EditText) screen.findViewById(R.id.portfel)).setText(name);
            click(screen, "Dodaj portfel");
        }
        assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("Podaj nazwę portfela.", message(0));
        assertEquals("Portfel o nazwie IKE już istnieje.", message(1));
        assertEquals("Dodano portfel Akcje USA.", message(2));
        assertNotNull(portfolios().own(jan(), "Akcje USA"));
        // The refused duplicate leaves exactly one portfolio named IKE.
        assertEquals(1, portfolios().of(jan()).stream().filter(p -> p.name.equals("IKE")).count());
        assertTrue(texts(drawer).contains("Akcje USA"));
    }

    @Test
    public void deletesAPortfolioOnlyOnceConfirmed() {
        Start activity = startLoggedIn("jan", true);
        shadowOf(activity).clickMenuItem(R.id.action_delete_portfolio);
        settle();
        View screen = activity.findViewById(R.id.container);
        ((Spinner) screen.findViewById(R.id.usunPortfelSpinner)).setSelection(1);
        click(screen, "Usuń wybrany portfel");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Czy na pewno chcesz usunąć portfel „Emerytura”? Tej operacji nie można cofnąć.",
                String.valueOf(shadowOf(confirm).getMessage()));
        // Cancelling must leave the portfolio on the server.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertNotNull(portfolios().own(jan(), "Emerytura"));
        click(screen, "Usuń wybrany portfel");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Usunięto portfel Emerytura.", message(-1));
        assertNull(portfolios().own(jan(), "Emerytura"));
        assertFalse(texts(activity.findViewById(R.id.menuLayout)).contains("Emerytura"));
        // Deleting portfolio 2 also takes it out of the group's members, leaving only 1.
        assertEquals(Arrays.asList(1), portfolios().own(jan(), "Wszystkie").members);
        // a regular portfolio's options delete it through the same request, posted
        activity.showPortfolioOptions("{\"id\":\"1\",\"name\":\"IKE\",\"capabilities\":{\"delete\":true}}");
        settle();
        click(activity.findViewById(R.id.container), "Usuń");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(portfolios().own(jan(), "IKE"));
    }

    @Test
    public void listsPortfoliosAndGroupsWithSearchFilterAndBadges() {
        Portfolio emerytura = portfolios().own(jan(), "Emerytura");
        // The chained assignment marks the portfolio both archived and hidden.
        emerytura.archived = emerytura.hidden = true;
        emerytura.summary = false;
        Start activity = management();
        View screen = activity.findViewById(R.id.container);
        Spinner filter = screen.findViewById(R.id.pmFilter);
        // Filter position 0 lists only portfolios that are not archived, position 1 only archived
        // ones, and position 2 both.
        assertEquals(List.of("IKE"), rows(screen));
        assertTrue(texts(screen).contains("Widoczny · W kokpicie · W podsumowaniu"));
        filter.setSelection(1);
        settle();
        assertEquals(List.of("Emerytura"), rows(screen));
        assertTrue(texts(screen).contains("Zarchiwizowany · Ukryty · W kokpicie"));
        filter.setSelection(2);
        settle();
        assertEquals(List.of("IKE", "Emerytura"), rows(screen));
        ((EditText) screen.findViewById(R.id.pmSearch)).setText("ryt");
        settle();
        assertEquals(List.of("Emerytura"), rows(screen));
        click(screen, "Grupy");
        assertEquals(List.of("Wszystkie"), rows(screen));
        assertTrue(texts(screen).containsAll(List.of("PLN · Grupa portfeli", "Widoczny · W kokpicie")));
    }

    @Test
    public void savesThePortfolioOptionsAndShowsThemAgain() {
        Start activity = management();
        row(activity, "IKE");
        View screen = activity.findViewById(R.id.container);
        assertTrue(activity.getLastFragment() instanceof PortfolioOptionsFragment);
        ((EditText) screen.findViewById(R.id.pmName)).setText("IKE Max");
        for (int id : new int[]{R.id.pmShowSymbols, R.id.pmHidden, R.id.pmDashboard, R.id.pmArchived}) {
            // Each click toggles a box; after saving, show symbols, hidden and archived are on and
            // dashboard is off, while summary keeps its earlier value.
            screen.findViewById(id).performClick();
        }
        click(screen, "Zapisz");
        Portfolio ike = portfolios().ownId(jan(), "1");
        assertEquals("IKE Max", ike.name);
        assertTrue(ike.showSymbols && ike.hidden && !ike.dashboard && ike.summary && ike.archived);
        assertTrue(activity.getLastFragment() instanceof PortfolioManagementFragment);
        ((Spinner) activity.findViewById(R.id.pmFilter)).setSelection(2);
        settle();
        assertTrue(texts(activity.findViewById(R.id.container)).contains("Zarchiwizowany · Ukryty · W podsumowaniu"));
        row(activity, "IKE Max");
        screen = activity.findViewById(R.id.container);
        assertEquals("IKE Max", ((EditText) screen.findViewById(R.id.pmName)).getText().toString());
        boolean[] shown = new boolean[5];
        int[] ids = {R.id.pmShowSymbols, R.id.pmHidden, R.id.pmDashboard, R.id.pmSummary, R.id.pmArchived};
        for (int i = 0; i < ids.length; i++) shown[i] = ((CheckBox) screen.findViewById(ids[i])).isChecked();
        // Reopening reads the saved options back into the same five boxes, in the order of ids.
        assertTrue(Arrays.equals(new boolean[]{true, true, false, true, true}, shown));
    }

    @Test
    public void createsOpensAndDeletesAGroup() {
        Start activity = management();
        View screen = activity.findViewById(R.id.container);
        click(screen, "Grupy");
        click(screen, "Dodaj grupę portfeli");
        screen = activity.findViewById(R.id.container);
        ((EditText) screen.findViewById(R.id.pmName)).setText("Emerytalne");
        click(screen, "IKE");
        click(screen, "Emerytura");
        click(screen, "Utwórz grupę");
        Portfolio group = portfolios().own(jan(), "Emerytalne");
        // Members are kept in the order the portfolios were ticked.
        assertEquals(Arrays.asList(1, 2), group.members);
        row(activity, "Emerytalne");
        click(activity.findViewById(R.id.container), "Otwórz portfel");
        assertTrue(activity.getLastFragment() instanceof PortfelPager);
        // The group's pager shows the server's total of its members, formatted with two decimals.
        assertTrue(texts(activity.findViewById(R.id.container)).contains(money(portfolios().stats(group).total())));
        // Back leads to the group's options screen, which carries the delete button.
        activity.onBackPressed();
        settle();
        click(activity.findViewById(R.id.container), "Usuń");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usunąć grupę portfeli „Emerytalne”?", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(portfolios().own(jan(), "Emerytalne"));
        assertEquals(List.of("Wszystkie"), rows(activity.findViewById(R.id.container)));
    }

    @Test
    public void theOptionsScreenReadsTheRowAsTheListSendsIt() {
        Start activity = startLoggedIn("jan", false);
        activity.showPortfolioOptions("{\"id\":\"1\",\"name\":\"IKE\",\"type\":\"twin\",\"currency\":\"WAL_BTC\","
                + "\"hidden\":true,\"showSymbols\":\"1\"}");
        settle();
        View screen = activity.findViewById(R.id.container);
        // The WAL_ prefix is dropped from the currency shown, and the twin type blocks archiving.
        assertTrue(texts(screen).containsAll(List.of("BTC · Portfel bliźniaczy", "Tego portfela nie można zarchiwizować.")));
        assertTrue(((CheckBox) screen.findViewById(R.id.pmHidden)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.pmShowSymbols)).isChecked());
        assertFalse(screen.findViewById(R.id.pmArchived).isEnabled());
        for (int id : new int[]{R.id.pmSummary, R.id.pmOpen, R.id.pmDelete, R.id.pmMembersSection}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        // Member 99 matches no portfolio; it is shown as unavailable but still ticked and counted,
        // so the count is 2.
        activity.showPortfolioOptions("{\"id\":\"3\",\"name\":\"Wszystkie\",\"type\":\"group\",\"members\":[1,99]}");
        settle();
        screen = activity.findViewById(R.id.container);
        // A row without a currency shows the type after an empty currency.
        assertTrue(texts(screen).containsAll(List.of(" · Grupa portfeli", "Emerytura", "Wybrane portfele: 2")));
        assertTrue(((CheckBox) find(screen, "IKE")).isChecked() && ((CheckBox) find(screen, "Portfel niedostępny")).isChecked());
        assertFalse(((CheckBox) find(screen, "Emerytura")).isChecked());
    }

    @Test
    public void aGroupNeedsAMemberAndASaveOverAnotherSaveIsRefused() {
        Start activity = management();
        click(activity.findViewById(R.id.container), "Grupy");
        row(activity, "Wszystkie");
        View screen = activity.findViewById(R.id.container);
        click(screen, "IKE");
        click(screen, "Emerytura");
        click(screen, "Zapisz");
        // With both members unticked, saving is refused on the screen itself, without a request.
        assertTrue(texts(screen).contains("Wybierz co najmniej jeden portfel"));
        click(screen, "IKE");
        // Raising the version makes the token the screen holds out of date, so the server turns
        // the save down.
        portfolios().byId("3").version++;
        click(screen, "Zapisz");
        assertEquals("Ustawienia portfela zmieniły się w międzyczasie. Odśwież listę.", message(-1));
        assertTrue(activity.getLastFragment() instanceof PortfolioOptionsFragment);
        // The refused save leaves the members as they were.
        assertEquals(Arrays.asList(1, 2), portfolios().byId("3").members);
    }

    @Test
    public void groupTotalsAddUpTheirMembersOnceInDateOrder() {
        PortfolioState s = portfolios();
        PortfolioState.Stats ike = s.stats(s.byId("1")), emerytura = s.stats(s.byId("2"));
        // The new group nests group 3 beside portfolio 1, yet each portfolio must be counted only
        // once.
        for (Portfolio group : List.of(s.byId("3"), s.group(jan(), "Wszystko", List.of(3, 1)))) {
            PortfolioState.Stats sum = s.stats(group);
            assertEquals(ike.total() + emerytura.total(), sum.total(), 0.005);
            assertEquals(ike.totalProfit() + emerytura.totalProfit(), sum.totalProfit(), 0.005);
            assertEquals(ike.operations.size() + emerytura.operations.size(), sum.operations.size());
            for (int i = 1; i < sum.operations.size(); i++) {
                // Merged operations must be in non-decreasing day order.
                assertTrue(PortfolioState.day(sum.operations.get(i - 1)).compareTo(PortfolioState.day(sum.operations.get(i))) <= 0);
            }
        }
    }

    @Test
    public void groupMembersMustBeOtherOwnPortfoliosGivenAsTheAppWritesThem() throws Exception {
        assertEquals("[12,34]", PortfolioGroupMembers.toJson(List.of("12", "34")));
        // Zero, a leading zero, a negative number, 2147483647 and an empty string are all refused.
        for (String bad : new String[]{"0", "012", "-1", "2147483647", ""}) {
            try {
                PortfolioGroupMembers.toJson(List.of(bad));
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        String ses = server.state.login(jan(), false).id, token = portfolios().byId("3").token();
        // A member that is not another of the user's own portfolios, the group itself and an empty
        // list each get code "1", and the members stay unchanged.
        for (String members : new String[]{"[1,4]", "[3]", "[]"}) {
            assertTrue(members, post("SesId", ses, "portfelId", "3", "name", "Wszystkie", "token", token, "members", members)
                    .contains("\"code\":\"1\""));
        }
        // A new group may not take the name of an existing portfolio, so the user still has three.
        assertTrue(post("SesId", ses, "action", "createGroup", "name", "IKE", "members", "[2]").contains("\"code\":\"1\""));
        assertEquals(Arrays.asList(1, 2), portfolios().byId("3").members);
        assertEquals(3, portfolios().of(jan()).size());
    }

    @Test
    public void theDeleteScreenListsEachPortfolioOnceAfterGoingBackToIt() {
        Start activity = startLoggedIn("jan", true);
        shadowOf(activity).clickMenuItem(R.id.action_delete_portfolio);
        settle();
        activity.showDodajPortfel();
        settle();
        activity.onBackPressed();
        settle();
        Spinner spinner = activity.findViewById(R.id.usunPortfelSpinner);
        // Going back must not append the portfolios a second time.
        assertEquals(activity.getDeletablePortfolios().size(), spinner.getCount());
    }

    private PortfolioState portfolios() {
        return server.state.portfolios;
    }

    private User jan() {
        return server.state.users.get("jan");
    }

    /** jan's portfolio management, opened from the options menu (with a subscription). */
    private Start management() {
        Start activity = startLoggedIn("jan", true);
        shadowOf(activity).clickMenuItem(R.id.action_manage_portfolios);
        settle();
        return activity;
    }

    /** The names the management list shows. */
    private static List<String> rows(View screen) {
        ListView list = screen.findViewById(R.id.pmList);
        List<String> names = new java.util.ArrayList<>();
        // Only child views, the rows laid out now, are read, so rows scrolled out of sight are not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) names.add(texts(list.getChildAt(i)).get(0));
        return names;
    }

    /** Taps the management list's row of that name. */
    private static void row(Start activity, String name) {
        ListView list = activity.findViewById(R.id.pmList);
        // The ListView is itself a View, so rows works on it; the index doubles as the item id.
        int i = rows(list).indexOf(name);
        assertTrue(name + " not in " + rows(list), i >= 0);
        list.performItemClick(list.getChildAt(i), i, i);
        settle();
    }

    /** The message of the shown dialog at that index (negative: from the end). */
    static String message(int index) {
        List<android.app.Dialog> shown = ShadowAlertDialog.getShownDialogs();
        // A negative index counts from the end, so -1 is the latest dialog shown.
        return String.valueOf(shadowOf((AlertDialog) shown.get(index < 0 ? shown.size() + index : index)).getMessage());
    }

    /** A form POST to the management endpoint, as PortfolioManagementRequest sends it; the answer. */
    private String post(String... pairs) throws Exception {
        android.net.Uri.Builder b = new android.net.Uri.Builder();
        // Arguments come as key, value pairs; an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) b.appendQueryParameter(pairs[i], pairs[i + 1]);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/mobileAppPortfolioManagement.php").openConnection();
        c.setDoOutput(true);
        // Writing the encoded pairs as the body turns the request into a form POST.
        c.getOutputStream().write(b.build().getEncodedQuery().getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    static String money(double v) {
        // Locale.ROOT keeps a dot as the decimal separator, for example 1234.5 gives "1234.50".
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    @Test
    public void okOnAddedPortfolioFromTheDrawerLeavesTheAppOnTheHomeScreen() {
        Start activity = startLoggedIn("jan", true);
        click(activity.findViewById(R.id.menuLayout), "Dodaj portfel");
        View screen = activity.findViewById(R.id.container);
        ((EditText) screen.findViewById(R.id.portfel)).setText("Akcje USA");
        click(screen, "Dodaj portfel");
        // This waits for the dialog to appear, since settle alone may not be enough here.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> texts(activity.findViewById(R.id.menuLayout)).contains("Akcje USA"));
        // Confirming must leave the activity running, with the logged-in home screen shown.
        assertFalse(activity.isFinishing());
        assertTrue(activity.getLastFragment() instanceof StartLogged);
    }

    @Test
    public void anUnpaidUserGetsTheSubscriptionScreenInsteadOfManagingPortfolios() {
        Start activity = startLoggedIn("jan", false);
        // Both menu items lead an unpaid user to the subscription screen.
        for (int item : new int[]{R.id.action_manage_portfolios, R.id.action_delete_portfolio}) {
            shadowOf(activity).clickMenuItem(item);
            settle();
            assertTrue(activity.getLastFragment() instanceof WykupAbonament);
        }
    }
}
