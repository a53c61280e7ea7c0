/*
 * Drives a checkbox preference that sets whether one portfolio shows instrument symbols, with the
 * value stored on the server rather than locally. The constructor disables the box, loads
 * portfolios with the stored session and enables it once the portfolio matching the fragment's id
 * is found, keeping its token. A change goes to save, which sends the new value with that token;
 * the checkbox changes only after the server confirms, and the fragment is asked to reload
 * afterwards. The request field allows one request at a time, and cancel aborts it.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstrumentSymbolsPreference {
	private final PrefsFragment fragment;
	private final Start activity;
	private final CheckBoxPreference preference;
	private final String portfolioId;
	private final String session;
	private String token;
	private PortfolioManagementRequest request;
	/**
	 * Set once a save starts and never reset, so hasChanged reports true even when the save fails.
	 */
	private boolean changed;

	InstrumentSymbolsPreference(PrefsFragment fragment, Start activity, CheckBoxPreference preference) {
		this.fragment = fragment;
		this.activity = activity;
		this.preference = preference;
		portfolioId = fragment.requireArguments().getString(Start.CUR_PAGE_PORTFELID, "");
		session = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE).getString("SES_ID", "");
		// Not persisted, because the server holds the value.
		preference.setPersistent(false);
		preference.setEnabled(false);
		preference.setSummary(R.string.instrument_symbols_select_portfolio);
		preference.setOnPreferenceChangeListener((changedPreference, value) -> {
			save((Boolean) value);
			// Returning false rejects the click, so the box keeps its old state until the server
			// answers.
			return false;
		});
		// Without a portfolio id or session, the box stays disabled with its hint.
		if (portfolioId.isEmpty() || session.isEmpty()) return;
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("SesId", session);
		request = new PortfolioManagementRequest("mobileAppPortfolioManagement.php", false, parameters, response -> {
			request = null;
			// Ignores responses that arrive after the fragment is detached.
			if (!fragment.isAdded()) return;
			JSONObject status = response == null ? null : response.optJSONObject("status");
			// Status code "0" means success.
			if (status == null || !"0".equals(status.optString("code"))) {
				preference.setSummary(R.string.instrument_symbols_load_error);
				return;
			}
			Object source = response.opt("portfolios");
			// Portfolios may come as an array or as an object keyed by index.
			int count = source instanceof JSONArray ? ((JSONArray) source).length() : source instanceof JSONObject ? ((JSONObject) source).length() : 0;
			for (int index = 0; index < count; index++) {
				JSONObject portfolio = source instanceof JSONArray ? ((JSONArray) source).optJSONObject(index) : ((JSONObject) source).optJSONObject(String.valueOf(index));
				if (portfolio == null || !portfolioId.equals(portfolio.optString("id"))) continue;
				token = portfolio.optString("token");
				preference.setChecked(portfolio.optBoolean("showSymbols"));
				preference.setSummary(fragment.getString(R.string.instrument_symbols_summary, portfolio.optString("name")));
				preference.setEnabled(true);
				return;
			}
		});
		request.execute();
	}

	private void save(boolean checked) {
		// Ignored while a request is running or before the token has loaded.
		if (request != null || token == null) return;
		preference.setEnabled(false);
		changed = true;
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("SesId", session);
		parameters.put("portfelId", portfolioId);
		parameters.put("symbolsOnly", "1");
		parameters.put("showSymbols", checked ? "1" : "0");
		parameters.put("token", token);
		request = new PortfolioManagementRequest("mobileAppPortfolioManagement.php", true, parameters, response -> {
			request = null;
			JSONObject status = response == null ? null : response.optJSONObject("status");
			if (status != null && "0".equals(status.optString("code"))) {
				changed = true;
				if (fragment.isAdded()) {
					preference.setChecked(checked);
					preference.setSummary(R.string.instrument_symbols_saved);
					reload();
				}
			} else if (fragment.isAdded()) {
				// Shows the server's message text when present, otherwise a default error.
				AppMessage.makeText(activity, status == null ? fragment.getString(R.string.instrument_symbols_save_error) : status.optString("text", fragment.getString(R.string.instrument_symbols_save_error)), Toast.LENGTH_LONG).show();
				reload();
			}
		});
		request.execute();
	}

	private void reload() {
		fragment.reloadInstrumentSymbolsPreference();
	}

	boolean hasChanged() {
		return changed;
	}

	void cancel() {
		if (request != null) request.cancel(true);
		request = null;
	}
}
