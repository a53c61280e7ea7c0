/*
 * Picks decimal places for a quote: four below magnitude one, otherwise two.
 */
package pl.fenrator.myfundpl20;

final class AssetQuotePrecision {
    private AssetQuotePrecision() {
    }

    static int fractionDigits(double value) {
        return Math.abs(value) < 1 ? 4 : 2;
    }
}
