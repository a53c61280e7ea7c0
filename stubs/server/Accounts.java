package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

/** Accounts (log in, 2FA, register, log out, idle logout), push token and switches, AI switches, the drawer. */
public class Accounts {
    /** Idle limit of a session whose auto-logout is on, as the app's IdleLogout counts it. */
    static final long IDLE_MS = 300_000;
    private static final Random CODES = new Random();

    public static void register(Map<String, Handler> routes) {
        routes.put("mobileAppLoginCheck.php", Accounts::login);
        routes.put("mobileAppLoginCheckKod2FA.php", Accounts::code2fa);
        routes.put("mobileAppRegCheck.php", Accounts::registerUser);
        routes.put("mobileAppLogout.php", r -> {
            r.state.sessions.remove(r.p("SesId"));
            return "";
        });
        routes.put("mobileAppSessionActivity.php", Accounts::activity);
        routes.put("mobileAppSaveToken.php", r -> {
            Session s = r.session();
            if (s != null) {
                s.pushToken = r.p("token");
            }
            return "";
        });
        routes.put("mobileAppSaveSettings.php", r -> {
            Session s = r.session();
            boolean on = "1".equals(r.p("key_value"));
            if (s != null && "odswiezanie_espi".equals(r.p("key"))) {
                s.pushEspi = on;
            } else if (s != null && "odswiezanie_alerty".equals(r.p("key"))) {
                s.pushAlerty = on;
            }
            return "";
        });
        routes.put("mobileAppAiSettings.php", Accounts::aiSettings);
        routes.put("mobileAppPortfele.php", Accounts::drawer);
    }

    /** Password login, or the device's temporary account when devId is given: "OK;1;login;0;SesId;2FA;label". */
    static String login(Req r) {
        String devId = r.p("devId");
        boolean tmp = devId != null && !devId.isEmpty();
        User u;
        if (tmp) {
            u = r.state.users.values().stream().filter(x -> devId.equals(x.devId)).findFirst().orElse(null);
            if (u == null) {
                u = new User("[tmp]" + devId, "", null);
                u.devId = devId;
                r.state.users.put(u.login, u);
            }
        } else {
            u = r.state.users.get(String.valueOf(r.p("username")));
            if (u == null || u.passwordMd5 == null || !u.passwordMd5.equalsIgnoreCase(r.p("password"))) {
                return "Nieprawidłowy login lub hasło";
            }
        }
        Session s = r.state.login(u, tmp);
        if (tmp || !u.twoFactor) {
            return "OK;1;" + u.login + ";0;" + s.id + ";0";
        }
        s.pending2fa = true;
        u.pendingCode = String.format("%06d", CODES.nextInt(1_000_000));
        return "OK;1;" + u.login + ";0;" + s.id + ";1;wysłany na adres " + u.email;
    }

    /** The 2FA code of a pending session: "OK" logs it in. */
    static String code2fa(Req r) {
        Session s = r.session();
        if (s == null || !s.pending2fa) {
            return "Sesja wygasła, zaloguj się ponownie";
        }
        if (!s.user.login.equals(r.p("username")) || !String.valueOf(r.p("kod2FA")).equals(s.user.pendingCode)) {
            return "Nieprawidłowy kod weryfikacyjny";
        }
        s.pending2fa = false;
        s.user.pendingCode = null;
        return "OK";
    }

    /** A new account; the device's temporary account becomes it, keeping its sessions. */
    static String registerUser(Req r) {
        String login = Objects.toString(r.p("username"), "").strip(), email = Objects.toString(r.p("email"), "").strip();
        String error = login.isEmpty() ? "Podaj login." : email.indexOf('@') < 1 ? "Podaj prawidłowy adres e-mail."
                : login.startsWith("[tmp]") || r.state.users.containsKey(login) ? "Login " + login + " jest już zajęty."
                : r.state.users.values().stream().anyMatch(u -> email.equalsIgnoreCase(u.email)) ? "Adres " + email + " jest już zarejestrowany."
                : r.p("password") == null || !r.p("password").equalsIgnoreCase(r.p("password2")) ? "Hasła nie są takie same."
                : !"true".equals(r.p("regulamin")) ? "Zaakceptuj regulamin." : null;
        if (error != null) {
            return "<RegError>" + error;
        }
        String devId = Objects.toString(r.p("devId"), "");
        User u = r.state.users.values().stream().filter(x -> devId.equals(x.devId)).findFirst().orElse(null);
        if (u == null) {
            u = new User(login, email, r.p("password"));
        } else {
            r.state.users.remove(u.login);
            u.login = login;
            u.email = email;
            u.passwordMd5 = r.p("password");
            u.devId = null;
        }
        r.state.users.put(login, u);
        return "<OK>";
    }

    /** IdleLogout's heartbeat: 401 for an unknown session or one idle past the limit with auto-logout on. */
    static String activity(Req r) {
        Session s = r.session();
        long now = System.currentTimeMillis(), idle = 1000 * Long.parseLong(r.p("idleSeconds") == null ? "0" : r.p("idleSeconds"));
        boolean policy = "1".equals(r.p("idleLogout"));
        if (s == null || s.pending2fa || (s.idleLogout && now - s.lastActivity >= IDLE_MS) || (policy && idle >= IDLE_MS)) {
            if (s != null) {
                r.state.sessions.remove(s.id);
            }
            r.status = 401;
            return "";
        }
        s.idleLogout = policy;
        s.lastActivity = now - idle;
        return Json.write(Json.map("status", "OK"));
    }

    /** The AI-bot switches: "get" them, or "save" one with the token of the last answer; access needs a subscription. */
    static String aiSettings(Req r) {
        User u = r.user();
        if (u == null) {
            return Json.status("1", "Zaloguj się.");
        }
        if ("save".equals(r.p("action"))) {
            boolean on = "1".equals(r.p("value"));
            if (!u.aiToken.equals(r.p("token"))) {
                return Json.status("1", "Ustawienia zmieniły się w międzyczasie.");
            } else if ("access".equals(r.p("key")) && on && !u.paid) {
                return Json.status("1", "Dostęp do portfela wymaga aktywnego abonamentu.");
            } else if ("access".equals(r.p("key"))) {
                u.aiAccess = on;
            } else if ("relative_only".equals(r.p("key"))) {
                u.aiRelativeOnly = on;
            } else {
                return Json.status("1", "Nieznane ustawienie.");
            }
        }
        u.aiToken = UUID.randomUUID().toString();
        return Json.status("0", "", "settings", Json.map("access", u.aiAccess, "relative_only", u.aiRelativeOnly,
                "subscription_active", u.paid, "token", u.aiToken));
    }

    /**
     * The drawer: code "0" for a paid user (own portfolios, forum categories), "4" for an unpaid one, "3" logged
     * out; always the push switches, the quote lists of each section and the public and subscribed portfolios.
     */
    static String drawer(Req r) {
        Session s = r.session();
        User u = r.user();
        String code = u == null ? "3" : u.paid ? "0" : "4";
        Map<String, Object> m = Json.map("status", Json.map("code", code, "text", u == null ? "Nie jesteś zalogowany."
                        : u.paid ? "" : "Nie masz aktywnego abonamentu. Wykup abonament Pro, aby korzystać z portfeli."),
                "dane", Json.map("serviceAciveDate", u != null && u.paid ? LocalDate.now().plusYears(1).toString() : "",
                        "serviceLevel", u != null && u.paid ? "3" : "0",
                        "push_espi", u != null && s.pushEspi ? "1" : "0", "push_alerty", u != null && s.pushAlerty ? "1" : "0"));
        if (u != null && u.paid) {
            m.put("portfele", r.state.portfolios.own(u));
            m.put("kategorie", r.state.markets.categories());
            m.put("importSources", Portfolios.IMPORT_SOURCES);
        }
        for (String market : new String[]{"Polska", "Zagranica", "Fundusze"}) {
            List<String> lists = new ArrayList<>();
            r.state.instruments.values().stream().filter(i -> i.market.equals(market) && !lists.contains(i.group))
                    .forEach(i -> lists.add(i.group));
            lists.addAll(r.state.markets.userLists(u, market));
            m.put(market.toLowerCase(), lists);
        }
        m.put("portfelePub", r.state.portfolios.published(u));
        m.put("portfeleSub", r.state.portfolios.subscribed(u));
        return Json.write(m);
    }
}
