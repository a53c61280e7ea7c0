/*
 * Decides whether a refresh notice is needed and builds its text from the refresh state, the
 * refresh-interval preference and an optional server message. It returns an empty string when the
 * last refresh did not fail and the data is not stale. Otherwise the text is a status line, the
 * time of the last success if data exists, and a retry hint.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Date;

/** Builds the user-facing notice about the portfolio refresh state. */
final class PortfolioRefreshNotice {
    private PortfolioRefreshNotice() {
    }

    /**
     * The preference is stored as a string with a default of "15". Negative values become 0, and
     * unparsable text gives 15.
     */
    static long intervalMinutes(Context context) {
        try {
            String raw = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("odswiezanie_notowania", "15");
            return Math.max(0, Long.parseLong(raw));
        } catch (NumberFormatException e) {
            return 15;
        }
    }

    static String message(Context context, PortfolioRefreshState<?> state,
                          String backendMessage) {
        boolean failed = state.hasFailed();
        // Staleness is measured on the monotonic clock, so changes to the wall clock do not affect
        // it.
        if (!failed && !state.isStale(SystemClock.elapsedRealtime(), intervalMinutes(context))) return "";

        // A failure with a server message shows that message. A failure without one shows "no
        // data" when there is no snapshot, or "failed" otherwise; a stale result shows "stale".
        String message = failed && !backendMessage.isEmpty()
                ? backendMessage
                : context.getString(failed
                ? (state.snapshot() == null ? R.string.portfolio_refresh_no_data
                : R.string.portfolio_refresh_failed)
                : R.string.portfolio_refresh_stale);
        // The last-success line, in the device's date and time formats, is added only when a
        // snapshot exists.
        if (state.snapshot() != null) {
            Date date = new Date(state.lastSuccessWallTime());
            message += "\n" + context.getString(R.string.portfolio_refresh_last_success,
                    DateFormat.getDateFormat(context).format(date)
                            + " " + DateFormat.getTimeFormat(context).format(date));
        }
        return message + "\n" + context.getString(R.string.portfolio_refresh_retry);
    }
}
