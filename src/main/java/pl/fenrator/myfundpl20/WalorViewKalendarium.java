/*
 * Shows dated event entries in a list inside the Start activity. onCreateView inflates the layout
 * and caches the host activity, and onViewCreated styles the list and lets scrolling switch
 * pull-to-refresh on or off. updateWalor sorts the given entries newest first, keeps those whose
 * event text matches the filter, and installs a fresh adapter over the rebuilt rows.
 */
package pl.fenrator.myfundpl20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WalorViewKalendarium extends ListFragment {

	private String[] from = {};
	private int[] to = {};

	private View v;
	private Start activity;
	private List<HashMap<String, String>> aList = new ArrayList<>();

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.walor_view_kalendarium, container, false);
		// Cached here because the scroll listener set up in onViewCreated, which runs after this,
		// reads pullToRefresh from it.
		activity = (Start) getActivity();
		
		return v;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        ListView lv = getListView();
        lv.setDivider(getResources().getDrawable(R.color.grey));
        lv.setDividerHeight(1);
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
             
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // There is no first child while the list is empty, so pull-to-refresh is left as
                // it is then.
                if (view.getChildAt(0) != null) {
                	// Refresh is on only at the very top: item 0 is first and its top edge is at
                	// 0, while one pixel scrolled gives -1 and turns it off.
                	activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });
    }
	
	/**
	 * Sorts the caller's list in place, and filtrText must not be null. The match is
	 * case-insensitive, so the filter "abc" keeps "xABCx".
	 */
	public void updateWalor(List<Kalendarium> list, String filtrText) {
	
		ComparatorKalendarium comparator = new ComparatorKalendarium();
		comparator.setSortType("data","desc");
		Collections.sort(list, comparator);

		aList.clear();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getWydarzenie().toLowerCase().contains(filtrText.toLowerCase()) || filtrText.length() == 0) {
				HashMap<String, String> map = new HashMap<>();
				map.put("wydarzenie", list.get(i).getWydarzenie());
				map.put("data", list.get(i).getData());
				aList.add(map);	
			}
		}	

		setListAdapter(new KalendariumAdapter(getActivity().getBaseContext(), aList, R.layout.listview_walor_kalendarium, from, to));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {}
	
}
