/*
 * Binds two settings-screen checkboxes to AI bot settings held on the server rather than in local
 * storage. reload reads the stored session, resets both boxes and sends a "get" request. A
 * checkbox change goes through save, which sends a "save" with the token from the last good reply.
 * Each reply either fills both boxes, their summaries and the token, or disables the boxes with a
 * reason. One request at a time is tracked in the request field, and cancel drops it and greys the
 * boxes.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

final class AiBotPreferences {
    private final PrefsFragment fragment;
    private final Start activity;
    private final CheckBoxPreference access;
    private final CheckBoxPreference relativeOnly;
    private PortfolioManagementRequest request;
    private String session;
    /**
     * Token from the last valid reply. save sends it back and refuses to run while it is null.
     */
    private String token;

    AiBotPreferences(PrefsFragment fragment, Start activity) {
        this.fragment = fragment;
        this.activity = activity;
        access = (CheckBoxPreference) fragment.findPreference("aibot_portfolio_access");
        relativeOnly = (CheckBoxPreference) fragment.findPreference("aibot_relative_only");
        // Not persisted, so the checked state comes only from server replies and not from the
        // default shared preferences.
        access.setPersistent(false);
        relativeOnly.setPersistent(false);
        access.setOnPreferenceChangeListener((pref, value) -> {
            save("access", ((Boolean) value));
            // Returning false keeps the box unchanged; it flips only when the server reply sets
            // it.
            return false;
        });
        relativeOnly.setOnPreferenceChangeListener((pref, value) -> {
            save("relative_only", ((Boolean) value));
            return false;
        });
        disable(R.string.aibot_settings_loading);
    }

    void reload() {
        cancel();
        session = currentSession();
        token = null;
        access.setChecked(false);
        relativeOnly.setChecked(true);
        // Without a stored session the boxes stay off, a login hint is shown, and no request is
        // sent.
        if (session.isEmpty()) {
            disable(R.string.aibot_settings_login);
            return;
        }
        disable(R.string.aibot_settings_loading);
        send("get", null, false);
    }

    private void save(String key, boolean value) {
        // The change is ignored while a request is pending, before the first valid reply, or when
        // the login changed since reload. The box then keeps its old state.
        if (request != null || token == null || !session.equals(currentSession())) {
            return;
        }
        disable(R.string.aibot_settings_saving);
        send("save", key, value);
    }

    private void send(String requestAction, String requestedKey, boolean value) {
        // Captured so the reply can be dropped if another session has been stored meanwhile.
        String requestSession = session;
        HashMap<String, String> values = new HashMap<>();
        values.put("SesId", requestSession);
        values.put("action", requestAction);
        if (requestedKey != null) {
            values.put("key", requestedKey);
            values.put("value", value ? "1" : "0");
            values.put("token", token);
        }
        request = new PortfolioManagementRequest("mobileAppAiSettings.php", true, values, response -> {
            request = null;
            // Late replies for a screen that is gone, paused or logged into another session change
            // nothing.
            if (!fragment.isAdded() || !fragment.isResumed() || !requestSession.equals(currentSession())) {
                return;
            }
            JSONObject status = response == null ? null : response.optJSONObject("status");
            JSONObject settings = response == null ? null : response.optJSONObject("settings");
            if (status == null || !"0".equals(status.optString("code")) || settings == null
                    || !(settings.opt("access") instanceof Boolean)
                    || !(settings.opt("relative_only") instanceof Boolean)
                    || !(settings.opt("subscription_active") instanceof Boolean)
                    || settings.optString("token").isEmpty()) {
                // A failed save shows the server's status text, or a generic error, and reloads so
                // the boxes match the server again. A failed get only disables both boxes.
                if (requestedKey != null) {
                    AppMessage.makeText(activity, status == null ? fragment.getString(R.string.aibot_settings_error)
                            : status.optString("text", fragment.getString(R.string.aibot_settings_error)), Toast.LENGTH_LONG).show();
                    reload();
                    return;
                }
                disable(R.string.aibot_settings_error);
                return;
            }
            token = settings.optString("token");
            access.setChecked(settings.optBoolean("access"));
            relativeOnly.setChecked(settings.optBoolean("relative_only"));
            boolean subscriptionActive = settings.optBoolean("subscription_active");
            // Without a subscription, access stays switchable only while it is on, so it can be
            // turned off but not on.
            access.setEnabled(subscriptionActive || settings.optBoolean("access"));
            access.setSummary(subscriptionActive ? R.string.aibot_access_summary : R.string.aibot_settings_subscription);
            relativeOnly.setEnabled(true);
            relativeOnly.setSummary(R.string.aibot_relative_summary);
        });
        request.execute();
    }

    private String currentSession() {
        return activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE)
                .getString("SES_ID", "");
    }

    private void disable(int reason) {
        access.setEnabled(false);
        relativeOnly.setEnabled(false);
        access.setSummary(reason);
        relativeOnly.setSummary(reason);
    }

    void cancel() {
        if (request != null) request.cancel(true);
        request = null;
        disable(R.string.aibot_settings_loading);
    }
}
