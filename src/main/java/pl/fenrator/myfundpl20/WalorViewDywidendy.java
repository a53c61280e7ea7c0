/*
 * Shows a holding's dividends as a list inside the Start activity. updateWalor sorts the given
 * dividends with a ComparatorDywidenda set to "data", "desc", turns each one into a map with the
 * keys wartosc, data, status and dataWyplaty, and installs a new DywidendyAdapter over those maps.
 * The scroll listener lets the activity's pull-to-refresh act only while the list sits at its very
 * top.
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

public class WalorViewDywidendy extends ListFragment {

	private Start activity;
	private View v;
	
	private String[] from = {};
	private int[] to = {};
	/**
	 * Reused across updates: each updateWalor call clears and refills it.
	 */
	private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();		
		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	v = inflater.inflate(R.layout.walor_view_dywidendy, container, false);	
        	
    	activity = (Start) getActivity(); 
    	
		return v;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView listView = getListView();
		
		listView.setDivider(getResources().getDrawable(R.color.grey));
		listView.setDividerHeight(1);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
					
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// With no child row, as in an empty list, the refresh state is left as it was;
				// otherwise it is enabled only when the first row is position 0 and its top edge
				// is at 0, so a partly scrolled first row disables it.
				if (view.getChildAt(0) != null) {
				    activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0
				    	    && view.getChildAt(0).getTop() == 0);
				}
			}
		});			
	}
		    
    // Update list
	public void updateWalor(List<Dywidenda> listDywidenda, String var) {    	
    	// Sort
		ComparatorDywidenda comp = new ComparatorDywidenda();
    	comp.setSortType("data", "desc");
    	// Collections.sort reorders the caller's list in place.
    	Collections.sort (listDywidenda, comp);
    	// Create aList  	
    	aList.clear();
    	for (int i = 0; i < listDywidenda.size(); i++)
    	{
    		HashMap<String, String> hm = new HashMap<String, String>();
    		hm.put("wartosc", listDywidenda.get(i).getWartosc());
    		hm.put("data", listDywidenda.get(i).getData());
    		hm.put("status", listDywidenda.get(i).getStatus());
    		hm.put("dataWyplaty", listDywidenda.get(i).getDataWyplaty());
    		aList.add(hm);
    	}
    	// A new adapter is built over aList on each call, replacing the previous one.
    	DywidendyAdapter adapter = new DywidendyAdapter(getActivity().getBaseContext(), aList, R.layout.listview_walor_dywidendy, from, to);
        setListAdapter(adapter);
	}  
    
    public void onListItemClick(ListView l, View v, int position, long id) {
    }    	
    
}
