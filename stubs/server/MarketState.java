package server;

import java.util.List;
import java.util.Map;

/** Placeholder for the markets' state (server-mk replaces it, keeping these signatures). */
public class MarketState {
    public MarketState(State state) {
    }

    /** The user's own quote lists to add to a drawer section (Polska, Zagranica, Fundusze); user may be null. */
    public List<String> userLists(User user, String market) {
        return List.of();
    }

    /** Forum categories for the drawer, {nazwa, id}. */
    public List<Map<String, Object>> categories() {
        return List.of();
    }
}
