package server;

import java.util.Map;

/** Placeholder for the markets' routes (server-mk replaces it). */
public class Markets {
    public static void register(Map<String, Handler> routes) {
    }
}
