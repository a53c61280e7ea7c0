/*
 * Serves the portfolio routes: register maps each route name to a handler and wraps it so a thrown
 * Refused becomes a status answer carrying its code and text. Viewing handlers build a Stats from
 * r.state.portfolios and hide amounts, composition or history from viewers other than the owner
 * according to the portfolio's flags. Trade, deposit, withdrawal and import handlers parse request
 * values through helpers that throw Refused and record only into a regular portfolio. When check
 * then reports a sale beyond the position, they take back the operations they added. Management
 * changes to an existing portfolio must match its current token, and settings saves bump version
 * so older tokens are refused.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.PortfolioState.Account;
import server.PortfolioState.Holding;
import server.PortfolioState.Operation;
import server.PortfolioState.Portfolio;
import server.PortfolioState.Stats;

import static server.PortfolioState.BUY;
import static server.PortfolioState.DEPOSIT;
import static server.PortfolioState.DIVIDEND;
import static server.PortfolioState.SELL;
import static server.PortfolioState.WITHDRAWAL;
import static server.PortfolioState.num;

/** The portfolio side's routes: own and public portfolios, the dashboard, operations, accounts, import, management. */
public class Portfolios {
    private static final String CASH = "Konta got\u00f3wkowe";
    private static final String[] COLOURS = {"#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#E53935", "#00ACC1",
            "#FDD835", "#6D4C41", "#3949AB", "#7CB342", "#D81B60", "#546E7A"};
    private static final List<String> CURRENCIES = List.of("PLN", "EUR", "USD", "GBP", "CHF");
    /** Account types by id; "4" is PPK. */
    private static final List<String> TYPES = List.of("Rachunek maklerski", "Konto bankowe", "IKE", "IKZE", "PPK");
    private static final String[] WEEKDAYS = {"poniedzia\u0142ek", "wtorek", "\u015broda", "czwartek", "pi\u0105tek",
            "sobota", "niedziela"};

    /** A refused request, answered {"status":{"code","text"}}. */
    static class Refused extends RuntimeException {
        final String code;

        Refused(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    public static void register(Map<String, Handler> routes) {
        Map<String, Handler> m = new LinkedHashMap<>();
        m.put("mobileAppGetPortfel.php", Portfolios::portfel);
        m.put("mobileAppGetPortfelPub.php", Portfolios::portfelPub);
        m.put("mobileAppGetKokpit.php", Portfolios::kokpit);
        for (String s : new String[]{"", "WW"}) {
            m.put("ajaxCheckUsun" + s + ".php", r -> usun(r, false));
            m.put("ajaxPerformUsun" + s + ".php", r -> usun(r, true));
        }
        m.put("mobileAppGetProwizja.php", Portfolios::prowizja);
        m.put("mobileAppZapiszKupno.php", r -> trade(r, true));
        m.put("mobileAppZapiszSprzedaz.php", r -> trade(r, false));
        m.put("mobileAppZapiszWW.php", Portfolios::ww);
        m.put("mobileAppImport.php", Portfolios::imp);
        m.put("mobileAppDodajKonto.php", Portfolios::konto);
        m.put("mobileAppDodajPortfel.php", Portfolios::dodaj);
        m.put("mobileAppUsunPortfel.php", Portfolios::usunPortfel);
        m.put("mobileAppPortfolioManagement.php", Portfolios::management);
        m.forEach((name, h) -> routes.put(name, r -> {
            try {
                return h.handle(r);
            } catch (Refused e) {
                return Json.status(e.code, e.getMessage());
            }
        }));
    }

    // ---- viewing ----

    /** E1: an own portfolio by name (widgets may also name a public or subscribed one without a password). */
    static String portfel(Req r) {
        User u = r.user();
        if (u == null) {
            return "<AutorisationError>";
        }
        PortfolioState s = r.state.portfolios;
        Portfolio p = s.own(u, r.p("portfel"));
        if (p != null) {
            p.lastVisit = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            return view(r, p);
        }
        for (Portfolio o : s.all.values()) {
            if (o.name.equals(r.p("portfel")) && s.visible(o, u)) {
                if (!o.password.isEmpty()) {
                    throw new Refused("8", "Portfel chroniony has\u0142em.");
                }
                return view(r, o);
            }
        }
        throw new Refused("1", "Nie znaleziono portfela " + r.p("portfel") + ".");
    }

    /** E2: a public or subscribed portfolio by id; a password-protected one wants h = md5(password) (code 8). */
    static String portfelPub(Req r) {
        User u = r.user();
        PortfolioState s = r.state.portfolios;
        Portfolio p = s.byId(r.p("portfelId"));
        boolean owner = p != null && u != null && p.owner.equals(u.login);
        if (p == null || !owner && !s.visible(p, u)) {
            throw new Refused("1", "Portfel nie jest dost\u0119pny.");
        }
        if (!owner && !p.password.isEmpty() && !PortfolioState.md5(p.password).equalsIgnoreCase(String.valueOf(r.p("h")))) {
            throw new Refused("8", "Podaj has\u0142o portfela.");
        }
        return view(r, p);
    }

    /**
     * The E1/E2 answer (the union of both shapes). For a viewer other than the owner, amounts are "0" unless the
     * owner shows them, the composition is empty unless shown or subscribed, history per historiaOperacjiVisible.
     */
    static String view(Req r, Portfolio p) {
        PortfolioState s = r.state.portfolios;
        User u = r.user();
        boolean owner = u != null && p.owner.equals(u.login), sub = s.subscriber(p, u);
        boolean values = owner || p.valuesVisible.equals("1"), sklad = owner || sub || p.showSklad.equals("1");
        String history = owner || sub && p.historyVisible.equals("0") ? "1" : p.historyVisible;
        Stats st = s.stats(p);
        double total = st.total();
        String lastDay = st.days.isEmpty() ? "" : st.days.get(st.last());
        Map<String, Object> tickers = new LinkedHashMap<>();
        Map<String, Double> byType = new LinkedHashMap<>(), byName = new LinkedHashMap<>();
        Set<String> held = new LinkedHashSet<>();
        for (Holding h : st.holdings.values()) {
            Instrument i = r.state.instruments.get(h.ticker);
            List<Instrument.Price> prices = i.prices;
            Instrument.Price last = i.last(), prev = prices.size() > 1 ? prices.get(prices.size() - 2) : null;
            double close = last == null ? h.cost / h.qty : last.close(), value = h.qty * close, profit = value - h.cost;
            Account inv = st.account(h.inv);
            tickers.put(h.ticker + "_" + h.inv, row(p.showSymbols ? i.ticker : i.name, last == null ? lastDay : last.date(),
                    f2(close), f2(prev == null ? 0 : (close / prev.close() - 1) * 100), values ? num(h.qty) : "0",
                    i.group, typOrg(i.group), values ? f2(value) : "0", f2(share(value, total)),
                    f2(profit / h.cost * 100), values ? f2(profit) : "0", inv == null ? "" : inv.name,
                    f2(h.cost / h.qty), i.ticker));
            byType.merge(i.group, value, Double::sum);
            byName.merge(i.name, value, Double::sum);
            held.add(i.ticker);
        }
        for (Map.Entry<Integer, Double> c : st.cash.entrySet()) {
            Account a = st.account(c.getKey());
            if (a == null || Math.abs(c.getValue()) < 0.005) {
                continue;
            }
            String v = values ? f2(c.getValue()) : "0";
            tickers.put("cash_" + a.id, row(a.name, lastDay, "1", "0", v, CASH, CASH, v, f2(share(c.getValue(), total)),
                    "0", "0", "Konto got\u00f3wkowe", "1", ""));
            byType.merge(CASH, c.getValue(), Double::sum);
        }
        if (!sklad) {
            tickers.clear();
            byType.clear();
            byName.clear();
            held.clear();
        }
        Map<String, Object> str = new LinkedHashMap<>(), strKolor = new LinkedHashMap<>(),
                wal = new LinkedHashMap<>(), walKolor = new LinkedHashMap<>();
        structure(byType, str, strKolor, false);
        structure(byName, wal, walKolor, true);
        Map<String, Object> zysk = new LinkedHashMap<>(), wartosc = new LinkedHashMap<>(), stopa = new LinkedHashMap<>();
        for (int k = 0; k < st.days.size(); k++) {
            if (values) {
                zysk.put(st.days.get(k), f2(st.profit.get(k)));
                wartosc.put(st.days.get(k), f2(st.value.get(k)));
            }
            stopa.put(st.days.get(k), f2(st.rate.get(k) * 100));
        }
        Map<String, Object> news = new LinkedHashMap<>(), calendar = new LinkedHashMap<>(), ops = new LinkedHashMap<>();
        // ticker|date|title|link
        for (String[] a : r.state.rows("announcements")) {
            if (held.contains(a[0])) {
                news.put("k" + news.size(), Json.map("tickerClear", a[0], "nazwa", name(r, a[0]), "data", a[1],
                        "tytul", a[2], "link", a[3]));
            }
        }
        // ticker|date|type|event
        for (String[] c : r.state.rows("calendar")) {
            if (held.contains(c[0])) {
                calendar.put("c" + calendar.size(), Json.map("data", c[1], "week",
                        WEEKDAYS[LocalDate.parse(c[1].substring(0, 10)).getDayOfWeek().getValue() - 1], "ticker", c[0], "typ", c[2],
                        "wydarzenie", c[3], "nazwa", name(r, c[0])));
            }
        }
        for (int k = st.operations.size() - 1; k >= 0 && history.equals("1"); k--) {
            Operation o = st.operations.get(k);
            Instrument i = r.state.instruments.get(o.ticker);
            Account a = st.account(o.inv != 0 ? o.inv : o.cash);
            boolean units = !o.ticker.isEmpty();
            ops.put("o" + o.id, Json.map("ticker", o.ticker, "nazwa", i != null ? i.name : a != null ? a.name : "",
                    "operacjeMobileApp", owner ? (units ? "ajaxCheckUsun.php?id=" : "ajaxCheckUsunWW.php?id=") + o.id : "",
                    "data", o.date, "typOperacji", o.type, "nazwaKonta", a == null ? "" : a.name,
                    "waluta", a == null ? p.currency : a.currency, "liczbajednostek", units && values ? num(o.qty) : "",
                    "cena", units ? f2(o.price) : "", "prowizja", f2(o.commission),
                    "wartosctransakcji", values ? f2(o.value()) : "0", "opis", o.opis,
                    "typ", i == null ? CASH : typOrg(i.group)));
        }
        Map<String, Object> head = Json.map("tickersCount", String.valueOf(tickers.size()),
                "wartosc", values ? f2(total) : "0", "zysk", values ? f2(st.totalProfit()) : "0",
                "zmiana", f2(st.totalReturn()), "zmianaDzienna", f2(st.dailyReturn()));
        for (String c : new String[]{"W", "2W", "MdD", "M", "3M", "6M", "RdD", "R", "3R", "5R"}) {
            head.put("zmiana" + c, f2(st.period(c)));
        }
        head.putAll(Json.map("waluta", p.currency, "zyskDzienny", values ? f2(st.dailyProfit()) : "0",
                "grupowanieWalor", 1, "grupowanieKonto", 0, "grupowanieSektor", 0, "kolorPortfela", p.colour,
                "wartosciIIlosciVisible", values ? "1" : "0", "historiaOperacjiVisible", history,
                "showSklad", owner ? "1" : p.showSklad));
        return Json.status("0", "", "portfel", head, "tickers", tickers, "struktura", str, "strukturaKolor", strKolor,
                "strukturaWalory", wal, "strukturaWaloryKolor", walKolor, "zyskWCzasie", zysk,
                "wartoscWCzasie", wartosc, "stopaZwrotuWCzasie", stopa,
                "dataKomunikatyLiczba", String.valueOf(news.size()), "dataKomunikaty", news,
                "dataKalendariumLiczba", String.valueOf(calendar.size()), "dataKalendarium", calendar,
                "historiaOperacjiLiczba", String.valueOf(ops.size()), "historiaOperacji", ops);
    }

    private static Map<String, Object> row(String nazwa, String data, String close, String zmianaDzienna,
                                           String liczba, String typ, String typOrg, String wartosc, String udzial,
                                           String zmiana, String zysk, String konto, String cena, String ticker) {
        return Json.map("nazwa", nazwa, "data", data, "close", close, "zmianaDzienna", zmianaDzienna,
                "liczbaJednostek", liczba, "typ", typ, "typOrg", typOrg, "wartosc", wartosc, "udzial", udzial,
                "zmiana", zmiana, "zysk", zysk, "kontoInvName", konto, "sektor", "", "cenaZakupu", cena,
                "tickerClear", ticker);
    }

    /** Shares in % of the positive parts with a colour each; largest first, or smallest first (the app's bars take the last). */
    private static void structure(Map<String, Double> parts, Map<String, Object> shares, Map<String, Object> colours,
                                  boolean ascending) {
        double sum = 0;
        for (double v : parts.values()) {
            sum += Math.max(v, 0);
        }
        List<Map.Entry<String, Double>> l = new ArrayList<>(parts.entrySet());
        l.sort(ascending ? Map.Entry.comparingByValue() : Map.Entry.<String, Double>comparingByValue().reversed());
        for (Map.Entry<String, Double> e : l) {
            if (e.getValue() > 0) {
                shares.put(e.getKey(), f2(e.getValue() / sum * 100));
                colours.put(e.getKey(), COLOURS[colours.size() % COLOURS.length]);
            }
        }
    }

    /** The instrument category the app opens the instrument page for: funds are "Fundusze inwestycyjne". */
    private static String typOrg(String group) {
        return group.startsWith("Fundusze") ? "Fundusze inwestycyjne" : group;
    }

    private static String name(Req r, String ticker) {
        Instrument i = r.state.instruments.get(ticker);
        return i == null ? ticker : i.name;
    }

    /** E8 (part B): the dashboard of the user's portfolios marked for it; the sum over the regular ones. */
    static String kokpit(Req r) {
        User u = r.user();
        if (u == null) {
            return "<AutorisationError>";
        }
        PortfolioState s = r.state.portfolios;
        Map<String, Object> rows = new LinkedHashMap<>();
        double value = 0, profit = 0, daily = 0;
        for (Portfolio p : s.of(u)) {
            if (!p.dashboard || p.archived) {
                continue;
            }
            Stats st = s.stats(p);
            rows.put(p.name, Json.map("idPortfela", String.valueOf(p.id), "waluta", p.currency,
                    "dataLastVisit", p.lastVisit, "wartosc", f2(st.total()), "zysk", f2(st.totalProfit()),
                    "stopaZwrotu", f2(st.totalReturn()), "zmiana1D", f2(st.dailyReturn()), "zmiana1W", f2(st.period("W")),
                    "zmiana1M", f2(st.period("M")), "zmiana1Y", f2(st.period("R")), "zmianaMTD", f2(st.period("MdD")),
                    "zmianaYTD", f2(st.period("RdD")), "zyskDzienny", f2(st.dailyProfit()),
                    "wartoscSortPLN", f2(st.total()), "zyskSortPLN", f2(st.totalProfit()),
                    "userOrder", String.valueOf(rows.size() + 1)));
            if (!p.group()) {
                value += st.total();
                profit += st.totalProfit();
                daily += st.dailyProfit();
            }
        }
        return Json.status("0", "", "kokpit", rows, "kokpitSum", Json.map("wartosc", f2(value), "zysk", f2(profit),
                "stopaZwrotu", f2(ratio(profit, value - profit)), "zmiana1D", f2(ratio(daily, value - daily)),
                "zyskDzienny", f2(daily)));
    }

    // ---- operations ----

    /** E4/E5: check or delete an operation (code "1" = may delete / deleted). */
    static String usun(Req r, boolean perform) {
        User u = r.user();
        if (u == null) {
            return Json.status("0", "Sesja wygas\u0142a. Zaloguj si\u0119 ponownie.");
        }
        PortfolioState s = r.state.portfolios;
        int id;
        try {
            id = Integer.parseInt(r.p("id"));
        } catch (RuntimeException e) {
            id = -1;
        }
        Portfolio p = s.holder(u, id);
        if (p == null) {
            return Json.status("0", "Nie znaleziono operacji.");
        }
        Operation o = null;
        for (Operation x : p.operations) {
            o = x.id == id ? x : o;
        }
        int at = p.operations.indexOf(o);
        p.operations.remove(at);
        String error = s.check(p);
        if (error != null || !perform) {
            p.operations.add(at, o);
        }
        return error != null ? Json.status("0", "Nie mo\u017cna usun\u0105\u0107 tej operacji: " + error)
                : Json.status("1", perform ? "Operacja zosta\u0142a usuni\u0119ta." : "Usun\u0105\u0107 wybran\u0105 operacj\u0119?");
    }

    /** E9: the commission of the investment account (by name) of portfolio baza, plain text. */
    static String prowizja(Req r) {
        r.contentType = "text/plain; charset=UTF-8";
        Portfolio p = r.state.portfolios.byId(r.p("baza"));
        Account a = p == null ? null : p.account(r.p("kontoInv"), false);
        try {
            return f2(a == null ? 0 : a.commission(number(r.p("ilosc"), "") * number(r.p("cena"), "")));
        } catch (Refused e) {
            return "0";
        }
    }

    /** E10/E11: a buy (the ticker list's text or a name; addMoney also books a deposit) or a sale (not beyond the position). */
    static String trade(Req r, boolean buy) {
        PortfolioState s = r.state.portfolios;
        Portfolio p = target(r);
        Instrument i = buy ? s.instrument(r.p("ticker")) : r.state.instruments.get(String.valueOf(r.p("ticker")));
        if (i == null) {
            throw new Refused("1", "Nie znaleziono waloru " + r.p("ticker") + ".");
        }
        double qty = positive(r.p("ilosc"), "ilo\u015b\u0107"), price = positive(r.p("cena"), "cena");
        double commission = amount(r.p("prowizja"), "prowizja"), tax = amount(r.p("podatek"), "podatek");
        String date = date(r.p("data"));
        Account cash = account(p, r.p("konto"), true), inv = account(p, r.p("kontoInv"), false);
        if (buy) {
            if ("true".equals(r.p("addMoney"))) {
                s.record(p, date, DEPOSIT, "", 0, qty * price + commission, 0, 0, cash, null, "Wp\u0142ata na zakup " + i.ticker);
            }
            s.record(p, date, BUY, i.ticker, qty, price, commission, 0, cash, inv, r.p("opis"));
            return Json.status("0", "Zapisano kupno: " + num(qty) + " " + i.ticker + " po " + f2(price) + ".");
        }
        Operation o = s.record(p, date, SELL, i.ticker, qty, price, commission, tax, cash, inv, r.p("opis"));
        String error = s.check(p);
        if (error != null) {
            p.operations.remove(o);
            throw new Refused("1", "Nie mo\u017cna sprzeda\u0107 wi\u0119cej, ni\u017c jest w portfelu. " + error);
        }
        return Json.status("0", "Zapisano sprzeda\u017c: " + num(qty) + " " + i.ticker + " po " + f2(price) + ".");
    }

    /** E12: a deposit or withdrawal (operacja "Wypłata"/"Withdrawal…" = withdrawal, else deposit). */
    static String ww(Req r) {
        Portfolio p = target(r);
        double amount = positive(r.p("wartosc"), "kwota"), tax = amount(r.p("podatek"), "podatek");
        String date = date(r.p("data"));
        Account cash = account(p, r.p("konto"), true);
        String op = String.valueOf(r.p("operacja")).toLowerCase(Locale.ROOT);
        boolean out = op.startsWith("wyp") || op.startsWith("with");
        r.state.portfolios.record(p, date, out ? WITHDRAWAL : DEPOSIT, "", 0, amount, 0, tax, cash, null, r.p("opis"));
        return Json.status("0", "Zapisano " + (out ? "wyp\u0142at\u0119" : "wp\u0142at\u0119") + ": " + f2(amount) + " "
                + cash.currency + ".");
    }

    /** The import sources the drawer offers per import type (id, name); each one's file is read in the format below. */
    static final Map<String, Object> IMPORT_SOURCES = Json.map(
            "operations", List.of(Json.map("id", "xtb", "name", "XTB"), Json.map("id", "bos", "name", "BO\u015a")),
            "cash", List.of(Json.map("id", "xtb", "name", "XTB"), Json.map("id", "bos", "name", "BO\u015a")),
            "ppk", List.of(Json.map("id", "GENERALIPPK", "name", "Generali PPK"), Json.map("id", "AllianzPPK", "name", "Allianz PPK")));

    /**
     * E13: a broker file, lines of ";"-separated fields ("#" comments, lines not starting with a date skipped).
     * Detect: a first line "#source" names the source (confidence 1), otherwise none. Import by type:
     * operations "date;K|S|D;ticker;quantity;price[;commission]" (accounts by the instrument's currency),
     * cash "date;amount[;description[;currency]]" (a negative amount withdraws),
     * ppk "date;ticker;quantity;price" (a deposit and a buy on account kontoPPK).
     * duplikaty: 0 = refuse the file if it repeats a recorded operation, 1 = skip repeats, 2 = add all.
     * Accounts are the form's ids (kontoGot_CUR, kontoInv_CUR or kontoInvForce; "-1" = none); a sale beyond
     * the position refuses the whole file. Example (operations): "#xtb", "2025-06-02;K;PKN;10;62.5;5".
     */
    static String imp(Req r) {
        byte[] file = r.file("plik");
        String[] lines = (file == null ? "" : new String(file, StandardCharsets.UTF_8)).replace("\uFEFF", "").split("\r?\n");
        if ("detect".equals(r.p("action"))) {
            r.contentType = "text/plain; charset=UTF-8";
            String source = lines[0].strip().startsWith("#") ? lines[0].strip().substring(1).strip() : "";
            return source.isEmpty() ? ";;0" : source + ";" + source + ";1.0";
        }
        PortfolioState s = r.state.portfolios;
        Portfolio p = target(r);
        String type = String.valueOf(r.p("type"));
        List<Operation> add = new ArrayList<>();
        int repeated = 0;
        for (int n = 0; n < lines.length; n++) {
            String[] c = lines[n].strip().split("\\s*;\\s*");
            if (!c[0].matches("\\d{4}-\\d\\d-\\d\\d.*")) {
                continue;
            }
            List<Operation> row = new ArrayList<>();
            try {
                String date = date(c[0]);
                if (type.equals("cash")) {
                    double v = number(c[1], "kwota");
                    Account cash = s.byIdIn(p, r.p(c.length > 3 ? "kontoGot_" + c[3] : "konto"));
                    row.add(s.op(date, v < 0 ? WITHDRAWAL : DEPOSIT, "", 0, Math.abs(v), 0, 0, need(cash, "got\u00f3wkowego"), null,
                            c.length > 2 ? c[2] : "Import"));
                } else if (type.equals("ppk")) {
                    Instrument i = instrument(s, c[1]);
                    double qty = positive(c[2], "ilo\u015b\u0107"), price = positive(c[3], "cena");
                    Account a = need(p.account(String.valueOf(r.p("kontoPPK")), false), "PPK " + r.p("kontoPPK"));
                    row.add(s.op(date, DEPOSIT, "", 0, qty * price, 0, 0, a, null, "Sk\u0142adka PPK"));
                    row.add(s.op(date, BUY, i.ticker, qty, price, 0, 0, a, a, "Import PPK"));
                } else {
                    Instrument i = instrument(s, c[2]);
                    String kind = c[1].toUpperCase(Locale.ROOT);
                    String t = kind.startsWith("K") || kind.startsWith("B") ? BUY : kind.startsWith("S") ? SELL
                            : kind.startsWith("D") ? DIVIDEND : null;
                    if (t == null) {
                        throw new Refused("1", "nieznany typ operacji " + c[1] + ".");
                    }
                    String force = r.p("kontoInvForce");
                    Account cash = s.byIdIn(p, r.p("kontoGot_" + i.currency));
                    Account inv = s.byIdIn(p, force != null ? force : r.p("kontoInv_" + i.currency));
                    row.add(s.op(date, t, i.ticker, positive(c[3], "ilo\u015b\u0107"), positive(c[4], "cena"),
                            c.length > 5 ? amount(c[5], "prowizja") : 0, 0, need(cash, "got\u00f3wkowego w " + i.currency), inv, "Import"));
                }
            } catch (Refused | IndexOutOfBoundsException e) {
                throw new Refused("1", "Wiersz " + (n + 1) + ": " + (e instanceof Refused ? e.getMessage() : "za ma\u0142o p\u00f3l."));
            }
            boolean repeats = false;
            for (Operation o : p.operations) {
                repeats |= same(o, row.get(row.size() - 1));
            }
            if (repeats && !"2".equals(r.p("duplikaty"))) {
                if ("0".equals(r.p("duplikaty"))) {
                    throw new Refused("1", "Wiersz " + (n + 1) + " powtarza zapisan\u0105 operacj\u0119; nic nie zaimportowano.");
                }
                repeated++;
                continue;
            }
            add.addAll(row);
        }
        if (add.isEmpty() && repeated == 0) {
            throw new Refused("1", "Plik nie zawiera operacji.");
        }
        p.operations.addAll(add);
        String error = s.check(p);
        if (error != null) {
            p.operations.removeAll(add);
            throw new Refused("1", error);
        }
        return Json.status("0", "Zaimportowano operacji: " + add.size()
                + (repeated > 0 ? ", pomini\u0119to powt\u00f3rzonych: " + repeated : "") + ".");
    }

    private static boolean same(Operation a, Operation b) {
        return PortfolioState.day(a).equals(b.date) && a.type.equals(b.type) && a.ticker.equals(b.ticker)
                && a.qty == b.qty && a.price == b.price;
    }

    private static Instrument instrument(PortfolioState s, String text) {
        Instrument i = s.instrument(text);
        if (i == null) {
            throw new Refused("1", "nie znaleziono waloru " + text + ".");
        }
        return i;
    }

    private static Account need(Account a, String what) {
        if (a == null) {
            throw new Refused("1", "brak konta " + what + ".");
        }
        return a;
    }

    // ---- accounts and portfolios ----

    /** E14/E15: account options of a portfolio, or a new account. */
    static String konto(Req r) {
        User u = user(r);
        PortfolioState s = r.state.portfolios;
        Portfolio p = s.ownId(u, r.p("portfelId"));
        if (p == null || p.group()) {
            throw new Refused("1", "Nie znaleziono portfela.");
        }
        if (!"create".equals(r.p("action"))) {
            List<Object> currencies = new ArrayList<>(), types = new ArrayList<>();
            CURRENCIES.forEach(c -> currencies.add(Json.map("id", c, "name", c)));
            for (int t = 0; t < TYPES.size(); t++) {
                types.add(Json.map("id", String.valueOf(t), "name", TYPES.get(t)));
            }
            return Json.status("0", "", "currencies", currencies, "accountTypes", types,
                    "defaultCurrency", p.currency, "defaultAccountType", "0");
        }
        String name = String.valueOf(r.p("nazwa")).strip(), currency = String.valueOf(r.p("waluta")).replace("WAL_", "");
        String type = String.valueOf(r.p("accountType"));
        boolean cash = "1".equals(r.p("gotowkowe")), inv = "1".equals(r.p("inwestycyjne"));
        if (name.isEmpty() || name.equals("null")) {
            throw new Refused("1", "Podaj nazw\u0119 konta.");
        }
        for (Account a : p.accounts) {
            if (a.name.equals(name)) {
                throw new Refused("1", "Konto " + name + " ju\u017c jest w tym portfelu.");
            }
        }
        if (!CURRENCIES.contains(currency) || !type.matches("[0-" + (TYPES.size() - 1) + "]")) {
            throw new Refused("1", "Wybierz walut\u0119 i rodzaj konta.");
        }
        if (!cash && !inv) {
            throw new Refused("1", "Zaznacz, czy konto jest got\u00f3wkowe, inwestycyjne, czy jednym i drugim.");
        }
        Account a = s.account(p, name, currency, type, cash, inv);
        return Json.status("0", "Dodano konto " + name + ".", "account", Json.map("id", String.valueOf(a.id),
                "name", a.name, "currency", a.currency, "cash", a.cash, "investment", a.investment, "accountType", a.type));
    }

    /** E16: a new portfolio; an empty or taken name is refused (code 1). */
    static String dodaj(Req r) {
        User u = user(r);
        String name = String.valueOf(r.p("portfel")).strip();
        unique(r, u, name, null);
        r.state.portfolios.create(u, name);
        return Json.status("0", "Dodano portfel " + name + ".");
    }

    /** E17: deletes an own portfolio (or group). */
    static String usunPortfel(Req r) {
        User u = user(r);
        Portfolio p = r.state.portfolios.ownId(u, r.p("portfelId"));
        if (p == null) {
            throw new Refused("1", "Nie znaleziono portfela.");
        }
        r.state.portfolios.delete(p);
        return Json.status("0", "Usuni\u0119to portfel " + p.name + ".");
    }

    /**
     * E18: GET without groupId = list; with groupId = group candidates; action createGroup / deleteGroup;
     * symbolsOnly=1 = the symbols switch; otherwise the options save. Saves need the list's token.
     */
    static String management(Req r) {
        User u = user(r);
        PortfolioState s = r.state.portfolios;
        String action = String.valueOf(r.p("action"));
        if (r.p("groupId") != null) {
            List<Object> l = new ArrayList<>();
            for (Portfolio p : s.of(u)) {
                if (!String.valueOf(p.id).equals(r.p("groupId"))) {
                    l.add(Json.map("id", String.valueOf(p.id), "name", p.name, "group", p.group()));
                }
            }
            return Json.status("0", "", "groupCandidates", l);
        }
        if (action.equals("createGroup")) {
            String name = String.valueOf(r.p("name")).strip();
            unique(r, u, name, null);
            Portfolio g = s.group(u, name, members(r, u, null));
            options(r, g);
            return Json.status("0", "Utworzono grup\u0119 " + name + ".");
        }
        if (r.p("portfelId") == null) {
            List<Object> l = new ArrayList<>();
            for (Portfolio p : s.of(u)) {
                Map<String, Object> m = Json.map("id", String.valueOf(p.id), "name", p.name,
                        "type", p.group() ? "group" : "regular", "currency", p.currency, "hidden", p.hidden,
                        "archived", p.archived, "dashboard", p.dashboard, "summary", p.summary,
                        "showSymbols", p.showSymbols, "token", p.token(),
                        "capabilities", Json.map("summary", true, "archive", true, "delete", true));
                if (p.group()) {
                    m.put("members", p.members);
                }
                l.add(m);
            }
            return Json.status("0", "", "portfolios", l);
        }
        Portfolio p = s.ownId(u, r.p("portfelId"));
        if (p == null) {
            throw new Refused("1", "Nie znaleziono portfela.");
        }
        if (!p.token().equals(r.p("token"))) {
            throw new Refused("1", "Ustawienia portfela zmieni\u0142y si\u0119 w mi\u0119dzyczasie. Od\u015bwie\u017c list\u0119.");
        }
        if (action.equals("deleteGroup")) {
            if (!p.group()) {
                throw new Refused("1", "To nie jest grupa portfeli.");
            }
            s.delete(p);
            return Json.status("0", "Usuni\u0119to grup\u0119 " + p.name + ".");
        }
        if ("1".equals(r.p("symbolsOnly"))) {
            p.showSymbols = "1".equals(r.p("showSymbols"));
            p.version++;
            return Json.status("0", "Zapisano.");
        }
        String name = String.valueOf(r.p("name")).strip();
        unique(r, u, name, p);
        if (p.group()) {
            p.members = members(r, u, p);
        }
        p.name = name;
        options(r, p);
        p.version++;
        return Json.status("0", "Zapisano ustawienia portfela " + name + ".");
    }

    private static void options(Req r, Portfolio p) {
        p.hidden = "1".equals(r.p("hidden"));
        p.dashboard = "1".equals(r.p("dashboard"));
        p.summary = "1".equals(r.p("summary"));
        p.archived = "1".equals(r.p("archived"));
        p.showSymbols = "1".equals(r.p("showSymbols"));
    }

    /** The members a group save sends ("[12,34]"): the user's other portfolios, at least one. */
    private static List<Integer> members(Req r, User u, Portfolio group) {
        List<Integer> l = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(String.valueOf(r.p("members")));
        while (m.find()) {
            Portfolio p = r.state.portfolios.ownId(u, m.group());
            if (p == null || p == group) {
                throw new Refused("1", "Nie mo\u017cna doda\u0107 portfela " + m.group() + " do grupy.");
            }
            l.add(p.id);
        }
        if (l.isEmpty()) {
            throw new Refused("1", "Wybierz portfele grupy.");
        }
        return l;
    }

    /** Refuses an empty name or one another own portfolio has. */
    private static void unique(Req r, User u, String name, Portfolio self) {
        if (name.isEmpty() || name.equals("null")) {
            throw new Refused("1", "Podaj nazw\u0119 portfela.");
        }
        Portfolio o = r.state.portfolios.own(u, name);
        if (o != null && o != self) {
            throw new Refused("1", "Portfel o nazwie " + name + " ju\u017c istnieje.");
        }
    }

    // ---- request values ----

    private static User user(Req r) {
        User u = r.user();
        if (u == null) {
            throw new Refused("1", "Sesja wygas\u0142a. Zaloguj si\u0119 ponownie.");
        }
        return u;
    }

    /** The user's regular portfolio of baza (id), else of portfel (name). */
    private static Portfolio target(Req r) {
        User u = user(r);
        PortfolioState s = r.state.portfolios;
        Portfolio p = s.ownId(u, r.p("baza"));
        p = p != null ? p : s.own(u, r.p("portfel"));
        if (p == null) {
            throw new Refused("1", "Nie znaleziono portfela.");
        }
        if (p.group()) {
            throw new Refused("1", "Operacje zapisuje si\u0119 w portfelach, nie w grupie portfeli.");
        }
        return p;
    }

    private static Account account(Portfolio p, String name, boolean cash) {
        Account a = p.account(String.valueOf(name), cash);
        if (a == null) {
            throw new Refused("1", "Nie znaleziono konta " + (cash ? "got\u00f3wkowego " : "inwestycyjnego ") + name + ".");
        }
        return a;
    }

    private static double number(String v, String what) {
        try {
            return Double.parseDouble(v.strip().replace(',', '.'));
        } catch (RuntimeException e) {
            throw new Refused("1", "B\u0142\u0119dna warto\u015b\u0107: " + what + ".");
        }
    }

    private static double positive(String v, String what) {
        double d = number(v, what);
        if (!(d > 0)) {
            throw new Refused("1", "B\u0142\u0119dna warto\u015b\u0107: " + what + ".");
        }
        return d;
    }

    /** A non-negative amount; empty or absent is 0. */
    private static double amount(String v, String what) {
        double d = v == null || v.isBlank() ? 0 : number(v, what);
        if (d < 0) {
            throw new Refused("1", "B\u0142\u0119dna warto\u015b\u0107: " + what + ".");
        }
        return d;
    }

    private static String date(String v) {
        try {
            return LocalDate.parse(String.valueOf(v).strip().substring(0, 10)).toString();
        } catch (RuntimeException e) {
            throw new Refused("1", "B\u0142\u0119dna data: " + v + ".");
        }
    }

    private static double share(double part, double total) {
        return total > 0 ? part / total * 100 : 0;
    }

    private static double ratio(double part, double base) {
        return base > 1e-9 ? part / base * 100 : 0;
    }

    /** Two decimals with a dot, no grouping; never "-0.00". */
    static String f2(double v) {
        return String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0 + 0.0);
    }
}
