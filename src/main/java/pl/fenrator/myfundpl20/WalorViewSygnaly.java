/*
 * Lists technical-analysis signals, each carrying an indicator, type, value, threshold and two
 * dates, in the Start activity. After onCreateView inflates the layout and keeps the host,
 * onViewCreated draws dividers and turns pull-to-refresh on only when the list is scrolled to its
 * top. updateWalor sorts the signals with ComparatorSygnalyAT's own order, filters them by
 * indicator name, and replaces the adapter.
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

public class WalorViewSygnaly extends ListFragment {

	private String[] from = {};
	private int[] to = {};

	private View v;
	private Start activity;
	private List<HashMap<String, String>> aList = new ArrayList<>();

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.walor_view_sygnaly, container, false);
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
                	// The check needs both conditions, since position 0 can be first while still
                	// scrolled partway, with a negative getTop.
                	activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });
    }
	    
	/**
	 * Unlike the other list fragments, no sort type is set here, so the comparator's default order
	 * applies. The list is sorted in place, and filtrText must not be null.
	 */
	public void updateWalor(List<SygnalAT> list, String filtrText) {
	
		Collections.sort(list, new ComparatorSygnalyAT());		
		
		aList.clear();
		for (int i = 0; i < list.size(); i++) {
			// Case-insensitive substring match on the indicator name: for example, "rs" matches
			// "RSI".
			if (list.get(i).getWskaznikl().toLowerCase().contains(filtrText.toLowerCase()) || filtrText.length() == 0) {
				HashMap<String, String> map = new HashMap<>();
				   // Each key stores one signal field, and data_add and data are kept as separate
				   // columns.
				   map.put("wskaznik",list.get(i).getWskaznikl());   
				   map.put("typ",list.get(i).getTyp());
				   map.put("wartosc",list.get(i).getWartosc());
				   map.put("prog",list.get(i).getProg());
				   map.put("data_add",list.get(i).geDataAdd());
				   map.put("data",list.get(i).getData());
				   aList.add(map);
			}
		}	

		setListAdapter(new SygnalyAdapter(getActivity().getBaseContext(), aList, R.layout.listview_walor_sygnaly, from, to));
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {}
	
}
