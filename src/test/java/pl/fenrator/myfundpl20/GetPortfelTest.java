/*
 * Feeds GetPortfel the in-process server's portfolio answer and checks what its parsing leaves in
 * the public fields. answer runs doInBackground directly with a null context, so the request
 * happens on the test thread and returns the raw body. parsed hands a body to onPostExecute on an
 * instance built with empty arguments. The tests then edit the JSON to show which gaps or status
 * codes set error and which message goes with them. Values expected from the server are taken from
 * server.state, so the checks follow its data rather than repeating numbers.
 */
package pl.fenrator.myfundpl20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GetPortfel reading the server's answer (E1), as the portfolio screen and the widgets use it. */
public class GetPortfelTest extends ServerTest {

    private String answer(String portfel, String sesId) {
        // Calling doInBackground directly skips any background thread, so the request finishes
        // before the method returns.
        return new GetPortfel("", null, sesId, portfel, 0).doInBackground();
    }

    private String answer() {
        // Each call logs "jan" in afresh and sends the new session id.
        return answer("IKE", server.state.login(server.state.users.get("jan"), false).id);
    }

    private static GetPortfel parsed(String body) {
        // The constructor arguments play no part in parsing the body.
        GetPortfel g = new GetPortfel("", null, "", "", 0);
        g.onPostExecute(body);
        return g;
    }

    @Test
    public void theAnswerFillsTheHeaderAndEveryListInItsOrder() {
        GetPortfel g = parsed(answer());
        assertFalse(g.error);
        assertEquals(Arrays.asList("21379.62", "1379.62", "11.35", "0.89", "0.89", "0.26", "PLN"), Arrays.asList(g.wartoscPortfela,
                g.zyskPortfela, g.stopaPortfela, g.zmiana1D, g.zmianaDziennaPortfela, g.zmianaW, g.waluta));
        // The month change comes from the server's own statistics. The 0.005 tolerance allows for
        // the answer being rounded to two decimals.
        assertEquals(server.state.portfolios.stats(server.state.portfolios.all.get(1)).period("M"), Double.parseDouble(g.zmianaM), 0.005);
        // Only grouping by instrument is on for this portfolio.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(g.grupowanieWalor, g.grupowanieKonto, g.grupowanieSektor));
        List<String> rows = new ArrayList<>();
        for (Portfel p : g.portfelList) rows.add(p.getTicker() + " " + p.getNazwa() + " " + p.getKontoInv() + " " + p.getTypOrg());
        // The cash row has an empty ticker, hence the leading space, and its type and account name
        // differ from those of the share rows.
        assertEquals(Arrays.asList("PKN ORLEN mBank IKE Akcje GPW", "CDR CDPROJEKT mBank IKE Akcje GPW",
                "PKO PKOBP mBank IKE Akcje GPW", " Gotówka PLN Konto gotówkowe Konta gotówkowe"), rows);
        assertEquals("Konta gotówkowe", g.strukturaList.get(1).getTyp());
        assertEquals("#43A047", g.strukturaList.get(1).getColor());
        assertEquals(3, g.strukturaWaloryList.size());
        // Each of the three time series has one point per day of the server's statistics.
        int days = server.state.portfolios.stats(server.state.portfolios.all.get(1)).days.size();
        assertEquals(Arrays.asList(days, days, days), Arrays.asList(g.zyskWCzaieList.size(), g.wartoscWCzaieList.size(),
                g.stopaZwrotuWCzaieList.size()));
        assertEquals(Arrays.asList(4, 4, 6), Arrays.asList(g.komunikatyList.size(), g.kalendariumList.size(), g.operacjeList.size()));
        // The newest operation comes first. Two link forms occur: ajaxCheckUsun and
        // ajaxCheckUsunWW.
        assertEquals("ajaxCheckUsun.php?id=105", g.operacjeList.get(0).getOperacje());
        assertEquals("ajaxCheckUsunWW.php?id=100", g.operacjeList.get(5).getOperacje());
    }

    @Test
    public void refusalsAndErrorsLeaveTheErrorSetWithTheirTexts() {
        // An unknown portfolio name sets error, builds the message from that name, and uses dialog
        // type 1.
        GetPortfel g = parsed(answer("Brak", server.state.login(server.state.users.get("jan"), false).id));
        assertTrue(g.error);
        assertEquals("Nie znaleziono portfela Brak.", g.infoDialog);
        assertEquals(1, g.typeDialog);
        assertEquals("Błędna autoryzacja w serwise portfolio.example!\nSpróbuj wylogować się i zalogować ponownie.",
                parsed(answer("IKE", "nieznana")).infoDialog);
        // A body that starts with one of the two tags is not JSON. Each tag maps to its own
        // connection message.
        assertTrue(parsed("<Error> timeout").infoDialog.startsWith("Brak połączenia z portfolio.example!"));
        assertTrue(parsed("<LoginError> 500").infoDialog.startsWith("Błąd połączenia z serwisem portfolio.example"));
    }

    @Test
    public void aMissingPartOrAnUnknownCodeShowsNothingWhileNoHoldingsNeedNoComposition() throws Exception {
        JSONObject json = new JSONObject(answer());
        // With one structure type lacking its colour the answer is rejected, and the message is
        // left empty.
        json.getJSONObject("strukturaKolor").remove("Konta gotówkowe");
        GetPortfel g = parsed(json.toString());
        assertTrue(g.error);
        assertEquals("", g.infoDialog);

        json = new JSONObject(answer());
        // An unrecognised status code also sets error without any text.
        json.getJSONObject("status").put("code", "7");
        g = parsed(json.toString());
        assertTrue(g.error);
        assertEquals("", g.infoDialog);

        json.getJSONObject("status").put("code", "0");
        json.getJSONObject("portfel").put("tickersCount", "0");
        // With code 0, a count of zero and the holdings and composition parts removed, parsing
        // succeeds, the holdings list is empty and the six operations still load.
        for (String key : new String[]{"tickers", "struktura", "strukturaKolor", "strukturaWalory", "strukturaWaloryKolor"}) json.remove(key);
        g = parsed(json.toString());
        assertFalse(g.error);
        assertTrue(g.portfelList.isEmpty());
        assertEquals(6, g.operacjeList.size());
    }
}
