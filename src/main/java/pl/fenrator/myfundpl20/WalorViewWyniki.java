/*
 * Shows yearly financial results in a list inside the Start activity. The view and host activity
 * are set up in onCreateView, then onViewCreated adds dividers and a listener that allows
 * pull-to-refresh only while the list sits at its top. updateWalor sorts the results newest first
 * by date and maps every one, with no filtering, to a row of nine named values for a new adapter.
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

public class WalorViewWyniki extends ListFragment {

	private String[] from = {};
	private int[] to = {};

	private View v;
	private Start activity;
	private List<HashMap<String, String>> aList = new ArrayList<>();

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		v = inflater.inflate(R.layout.walor_view_wyniki, container, false);
		// Must be set before the scroll listener in onViewCreated fires, because that listener
		// reads activity.pullToRefresh.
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
                // Empty lists have no child at 0, so pull-to-refresh is left unchanged until rows
                // exist.
                if (view.getChildAt(0) != null) {
                	activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });
    }
	
	/**
	 * filtrText is ignored here, so every result is shown whatever the filter is. The caller's
	 * list is sorted in place.
	 */
	public void updateWalor(List<WynikiFinansowe> list, String filtrText) {
		
		ComparatorWyniki comparator = new ComparatorWyniki();
		comparator.setSortType("data","desc");
		Collections.sort(list, comparator);

		// Cleared so that repeated calls replace the rows instead of adding to them.
		aList.clear();
		for (int i = 0; i < list.size(); i++) {
	 		// Each map holds one row. Its keys name the figures: revenue-year, operating result,
	 		// gross and net profit, equity, per-share profit and the two price ratios.
	 		HashMap<String, String> map = new HashMap<>();
    		map.put("rok", list.get(i).getRok());
    		map.put("przychody", list.get(i).getPrzychody());
    		map.put("wynikOper", list.get(i).getWynikOper());
    		map.put("zyskBrutto", list.get(i).getZyskBrutto());
    		map.put("zyskNetto", list.get(i).getZyskNetto());
    		map.put("kapitalWlasny", list.get(i).getKapitalWlasny());
    		map.put("zyskNaAkcje", list.get(i).getZyskNaAkcje());
    		map.put("cenaWK", list.get(i).getCenaWK());
    		map.put("cenaZ", list.get(i).getCenaZ());
    		aList.add(map);
		}

		setListAdapter(new WynikiAdapter(getActivity().getBaseContext(), aList, R.layout.listview_walor_wyniki, from, to));
	}
	    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {}
	
}
