/*
 * Shows and edits one portfolio's options, read from a JSON string in the fragment arguments, or
 * creates a new group when the "createGroup" argument is set. onCreateView fills the controls from
 * that JSON and, for groups, starts loadMembers, which fetches candidate portfolios and seeds the
 * selected member IDs. renderMembers then draws one checkbox per candidate that matches the search
 * text. save validates the form and calls submit, which sends either the options or a delete to
 * the server and reports the result to the Start activity. At most one submit request and one
 * members request run at a time, and onDestroyView and onSaveInstanceState carry the member
 * selection across a view rebuild.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortfolioOptionsFragment extends Fragment {
	private JSONObject portfolio;
	private EditText name;
	private CheckBox showSymbols;
	private CheckBox hidden;
	private CheckBox dashboard;
	private CheckBox summary;
	private CheckBox archived;
	/**
	 * The pending save or delete call; while it is non-null, submit ignores further clicks.
	 */
	private PortfolioManagementRequest request;

	/**
	 * The pending candidate load; while it is non-null, loadMembers returns at once.
	 */
	private PortfolioManagementRequest membersRequest;
	private LinearLayout membersList;
	private EditText membersSearch;
	private TextView membersStatus;
	/**
	 * IDs of the selected members in the order they were added; being a set, a repeated ID is
	 * counted once in the "selected" status.
	 */
	private final LinkedHashSet<String> memberIds = new LinkedHashSet<>();
	/**
	 * Candidates sent by the server, plus placeholder entries for selected IDs that the server did
	 * not list.
	 */
	private final ArrayList<JSONObject> candidates = new ArrayList<>();
	private boolean group;
	private boolean createGroup;
	/**
	 * True only after a successful candidate load; save and setBusy use it to keep Save disabled
	 * for groups until then.
	 */
	private boolean membersLoaded;
	/**
	 * A selection kept over a view rebuild; the next successful load takes it in preference to the
	 * portfolio's own members.
	 */
	private ArrayList<String> restoredMembers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.portfolio_options, container, false);
		Start activity = (Start) requireActivity();
		// Adds the fragment only once, so a rebuilt view does not register it twice.
		if (!activity.fragList.contains(this)) activity.fragList.add(this);
		try {
			// A missing argument parses as "{}", so every opt lookup below falls back to its
			// default; malformed JSON fails at once.
			portfolio = new JSONObject(requireArguments().getString("portfolio", "{}"));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid portfolio options", e);
		}
		createGroup = requireArguments().getBoolean("createGroup", false);
		// Treated as a group when creating one or when the existing portfolio's type is "group".
		group = createGroup || "group".equals(portfolio.optString("type"));
		if (savedInstanceState != null) restoredMembers = savedInstanceState.getStringArrayList("groupMembers");
		name = view.findViewById(R.id.pmName);
		showSymbols = view.findViewById(R.id.pmShowSymbols);
		showSymbols.setChecked(portfolio.optBoolean("showSymbols"));
		hidden = view.findViewById(R.id.pmHidden);
		dashboard = view.findViewById(R.id.pmDashboard);
		summary = view.findViewById(R.id.pmSummary);
		archived = view.findViewById(R.id.pmArchived);
		name.setText(portfolio.optString("name"));
		view.findViewById(R.id.pmExistingOptions).setVisibility(createGroup ? View.GONE : View.VISIBLE);
		hidden.setChecked(portfolio.optBoolean("hidden"));
		dashboard.setChecked(portfolio.optBoolean("dashboard"));
		summary.setChecked(portfolio.optBoolean("summary"));
		archived.setChecked(portfolio.optBoolean("archived"));
		TextView type = view.findViewById(R.id.pmType);
		// Shows the "WAL_BTC" currency as "BTC", followed by the type label.
		type.setText(portfolio.optString("currency").replace("WAL_BTC", "BTC") + " · "
				+ getString(PortfolioManagementFragment.typeLabel(portfolio)));

		JSONObject capabilities = portfolio.optJSONObject("capabilities");
		// Without a capabilities object, every capability-gated control counts as unavailable.
		boolean summaryAvailable = capabilities != null && capabilities.optBoolean("summary");
		summary.setVisibility(summaryAvailable ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.pmSummaryHint).setVisibility(summaryAvailable ? View.VISIBLE : View.GONE);
		boolean archiveAvailable = capabilities != null && capabilities.optBoolean("archive");
		// The archive box stays visible but is disabled, and its hint explains why.
		archived.setEnabled(archiveAvailable);
		if (!archiveAvailable) ((TextView) view.findViewById(R.id.pmArchiveHint)).setText(R.string.pm_archive_unavailable);

		view.findViewById(R.id.pmSave).setOnClickListener(v -> save());
		if (createGroup) ((TextView) view.findViewById(R.id.pmSave)).setText(R.string.pm_create_group);
		View open = view.findViewById(R.id.pmOpen);
		// Open is judged by the stored hidden and archived values, not by the current checkbox
		// states.
		open.setVisibility(!createGroup && !portfolio.optBoolean("hidden") && !portfolio.optBoolean("archived")
				? View.VISIBLE : View.GONE);
		open.setOnClickListener(v -> activity.openManagedPortfolio(portfolio.optString("id"),
				portfolio.optString("name")));
		View delete = view.findViewById(R.id.pmDelete);
		delete.setVisibility(!createGroup && capabilities != null && capabilities.optBoolean("delete")
				? View.VISIBLE : View.GONE);
		// The neutral button only ticks Archived and sends nothing; the positive button calls
		// submit(true), which skips the name and member checks in save.
		delete.setOnClickListener(v -> new IdleLogout.DialogBuilder(activity, R.style.AppDialogTheme)
				.setTitle(R.string.pm_delete)
				.setMessage(getString(group ? R.string.pm_delete_group_confirm : R.string.pm_delete_confirm,
						portfolio.optString("name")))
				.setNegativeButton(R.string.pm_cancel, null)
				.setNeutralButton(R.string.pm_archived, (dialog, which) -> archived.setChecked(true))
				.setPositiveButton(R.string.pm_delete, (dialog, which) -> submit(true))
				.show());

		if (group) {
			view.findViewById(R.id.pmMembersSection).setVisibility(View.VISIBLE);
			membersList = view.findViewById(R.id.pmMembersList);
			membersSearch = view.findViewById(R.id.pmMembersSearch);
			membersStatus = view.findViewById(R.id.pmMembersStatus);
			membersSearch.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				// Each keystroke re-filters the member list.
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderMembers(); }
				@Override public void afterTextChanged(Editable s) {}
			});
			// After a failed load, the status text serves as a retry button.
			membersStatus.setOnClickListener(v -> { if (!membersLoaded) loadMembers(); });
			// Groups cannot be saved until the candidates arrive; the load's success path turns
			// Save back on.
			view.findViewById(R.id.pmSave).setEnabled(false);
			loadMembers();
		}
		return view;
	}

	private void loadMembers() {
		if (membersRequest != null) return;
		membersStatus.setText(R.string.pm_loading);
		HashMap<String, String> params = new HashMap<>();
		params.put("SesId", requireActivity().getSharedPreferences(
				"com.fenrator.android.MySettingFile", Context.MODE_PRIVATE).getString("SES_ID", ""));
		// "0" asks for candidates when no group exists yet.
		params.put("groupId", createGroup ? "0" : portfolio.optString("id"));
		membersRequest = new PortfolioManagementRequest("mobileAppPortfolioManagement.php", false, params, response -> {
			// Cleared first so that, after a failure, tapping the status can start a new load.
			membersRequest = null;
			// Responses that arrive after the view is gone are dropped.
			if (!isAdded() || getView() == null) return;
			JSONObject status = response == null ? null : response.optJSONObject("status");
			JSONArray groups = response == null ? null : response.optJSONArray("groupCandidates");
			// Success needs status code "0" and a groupCandidates array; otherwise the server
			// text, or a retry prompt, is shown and membersLoaded stays false.
			if (status == null || !"0".equals(status.optString("code")) || groups == null) {
				membersStatus.setText(status == null ? getString(R.string.pm_retry) : status.optString("text"));
				return;
			}
			candidates.clear();
			for (int i = 0; i < groups.length(); i++)
				if (groups.optJSONObject(i) != null) candidates.add(groups.optJSONObject(i));
			memberIds.clear();
			JSONArray current = portfolio.optJSONArray("members");
			// A restored selection wins over the portfolio's stored members and is used only once.
			if (restoredMembers != null) {
				memberIds.addAll(restoredMembers);
				restoredMembers = null;
			} else if (current != null) {
				for (int i = 0; i < current.length(); i++) memberIds.add(current.optString(i));
			}
			// Each selected ID missing from the candidates gets a placeholder so it can still be
			// seen and unticked. For example, members a and b with only a among the candidates
			// appends an entry for b.
			for (String id : memberIds) {
				boolean found = false;
				for (JSONObject candidate : candidates) if (id.equals(candidate.optString("id"))) found = true;
				if (!found) {
					JSONObject missing = new JSONObject();
					try {
						missing.put("id", id);
						missing.put("name", getString(R.string.pm_member_unavailable));
					} catch (Exception ignored) {}
					candidates.add(missing);
				}
			}
			membersLoaded = true;
			getView().findViewById(R.id.pmSave).setEnabled(true);
			renderMembers();
		});
		membersRequest.execute();
	}

	private void renderMembers() {
		// membersList is null for non-groups and after onDestroyView, so the filter and stray
		// callbacks do nothing then.
		if (membersList == null) return;
		membersList.removeAllViews();
		// Case-insensitive substring match on the name; an empty query matches every candidate.
		String query = membersSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
		for (JSONObject candidate : candidates) {
			String id = candidate.optString("id");
			if (!candidate.optString("name").toLowerCase(Locale.ROOT).contains(query)) continue;
			CheckBox box = (CheckBox) getLayoutInflater().inflate(R.layout.portfolio_group_member, membersList, false);
			String label = candidate.optString("name");
			if (candidate.optBoolean("group")) label += " · " + getString(R.string.pm_group);
			box.setText(label);
			// The checked state comes from memberIds, so candidates hidden by the filter keep
			// their selection.
			box.setChecked(memberIds.contains(id));
			box.setOnCheckedChangeListener((button, checked) -> {
				if (checked) memberIds.add(id);
				else memberIds.remove(id);
				membersStatus.setText(getString(R.string.pm_members_selected, memberIds.size()));
			});
			membersList.addView(box);
		}
		// Until loading succeeds, the status keeps its loading or error text.
		if (membersLoaded) membersStatus.setText(candidates.isEmpty()
				? getString(R.string.pm_no_group_candidates)
				: getString(R.string.pm_members_selected, memberIds.size()));
	}

	private void save() {
		// A group needs loaded candidates and at least one member.
		if (group && (!membersLoaded || memberIds.isEmpty())) {
			if (membersStatus != null) membersStatus.setText(R.string.pm_select_members);
			return;
		}
		if (name.getText().toString().trim().isEmpty()) {
			name.setError(getString(R.string.text_e3e79a7a7ab0));
			return;
		}
		submit(false);
	}

	private void submit(boolean delete) {
		if (request != null) return;
		Start activity = (Start) requireActivity();
		// Captured now so the callback reports the name that was actually sent.
		String newName = name.getText().toString().trim();
		HashMap<String, String> params = new HashMap<>();
		params.put("SesId", activity.getSharedPreferences("com.fenrator.android.MySettingFile",
				Context.MODE_PRIVATE).getString("SES_ID", ""));
		params.put("portfelId", portfolio.optString("id"));
		params.put("os", "Android");
		if (group) {
			// A new group has no portfolio ID to send.
			if (createGroup) params.remove("portfelId");
			// A group delete goes to the management endpoint with action deleteGroup. A plain
			// delete uses the other endpoint and sends only SesId, portfelId and os.
			if (delete) {
				params.put("action", "deleteGroup");
				params.put("token", portfolio.optString("token"));
			} else {
				params.put("members", PortfolioGroupMembers.toJson(memberIds));
				if (createGroup) params.put("action", "createGroup");
			}
		}
		// Saves send every option as "1" or "0"; an update to an existing group sends no action.
		if (!delete) {
			params.put("name", newName);
			params.put("hidden", hidden.isChecked() ? "1" : "0");
			params.put("dashboard", dashboard.isChecked() ? "1" : "0");
			params.put("summary", summary.isChecked() ? "1" : "0");
			params.put("archived", archived.isChecked() ? "1" : "0");
			params.put("token", portfolio.optString("token"));
			params.put("showSymbols", showSymbols.isChecked() ? "1" : "0");
		}
		// The whole form is locked until the response arrives.
		setBusy(true);
		String address = delete && !group ? "mobileAppUsunPortfel.php" : "mobileAppPortfolioManagement.php";
		request = new PortfolioManagementRequest(address, true, params, response -> {
			if (!isAdded() || getView() == null) return;
			request = null;
			setBusy(false);
			JSONObject status = response == null ? null : response.optJSONObject("status");
			// On success, a new group refreshes the portfolio menu; otherwise the activity gets
			// the old and new names and the delete and group flags. The screen then closes.
			if (status != null && "0".equals(status.optString("code"))) {
				if (createGroup) activity.refreshPortfelMenu();
				else activity.portfolioManagementChanged(portfolio.optString("id"), portfolio.optString("name"),
						newName, delete, group);
				AppMessage.makeText(activity, status.optString("text"), Toast.LENGTH_LONG).show();
				activity.onBackPressed();
			} else {
				// On failure the form is already re-enabled, so the user can retry.
				activity.dialogInfo(getString(R.string.pm_options),
						status == null ? getString(R.string.text_fc1315b6ba0c) : status.optString("text"),
						1, false, false);
			}
		});
		request.execute();
	}

	private void setBusy(boolean busy) {
		View view = getView();
		if (view == null) return;
		enableChildren(view, !busy);
		if (!busy) {
			// Re-apply the enabled states that the blanket re-enable above overrode.
			JSONObject capabilities = portfolio.optJSONObject("capabilities");
			archived.setEnabled(capabilities != null && capabilities.optBoolean("archive"));
			// Save stays off for groups whose candidates have not loaded.
			view.findViewById(R.id.pmSave).setEnabled(!group || membersLoaded);
		}
	}

	/**
	 * Recurses through every descendant so that nested controls are locked too.
	 */
	private void enableChildren(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				enableChildren(((ViewGroup) view).getChildAt(i), enabled);
	}

	@Override
	public void onDestroyView() {
		// Both requests are cancelled, and the current selection is kept in restoredMembers so the
		// next load selects it again.
		if (request != null) request.cancel(true);
		request = null;
		if (membersRequest != null) membersRequest.cancel(true);
		membersRequest = null;
		if (membersLoaded) restoredMembers = new ArrayList<>(memberIds);
		membersLoaded = false;
		membersList = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the loaded selection, or a pending restored one while the candidate list reloads.
		if (membersLoaded) outState.putStringArrayList("groupMembers", new ArrayList<>(memberIds));
		else if (restoredMembers != null) outState.putStringArrayList("groupMembers", new ArrayList<>(restoredMembers));
	}
}
