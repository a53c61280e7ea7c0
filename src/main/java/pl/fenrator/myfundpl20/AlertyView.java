/*
 * refresh starts GetAlerty, which fetches the alert list off the main thread and in onPostExecute
 * parses it into alertyList. updateAlerty then sorts that list in place and builds, in one loop,
 * the row maps (aList) and the matching Alert objects (widoczne), so a row position indexes both.
 * Taps and long presses read widoczne by position. UsunAlert reuses GetAlerty's request code with
 * another address and reloads the list afterwards.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.ListFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * "Zarządzaj alertami": the user's price alerts (mobileAppGetAlerty with all=1, so the server
 * sends every alert and not only the newly triggered ones), filtered by the drawer's search and
 * sorted from the menu. Alerts triggered after the last visit are highlighted; a visit time
 * passed by the alert notification ("RunAlerts") comes first. A tapped alert opens in WalorAlert
 * to be modified; a long press offers to modify it (as a tap) or to delete it.
 */
public class AlertyView extends ListFragment {
	/**
	 * Set in onCreateView before refresh, because both tasks use it for settings, progress and
	 * dialogs.
	 */
	private Start activity;
	/**
	 * alertyList holds every alert from the last successful load; widoczne holds only the rows
	 * passing the filter, in shown order.
	 */
	private final List<Alert> alertyList = new ArrayList<>(), widoczne = new ArrayList<>();
	private final ArrayList<HashMap<String, String>> aList = new ArrayList<>();
	private String filter = "", sortType = "data", sortOrder = "desc";
	/**
	 * The first value is the argument from the notification, the second is the server's
	 * lastVisitMobileAppAlerty; both go to the adapter to mark recent alerts.
	 */
	private String lastVisitFromAlert = "", lastVisitAlerty = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		activity = (Start) getActivity();
		Bundle bundle = getArguments();
		// Empty unless Start opened this screen from the notification intent.
		lastVisitFromAlert = bundle.getString("RunAlerts", "");
		// The drawer's search and menu route group "8" to this screen.
		bundle.putString(Start.CUR_PAGE_GROUP, "8");
		// The shared group lets Start route the search and sort items here.
		activity.grupa = "8";
		activity.fragList.add(this);
		activity.invalidateOptionsMenu();
		refresh();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// position is the shown row, so it indexes widoczne, not alertyList.
		getListView().setOnItemLongClickListener((parent, row, position, id) -> {
			PopupMenu popup = new PopupMenu(activity, row);
			popup.inflate(R.menu.action_alert_menu);
			popup.setOnMenuItemClickListener(item -> {
				if (item.getItemId() == R.id.action_modify_alert) {
					onListItemClick(getListView(), row, position, id);
				} else {
					activity.setProgressBarIndeterminateVisibility(true);
					// The id becomes args[0] of doInBackground, which UsunAlert.adres reads.
					new UsunAlert().execute(widoczne.get(position).getId());
				}
				return true;
			});
			popup.show();
			return true;
		});
	}

	public void refresh() {
		activity.setProgressBarIndeterminateVisibility(true);
		new GetAlerty().execute();
	}

	public void setFilter(String filter) {
		this.filter = filter;
		updateAlerty();
	}

	/**
	 * Choosing the current key again flips the order; a new key starts ascending for "nazwa" and
	 * descending otherwise.
	 */
	public void setSorting(String sort) {
		// Trace: with "data" desc, choosing "data" gives "data" asc; choosing "nazwa" then gives
		// "nazwa" asc, and "typ" gives "typ" desc.
		if (sortType.equals(sort)) {
			sortOrder = sortOrder.equals("asc") ? "desc" : "asc";
		} else {
			sortType = sort;
			sortOrder = sort.equals("nazwa") ? "asc" : "desc";
		}
		updateAlerty();
	}

	/**
	 * Sorting the full list in place keeps the order when only the filter changes later.
	 */
	private void updateAlerty() {
		ComparatorAlerty comparator = new ComparatorAlerty();
		comparator.setSortType(sortType, sortOrder);
		Collections.sort(alertyList, comparator);
		aList.clear();
		widoczne.clear();
		// Matching is a case-insensitive substring of the name or ticker; an empty filter matches
		// every alert.
		String szukaj = filter.toLowerCase();
		for (Alert alert : alertyList) {
			if (alert.getNazwa().toLowerCase().contains(szukaj) || alert.getTicker().toLowerCase().contains(szukaj)) {
				HashMap<String, String> hm = new HashMap<>();
				hm.put("nazwa", alert.getNazwa());
				hm.put("wartoscAlertu", alert.getWartoscAlertu());
				hm.put("wartoscAktualna", alert.getWartoscAktualna());
				hm.put("typ", alert.getTyp());
				hm.put("dataAdd", alert.getDataAdd());
				hm.put("opis", alert.getOpis());
				hm.put("aktywny", alert.getAktywny());
				aList.add(hm);
				widoczne.add(alert);
			}
		}
		AlertyAdapter adapter = new AlertyAdapter(activity, aList, R.layout.listview_alerty, new String[]{}, new int[]{});
		adapter.setLastAlertVisit(lastVisitFromAlert, lastVisitAlerty);
		setListAdapter(adapter);
		// Shown when no alert passes the filter.
		setEmptyText(getString(R.string.text_bcf6c46d66bd));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Alert alert = widoczne.get(position);
		Bundle args = new Bundle();
		args.putString(Start.CUR_PAGE_TITLE, alert.getNazwa());
		// Group "6" and the alert's fields open WalorAlert in modify mode with its current values.
		args.putString(Start.CUR_PAGE_GROUP, "6");
		args.putString(Start.CUR_PAGE_TICKER, alert.getTicker());
		args.putString(Start.CUR_PAGE_TICKER_NAZWA, alert.getNazwa());
		args.putBoolean(Start.CUR_PAGE_ALERT_MODYFIKUJ, true);
		args.putString(Start.CUR_PAGE_ALERT_ID, alert.getId());
		args.putString(Start.CUR_PAGE_ALERT_VALUE, alert.getValue());
		args.putString(Start.CUR_PAGE_ALERT_DATE_START, alert.getDataStart());
		args.putString(Start.CUR_PAGE_ALERT_OPIS, alert.getOpis());
		args.putString(Start.CUR_PAGE_ALERT_TYP_ORG, alert.getTypOrg());
		WalorAlert walorAlert = new WalorAlert();
		walorAlert.setArguments(args);
		// Set before switching so the options menu matches the new screen.
		activity.grupa = "6";
		activity.switchFragment(walorAlert, true, alert.getNazwa());
	}

	/**
	 * mobileAppUsunAlert with the alert's id, sent as GetAlerty sends its request; the server's
	 * answer is shown and the list reloaded.
	 */
	private class UsunAlert extends GetAlerty {
		@Override
		String adres(String sesId, String... id) {
			return "https://portfolio.example/mobileAppUsunAlert.php?SesId=" + sesId + "&alertID=" + id[0];
		}

		@Override
		protected void onPostExecute(String result) {
			activity.setProgressBarIndeterminateVisibility(false);
			String komunikat = "Brak połączenia z portfolio.example!\nSprawdź czy masz włączoną transmisję danych.";
			int ikona = 1;
			try {
				// An "<Error>" result keeps the no-connection message and icon 1; status code "0"
				// gives icon 0 with the server's text.
				if (!result.startsWith("<Error>")) {
					JSONObject status = new JSONObject(result).getJSONObject("status");
					komunikat = status.getString("text");
					ikona = status.getString("code").equals("0") ? 0 : 1;
				}
			} catch (Exception e) {
				// A body that is not the expected JSON is shown as it came.
				komunikat = result;
			}
			activity.dialogInfo("Usuń alert", komunikat, ikona, false, false);
			// The dialog is shown either way, but the reload only runs while still attached.
			if (isAdded()) {
				refresh();
			}
		}
	}

	/**
	 * Returns the body, or "<Error> ..." after a failed request or a status other than 200.
	 */
	private class GetAlerty extends AsyncTask<String, Void, String> {
		/**
		 * Ignores args; UsunAlert overrides this to add the id.
		 */
		String adres(String sesId, String... args) {
			return "https://portfolio.example/mobileAppGetAlerty_v11.php?SesId=" + sesId + "&all=1";
		}

		@Override
		protected String doInBackground(String... args) {
			// The session id is empty when none was stored.
			SharedPreferences settings = activity.getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE);
			String url = adres(settings.getString("SES_ID", ""), args);
			StringBuilder builder = new StringBuilder();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(AppLanguage.apiUrl(url)).openConnection();
				if (connection.getResponseCode() != 200) {
					return "<Error> HTTP " + connection.getResponseCode();
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				// readLine drops line breaks, which JSON does not need.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				reader.close();
			} catch (Exception e) {
				return "<Error> " + e.getMessage();
			} finally {
				// Runs on the early returns too.
				if (connection != null) {
					connection.disconnect();
				}
			}
			return builder.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			activity.setProgressBarIndeterminateVisibility(false);
			// Progress is hidden first so it does not stay on after the screen is gone.
			if (!isAdded()) {
				return;
			}
			String komunikat = "Brak połączenia z portfolio.example!\nSprawdź czy masz włączoną transmisję danych.";
			try {
				if (!result.startsWith("<Error>")) {
					JSONObject root = new JSONObject(result);
					JSONObject status = root.getJSONObject("status");
					komunikat = status.getString("text");
					// Only code "0" replaces the list; any other code shows the server's text.
					if (status.getString("code").equals("0")) {
						alertyList.clear();
						lastVisitAlerty = root.getString("lastVisitMobileAppAlerty");
						// A count of "0" skips reading dataAlerty, leaving the list empty.
						if (!root.getString("dataAlertyLiczba").equals("0")) {
							JSONObject alerty = root.getJSONObject("dataAlerty");
							// dataAlerty is an object keyed per alert; its key order does not
							// matter because updateAlerty sorts.
							for (Iterator<String> it = alerty.keys(); it.hasNext(); ) {
								JSONObject a = alerty.getJSONObject(it.next());
								alertyList.add(new Alert(a.getString("id"), a.getString("dataAdd"), a.getString("nazwa"), a.getString("wartoscAlertu"),
										a.getString("wartoscAktualna"), a.getString("typ"), a.getString("ticker"), a.getString("aktywny"),
										a.getString("opis"), a.getString("value"), a.getString("typOrg"), a.getString("dataStart")));
							}
						}
						// The return skips the error dialog.
						updateAlerty();
						return;
					}
				}
			} catch (Exception e) {
				komunikat = result;
			}
			// Errors of a timed refresh stay silent.
			if (!activity.autoRefresh) {
				activity.dialogInfo("Pobieranie danych o alertach", komunikat, 1, false, false);
			}
		}
	}
}
