// Stand-in for org.sufficientlysecure.htmltextview.HtmlTextView: a TextView showing HTML through Html.fromHtml.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) { super(context); }
    public HtmlTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /** Shows the HTML as styled text with clickable links; null shows nothing. */
    @SuppressWarnings("deprecation")
    public void setHtml(String html) {
        String source = html == null ? "" : html;
        setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source));
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
