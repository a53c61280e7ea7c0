package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The markets' state: watch lists, forum, price alerts; instrument events and news read from the seed. */
public class MarketState {
    /** The watch list's name among the quote lists (Polska section). */
    public static final String WATCH_LIST = "Obserwowane";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A forum post; html as the app shows it. */
    public static class Post {
        public final int id;
        public final String author, date, html;

        public Post(int id, String author, String date, String html) {
            this.id = id;
            this.author = author;
            this.date = date;
            this.html = html;
        }
    }

    /** A forum topic with its posts (oldest first) and per-user flags by login. */
    public static class Topic {
        public final int id;
        public final String title, ticker, kategoria, author;
        public int views;
        public final List<Post> posts = new ArrayList<>();
        public final Set<String> observers = new HashSet<>(), noPush = new HashSet<>();

        public Topic(int id, String title, String ticker, String kategoria, String author) {
            this.id = id;
            this.title = title;
            this.ticker = ticker;
            this.kategoria = kategoria;
            this.author = author;
        }

        public Post last() {
            return posts.get(posts.size() - 1);
        }
    }

    /**
     * A price alert. typ is the type label as the app sends it: "...kwoty" types compare the last close with
     * the amount; the others (MCR) with the last year's highest price less the % ("powyżej": up) or lowest
     * price plus the % (else: down).
     */
    public static class Alert {
        public final int id;
        public final String login;
        public String ticker, typ, value, dataStart, opis;
        public boolean active = true, delivered;
        /** Trigger time, "" while not triggered; the close then. */
        public String dataAdd = "", wartoscAktualna = "";

        public Alert(int id, String login) {
            this.id = id;
            this.login = login;
        }

        public boolean amount() {
            return typ.contains("kwoty");
        }

        public boolean up() {
            return typ.contains("powy\u017cej") || typ.contains("wzro");
        }
    }

    private final State state;
    /** Watched tickers by login, in the order added. */
    public final Map<String, Set<String>> watch = new HashMap<>();
    public final List<Topic> topics = new ArrayList<>();
    public final List<Alert> alerts = new ArrayList<>();
    /** Last time each login opened its alerts list ("" before the first). */
    public final Map<String, String> alertVisit = new HashMap<>();
    /**
     * Base of the thumbnail URLs: the host the app fetches the video list from, so the thumbnails reach this
     * server the same way; the server's own url() may be set instead.
     */
    public String base = "https://portfolio.example";
    private int nextId = 1000;

    public MarketState(State state) {
        this.state = state;
        // id|title|ticker|kategoria|author|views
        for (String[] t : state.rows("forum_topics")) {
            Topic topic = new Topic(Integer.parseInt(t[0]), t[1], t[2], t[3], t[4]);
            topic.views = Integer.parseInt(t[5]);
            topics.add(topic);
        }
        // topicId|author|date|html
        for (String[] p : state.rows("forum_posts")) {
            topic(p[0]).posts.add(new Post(nextId++, p[1], p[2], p[3]));
        }
    }

    /** The user's own quote lists to add to a drawer section (Polska, Zagranica, Fundusze); user may be null. */
    public List<String> userLists(User user, String market) {
        return user != null && "Polska".equals(market) ? List.of(WATCH_LIST) : List.of();
    }

    /** Forum categories for the drawer, {nazwa, id}. */
    public List<Map<String, Object>> categories() {
        List<Map<String, Object>> l = new ArrayList<>();
        // id|nazwa
        for (String[] c : state.rows("forum_categories")) {
            l.add(Json.map("nazwa", c[1], "id", c[0]));
        }
        return l;
    }

    /**
     * The instruments of a quote list by name: the user's watch list, a group, or a seeded list of
     * instruments from several groups that no drawer section shows (the market pulse).
     */
    public List<Instrument> list(User user, String name) {
        List<Instrument> l = new ArrayList<>();
        if (WATCH_LIST.equals(name)) {
            for (String t : watched(user)) {
                l.add(state.instruments.get(t));
            }
        } else {
            for (Instrument i : state.instruments.values()) {
                if (i.group.equals(name)) {
                    l.add(i);
                }
            }
            // name|tickers joined by ","
            for (String[] q : state.rows("quote_lists")) {
                if (q[0].equals(name)) {
                    for (String t : q[1].split(",")) {
                        l.add(state.instruments.get(t));
                    }
                }
            }
        }
        return l;
    }

    public Set<String> watched(User user) {
        return user == null ? Set.of() : watch.computeIfAbsent(user.login, k -> new LinkedHashSet<>());
    }

    public void setWatched(User user, String ticker, boolean on) {
        if (on) {
            watched(user).add(ticker);
        } else {
            watched(user).remove(ticker);
        }
    }

    /** Instruments whose ticker or name contains the text, ignoring case, by name. */
    public List<Instrument> search(String q) {
        String n = q == null ? "" : q.toLowerCase(Locale.ROOT);
        List<Instrument> l = new ArrayList<>();
        for (Instrument i : state.instruments.values()) {
            if (i.ticker.toLowerCase(Locale.ROOT).contains(n) || i.name.toLowerCase(Locale.ROOT).contains(n)) {
                l.add(i);
            }
        }
        l.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return l;
    }

    /** The instrument of an autocomplete text "name (TICKER)" or of a plain ticker, null if none. */
    public Instrument instrument(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.endsWith(")") && t.contains("(")) {
            t = t.substring(t.lastIndexOf('(') + 1, t.length() - 1);
        }
        return state.instruments.get(t);
    }

    public Topic topic(String id) {
        for (Topic t : topics) {
            if (String.valueOf(t.id).equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** Topics, the one with the newest post first. */
    public List<Topic> topicsNewestFirst() {
        List<Topic> l = new ArrayList<>(topics);
        l.sort((a, b) -> b.last().date.compareTo(a.last().date));
        return l;
    }

    /** Appends a post by the user, now. */
    public Post post(Topic t, User user, String html) {
        Post p = new Post(nextId++, user.login, now(), html);
        t.posts.add(p);
        return p;
    }

    /** A new topic with its first post; the author observes it. */
    public Topic newTopic(User user, String title, String ticker, String kategoria, String html) {
        Topic t = new Topic(nextId++, title, ticker, kategoria, user.login);
        post(t, user, html);
        t.observers.add(user.login);
        topics.add(t);
        return t;
    }

    public Alert alert(User user, String id) {
        for (Alert a : alerts) {
            if (String.valueOf(a.id).equals(id) && a.login.equals(user.login)) {
                return a;
            }
        }
        return null;
    }

    public Alert addAlert(User user) {
        Alert a = new Alert(alerts.isEmpty() ? 1 : alerts.get(alerts.size() - 1).id + 1, user.login);
        alerts.add(a);
        return a;
    }

    /**
     * Checks the user's active, not yet triggered alerts against the instruments' last close (from the start
     * date on) and returns those triggered and not yet delivered, marking them delivered; with all, every one
     * of them, none marked (the alerts list). A triggered alert turns off.
     */
    public List<Alert> triggered(User user, boolean all) {
        List<Alert> l = new ArrayList<>();
        for (Alert a : alerts) {
            if (!a.login.equals(user.login)) {
                continue;
            }
            Instrument i = state.instruments.get(a.ticker);
            if (a.active && a.dataAdd.isEmpty() && i != null && i.last() != null && hit(a, i)) {
                a.dataAdd = now();
                a.wartoscAktualna = Markets.num(i.last().close());
                a.active = false;
            }
            if (all || !a.dataAdd.isEmpty() && !a.delivered) {
                a.delivered |= !all;
                l.add(a);
            }
        }
        return l;
    }

    /** The last close against the amount, or against the last year's highest high less / lowest low plus the %. */
    private static boolean hit(Alert a, Instrument i) {
        Instrument.Price last = i.last();
        double v = Double.parseDouble(a.value), max = 0, min = Double.MAX_VALUE;
        if (last.date().compareTo(a.dataStart) < 0) {
            return false;
        }
        String from = LocalDate.parse(last.date()).minusYears(1).toString();
        for (Instrument.Price p : i.prices) {
            if (p.date().compareTo(from) >= 0) {
                max = Math.max(max, p.high());
                min = Math.min(min, p.low());
            }
        }
        double t = a.amount() ? v : a.up() ? max * (1 - v / 100) : min * (1 + v / 100);
        return a.up() ? last.close() >= t : last.close() <= t;
    }

    /** The seed rows of a section for one ticker (first field). */
    public List<String[]> rows(String section, String ticker) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : state.rows(section)) {
            if (r[0].equals(ticker)) {
                l.add(r);
            }
        }
        return l;
    }

    public static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** The Polish weekday name of a date yyyy-MM-dd. */
    public static String weekday(String date) {
        String[] d = {"poniedzia\u0142ek", "wtorek", "\u015broda", "czwartek", "pi\u0105tek", "sobota", "niedziela"};
        return d[LocalDate.parse(date.substring(0, 10)).getDayOfWeek().getValue() - 1];
    }
}
