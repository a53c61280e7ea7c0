/*
 * Shows a short user message as a styled Snackbar on the activity behind the given context. It
 * falls back to a Toast on the application context when there is no live activity or no content
 * view, or when the Snackbar setup throws. makeText only stores its arguments; nothing is shown
 * until show is called.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;

public final class AppMessage {
    private final Context context;
    private final CharSequence message;
    private final int duration;

    private AppMessage(Context context, CharSequence message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    public static AppMessage makeText(Context context, CharSequence message, int duration) {
        return new AppMessage(context, message, duration);
    }

    public static AppMessage makeText(Context context, int messageResource, int duration) {
        return new AppMessage(context, context.getText(messageResource), duration);
    }

    public void show() {
        Activity activity = findActivity(context);

        // The Toast takes the application context, so it does not depend on the finishing or
        // absent activity.
        if (activity == null || activity.isFinishing()) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
            return;
        }

        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
            return;
        }

        try {
            // Toast.LENGTH_LONG maps to a long Snackbar; every other value, including custom
            // durations, becomes short.
            int snackbarDuration = duration == Toast.LENGTH_LONG
                    ? Snackbar.LENGTH_LONG
                    : Snackbar.LENGTH_SHORT;
            Snackbar snackbar = Snackbar.make(content, message, snackbarDuration);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundResource(R.drawable.ui_app_message_background);
            snackbarView.setElevation(dp(context, 10));

            ViewGroup.LayoutParams layoutParams = snackbarView.getLayoutParams();
            // Margins are set only when the parent supplied margin-capable params; otherwise the
            // Snackbar keeps its default placement.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins =
                        (ViewGroup.MarginLayoutParams) layoutParams;
                margins.leftMargin = dp(context, 12);
                margins.rightMargin = dp(context, 12);
                margins.bottomMargin = dp(context, 12);
                snackbarView.setLayoutParams(margins);
            }

            // The library's text view may be absent, and then the text styling is skipped instead
            // of failing.
            TextView text = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) {
                text.setTextColor(ContextCompat.getColor(context, R.color.neutral_900));
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                text.setMaxLines(4);
                text.setTypeface(ResourcesCompat.getFont(context, R.font.inter));
            }

            snackbar.show();
        } catch (RuntimeException ignored) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
        }
    }

    private static Activity findActivity(Context context) {
        Context current = context;
        // Unwraps nested ContextWrappers until an Activity appears. A base that is not a wrapper
        // ends the search with null.
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    private static int dp(Context context, int value) {
        // Converts density-independent pixels to rounded pixels, e.g. 12 dp at density 2.75 gives
        // 33.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
