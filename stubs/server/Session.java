package server;

/** One log-in of one device. */
public class Session {
    public final String id;
    public final User user;
    /** Logged in with a temporary device account. */
    public final boolean tmp;
    /** Waiting for the 2FA code; until given the session is not logged in. */
    public boolean pending2fa;
    /** Last activity, epoch ms; idleLogout the auto-logout policy the app reported. */
    public long lastActivity = System.currentTimeMillis();
    public boolean idleLogout;
    public String pushToken;
    /** Push switches echoed in the drawer's "dane". */
    public boolean pushEspi = true, pushAlerty = true;

    public Session(String id, User user, boolean tmp) {
        this.id = id;
        this.user = user;
        this.tmp = tmp;
    }
}
