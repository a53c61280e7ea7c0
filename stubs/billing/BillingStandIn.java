package billing;

/**
 * Stand-in for Google Play Billing (the Pro subscription purchase). No store can be reached here,
 * so every purchase answers not purchased; only test code may set {@link #paid}.
 */
public final class BillingStandIn {
    /** Set only by tests. */
    public static boolean paid;

    private BillingStandIn() {
    }

    /** Asks to buy the given subscription; true only when it ends purchased. */
    public static boolean purchase(String product) {
        return paid;
    }
}
