package pl.fenrator.myfundpl20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * LinearLayout that offsets the child icon such that it is
 * baseline aligned to the last line of text in the first child Text View.
 * The icon should be the second child of the layout
 */
public class LastBaselineTextRow extends LinearLayout {

    /**
     * Used when inflated from XML; there is no code-only constructor.
     */
    public LastBaselineTextRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout re-places the icon on every pass, so the offset applied below never
        // accumulates across layouts.
        super.onLayout(changed, l, t, r, b);
        // the following operation is only valid if there is a text view and an iconView
        // in all other cases return
        if (getChildCount() != 2 || !(getChildAt(0) instanceof TextView) || !(getChildAt(1) instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) getChildAt(0);
        TextView iconView = (TextView) getChildAt(1);
        // Until the text is laid out, or when the icon reports no baseline (-1), the default
        // placement is kept.
        if (textView.getLayout() == null || textView.getLineCount() == 0 || iconView.getBaseline() < 0) {
            return;
        }
        // Distance from the first to the last line baseline. It is 0 for single-line text, so the
        // icon then aligns with the first line.
        int lastLineBoxOffset = textView.getLayout().getLineBaseline(textView.getLineCount()-1) - textView.getLayout().getLineBaseline(0);
        int textBaseline = textView.getTop() + textView.getBaseline() + lastLineBoxOffset;
        int offset = textBaseline - iconView.getTop() - iconView.getBaseline();
        iconView.offsetTopAndBottom(offset);
    }

}
