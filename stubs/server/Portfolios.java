package server;

import java.util.Map;

/** Placeholder for the portfolio side's routes (server-pf replaces it). */
public class Portfolios {
    public static void register(Map<String, Handler> routes) {
    }
}
