/*
 * Shows a portfolio's announcements as a list. update sorts the given Komunikat items, copies
 * their title, link, date and ticker fields into string maps and installs a
 * KomunikatyPortfelAdapter over them. onViewCreated styles the dividers and links the activity's
 * pullToRefresh control to the scroll position.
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

public class PortfelViewKomunikaty extends ListFragment {
    private View v;
    private String[] from = {};
    private int[] to = {};
    /**
     * The same list backs each adapter; update clears and refills it instead of creating a new
     * one.
     */
    private List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
    private Start activity;

    public PortfelViewKomunikaty() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.portfel_view_komunikaty, container, false);
        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView lv = getListView();
        lv.setDivider(getResources().getDrawable(R.color.grey));
        lv.setDividerHeight(1);

        activity = (Start) getActivity();

        lv.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // NOP
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list has no first child, and then the refresh control is left as it
                // was.
                if (view.getChildAt(0) != null) {
                    // Refresh is allowed only when the first row is shown and its top is flush
                    // with the list's top edge.
                    activity.pullToRefresh.setEnabled(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
                }
            }
        });

    }

    /**
     * The activity argument, not the field, supplies the adapter's context.
     */
    public void update(Start activity, List<Komunikat> komunikaty) {
        ComparatorKomunikaty cmp = new ComparatorKomunikaty();
        cmp.setSortType("data", "desc");
        // Collections.sort reorders the list the caller passed in, not a copy.
        Collections.sort(komunikaty, cmp);
        aList.clear();
        for(int i = 0; i < komunikaty.size();i++) {
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("tytul", komunikaty.get(i).getTytul());
            hm.put("link", komunikaty.get(i).getLink());
            hm.put("data", komunikaty.get(i).getData());
            hm.put("ticker", komunikaty.get(i).getTicker());
            hm.put("tickerName", komunikaty.get(i).getTickerName());
            aList.add(hm);
        }
        // A new adapter is built on every update, over the refilled aList.
        setListAdapter(new KomunikatyPortfelAdapter(activity.getBaseContext(), aList, R.layout.listview_portfel_komunikaty, from, to));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }



}
