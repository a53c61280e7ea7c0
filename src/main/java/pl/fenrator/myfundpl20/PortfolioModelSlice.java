/*
 * Holds one portfolio model slice with id, name, colour, current value and target share. The
 * constructor turns NaN or infinite numbers into 0 and clamps negative target shares to 0.
 */
package pl.fenrator.myfundpl20;

final class PortfolioModelSlice {
	final String id;
	final String name;
	final String color;
	final double currentValue;
	final double targetShare;

	PortfolioModelSlice(String id, String name, String color, double currentValue, double targetShare) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.currentValue = Double.isNaN(currentValue) || Double.isInfinite(currentValue) ? 0 : currentValue;
		this.targetShare = Double.isNaN(targetShare) || Double.isInfinite(targetShare) ?
				0 : Math.max(0, targetShare);
	}
}
