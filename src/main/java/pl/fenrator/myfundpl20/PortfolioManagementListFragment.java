/*
 * Lists the user's portfolios, or only portfolio groups when the "groups" argument is true, as
 * loaded from the server through PortfolioManagementRequest. Each successful refresh replaces the
 * whole portfolios list. render then copies into filtered the entries that match the mode, the
 * active/inactive spinner and the search text, and the adapter shows filtered. Tapping a row
 * passes that portfolio's JSON to the Start activity's showPortfolioOptions. A pending id from the
 * arguments does the same once, after the first successful load. The status text serves as loading
 * indicator, error message and empty notice, and tapping it retries.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortfolioManagementListFragment extends Fragment {
	/**
	 * Full server list; only the refresh callback writes it.
	 */
	private final ArrayList<JSONObject> portfolios = new ArrayList<>();
	/**
	 * The adapter holds this same instance, so it is cleared and refilled in place and each change
	 * is followed by notifyDataSetChanged.
	 */
	private final ArrayList<JSONObject> filtered = new ArrayList<>();
	private ArrayAdapter<JSONObject> adapter;
	/**
	 * Request in flight, or null when none; render uses null to decide whether it may replace the
	 * status text with the empty notice.
	 */
	private PortfolioManagementRequest request;
	private EditText search;
	private Spinner filter;
	private TextView status;
	private boolean groups;
	/**
	 * Id whose options should open once, after the next successful load; empty means none.
	 */
	private String pendingPortfolioId;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groups = requireArguments().getBoolean("groups", false);
		// The arguments supply the id only on first creation; after recreation the saved value
		// wins, and it is empty once consumed, so the options do not reopen.
		pendingPortfolioId = savedInstanceState == null ? requireArguments().getString("optionsPortfolioId", "") : savedInstanceState.getString("pendingPortfolioId", "");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.portfolio_management, container, false);
		final Start activity = (Start) requireActivity();
		((TextView) content.findViewById(R.id.pmAdd)).setText(groups ? R.string.pm_add_group : R.string.pm_add);
		content.findViewById(R.id.pmAdd).setOnClickListener(view -> {
			if (groups) activity.showAddPortfolioGroup();
			else activity.showDodajPortfel();
		});
		search = content.findViewById(R.id.pmSearch);
		filter = content.findViewById(R.id.pmFilter);
		// render ignores the active/inactive spinner in groups mode, so it is hidden there.
		filter.setVisibility(groups ? View.GONE : View.VISIBLE);
		search.setHint(groups ? R.string.pm_search_groups : R.string.pm_search);
		status = content.findViewById(R.id.pmStatus);
		ArrayAdapter<String> filterAdapter = new InputArrayAdapter<>(activity, R.layout.spinner_form,
				new String[]{getString(R.string.pm_active), getString(R.string.pm_inactive), getString(R.string.pm_all)});
		filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		filter.setAdapter(filterAdapter);
		adapter = new ArrayAdapter<JSONObject>(activity, R.layout.portfolio_management_row, filtered) {
			@Override public View getView(int position, View row, ViewGroup parent) {
				if (row == null) row = inflater.inflate(R.layout.portfolio_management_row, parent, false);
				JSONObject portfolio = getItem(position);
				((TextView) row.findViewById(R.id.pmRowName)).setText(portfolio.optString("name"));
				((TextView) row.findViewById(R.id.pmRowDetails)).setText(details(portfolio));
				// Badge rule: archived replaces the visible/hidden badge with the archive badge,
				// plus the hidden badge if also hidden. For example, archived, hidden and on
				// dashboard gives "archive · hidden · dashboard".
				List<CharSequence> states = new ArrayList<>();
				states.add(getString(portfolio.optBoolean("hidden") ? R.string.pm_hidden_badge : R.string.pm_visible_badge));
				if (portfolio.optBoolean("archived")) {
					states.clear();
					states.add(getString(R.string.pm_archive_badge));
					if (portfolio.optBoolean("hidden")) states.add(getString(R.string.pm_hidden_badge));
				}
				if (portfolio.optBoolean("dashboard")) states.add(getString(R.string.pm_dashboard_badge));
				// Groups never get the summary badge.
				if (portfolio.optBoolean("summary") && !"group".equals(portfolio.optString("type"))) states.add(getString(R.string.pm_summary_badge));
				((TextView) row.findViewById(R.id.pmRowState)).setText(TextUtils.join(" · ", states));
				return row;
			}
		};
		ListView list = content.findViewById(R.id.pmList);
		list.setAdapter(adapter);
		// The position indexes filtered, not portfolios, so it matches the row shown.
		list.setOnItemClickListener((parent, view, position, id) -> activity.showPortfolioOptions(filtered.get(position).toString()));
		filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Filter and search changes only re-filter data already loaded; they send no request.
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { render(); }
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence value, int offset, int count, int after) {}
			@Override public void onTextChanged(CharSequence value, int offset, int before, int count) { render(); }
			@Override public void afterTextChanged(Editable value) {}
		});
		status.setOnClickListener(view -> refresh());
		return content;
	}

	/**
	 * A missing or unknown type counts as regular.
	 */
	static int typeLabel(JSONObject portfolio) {
		switch (portfolio.optString("type")) {
			case "sub": return R.string.pm_sub;
			case "twin": return R.string.pm_twin;
			case "group": return R.string.pm_group;
			default: return R.string.pm_regular;
		}
	}

	private String details(JSONObject portfolio) {
		// WAL_BTC is displayed as BTC.
		return portfolio.optString("currency").replace("WAL_BTC", "BTC") + " · " + getString(typeLabel(portfolio));
	}

	/**
	 * Reloads each time the fragment resumes.
	 */
	@Override public void onResume() { super.onResume(); refresh(); }

	public void refresh() {
		// Views are null before onCreateView and after onDestroyView, so no request is started
		// then.
		if (getView() == null) return;
		// Cancelling the older request keeps its late response from overwriting the newer one.
		if (request != null) request.cancel(true);
		status.setText(R.string.pm_loading);
		status.setVisibility(View.VISIBLE);
		Map<String, String> values = new HashMap<>();
		// The session id is sent even when it is absent, as an empty string.
		values.put("SesId", requireActivity().getSharedPreferences("com.fenrator.android.MySettingFile", Context.MODE_PRIVATE).getString("SES_ID", ""));
		request = new PortfolioManagementRequest("mobileAppPortfolioManagement.php", false, values, data -> {
			// The response can arrive after the view is gone, when the view fields are null.
			if (!isAdded() || getView() == null) return;
			// Cleared before render so render may show the empty notice or hide the status.
			request = null;
			// Success needs status.code "0" and a portfolios array. Anything else, including a
			// null result from a failed request, takes the error branch.
			if (data != null && "0".equals(data.optJSONObject("status") == null ? "" : data.optJSONObject("status").optString("code")) && data.optJSONArray("portfolios") != null) {
				portfolios.clear();
				JSONArray values1 = data.optJSONArray("portfolios");
				// Non-object array entries are skipped.
				for (int index = 0; index < values1.length(); index++) if (values1.optJSONObject(index) != null) portfolios.add(values1.optJSONObject(index));
				render();
				if (!pendingPortfolioId.isEmpty()) {
					String pending = pendingPortfolioId;
					// Cleared before the search, so the id is tried only once even if no portfolio
					// matches it.
					pendingPortfolioId = "";
					for (JSONObject portfolio : portfolios) {
						if (!pending.equals(portfolio.optString("id"))) continue;
						// For a group, the parent PortfolioManagementFragment is first asked to
						// selectGroups.
						if ("group".equals(portfolio.optString("type")) && getParentFragment() instanceof PortfolioManagementFragment)
							((PortfolioManagementFragment) getParentFragment()).selectGroups();
						((Start) requireActivity()).showPortfolioOptions(portfolio.toString());
						break;
					}
				}
			} else {
				portfolios.clear();
				filtered.clear();
				adapter.notifyDataSetChanged();
				// A null result or a missing status object shows the generic retry text; otherwise
				// the server's status text is shown.
				status.setText(data == null || data.optJSONObject("status") == null ? getString(R.string.pm_retry) : data.optJSONObject("status").optString("text"));
				status.setVisibility(View.VISIBLE);
			}
		});
		request.execute();
	}

	private void render() {
		if (adapter == null || search == null || filter == null) return;
		// Case-insensitive substring match on the trimmed query; an empty query matches every
		// name.
		String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
		filtered.clear();
		for (JSONObject portfolio : portfolios) {
			// Keeps only groups in groups mode and only non-groups otherwise.
			if (groups != "group".equals(portfolio.optString("type"))) continue;
			// Archived counts as hidden for the filter.
			boolean hidden = portfolio.optBoolean("hidden") || portfolio.optBoolean("archived");
			int selected = filter.getSelectedItemPosition();
			// Spinner positions follow the adapter built in onCreateView: 0 active, 1 inactive, 2
			// all. For example, a hidden portfolio is skipped at position 0.
			if ((!groups && ((selected == 0 && hidden) || (selected == 1 && !hidden)))
					|| !portfolio.optString("name").toLowerCase(Locale.ROOT).contains(query)) continue;
			filtered.add(portfolio);
		}
		adapter.notifyDataSetChanged();
		// While a request is pending, the loading text stays.
		if (request == null) {
			status.setText(R.string.pm_empty);
			status.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pendingPortfolioId", pendingPortfolioId);
	}

	/**
	 * Cancels the request and drops the view references; refresh and render check these for null.
	 */
	@Override public void onDestroyView() {
		if (request != null) request.cancel(true);
		request = null;
		adapter = null;
		search = null;
		filter = null;
		status = null;
		super.onDestroyView();
	}
}
