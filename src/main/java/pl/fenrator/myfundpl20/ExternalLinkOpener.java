/*
 * Opens an address in a browsable ACTION_VIEW intent after passing it through AppLanguage.apiUrl,
 * and shows a long toast instead when the context is null, the address is blank, or starting the
 * activity throws ActivityNotFoundException or SecurityException.
 */
package pl.fenrator.myfundpl20;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Otwiera adresy zewnętrzne w przeglądarce. */
final class ExternalLinkOpener {
    private ExternalLinkOpener() {
    }

    /** Otwiera adres w przeglądarce; przy pustym adresie lub braku aplikacji pokazuje błąd. */
    static void open(Context context, String address) {
        if (context == null || address == null || address.trim().isEmpty()) {
            showError(context);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppLanguage.apiUrl(address.trim())));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException exception) {
            showError(context);
        }
    }

    private static void showError(Context context) {
        // With a null context no toast can be shown, so the error is dropped.
        if (context != null) {
            AppMessage.makeText(context,
                    AppLanguage.get(R.string.text_767726979a5d), Toast.LENGTH_LONG).show();
        }
    }
}
