/*
 * Maps request names to handlers that read request parameters through r.p and return JSON text
 * built with Json, keeping their data in the shared MarketState reached through m(r) and, for the
 * instrument page's operations, in PortfolioState. Read handlers first reply with AUTH when bad
 * finds a SesId that belongs to no logged-in session, and per-user actions reply with status "1"
 * and the login message when there is no user. The instrument page computes EMA, MACD with its
 * signal, SMA, RSI and SAR over every close, but sends only the chart days and seeded event rows
 * newer than the client's *LastDate parameters, plus five synthetic intraday bars for each of the
 * last five days. Prices are written by num with four decimals below 10 and two otherwise. The
 * image handlers put a one-colour PNG into r.bytes and return an empty string.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Quotes, watch list, instrument page, forum, analyses, videos, price alerts, avatar and thumbnails. */
public class Markets {
    static final String AUTH = "<AutorisationError> B\u0142\u0119dna autoryzacja";
    private static final String LOGIN = "Zaloguj si\u0119, aby skorzysta\u0107 z tej funkcji.";

    public static void register(Map<String, Handler> routes) {
        routes.put("getAvatar.php", r -> image(r, 64, 64, r.p("u")));
        routes.put("thumbnail.php", r -> image(r, 120, 90, r.p("id")));
        routes.put("mobileAppGetNotowania.php", Markets::notowania);
        routes.put("mobileAppUlubGetObserve.php", r -> r.user() == null ? Json.status("1", LOGIN, "observe", "0")
                : Json.status("0", "", "observe", m(r).watched(r.user()).contains(r.p("ticker")) ? "1" : "0"));
        routes.put("mobileAppUlubChangeObserve.php", Markets::changeObserve);
        routes.put("mobileAppGetTickerList.php", r -> {
            List<Object> l = new ArrayList<>();
            for (Instrument i : m(r).search(r.p("q"))) {
                if (l.size() < 20) {
                    l.add(Json.map("text", i.name + " (" + i.ticker + ")"));
                }
            }
            return Json.write(Json.map("tickers", l));
        });
        routes.put("mobileAppGetWalor.php", Markets::walor);
        routes.put("mobileAppGetForumTopics.php", Markets::topics);
        routes.put("mobileAppGetForumTopic.php", Markets::topic);
        routes.put("mobileAppForumSavePost.php", Markets::savePost);
        routes.put("mobileAppForumChangeObserve.php", r -> {
            MarketState.Topic t = m(r).topic(r.p("topicId"));
            if (r.user() == null || t == null) {
                return r.user() == null ? Json.status("1", LOGIN) : Json.status("1", "Nie ma takiego w\u0105tku.");
            }
            boolean on = t.observers.add(r.user().login) || !t.observers.remove(r.user().login);
            return Json.status("0", on ? "Obserwujesz w\u0105tek." : "Nie obserwujesz ju\u017c w\u0105tku.");
        });
        routes.put("mobileAppFrorumChangeNoPush.php", r -> {
            MarketState.Topic t = m(r).topic(r.p("topicId"));
            if (r.user() == null || t == null) {
                return r.user() == null ? Json.status("1", LOGIN) : Json.status("1", "Nie ma takiego w\u0105tku.");
            }
            boolean on = "1".equals(r.p("push"));
            if (on) {
                t.noPush.remove(r.user().login);
            } else {
                t.noPush.add(r.user().login);
            }
            return Json.status("0", on ? "Powiadomienia w\u0142\u0105czone." : "Powiadomienia wy\u0142\u0105czone.");
        });
        routes.put("mobileAppZapiszNewTopic.php", Markets::newTopic);
        routes.put("mobileAppGetAnalizy.php", r -> news(r, "analyses"));
        routes.put("mobileAppGetDnaRynkow.php", r -> news(r, "videos"));
        routes.put("mobileAppDodajAlert.php", r -> saveAlert(r, false));
        routes.put("mobileAppModyfikujAlert.php", r -> saveAlert(r, true));
        routes.put("mobileAppGetAlerty.php", Markets::alerty);
        routes.put("mobileAppUsunAlert.php", r -> {
            MarketState.Alert a = r.user() == null ? null : m(r).alert(r.user(), r.p("alertID"));
            if (a == null) {
                return Json.status("1", r.user() == null ? LOGIN : "Nie ma takiego alertu.");
            }
            m(r).alerts.remove(a);
            return Json.status("0", "Alert zosta\u0142 usuni\u0119ty.");
        });
    }

    static MarketState m(Req r) {
        return r.state.markets;
    }

    /** A SesId given but not of a logged-in session. */
    static boolean bad(Req r) {
        return r.p("SesId") != null && !r.p("SesId").isEmpty() && r.user() == null;
    }

    /** A price: 2 decimals, 4 below 10. */
    public static String num(double v) {
        return num(v, v);
    }

    /** A value in the decimals of a price of the size of ref. */
    public static String num(double v, double ref) {
        return String.format(Locale.ROOT, Math.abs(ref) < 10 ? "%.4f" : "%.2f", v);
    }

    public static String pct(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** A quote row of mobileAppGetNotowania; the instrument has prices. */
    public static Map<String, Object> quote(Instrument i, boolean observe) {
        Instrument.Price p = i.last(), prev = i.prices.size() > 1 ? i.prices.get(i.prices.size() - 2) : null;
        double pc = prev == null ? p.open() : prev.close();
        return Json.map("kod", i.ticker, "nazwa", i.name, "data", p.date() + " 17:00", "open", num(p.open()),
                "close", num(p.close()), "high", num(p.high()), "low", num(p.low()),
                "zmiana", prev == null ? "999999" : pct((p.close() / pc - 1) * 100), "zmianaWartosciD", num(p.close() - pc, pc),
                "vol", String.valueOf(p.volume()), "prevClose", num(pc), "observe", observe ? "1" : "0");
    }

    /** The quotes of one list, by name (grupa is not needed); the watch list is the session user's. */
    static String notowania(Req r) {
        if (bad(r)) {
            return AUTH;
        }
        Set<String> w = m(r).watched(r.user());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Instrument i : m(r).list(r.user(), r.p("portfel"))) {
            if (i.last() != null) {
                out.put(i.ticker, quote(i, w.contains(i.ticker)));
            }
        }
        return Json.write(out);
    }

    static String changeObserve(Req r) {
        Instrument i = m(r).instrument(r.p("ticker"));
        if (r.user() == null || i == null) {
            return Json.status("1", r.user() == null ? LOGIN : "Nie ma takiego waloru.");
        }
        boolean on = "1".equals(r.p("observe"));
        m(r).setWatched(r.user(), i.ticker, on);
        return Json.status("0", on ? "Dodano do obserwowanych" : "Usuni\u0119to z obserwowanych");
    }

    /** The instrument page: quote, period changes, daily chart with indicators, intraday, events. */
    static String walor(Req r) {
        if (bad(r)) {
            return AUTH;
        }
        User u = r.user();
        Instrument i = m(r).instrument(r.p("ticker"));
        String observe = i != null && m(r).watched(u).contains(i.ticker) ? "1" : "0";
        if (i == null || i.last() == null) {
            return Json.status("1", "Brak danych waloru.", "observe", observe);
        }
        List<Instrument.Price> ps = i.prices;
        int n = ps.size();
        double[] c = new double[n];
        for (int k = 0; k < n; k++) {
            c[k] = ps.get(k).close();
        }
        Map<String, Object> q = quote(i, false);
        LocalDate d = LocalDate.parse(i.last().date());
        Map<String, Object> data = Json.map("close", q.get("close"), "zmiana", q.get("zmiana"),
                "zmianaPLN", q.get("zmianaWartosciD"), "data", q.get("data"), "open", q.get("open"),
                "prevClose", q.get("prevClose"), "high", q.get("high"), "low", q.get("low"), "vol", q.get("vol"),
                "zmianaW", since(ps, d.minusWeeks(1)), "zmianaM", since(ps, d.minusMonths(1)),
                "zmiana3M", since(ps, d.minusMonths(3)), "zmianaY", since(ps, d.minusYears(1)),
                "zmiana3Y", since(ps, d.minusYears(3)));
        double[] e12 = ema(c, 12), e26 = ema(c, 26), macd = new double[n], e30 = ema(c, 30), e200 = ema(c, 200);
        for (int k = 0; k < n; k++) {
            macd[k] = e12[k] - e26[k];
        }
        double[] sig = ema(macd, 9), sar = sar(ps);
        Map<String, Object> chart = new LinkedHashMap<>(), week = new LinkedHashMap<>();
        for (int k = 0; k < n; k++) {
            Instrument.Price p = ps.get(k);
            if (p.date().compareTo(after(r, "notLastDate")) >= 0) {
                chart.put(p.date(), Json.map("close", num(p.close()), "open", num(p.open()), "low", num(p.low()),
                        "high", num(p.high()), "vol", String.valueOf(p.volume()), "macd", num(macd[k]),
                        "macd_sig", num(sig[k]), "rsi", pct(rsi(c, k)), "sma30", num(sma(c, k, 30)),
                        "sma200", num(sma(c, k, 200)), "ema30", num(e30[k]), "ema200", num(e200[k]), "sar", num(sar[k])));
            }
        }
        // intraday of the last 5 days, derived from each day: open, low or high, middle, high or low, close
        for (int k = Math.max(0, n - 5); k < n; k++) {
            Instrument.Price p = ps.get(k);
            boolean up = p.close() >= p.open();
            double[] path = {p.open(), up ? p.low() : p.high(), (p.low() + p.high()) / 2, up ? p.high() : p.low(), p.close()};
            for (int s = 0; s < 5; s++) {
                String key = p.date() + String.format(" %02d:00", 9 + 2 * s);
                double o = path[Math.max(0, s - 1)];
                if (key.compareTo(after(r, "notWeekLastDate")) > 0) {
                    week.put(key, Json.map("close", num(path[s]), "open", num(o), "low", num(Math.min(o, path[s])),
                            "high", num(Math.max(o, path[s])), "vol", String.valueOf(p.volume() * (s + 1) / 5)));
                }
            }
        }
        Map<String, Object> out = Json.map("status", Json.map("code", "0", "text", ""), "observe", observe,
                "data", data, "dataChart", chart, "dataChartWeek", week);
        section(out, "dataStgnalyAT", m(r).rows("signals", i.ticker), after(r, "sLastDate"),
                "data", "wskaznik", "typ", "wartosc", "prog", "data_add");
        section(out, "dataKomunikaty", m(r).rows("announcements", i.ticker), after(r, "kLastDate"), "data", "tytul", "link");
        section(out, "dataDywidendy", m(r).rows("dividends", i.ticker), after(r, "dLastDate"),
                "data", "dataWyplaty", "wartosc", "status");
        String year = after(r, "wLastDate");
        section(out, "dataWyniki", m(r).rows("results", i.ticker), year.substring(0, Math.min(4, year.length())),
                "rok", "przychody", "wynikOper", "zyskBrutto", "zyskNetto", "kapitalWlasny", "zyskNaAkcje", "cenaWK", "cenaZ");
        Map<String, Object> cal = new LinkedHashMap<>();
        for (String[] e : m(r).rows("calendar", i.ticker)) {
            cal.put(String.valueOf(cal.size()), Json.map("data", e[1], "week", MarketState.weekday(e[1]),
                    "ticker", i.ticker, "typ", e[2], "wydarzenie", e[3], "nazwa", i.name));
        }
        out.put("dataKalendariumLiczba", String.valueOf(cal.size()));
        out.put("dataKalendarium", cal);
        // the instrument's operations in the portfolio the page was opened from, if the user may see its history
        Map<String, Object> ops = new LinkedHashMap<>();
        PortfolioState pst = r.state.portfolios;
        PortfolioState.Portfolio pf = pst.byId(r.p("portfelId"));
        if (pf != null && (u != null && pf.owner.equals(u.login) || pst.visible(pf, u)
                && (pf.historyVisible.equals("1") || pf.historyVisible.equals("0") && pst.subscriber(pf, u)))) {
            for (PortfolioState.Portfolio leaf : pst.leaves(pf)) {
                for (PortfolioState.Operation o : leaf.operations) {
                    if (o.ticker.equals(i.ticker)) {
                        ops.put(String.valueOf(o.id), Json.map("data", o.date, "typOperacji", o.type,
                                "liczbajednostek", PortfolioState.num(o.qty), "cena", num(o.price),
                                "prowizja", pct(o.commission), "wartosctransakcji", pct(o.value())));
                    }
                }
            }
        }
        out.put("dataOperacjeLiczba", String.valueOf(ops.size()));
        out.put("dataOperacje", ops);
        return Json.write(out);
    }

    /** A *LastDate parameter, "1900-01-01" if absent. */
    private static String after(Req r, String name) {
        String v = r.p(name);
        return v == null || v.isEmpty() ? "1900-01-01" : v;
    }

    /** Adds "<name>Liczba" and "<name>": the rows whose first field after the ticker sorts after "from". */
    private static void section(Map<String, Object> out, String name, List<String[]> rows, String from, String... keys) {
        Map<String, Object> s = new LinkedHashMap<>();
        for (String[] row : rows) {
            if (row[1].compareTo(from) > 0) {
                Map<String, Object> e = new LinkedHashMap<>();
                for (int k = 0; k < keys.length; k++) {
                    e.put(keys[k], row[k + 1]);
                }
                s.put(String.valueOf(s.size()), e);
            }
        }
        out.put(name + "Liczba", String.valueOf(s.size()));
        out.put(name, s);
    }

    /** % change of the last close since the last close on or before the date; "-100.00" if none. */
    private static String since(List<Instrument.Price> ps, LocalDate date) {
        Instrument.Price base = null;
        for (Instrument.Price p : ps) {
            if (p.date().compareTo(date.toString()) <= 0) {
                base = p;
            }
        }
        return base == null ? "-100.00" : pct((ps.get(ps.size() - 1).close() / base.close() - 1) * 100);
    }

    private static double sma(double[] c, int k, int len) {
        double s = 0;
        int from = Math.max(0, k - len + 1);
        for (int j = from; j <= k; j++) {
            s += c[j];
        }
        return s / (k - from + 1);
    }

    private static double[] ema(double[] c, int len) {
        double[] e = new double[c.length];
        double a = 2.0 / (len + 1);
        for (int k = 0; k < c.length; k++) {
            e[k] = k == 0 ? c[0] : a * c[k] + (1 - a) * e[k - 1];
        }
        return e;
    }

    /**
     * Parabolic SAR (Wilder, step 0.02 up to 0.2), rising from the first day's low: each day moves it
     * toward the extreme point, not past the two days before; a price through it turns it over to
     * the extreme point.
     */
    private static double[] sar(List<Instrument.Price> ps) {
        double[] s = new double[ps.size()];
        boolean up = true;
        double af = 0.02, ep = ps.get(0).high(), v = ps.get(0).low();
        for (int k = 0; k < s.length; k++) {
            Instrument.Price p = ps.get(k), p1 = ps.get(Math.max(0, k - 1)), p2 = ps.get(Math.max(0, k - 2));
            if (k > 0) {
                v += af * (ep - v);
                v = up ? Math.min(v, Math.min(p1.low(), p2.low())) : Math.max(v, Math.max(p1.high(), p2.high()));
                if (up ? p.low() < v : p.high() > v) {
                    up = !up;
                    v = ep;
                    ep = up ? p.high() : p.low();
                    af = 0.02;
                } else if (up ? p.high() > ep : p.low() < ep) {
                    ep = up ? p.high() : p.low();
                    af = Math.min(0.2, af + 0.02);
                }
            }
            s[k] = v;
        }
        return s;
    }

    /** RSI over the last 14 changes up to day k. */
    private static double rsi(double[] c, int k) {
        double up = 0, down = 0;
        for (int j = Math.max(1, k - 13); j <= k; j++) {
            up += Math.max(0, c[j] - c[j - 1]);
            down += Math.max(0, c[j - 1] - c[j]);
        }
        return up + down == 0 ? 50 : 100 * up / (up + down);
    }

    /** Topics, newest post first, with the session user's flags. */
    static String topics(Req r) {
        if (bad(r)) {
            return AUTH;
        }
        String login = r.user() == null ? null : r.user().login;
        Map<String, Object> out = new LinkedHashMap<>();
        for (MarketState.Topic t : m(r).topicsNewestFirst()) {
            MarketState.Post last = t.last();
            out.put(String.valueOf(t.id), Json.map("id", t.id, "title", t.title, "ticker", t.ticker,
                    "nazwaWaloru", instrumentName(r, t.ticker), "author", t.author, "kategoria", t.kategoria,
                    "lastPost", last.html, "lastPostData", last.date, "lastPostAuthor", last.author,
                    "wpisy", t.posts.size(), "wyswietlenia", t.views, "observe", t.observers.contains(login) ? 1 : 0,
                    "push", login != null && !t.noPush.contains(login) ? 1 : 0));
        }
        return Json.write(out);
    }

    private static String instrumentName(Req r, String ticker) {
        Instrument i = r.state.instruments.get(ticker);
        return i == null ? ticker : i.name;
    }

    /** One topic with its posts, oldest first; counts a view. */
    static String topic(Req r) {
        if (bad(r)) {
            return AUTH;
        }
        MarketState.Topic t = m(r).topic(r.p("topicId"));
        if (t == null) {
            return Json.write(Json.map("title", "", "nazwaWaloru", "", "kategoria", "", "observe", "0", "posts", Map.of()));
        }
        t.views++;
        Map<String, Object> posts = new LinkedHashMap<>();
        for (MarketState.Post p : t.posts) {
            posts.put(String.valueOf(p.id), Json.map("id", p.id, "post", p.html, "postData", p.date, "postAuthor", p.author));
        }
        boolean obs = r.user() != null && t.observers.contains(r.user().login);
        return Json.write(Json.map("title", t.title, "nazwaWaloru", instrumentName(r, t.ticker), "kategoria", t.kategoria,
                "observe", obs ? "1" : "0", "posts", posts));
    }

    static String savePost(Req r) {
        if (bad(r)) {
            return AUTH;
        }
        MarketState.Topic t = m(r).topic(r.p("topicId"));
        String post = r.p("post") == null ? "" : r.p("post").trim();
        if (r.user() == null || t == null || post.isEmpty()) {
            return Json.status("1", r.user() == null ? LOGIN : t == null ? "Nie ma takiego w\u0105tku." : "Wpis jest pusty.");
        }
        m(r).post(t, r.user(), post);
        return Json.status("0", "Wpis zosta\u0142 dodany!");
    }

    static String newTopic(Req r) {
        if (bad(r)) {
            return AUTH;
        }
        String title = r.p("title") == null ? "" : r.p("title").trim(), post = r.p("post") == null ? "" : r.p("post").trim();
        String err = r.user() == null ? LOGIN : title.isEmpty() ? "Podaj tytu\u0142 w\u0105tku."
                : post.isEmpty() ? "Podaj tre\u015b\u0107 pierwszego wpisu." : null;
        if (err != null) {
            return Json.status("1", err);
        }
        Instrument i = m(r).instrument(r.p("ticker"));
        String ticker = i != null ? i.ticker : r.p("ticker") == null ? "" : r.p("ticker").trim();
        m(r).newTopic(r.user(), title, ticker, r.p("kategoria") == null ? "" : r.p("kategoria"), post);
        return Json.status("0", "W\u0105tek zosta\u0142 utworzony.");
    }

    /**
     * Analyses (dataAdd|title|description|link|author|source|ticker) or videos
     * (dataAdd|title|description|YouTube id|playListName), newest first, each with a thumbnail of this server.
     */
    static String news(Req r, String section) {
        if (bad(r)) {
            return AUTH;
        }
        List<String[]> rows = new ArrayList<>(r.state.rows(section));
        rows.sort((a, b) -> b[0].compareTo(a[0]));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String[] e : rows) {
            Map<String, Object> v = Json.map("title", e[1], "description", e[2], "dataAdd", e[0], "link", e[3],
                    "image", m(r).base + "/thumbnail.php?id=" + e[3].replaceAll("[^A-Za-z0-9_-]", ""));
            if (section.equals("videos")) {
                v.put("playListName", e[4]);
            } else {
                v.putAll(Json.map("author", e[4], "source", e[5], "ticker", e[6]));
            }
            out.put(String.valueOf(out.size()), v);
        }
        return Json.write(out);
    }

    static String saveAlert(Req r, boolean modify) {
        if (r.user() == null) {
            return Json.status("1", LOGIN);
        }
        Instrument i = m(r).instrument(r.p("ticker"));
        String value = r.p("wartosc") == null ? "" : r.p("wartosc").trim().replace(',', '.'), typ = r.p("typAlertu");
        MarketState.Alert a = modify ? m(r).alert(r.user(), r.p("alertID")) : null;
        String err = i == null ? "Nie ma takiego waloru." : typ == null || typ.isEmpty() ? "Wybierz typ alertu."
                : !value.matches("-?\\d+(\\.\\d+)?") ? "Podaj poprawn\u0105 warto\u015b\u0107 alertu."
                : modify && a == null ? "Nie ma takiego alertu." : null;
        if (err != null) {
            return Json.status("1", err);
        }
        a = modify ? a : m(r).addAlert(r.user());
        a.ticker = i.ticker;
        a.typ = typ;
        a.value = value;
        a.dataStart = r.p("dataStart") == null || r.p("dataStart").isEmpty() ? LocalDate.now().toString() : r.p("dataStart");
        a.opis = r.p("opis") == null ? "" : r.p("opis");
        a.active = !"0".equals(r.p("aktywny"));
        a.dataAdd = "";
        a.wartoscAktualna = "";
        a.delivered = false;
        return Json.status("0", modify ? "Alert zosta\u0142 zmieniony." : "Alert zosta\u0142 dodany.");
    }

    /**
     * The user's alerts triggered and not yet delivered, or with all=1 (the alerts list) every alert; and the
     * time of the list's visit before, which only the list moves.
     */
    static String alerty(Req r) {
        User u = r.user();
        if (u == null) {
            return Json.status("1", LOGIN);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        boolean all = "1".equals(r.p("all"));
        for (MarketState.Alert a : m(r).triggered(u, all)) {
            out.put(String.valueOf(a.id), Json.map("id", String.valueOf(a.id), "ticker", a.ticker,
                    "nazwa", instrumentName(r, a.ticker), "typ", a.typ, "wartoscAlertu", num(Double.parseDouble(a.value)),
                    "wartoscAktualna", a.wartoscAktualna, "dataAdd", a.dataAdd, "aktywny", a.active ? "Tak" : "Nie",
                    "opis", a.opis, "value", a.value, "typOrg", a.typ, "dataStart", a.dataStart));
        }
        String visit = m(r).alertVisit.getOrDefault(u.login, "");
        if (all) {
            m(r).alertVisit.put(u.login, MarketState.now());
        }
        return Json.status("0", "", "dataAlertyLiczba", String.valueOf(out.size()), "lastVisitMobileAppAlerty", visit,
                "dataAlerty", out);
    }

    /** A PNG of one colour picked from the key; 404 without a key. */
    static String image(Req r, int w, int h, String key) throws Exception {
        if (key == null || key.isEmpty()) {
            r.status = 404;
            return "";
        }
        int rgb = key.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        r.contentType = "image/png";
        r.bytes = png.toByteArray();
        return "";
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes());
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
