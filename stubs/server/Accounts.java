package server;

import java.util.Map;

/** Accounts, sessions, push settings and the drawer. */
public class Accounts {
    public static void register(Map<String, Handler> routes) {
    }
}
