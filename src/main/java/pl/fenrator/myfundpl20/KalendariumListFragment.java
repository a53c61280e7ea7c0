/*
 * Lists calendar events under a type selector; subclasses choose portfolio or instrument layouts
 * and adapters. updateEvents stores the latest events and search query and, if the view exists,
 * rebuilds the selector and the list; onViewCreated does the same for data that arrived earlier.
 * The selected type survives recreation through saved state, while the query does not. Every
 * scroll re-checks whether the list is at the top and turns the parent's pull-to-refresh on only
 * there.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class KalendariumListFragment extends ListFragment {
	private static final String SELECTED_TYPE = "calendar.selectedType";
	private final List<Kalendarium> events = new ArrayList<>();
	private String selectedType = "";
	private String query = "";

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			selectedType = savedInstanceState.getString(SELECTED_TYPE, "");
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(isPortfolioCalendar() ? R.layout.portfel_view_kalendarium : R.layout.walor_view_kalendarium, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = getListView();
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setEmptyView(view.findViewById(android.R.id.empty));
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				updatePullToRefresh();
			}
		});
		updateSelector();
		showEvents();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SELECTED_TYPE, selectedType);
	}

	protected abstract boolean isPortfolioCalendar();

	protected final void updateEvents(List<Kalendarium> newEvents, String searchQuery) {
		events.clear();
		events.addAll(newEvents);
		query = searchQuery;
		// Before the view exists, the data is only stored and gets shown from onViewCreated.
		if (getView() != null) {
			updateSelector();
			showEvents();
		}
	}

	private void updateSelector() {
		Spinner selector = requireView().findViewById(R.id.calendarTypeSpinner);
		List<String> types = KalendariumFilter.types(events, selectedType);
		List<String> labels = new ArrayList<>(types);
		// Only the label of the first entry changes; types keeps the empty string that means all
		// types.
		labels.set(0, getString(R.string.calendar_all_types));
		ArrayAdapter<String> adapter = new InputArrayAdapter<>(requireContext(), R.layout.spinner_form, labels);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		// Detached while the adapter and selection are replaced, so the rebuild does not count as
		// a user choice.
		selector.setOnItemSelectedListener(null);
		selector.setAdapter(adapter);
		// The index is never -1, because types always contains selectedType.
		selector.setSelection(types.indexOf(selectedType), false);
		selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String type = types.get(position);
				// Spinner can report the current item after layout; this check keeps that from
				// rebuilding the list.
				if (type.equals(selectedType)) return;
				selectedType = type;
				showEvents();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void showEvents() {
		ArrayList<HashMap<String, String>> rows = new ArrayList<>();
		for (Kalendarium event : KalendariumFilter.filter(events, selectedType, query)) {
			HashMap<String, String> row = new HashMap<>();
			row.put("wydarzenie", event.getWydarzenie());
			row.put("data", event.getData());
			row.put("week", event.getWeek());
			row.put("ticker", event.getTicker());
			row.put("tickerName", event.getTickerName());
			rows.add(row);
		}
		if (isPortfolioCalendar()) {
			// The adapters get empty from/to arrays, so binding the row maps is left to them.
			setListAdapter(new KalendariumPortfelAdapter(requireContext(), rows, R.layout.listview_portfel_kalendarium, new String[0], new int[0]));
		} else {
			setListAdapter(new KalendariumAdapter(requireContext(), rows, R.layout.listview_walor_kalendarium, new String[0], new int[0]));
		}
		updatePullToRefresh();
	}

	private void updatePullToRefresh() {
		// canScrollVertically(-1) is false at the top, so refresh is enabled only there.
		boolean enabled = !getListView().canScrollVertically(-1);
		// Under PortfelPager the pager handles it; otherwise the parent's refresh view is looked
		// up by id and toggled if present.
		if (getParentFragment() instanceof PortfelPager) ((PortfelPager) getParentFragment()).setPullToRefreshEnabled(enabled);
		else if (getParentFragment() != null && getParentFragment().getView() != null) {
			View refresh = getParentFragment().getView().findViewById(R.id.swiperefreshWalor);
			if (refresh != null) refresh.setEnabled(enabled);
		}
	}
}
