package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The server's memory: users, sessions, instruments, and each part's own state. */
public class State {
    /** Every seed section's rows, by section name. */
    public final Map<String, List<String[]>> seed;
    /** By login. */
    public final Map<String, User> users = new LinkedHashMap<>();
    /** By SesId. */
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    /** By ticker, in seed order. */
    public final Map<String, Instrument> instruments = new LinkedHashMap<>();
    public final PortfolioState portfolios;
    public final MarketState markets;

    public State(Map<String, List<String[]>> seed) {
        this.seed = seed;
        // login|email|password md5|2FA (1/0)
        for (String[] u : rows("users")) {
            User user = new User(u[0], u[1], u[2]);
            user.twoFactor = "1".equals(u[3]);
            users.put(user.login, user);
        }
        // ticker|name|market|group|currency
        for (String[] i : rows("instruments")) {
            instruments.put(i[0], new Instrument(i[0], i[1], i[2], i[3], i[4]));
        }
        // ticker|date|open|high|low|close|volume
        for (String[] p : rows("prices")) {
            instruments.get(p[0]).prices.add(new Instrument.Price(p[1], Double.parseDouble(p[2]),
                    Double.parseDouble(p[3]), Double.parseDouble(p[4]), Double.parseDouble(p[5]), Long.parseLong(p[6])));
        }
        portfolios = new PortfolioState(this);
        markets = new MarketState(this);
    }

    /** The rows of a seed section, empty if absent. */
    public List<String[]> rows(String section) {
        return seed.getOrDefault(section, List.of());
    }

    /** A new session of the user; pending until the 2FA code if the user has 2FA on. */
    public Session login(User user, boolean tmp) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), user, tmp);
        sessions.put(s.id, s);
        return s;
    }

    /** Reads a seed file: "[name]" starts a section, other lines are "|"-separated rows; "#" comments. */
    public static Map<String, List<String[]>> readSeed(Path file) throws IOException {
        Map<String, List<String[]>> seed = new LinkedHashMap<>();
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                rows = seed.computeIfAbsent(line.substring(1, line.length() - 1), k -> new ArrayList<>());
            } else {
                rows.add(line.split("\\|", -1));
            }
        }
        return seed;
    }

    /**
     * Moves every date of a seed (a field starting yyyy-MM-dd, a day or a time) forward by the most whole weeks
     * that leave the last price day not after today; returns the days moved.
     */
    public static long moveDates(Map<String, List<String[]>> seed) {
        String last = "";
        for (String[] p : seed.getOrDefault("prices", List.of())) {
            last = p[1].compareTo(last) > 0 ? p[1] : last;
        }
        long days = 7 * Math.floorDiv(ChronoUnit.DAYS.between(LocalDate.parse(last), LocalDate.now()), 7);
        for (List<String[]> rows : seed.values()) {
            for (String[] r : rows) {
                for (int i = 0; i < r.length; i++) {
                    r[i] = r[i].matches("\\d{4}-\\d\\d-\\d\\d.*") ? later(r[i], days) : r[i];
                }
            }
        }
        return days;
    }

    /** A day yyyy-MM-dd, or a time that starts with one, days later. */
    public static String later(String date, long days) {
        return LocalDate.parse(date.substring(0, 10)).plusDays(days) + date.substring(10);
    }
}
