/*
 * Normalises the walor_operations_scope argument: only "portfolio" is kept, and any other value,
 * including null, resolves to "all".
 */
package pl.fenrator.myfundpl20;

final class WalorOperationScope {
    static final String ARGUMENT = "walor_operations_scope";
    static final String ALL = "all";
    static final String PORTFOLIO = "portfolio";

    private WalorOperationScope() {
    }

    static String resolve(String value) {
        return PORTFOLIO.equals(value) ? PORTFOLIO : ALL;
    }
}
