/*
 * Lists announcements, each with a title, link and date, for the Start activity. Its layout and
 * host are set in onCreateView, and in onViewCreated the list gets a one-pixel grey divider and a
 * scroll listener that allows pull-to-refresh only at the top. updateWalor sorts the announcements
 * newest first by date, rebuilds the row maps from those whose title contains the filter text, and
 * sets a new adapter each time it is called.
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

public class WalorViewKomunikaty  extends ListFragment {

	private String[] from = {};
	private int[] to = {};

	private View v;
	private Start activity;
	private List<HashMap<String, String>> aList = new ArrayList<>();

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.walor_view_komunikaty, container, false);
		// Kept for the scroll listener, which needs the host's pullToRefresh and is created after
		// this method.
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
                if (view.getChildAt(0) != null) {
                	// For example, with the first item scrolled partly off the screen its getTop
                	// is negative, so refresh is disabled until the list returns to the top.
                	activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });
    }
	
	/**
	 * The list is reordered in place and filtrText must be non-null, since it is lowercased. An
	 * empty filter keeps every item.
	 */
	public void updateWalor(List<Komunikat> list, String filtrText) {
	
		ComparatorKomunikaty comparator = new ComparatorKomunikaty();
		comparator.setSortType("data","desc");
		Collections.sort(list, comparator);

		// Clearing first stops rows from an earlier call from staying in the list.
		aList.clear();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getTytul().toLowerCase().contains(filtrText.toLowerCase()) || filtrText.length() == 0) {
				HashMap<String, String> map = new HashMap<>();

    			map.put("tytul", list.get(i).getTytul());
    			map.put("link", list.get(i).getLink());
    			map.put("data", list.get(i).getData());
			
				aList.add(map);	
			}
		}	

		setListAdapter(new KomunikatyAdapter(getActivity().getBaseContext(), aList, R.layout.listview_walor_komunikaty, from, to));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {}
	
}
