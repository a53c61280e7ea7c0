package server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The portfolio side's state: each user's portfolios with their accounts and operations, seeded from
 * seed.txt, and what is computed from them (holdings at average cost, cash, daily value, profit and
 * time-weighted return).
 */
public class PortfolioState {
    /** Operation types, as the app shows and compares them. */
    public static final String BUY = "Kupno", SELL = "Sprzeda\u017c", DEPOSIT = "Wp\u0142ata", WITHDRAWAL = "Wyp\u0142ata",
            DIVIDEND = "Dywidenda";

    /** A cash and/or investment account of a portfolio; commission = max(min, rate % of the value). */
    public static class Account {
        public final int id;
        public String name, currency, type;
        public boolean cash, investment;
        public double rate, min;

        public Account(int id, String name, String currency, String type, boolean cash, boolean investment) {
            this.id = id;
            this.name = name;
            this.currency = currency;
            this.type = type;
            this.cash = cash;
            this.investment = investment;
        }

        public double commission(double value) {
            return value <= 0 ? 0 : Math.max(min, Math.round(value * rate) / 100.0);
        }
    }

    /** One operation. Trades and dividends: qty × price; deposits and withdrawals: the amount in price. */
    public static class Operation {
        public final int id;
        public String date, type, ticker = "", opis = "";
        public double qty, price, commission, tax;
        /** Cash and investment account ids, 0 for none. */
        public int cash, inv;

        public Operation(int id, String date, String type) {
            this.id = id;
            this.date = date;
            this.type = type;
        }

        public double value() {
            return ticker.isEmpty() ? price : qty * price;
        }

        public boolean trade() {
            return type.equals(BUY) || type.equals(SELL);
        }
    }

    /** A portfolio; a group has member ids and holds no accounts or operations of its own. */
    public static class Portfolio {
        public final int id;
        public final String owner;
        public String name, currency = "PLN", colour = "#1E88E5", lastVisit = "";
        public boolean hidden, archived, dashboard = true, summary = true, showSymbols;
        public List<Integer> members;
        /** Public; password "" = none; visibility flags as E2 sends them. */
        public boolean published;
        public String password = "", valuesVisible = "1", historyVisible = "1", showSklad = "1";
        public final Set<String> subscribers = new HashSet<>();
        public final List<Account> accounts = new ArrayList<>();
        public final List<Operation> operations = new ArrayList<>();
        /** Changes on every save, so a save with an older token is refused. */
        public int version = 1;

        public Portfolio(int id, String owner, String name) {
            this.id = id;
            this.owner = owner;
            this.name = name;
        }

        public boolean group() {
            return members != null;
        }

        public String token() {
            return id + "-" + version;
        }

        public Account account(String name, boolean cash) {
            for (Account a : accounts) {
                if (a.name.equals(name) && (cash ? a.cash : a.investment)) {
                    return a;
                }
            }
            return null;
        }

        public Account account(int id) {
            for (Account a : accounts) {
                if (a.id == id) {
                    return a;
                }
            }
            return null;
        }
    }

    /** A position: one instrument on one investment account; cost includes buy commissions. */
    public static class Holding {
        public final String ticker;
        public final int inv;
        public double qty, cost;

        Holding(String ticker, int inv) {
            this.ticker = ticker;
            this.inv = inv;
        }
    }

    /** A portfolio computed: positions, cash per account and the daily series (oldest first). */
    public class Stats {
        public final List<Account> accounts;
        public final List<Operation> operations;
        public final Map<String, Holding> holdings = new LinkedHashMap<>();
        public final Map<Integer, Double> cash = new LinkedHashMap<>();
        public final List<String> days = new ArrayList<>();
        /** Per day: total value (positions + cash), profit, cumulative return and that day's return (fractions). */
        public final List<Double> value = new ArrayList<>(), profit = new ArrayList<>(), rate = new ArrayList<>(),
                daily = new ArrayList<>();
        /** The error of the first sale that exceeds the position, null if none. */
        public String error;

        Stats(List<Account> accounts, List<Operation> ops) {
            this.accounts = accounts;
            this.operations = ops;
            for (Account a : accounts) {
                if (a.cash) {
                    cash.put(a.id, 0.0);
                }
            }
            TreeSet<String> all = new TreeSet<>();
            Set<String> tickers = new LinkedHashSet<>();
            for (Operation o : ops) {
                all.add(day(o));
                if (!o.ticker.isEmpty()) {
                    tickers.add(o.ticker);
                }
            }
            for (String t : tickers) {
                Instrument i = state.instruments.get(t);
                for (Instrument.Price p : i == null ? List.<Instrument.Price>of() : i.prices) {
                    if (!ops.isEmpty() && p.date().compareTo(day(ops.get(0))) >= 0) {
                        all.add(p.date());
                    }
                }
            }
            Map<String, Double> qty = new HashMap<>(), traded = new HashMap<>();
            double inAll = 0, outAll = 0, before = 0, cum = 0;
            int k = 0;
            for (String d : all) {
                double in = 0, out = 0;
                for (; k < ops.size() && day(ops.get(k)).compareTo(d) <= 0; k++) {
                    Operation o = ops.get(k);
                    double v = o.value();
                    if (o.trade()) {
                        Holding h = holdings.computeIfAbsent(o.ticker + "|" + o.inv, x -> new Holding(o.ticker, o.inv));
                        traded.put(o.ticker, o.price);
                        if (o.type.equals(BUY)) {
                            in += v + o.commission;
                            h.qty += o.qty;
                            h.cost += v + o.commission;
                            addCash(o.cash, -v - o.commission);
                        } else {
                            if (o.qty > h.qty + 1e-9 && error == null) {
                                error = "Sprzeda\u017c " + num(o.qty) + " " + o.ticker + " (" + day(o) + ") przekracza posiadane "
                                        + num(h.qty) + ".";
                            }
                            out += v - o.commission - o.tax;
                            h.cost -= h.qty <= 0 ? 0 : h.cost / h.qty * Math.min(o.qty, h.qty);
                            h.qty -= o.qty;
                            addCash(o.cash, v - o.commission - o.tax);
                        }
                        qty.merge(o.ticker, o.type.equals(BUY) ? o.qty : -o.qty, Double::sum);
                    } else if (o.type.equals(DIVIDEND)) {
                        out += v - o.tax;
                        addCash(o.cash, v - o.tax);
                    } else {
                        addCash(o.cash, (o.type.equals(WITHDRAWAL) ? -v : v) - o.tax);
                    }
                }
                inAll += in;
                outAll += out;
                double positions = 0;
                for (Map.Entry<String, Double> e : qty.entrySet()) {
                    positions += e.getValue() * close(e.getKey(), d, traded.get(e.getKey()));
                }
                double base = before + in;
                double r = base > 1e-9 ? (positions - before - in + out) / base : 0;
                cum = (1 + cum) * (1 + r) - 1;
                double cashNow = 0;
                for (double c : cash.values()) {
                    cashNow += c;
                }
                days.add(d);
                value.add(positions + cashNow);
                profit.add(positions + outAll - inAll);
                rate.add(cum);
                daily.add(r);
                before = positions;
            }
            holdings.values().removeIf(h -> h.qty <= 1e-9);
        }

        private void addCash(int account, double amount) {
            cash.merge(account, amount, Double::sum);
        }

        public int last() {
            return days.size() - 1;
        }

        /** The return in % since the last day on or before the date (since the start if none), to the last day. */
        public double since(String date) {
            if (days.isEmpty()) {
                return 0;
            }
            double base = 0;
            for (int i = 0; i < days.size() && days.get(i).compareTo(date) <= 0; i++) {
                base = rate.get(i);
            }
            return ((1 + rate.get(last())) / (1 + base) - 1) * 100;
        }

        /** The return in % over a period ending on the last day: W, 2W, M, 3M, 6M, R, 3R, 5R, MdD, RdD. */
        public double period(String code) {
            if (days.isEmpty()) {
                return 0;
            }
            LocalDate d = LocalDate.parse(days.get(last()));
            LocalDate from = switch (code) {
                case "W" -> d.minusDays(7);
                case "2W" -> d.minusDays(14);
                case "M" -> d.minusMonths(1);
                case "3M" -> d.minusMonths(3);
                case "6M" -> d.minusMonths(6);
                case "R" -> d.minusYears(1);
                case "3R" -> d.minusYears(3);
                case "5R" -> d.minusYears(5);
                case "MdD" -> d.withDayOfMonth(1).minusDays(1);
                default -> d.withDayOfYear(1).minusDays(1);
            };
            return since(from.toString());
        }

        public double total() {
            return days.isEmpty() ? 0 : value.get(last());
        }

        public double totalProfit() {
            return days.isEmpty() ? 0 : profit.get(last());
        }

        public double dailyProfit() {
            int n = days.size();
            return n == 0 ? 0 : profit.get(n - 1) - (n > 1 ? profit.get(n - 2) : 0);
        }

        public double dailyReturn() {
            return days.isEmpty() ? 0 : daily.get(last()) * 100;
        }

        public double totalReturn() {
            return days.isEmpty() ? 0 : rate.get(last()) * 100;
        }

        public Account account(int id) {
            for (Account a : accounts) {
                if (a.id == id) {
                    return a;
                }
            }
            return null;
        }
    }

    private final State state;
    /** By id, in creation order. */
    public final Map<Integer, Portfolio> all = new LinkedHashMap<>();
    private int nextId = 1;

    public PortfolioState(State state) {
        this.state = state;
        // id|owner|name|currency|members (ids, ","; empty for a regular one)|hidden|archived|dashboard|
        // public|password|values visible|history visible (1, 0 subscribers only, 2 never)|composition visible|colour
        for (String[] r : state.rows("portfolios")) {
            Portfolio p = new Portfolio(Integer.parseInt(r[0]), r[1], r[2]);
            p.currency = r[3];
            if (!r[4].isEmpty()) {
                p.members = new ArrayList<>();
                for (String m : r[4].split(",")) {
                    p.members.add(Integer.valueOf(m));
                }
            }
            p.hidden = r[5].equals("1");
            p.archived = r[6].equals("1");
            p.dashboard = r[7].equals("1");
            p.published = r[8].equals("1");
            p.password = r[9];
            p.valuesVisible = r[10];
            p.historyVisible = r[11];
            p.showSklad = r[12];
            p.colour = r[13];
            add(p);
        }
        // id|portfolio|name|currency|type (4 = PPK)|cash|investment|commission %|minimum commission
        for (String[] r : state.rows("accounts")) {
            Account a = new Account(Integer.parseInt(r[0]), r[2], r[3], r[4], r[5].equals("1"), r[6].equals("1"));
            a.rate = Double.parseDouble(r[7]);
            a.min = Double.parseDouble(r[8]);
            all.get(Integer.valueOf(r[1])).accounts.add(a);
            nextId = Math.max(nextId, a.id + 1);
        }
        // id|portfolio|date|type|ticker|quantity|price (amount for deposits/withdrawals)|commission|tax|cash account|investment account|description
        for (String[] r : state.rows("operations")) {
            Operation o = new Operation(Integer.parseInt(r[0]), r[2], r[3]);
            o.ticker = r[4];
            o.qty = r[5].isEmpty() ? 0 : Double.parseDouble(r[5]);
            o.price = Double.parseDouble(r[6]);
            o.commission = Double.parseDouble(r[7]);
            o.tax = Double.parseDouble(r[8]);
            o.cash = r[9].isEmpty() ? 0 : Integer.parseInt(r[9]);
            o.inv = r[10].isEmpty() ? 0 : Integer.parseInt(r[10]);
            o.opis = r[11];
            all.get(Integer.valueOf(r[1])).operations.add(o);
            nextId = Math.max(nextId, o.id + 1);
        }
        // login|portfolio
        for (String[] r : state.rows("subscriptions")) {
            all.get(Integer.valueOf(r[1])).subscribers.add(r[0]);
        }
    }

    private void add(Portfolio p) {
        all.put(p.id, p);
        nextId = Math.max(nextId, p.id + 1);
    }

    /** A fresh id for a portfolio, account or operation. */
    public int id() {
        return nextId++;
    }

    // ---- lookups ----

    /** The user's own portfolios, in creation order. */
    public List<Portfolio> of(User user) {
        List<Portfolio> l = new ArrayList<>();
        for (Portfolio p : all.values()) {
            if (user != null && p.owner.equals(user.login)) {
                l.add(p);
            }
        }
        return l;
    }

    /** The user's own portfolio of that name, null if none. */
    public Portfolio own(User user, String name) {
        for (Portfolio p : of(user)) {
            if (p.name.equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** The user's own portfolio of that id, null if none or not a number. */
    public Portfolio ownId(User user, String id) {
        Portfolio p = byId(id);
        return p != null && user != null && p.owner.equals(user.login) ? p : null;
    }

    public Portfolio byId(String id) {
        try {
            return all.get(Integer.valueOf(String.valueOf(id).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the user (null = logged out) may view another's portfolio: public, or subscribed to it. */
    public boolean visible(Portfolio p, User user) {
        return p.published || subscriber(p, user);
    }

    public boolean subscriber(Portfolio p, User user) {
        return user != null && p.subscribers.contains(user.login);
    }

    /** The regular portfolios a portfolio stands for: itself, or a group's members (recursively). */
    public List<Portfolio> leaves(Portfolio p) {
        List<Portfolio> l = new ArrayList<>();
        leaves(p, l, new HashSet<>());
        return l;
    }

    private void leaves(Portfolio p, List<Portfolio> l, Set<Integer> seen) {
        if (p == null || !seen.add(p.id)) {
            return;
        }
        if (!p.group()) {
            l.add(p);
            return;
        }
        for (int m : p.members) {
            leaves(all.get(m), l, seen);
        }
    }

    /** The portfolio computed, a group over all its members' accounts and operations. */
    public Stats stats(Portfolio p) {
        List<Account> accounts = new ArrayList<>();
        List<Operation> ops = new ArrayList<>();
        for (Portfolio l : leaves(p)) {
            accounts.addAll(l.accounts);
            ops.addAll(l.operations);
        }
        return stats(accounts, ops);
    }

    /** Operations in date order (ties in the order recorded). */
    public Stats stats(List<Account> accounts, List<Operation> ops) {
        List<Operation> sorted = new ArrayList<>(ops);
        sorted.sort(Comparator.comparing(PortfolioState::day).thenComparingInt(o -> o.id));
        return new Stats(accounts, sorted);
    }

    /** A portfolio's (a group's: its members') operations on one instrument, in date order. */
    public List<Operation> operations(Portfolio p, String ticker) {
        List<Operation> l = new ArrayList<>(stats(p).operations);
        l.removeIf(o -> !o.ticker.equals(ticker));
        return l;
    }

    /** The portfolio holding the operation, among the user's; null if none. */
    public Portfolio holder(User user, int operation) {
        for (Portfolio p : of(user)) {
            for (Operation o : p.operations) {
                if (o.id == operation) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The portfolio's account of that id (text), null if none or "-1". */
    public Account byIdIn(Portfolio p, String id) {
        try {
            return p.account(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The error of the portfolio's operations as they stand (a sale beyond the position), null if none. */
    public String check(Portfolio p) {
        return stats(p.accounts, p.operations).error;
    }

    /** The instrument the text names: its ticker or name, or "name (TICKER)" as the ticker list gives it. */
    public Instrument instrument(String text) {
        String t = text == null ? "" : text.trim();
        for (Instrument i : state.instruments.values()) {
            if (t.equalsIgnoreCase(i.ticker) || t.equalsIgnoreCase(i.name) || t.endsWith("(" + i.ticker + ")")) {
                return i;
            }
        }
        return null;
    }

    /** The last close on or before the day; before the first close the last trade price. */
    public double close(String ticker, String day, Double traded) {
        Instrument i = state.instruments.get(ticker);
        double c = traded == null ? 0 : traded;
        if (i != null) {
            for (Instrument.Price p : i.prices) {
                if (p.date().compareTo(day) > 0) {
                    break;
                }
                c = p.close();
            }
        }
        return c;
    }

    // ---- changes ----

    /** A new regular portfolio with a cash and an investment account (commission 0.39 %, at least 5). */
    public Portfolio create(User user, String name) {
        Portfolio p = new Portfolio(id(), user.login, name);
        add(p);
        account(p, "Got\u00f3wka", "PLN", "0", true, false);
        account(p, "Rachunek maklerski", "PLN", "0", false, true);
        return p;
    }

    public Account account(Portfolio p, String name, String currency, String type, boolean cash, boolean investment) {
        Account a = new Account(id(), name, currency, type, cash, investment);
        if (investment) {
            a.rate = 0.39;
            a.min = 5;
        }
        p.accounts.add(a);
        return a;
    }

    /** A new group of the given member ids. */
    public Portfolio group(User user, String name, List<Integer> members) {
        Portfolio p = new Portfolio(id(), user.login, name);
        p.members = new ArrayList<>(members);
        add(p);
        return p;
    }

    /** Deletes a portfolio and drops it from every group. */
    public void delete(Portfolio p) {
        all.remove(p.id);
        for (Portfolio g : all.values()) {
            if (g.group()) {
                g.members.remove(Integer.valueOf(p.id));
            }
        }
    }

    /** A new operation, not yet recorded in any portfolio. */
    public Operation op(String date, String type, String ticker, double qty, double price, double commission,
                        double tax, Account cash, Account inv, String opis) {
        Operation o = new Operation(id(), date, type);
        o.ticker = ticker;
        o.qty = qty;
        o.price = price;
        o.commission = commission;
        o.tax = tax;
        o.cash = cash == null ? 0 : cash.id;
        o.inv = inv == null ? 0 : inv.id;
        o.opis = opis == null ? "" : opis;
        return o;
    }

    /** Records a new operation (no checks); returns it. */
    public Operation record(Portfolio p, String date, String type, String ticker, double qty, double price,
                            double commission, double tax, Account cash, Account inv, String opis) {
        Operation o = op(date, type, ticker, qty, price, commission, tax, cash, inv, opis);
        p.operations.add(o);
        return o;
    }

    // ---- the drawer (mobileAppPortfele) ----

    /**
     * The user's own portfolios for the drawer (not hidden or archived): {nazwa, id, grupa, kontaGot, kontaInv}; each
     * account {nazwa, id, waluta, typ}, the import form's accounts.
     */
    public List<Map<String, Object>> own(User user) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Portfolio p : of(user)) {
            if (p.hidden || p.archived) {
                continue;
            }
            List<Object> got = new ArrayList<>(), inv = new ArrayList<>();
            for (Account a : p.accounts) {
                Map<String, Object> k = Json.map("nazwa", a.name, "id", String.valueOf(a.id), "waluta", a.currency, "typ", a.type);
                (a.cash ? got : inv).add(k);
                if (a.cash && a.investment) {
                    inv.add(k);
                }
            }
            l.add(Json.map("nazwa", p.name, "id", String.valueOf(p.id), "grupa", p.group() ? "1" : "0",
                    "kontaGot", got, "kontaInv", inv));
        }
        return l;
    }

    /** Other users' public portfolios for the drawer, {nazwa, id}; user may be null (logged out). */
    public List<Map<String, Object>> published(User user) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Portfolio p : all.values()) {
            if (p.published && (user == null || !p.owner.equals(user.login))) {
                l.add(Json.map("nazwa", p.name, "id", String.valueOf(p.id)));
            }
        }
        return l;
    }

    /** Portfolios the user subscribes to, {nazwa, id}; user may be null (logged out). */
    public List<Map<String, Object>> subscribed(User user) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Portfolio p : all.values()) {
            if (subscriber(p, user)) {
                l.add(Json.map("nazwa", p.name, "id", String.valueOf(p.id)));
            }
        }
        return l;
    }

    // ---- helpers ----

    public static String day(Operation o) {
        return o.date.length() > 10 ? o.date.substring(0, 10) : o.date;
    }

    /** A quantity as plain text: 10, 0.5. */
    public static String num(double v) {
        return new java.math.BigDecimal(String.format(java.util.Locale.ROOT, "%.6f", v)).stripTrailingZeros()
                .toPlainString();
    }

    /** Lower-case hex md5 (portfolio passwords as the app hashes them). */
    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
