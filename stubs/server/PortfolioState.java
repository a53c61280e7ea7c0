package server;

import java.util.List;
import java.util.Map;

/** Placeholder for the portfolio side's state (server-pf replaces it, keeping these signatures). */
public class PortfolioState {
    public PortfolioState(State state) {
    }

    /** The user's own portfolios for the drawer: {nazwa, id, grupa ("0"/"1"), kontaGot, kontaInv: [{nazwa, id}]}. */
    public List<Map<String, Object>> own(User user) {
        return List.of();
    }

    /** Public portfolios for the drawer, {nazwa, id}; user may be null (logged out). */
    public List<Map<String, Object>> published(User user) {
        return List.of();
    }

    /** Portfolios the user subscribes to, {nazwa, id}; user may be null (logged out). */
    public List<Map<String, Object>> subscribed(User user) {
        return List.of();
    }
}
