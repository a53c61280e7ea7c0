/*
 * Fits a portfolio name to the available width on each prepareNameMeasure. The text shrinks to fit
 * on one line, but if that would fall below 65% of the normal size it uses two lines at 65%
 * instead.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

public class PortfolioNameView extends InstrumentNameView {
	private static final float TWO_LINE_SIZE_RATIO = .65f;
	private static final float SINGLE_LINE_WIDTH_SAFETY_RATIO = .98f;

	private final TextPaint sizingPaint = new TextPaint();
	private float normalSizePx;

	public PortfolioNameView(Context context, AttributeSet attributes) { super(context, attributes); }

	@Override protected void prepareNameMeasure(int widthSpec) {
		// The first size is captured once; later calls change the text size, so every fit is
		// computed from this original size.
		if (normalSizePx == 0) normalSizePx = getTextSize();
		int availableWidth = MeasureSpec.getSize(widthSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Without a bounded width, the current size and line count are kept.
		if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED || availableWidth <= 0) return;
		sizingPaint.set(getPaint());
		sizingPaint.setTextSize(normalSizePx);
		float textWidth = Layout.getDesiredWidth(getText(), sizingPaint);
		float visualSize = normalSizePx;
		int lines = 1;
		if (textWidth > availableWidth) {
			// Example: normal 20px, width 180, text 300 gives 20·180/300·0.98 = 11.76, below 13,
			// so two lines at 13px. Text 240 gives 14.7, one line.
			visualSize = normalSizePx * availableWidth / textWidth * SINGLE_LINE_WIDTH_SAFETY_RATIO;
			if (visualSize < normalSizePx * TWO_LINE_SIZE_RATIO) {
				lines = 2;
				visualSize = normalSizePx * TWO_LINE_SIZE_RATIO;
			}
		}
		// Setters run only on change, to avoid needless relayout requests.
		if (getMaxLines() != lines) setMaxLines(lines);
		if (getTextSize() != visualSize) setTextSize(TypedValue.COMPLEX_UNIT_PX, visualSize);
	}
}
